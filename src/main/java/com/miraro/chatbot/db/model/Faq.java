/*
 * Data holder for one FAQ entry. It adds its own ids, body, helpfulness flag, update stamps, image
 * URL and keyword count to the inherited section id, title, validity flag and row id. The
 * constructors without a row id fill the fields directly; the ones taking a row id delegate to
 * them and then set id. Only five strings go into a Parcel.
 */
package com.miraro.chatbot.db.model;

import android.os.Parcel;

public class Faq extends AbstractFaq {

	private int isHelpFull;	
	private String body;

	private String faqId;
	private String publishId;
	/**
	 * Only the ten- and eleven-argument constructors set the two update fields, and there are no
	 * setters, so otherwise they stay null.
	 */
	private String lastUpdateTime;
	private String lastUpdateDate;
	/**
	 * No constructor sets this, so it reads 0 until setKeywordNum is called.
	 */
	private int keywordNum;
    private String imgUrl;

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public Faq() {
    }

	public Faq(String faqId, String publishId, String sectionId, String title,String body,
			int isValid, int isHelpFull) {
		this.faqId = faqId;
		this.publishId = publishId;
		this.sectionId = sectionId;
		this.title = title;
		this.body = body;
		this.isValid = isValid;
		this.isHelpFull = isHelpFull;
	}

	public Faq(String faqId, String publishId, String sectionId, String title,String body,
			int isValid, int isHelpFull, String lastUpdateTime, String lastUpdateDate, String imgUrl) {
		this.faqId = faqId;
		this.publishId = publishId;
		this.sectionId = sectionId;
		this.title = title;
		this.body = body;
		this.isValid = isValid;
		this.isHelpFull = isHelpFull;
		this.lastUpdateTime = lastUpdateTime;
		this.lastUpdateDate = lastUpdateDate;
        this.imgUrl = imgUrl;
	}

	public Faq(long id, String faqId, String publishId, String sectionId, String title,String body,
			int isValid, int isHelpFull) {
		this(faqId, publishId, sectionId, title, body, isValid, isHelpFull);
		this.id = id;
	}

	public Faq(long id, String faqId, String publishId, String sectionId, String title,String body,
			int isValid, int isHelpFull, String lastUpdateTime, String lastUpdateDate, String imgUrl) {
		this(faqId, publishId, sectionId, title, body, isValid, isHelpFull, lastUpdateTime, lastUpdateDate, imgUrl);
		this.id = id;
	}

	public int getIsHelpFull() {
		return isHelpFull;
	}

	public void setIsHelpFull(int isHelpFull) {
		this.isHelpFull = isHelpFull;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getFaqId() {
		return faqId;
	}

	public void setFaqId(String faqId) {
		this.faqId = faqId;
	}

	public String getPublishId() {
		return publishId;
	}

	public void setPublishId(String publishId) {
		this.publishId = publishId;
	}

	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	public String getLastUpdateDate(){
		return lastUpdateDate;
	}

	public int getKeywordNum() {
		return keywordNum;
	}

	public void setKeywordNum(int keywordNum) {
		this.keywordNum = keywordNum;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(faqId);
		parcel.writeString(publishId);
		parcel.writeString(sectionId);
		parcel.writeString(title);
		parcel.writeString(body);
	}

}
