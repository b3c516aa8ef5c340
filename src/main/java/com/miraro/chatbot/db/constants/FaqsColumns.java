/*
 * Holds FAQ column names: single names for sectionId and title, and two projections, the longer
 * one adding update time, update date and image URL.
 */
package com.miraro.chatbot.db.constants;

public class FaqsColumns {

	public static final String SECTION_ID = "sectionId";
	public static final String TITLE="title";
	
	public static final String[] UI_COLUMNS = new String[] {
		"faqId", "publishId",
		"sectionId", "title",
		"isValid", "isHelpFull"
	};

	public static final String[] UI_COLUMNS_YY = new String[] {
		"faqId", "publishId",
		"sectionId", "title",
		"isValid", "isHelpFull",
		"lastUpdateTime", "lastUpdateDate", "imgUrl"
	};
	
}
