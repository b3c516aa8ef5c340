/*
 * Section entry holding an id, title and validity flag; the four-argument constructor also sets
 * the row id and clears the parent flag. Parcels carry only sectionId and title.
 */
package com.miraro.chatbot.db.model;

import android.os.Parcel;

public class Section extends AbstractFaq {

	public Section(){
	};

	public Section(String sectionId, String title, int isValid) {
		this.sectionId = sectionId;
		this.title = title;
		this.isValid = isValid;
	}
	
	public Section(long id, String sectionId, String title, int isValid) {
		this(sectionId, title, isValid);
		this.id = id;
		isParentSection = false;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sectionId);
		dest.writeString(title);
	}

}
