/*
 * Picks the rating type to show when a chat is closed, from the static override field and the
 * message list. A stored 3 is returned unchanged. Otherwise, a list of at least two messages is
 * scanned in priority order: FAQ ratings first, then form flags, then action flags. A null or
 * shorter list returns the field's value as a string.
 */
package com.miraro.chatbot.utils;

import com.miraro.chatbot.model.ChatMsg;

import java.util.ArrayList;

/**
 * 判断退出对话后的评价类型
 */
public class ABLogoutCommentTypeUtil {

	//0，正常流程判定类型
	public static int logoutCommentType=0;

	public static String getLogoutCommentType(ArrayList<ChatMsg> msgDataList){
		String logoutCommentType= String.valueOf(ABLogoutCommentTypeUtil.logoutCommentType);//退出时评论类型:0 无；1.赞；2：踩3. 非FAQ。4.表单5.赞、踩、表单都没有。6.有Action
		if(logoutCommentType != null){
			if(logoutCommentType.equals("3")){
				return logoutCommentType;
			}else{
				if(msgDataList!=null && msgDataList.size()>1){
					boolean isHaveFaq=isHaveFaq(msgDataList);
					if(isHaveFaq){//有FAQ
						// A comment status of 3 maps to result "2" and outranks any status-2
						// message, which maps to result "1".
						boolean isHavaOpposition=isHaveOpposition(msgDataList);
						if(isHavaOpposition){
							logoutCommentType="2";//opposition
						}else{
							boolean isHavaSupport=isHaveSupport(msgDataList);
							if(isHavaSupport){
								logoutCommentType="1";
							}else{
								// FAQ messages exist but none has status 2 or 3, for example only
								// status 1.
								logoutCommentType="5";
							}
						}
					}else{//没有FAQ
						boolean isHavaForm=isHaveForm(msgDataList);
						if(isHavaForm){
							logoutCommentType="4";
						}else{
							// With no form or action, the field's value is returned. Example:
							// field 0, two plain messages gives "0".
							boolean isHaveAction=isHaveAction(msgDataList);
							if(isHaveAction){
								logoutCommentType="6";
							}
						}
					}
				}
			}
		}
		return logoutCommentType;
	}
	
	
	/**
	 * 有faq
	 * @return	true:有；false:无
	 */
	private static boolean isHaveFaq(ArrayList<ChatMsg> msgDataList){
		int length=msgDataList.size();
		ChatMsg entity=null;
		for(int i=0;i<length;i++){
			entity=msgDataList.get(i);
			// Any of statuses 1, 2 or 3 marks a FAQ answer. Example: statuses 1 and 3 lead to
			// result "2".
			if(1 == entity.getCommentStatus() || 2 == entity.getCommentStatus() || 3 == entity.getCommentStatus()){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 有反对
	 * @return
	 */
	private static boolean isHaveOpposition(ArrayList<ChatMsg> msgDataList){
		int length=msgDataList.size();
		ChatMsg entity=null;
		for(int i=0;i<length;i++){
			entity=msgDataList.get(i);
			if(3 == entity.getCommentStatus()){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 有支持
	 * @param msgDataList
	 * @return
	 */
	private static boolean isHaveSupport(ArrayList<ChatMsg> msgDataList){
		int length=msgDataList.size();
		ChatMsg entity=null;
		for(int i=0;i<length;i++){
			entity=msgDataList.get(i);
			if(2 == entity.getCommentStatus()){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 有form
	 * @param msgDataList
	 * @return
	 */
	private static boolean isHaveForm(ArrayList<ChatMsg> msgDataList){
		int length=msgDataList.size();
		ChatMsg entity=null;
		for(int i=0;i<length;i++){
			entity=msgDataList.get(i);
			if(1 == entity.getUrl2Flag()){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 有action
	 * @param msgDataList
	 * @return
	 */
	private static boolean isHaveAction(ArrayList<ChatMsg> msgDataList){
		int length=msgDataList.size();
		ChatMsg entity=null;
		for(int i=0;i<length;i++){
			entity=msgDataList.get(i);
			if(1 == entity.getActionFlag()){
				return true;
			}
		}
		return false;
	}
	
}
