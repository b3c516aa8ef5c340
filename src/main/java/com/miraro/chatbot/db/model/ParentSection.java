/*
 * Section subtype whose four-argument constructor marks it as a parent; the three-argument one
 * leaves that flag as inherited.
 */
package com.miraro.chatbot.db.model;

public class ParentSection extends Section {

	public ParentSection(){
	};

	public ParentSection(String sectionId, String title, int isValid) {
		this.sectionId = sectionId;
		this.title = title;
		this.isValid = isValid;
	}
	
	public ParentSection(long id, String sectionId, String title, int isValid) {
		this(sectionId, title, isValid);
		this.id = id;
		isParentSection = true;
	}
	
}
