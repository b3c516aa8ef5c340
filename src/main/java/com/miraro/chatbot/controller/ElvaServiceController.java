package com.miraro.chatbot.controller;

import com.miraro.chatbot.model.DeviceInfo;
import com.miraro.chatbot.model.EvaluationInfo;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.model.UserInfo;

/**
 * Process-wide SDK state: user, host app and device info, FAQ store flags, GM chat state
 * (unread count, evaluation, store review) and the init state.
 */
public class ElvaServiceController {

    private static final ElvaServiceController instance = new ElvaServiceController();

    // The models are plain objects here; UserInfo.setUserId and ElvaData call back into
    // getInstance(), so they are filled by the SDK init, not by this constructor.
    private final UserInfo userInfo;
    private final ManufacturerInfo manufacturerInfo;
    private final DeviceInfo deviceInfo;
    private volatile EvaluationInfo evaluationInfo;

    public volatile boolean hasSaveFaq = false;
    public volatile boolean hasSaveFaqYY = false;
    public volatile boolean hasSaveFaqForm = false;
    public volatile boolean hasSendConversation = false;
    // 仅在允许时上报设备硬件信息; cleared when a permission is denied
    public volatile boolean permissionFlag = true;
    public volatile boolean useDeviceId = false;
    public volatile boolean SSIFlag = false;
    public volatile int evaluateStar = 0;

    private int unReadMsgAmount = 0;
    private volatile boolean evaluationFlag = false;
    private volatile boolean storeReviewFlag = false;
    private volatile boolean isNotConnected = false;
    private volatile String accelerateDomain = "";
    private boolean initalized = false;

    private ElvaServiceController() {
        userInfo = new UserInfo();
        manufacturerInfo = new ManufacturerInfo();
        deviceInfo = new DeviceInfo();
    }

    public static ElvaServiceController getInstance() {
        return instance;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public ManufacturerInfo getManufacturerInfo() {
        return manufacturerInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * May be null until the server sends the evaluation config.
     */
    public EvaluationInfo getEvaluationInfo() {
        return evaluationInfo;
    }

    public void setEvaluationInfo(EvaluationInfo evaluationInfo) {
        this.evaluationInfo = evaluationInfo;
    }

    public synchronized int getUnReadMsgAmount() {
        return unReadMsgAmount;
    }

    public synchronized void setUnReadMsgAmount(int amount) {
        unReadMsgAmount = amount;
    }

    public synchronized void addUnReadMsgAmount(int amount) {
        unReadMsgAmount += amount;
    }

    public boolean isEvaluationFlag() {
        return evaluationFlag;
    }

    public void setEvaluationFlag(boolean evaluationFlag) {
        this.evaluationFlag = evaluationFlag;
    }

    public boolean isStoreReviewNeed() {
        return storeReviewFlag;
    }

    public void setStoreReviewFlag(boolean storeReviewFlag) {
        this.storeReviewFlag = storeReviewFlag;
    }

    public void setIsNotConnected(boolean isNotConnected) {
        this.isNotConnected = isNotConnected;
    }

    /**
     * Host of the init requests when set; never null ("" means the built-in hosts).
     */
    public String getAccelerateDomain() {
        return accelerateDomain;
    }

    public void setAccelerateDomain(String domain) {
        accelerateDomain = domain == null ? "" : domain.trim();
    }

    /**
     * 初始化成功: called by the init tasks once NetMQTT has its addresses; wakes waitInitalized.
     */
    public synchronized void onInitalized() {
        initalized = true;
        notifyAll();
    }

    public synchronized boolean isInitalized() {
        return initalized;
    }

    /**
     * Waits at most ms milliseconds for onInitalized; returns whether the SDK is initialised.
     */
    public synchronized boolean waitInitalized(long ms) {
        long end = System.currentTimeMillis() + ms;
        long left = ms;
        while (!initalized && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            left = end - System.currentTimeMillis();
        }
        return initalized;
    }
}
