package com.miraro.chatbot.db.model;

import android.os.Parcelable;

/**
 * Common part of Section and Faq. Subclasses set the fields directly and write their own parcel.
 */
public abstract class AbstractFaq implements Parcelable {

	protected long id;
	protected String sectionId;
	protected String title;
	protected int isValid;
	/**
	 * Only ParentSection's id constructor sets this to true.
	 */
	protected boolean isParentSection = false;

	public String getSectionId() {
		return sectionId;
	}

	public String getTitle() {
		return title;
	}

	public int getIsValid() {
		return isValid;
	}

	public boolean getIsParentSection() {
		return isParentSection;
	}

	@Override
	public int describeContents() {
		return 0;
	}

}
