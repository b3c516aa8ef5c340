/*
 * Holds the SDK version and the default endpoints, hosts and ports for MQTT and the HTTP APIs.
 * Most entries are final compile-time constants, so users compile the values in. Several endpoints
 * come in HTTPS and plain-HTTP pairs, with the HTTP form named as a fallback or variant. The image
 * extension list is stored lowercase without the leading dot.
 */
package com.miraro.chatbot.utils;

public class Constants
{
    /**
     * Not final, so it can be reassigned at runtime and is read at each use rather than inlined.
     */
    public static String SDK_VERSION							= "1.4.3";


    public static final String  MQTT_SERVER_IP						= "203.0.113.10";

    //MQTT备用服务
	public static final String  MQTT_PROXY_SERVER = "203.0.113.11";

    /**
     * 1883 is the standard unencrypted MQTT port.
     */
    public static final int 	MQTT_SERVER_PORT1					= 1883;

    public static final String  SDK_PI_DOMAIN_DEFAULT				= "api-primary.example";

    public static final String  SDK_VIP_CHAT_DOMAIN_DEFAULT  		= "chat-service.example";

    public static final String 	SDK_FAQ_API_DEFAULT					= "https://api-primary.example/elva/api/faqs";//获取最新faq

    public static final String 	SDK_OP_API_DEFAULT					= "https://api-primary.example/elva/api/faqs1";//获取运营关键字

    public static final String 	SDK_FORM_API_DEFAULT				= "https://api-primary.example/elva/api/faqs2";//获取表单

    public static final String 	SDK_LOG_POINT_DEFAULT				= "https://api-primary.example/elva/api/point";//获取打点地址

    public static final String 	SDK_INIT_URL_FORMAL_NEW				= "https://api-primary.example/elva/api/initget"; //域名替换 url_对话id等；
    public static final String 	SDK_INIT_URL_FORMAL_NEW_DOT			= "https://api-primary.example/elva/api/initset"; //域名替换 urlPost_对话id等；主要是传需要打点记录的参数
    /**
     * The same path as the HTTPS entry above, but over plain HTTP.
     */
    public static final String 	SDK_INIT_URL_FORMAL_NEW_DOT_HTTP    = "http://api-primary.example/elva/api/initset"; //域名替换 urlPost_对话id等；主要是传需要打点记录的参数

    public static final String 	SDK_INIT_URL_FORMAL					= "https://api-primary.example/elva/api/init"; //初始化port
    public static final String 	SDK_INIT_URL_FORMAL_IRAN			= "https://proxy.chat-service.example/elva/api/init"; //伊朗--初始化port
    /**
     * A plain-HTTP copy of the init endpoint, held for when the HTTPS one cannot be used.
     */
    public static final String 	SDK_INIT_URL_FALLBACK				= "http://api-primary.example/elva/api/init"; //初始化备用port

    public static final String 	SDK_TOKEN_URL_FORMAL				= "https://chat-service.example/elva/api/crmtoken";//获取token

    public static final String 	SDK_TOKEN_URL_FALLBACK				= "http://chat-service.example/elva/api/crmtoken";//获取token

    public static final String  GET_USI_STATE                       = "https://chat-service.example/elva/api/elvaapi";

    public static final String  SHOW_URL = "https://chat-service.example/elva/mFAQ/show.aspx";


    /**
     * Matching against these is case-sensitive unless callers lowercase first.
     */
    public static final String [] IMAGE_EXTENSION = {"png","jpg","jpeg","gif"};


}
