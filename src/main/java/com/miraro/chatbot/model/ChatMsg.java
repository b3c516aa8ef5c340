/*
 * Plain mutable holder for one chat message, in which each private field has one getter and setter
 * pair that stores or returns the value unchanged, with no checks, copying or defaults. Until a
 * setter runs, int fields read 0, booleans read false, and String and Drawable fields read null,
 * so callers can't tell "not set" from an explicit 0, false or null. The fields fall into groups
 * by name: sender and identity, body text, two url-prefixed groups, action and reply text,
 * feedback and rating values, and image upload state. No accessor reads or changes any other
 * field, so setters can be called in any order.
 */
package com.miraro.chatbot.model;

import android.graphics.drawable.Drawable;

public class ChatMsg {
	private String msgId;
	private String name;
	private String pic;
	private String contents;
	private String dateStamp;
	/**
	 * Stored as given with no range check; the class gives no meaning to particular values.
	 */
	private int direct;
	private int urlFlag;
    private int url2Flag;
	private int actionFlag;
	private int commentStatus;
    private int feedbackFlag;
	private int startFlag;
    /**
     * Like the other int fields, 0 here is both the default and a possible real value.
     */
    private int starIndex;
    private int chooseId;
    private boolean uploading;
    private boolean isDefaultAnswer;
    private int imgFlag;
	/**
	 * Holds the Drawable reference itself, so the object passed to setUploadImg is the same one
	 * getUploadImg returns, and changes to it are seen through both.
	 */
	private Drawable uploadImg;
	
	/**
	 * The second url group has four strings (title, content, type, id), while the first group
	 * (urlTitle, urlContent) has two; each group has its own int flag field.
	 */
	private String url2Title;
    private String url2Content;
    private String url2Type;
    private String url2Id;
	private String urlTitle;
	private String urlContent;
	private String actionStr;
    private String replyStr;

    private String startStr;
    private String feedbackStr;
    private String storeRateStr;
    /**
     * remotePath and localPath are independent; setting one touches neither the other nor
     * uploadImg.
     */
    private String remotePath;
    private String localPath;
    private String question;
	
	public int getStarIndex() {
		return starIndex;
	}

	public void setStarIndex(int starIndex) {
		this.starIndex = starIndex;
	}
	
	public int getChooseId() {
		return chooseId;
	}

	/**
	 * The parameter is named id but is stored in chooseId.
	 */
	public void setChooseId(int id) {
		this.chooseId = id;
	}
	
	public boolean isUploading() {
		return uploading;
	}

	public void setUploading(boolean uploading) {
		this.uploading = uploading;
	}
	
	/**
	 * The boolean accessor uses the get prefix, so callers must use getIsDefaultAnswer rather than
	 * an is-style name.
	 */
	public boolean getIsDefaultAnswer() {
		return isDefaultAnswer;
	}

	public void setIsDefaultAnswer(boolean isDefaultAnswer) {
		this.isDefaultAnswer = isDefaultAnswer;
	}
	
	public Drawable getUploadImg() {
		return uploadImg;
	}

	public void setUploadImg(Drawable uploadImg) {
		this.uploadImg = uploadImg;
	}
	
	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}
	
	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}
	
	public String getDateStamp() {
		return dateStamp;
	}

	public void setDateStamp(String dateStamp) {
		this.dateStamp = dateStamp;
	}
	
	public int getDirect() {
		return direct;
	}

	public void setDirect(int direct) {
		this.direct = direct;
	}

	public String getUrlTitle() {
		return urlTitle;
	}

	/**
	 * The parameter name says url1, but the value goes into urlTitle, which is the only field for
	 * the first group's title.
	 */
	public void setUrlTitle(String url1Title) {
		this.urlTitle = url1Title;
	}
	
	public String getUrlContent() {
		return urlContent;
	}

	public void setUrlContent(String url1Content) {
		this.urlContent = url1Content;
	}

	public int getUrlFlag() {
		return urlFlag;
	}

	public void setUrlFlag(int urlFlag) {
		this.urlFlag = urlFlag;
	}
	
	public String getActionStr() {
		return actionStr;
	}

	public void setActionStr(String actionStr) {
		this.actionStr = actionStr;
	}
	

	public String getReplyStr() {
		return replyStr;
	}

	public void setReplyStr(String replyStr) {
		this.replyStr = replyStr;
	}
	
	public int getActionFlag() {
		return actionFlag;
	}

	public void setActionFlag(int actionFlag) {
		this.actionFlag = actionFlag;
	}

	public int getCommentStatus() {
		return commentStatus;
	}

	public void setCommentStatus(int commentStatus) {
		this.commentStatus = commentStatus;
	}
	
	public String getFeedbackStr() {
		return feedbackStr;
	}

	public void setFeedbackStr(String feedbackStr) {
		this.feedbackStr = feedbackStr;
	}
	public String getStoreRateStr() {
		return storeRateStr;
	}
	
	public void setStoreRateStr(String storeRateStr) {
		this.storeRateStr = storeRateStr;
	}

	public int getFeedbackFlag() {
		return feedbackFlag;
	}

	public void setFeedbackFlag(int feedbackFlag) {
		this.feedbackFlag = feedbackFlag;
	}

	public int getStartFlag() {
		return startFlag;
	}

	public void setStartFlag(int startFlag) {
		this.startFlag = startFlag;
	}

	public String getStartStr() {
		return startStr;
	}

	public void setStartStr(String startStr) {
		this.startStr = startStr;
	}

	public int getUrl2Flag() {
		return url2Flag;
	}

	public void setUrl2Flag(int url2Flag) {
		this.url2Flag = url2Flag;
	}

	public String getUrl2Title() {
		return url2Title;
	}

	public void setUrl2Title(String url2Title) {
		this.url2Title = url2Title;
	}

	public String getUrl2Content() {
		return url2Content;
	}

	public void setUrl2Content(String url2Content) {
		this.url2Content = url2Content;
	}

	public String getUrl2Type() {
		return url2Type;
	}

	public void setUrl2Type(String url2Type) {
		this.url2Type = url2Type;
	}

    public String getUrl2Id(){
        return url2Id;
    }

    public void setUrl2Id(String url2Id){
        this.url2Id = url2Id;
    }

    public String getRemotePath(){
        return remotePath;
    }

    public void setRemotePath(String remotePath){
        this.remotePath = remotePath;
    }

    public String getLocalPath(){
        return localPath;
    }

    public void setLocalPath(String localPath){
        this.localPath = localPath;
    }

	public int getImgFlag() {
		return imgFlag;
	}

	public void setImgFlag(int imgFlag) {
		this.imgFlag = imgFlag;
	}

    public String getQuestion(){
        return question;
    }

    public void setQuestion(String question){
        this.question = question;
    }
}
