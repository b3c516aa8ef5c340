/*
 * Carries prompt texts and a detailStar count given at construction, plus an optional list of id
 * and message details. The details list stays null until the first addDetail or setDetails call,
 * so getDetails returns null for an instance with no details. setDetails replaces the list
 * reference, and later addDetail calls append to the list that was passed in.
 */
package com.miraro.chatbot.model;

import java.util.ArrayList;
import java.util.List;

public class EvaluationInfo {

	private String tip;
	private String disLike;
	private String like;
	private String newCov;
	private int detailStar;
	private List<EvaluationDetail>details;
	
	public EvaluationInfo(String tip, String disLike, String like, String newCov, int detailStar) {
		super();
		this.tip = tip;
		this.disLike = disLike;
		this.like = like;
		this.newCov = newCov;
		this.detailStar = detailStar;
	}
	
	/**
	 * Creates the list on first use; ids aren't checked for duplicates, and each call appends a
	 * new entry in call order.
	 */
	public void addDetail(int id, String msg){
		if (details == null) {
			details = new ArrayList<EvaluationDetail>();
		}
		details.add(new EvaluationDetail(id, msg));
	}
	
	public int getDetailStar() {
		return detailStar;
	}

	public void setDetailStar(int detailStar) {
		this.detailStar = detailStar;
	}

	/**
	 * Returns the stored list itself, so a caller that adds or removes entries changes this
	 * object's details.
	 */
	public List<EvaluationDetail> getDetails() {
		return details;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public String getDisLike() {
		return disLike;
	}

	public void setDisLike(String disLike) {
		this.disLike = disLike;
	}

	public String getLike() {
		return like;
	}

	public void setLike(String like) {
		this.like = like;
	}

	public String getNewCov() {
		return newCov;
	}

	public void setNewCov(String newCov) {
		this.newCov = newCov;
	}
	
	public void setDetails(List<EvaluationDetail> details) {
		this.details = details;
	}

	/**
	 * Static nested pair of an int id and a message string, with no link back to the outer
	 * instance.
	 */
	public static class EvaluationDetail{
		private int id;
		private String msg;
		public EvaluationDetail(int id, String msg) {
			super();
			this.id = id;
			this.msg = msg;
		}
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public String getMsg() {
			return msg;
		}
		public void setMsg(String msg) {
			this.msg = msg;
		}
		
	}
}
