package com.miraro.chatbot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.miraro.chatbot.SdkTestBase;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.db.SectionsDataSourceForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Recorder;

@RunWith(RobolectricTestRunner.class)
public class SdkInitTest extends SdkTestBase {

    @Test
    public void initFetchesConfigFillsTheStoresAndReportsDau() throws Exception {
        initSdk();
        assertEquals("127.0.0.1", NetMQTT.getIP());
        assertEquals(1883, NetMQTT.getPort());
        assertEquals(server.getBaseUrl() + "/elva/api/upload", NetMQTT.getUploadUrl());

        assertEquals("Getting started", new ElvaDbData().getAllSection().get(0).getTitle());
        assertEquals("How do I reset my password?", new ElvaDbData().getFaq("101").getTitle());
        assertNotNull(new ElvaYYDbData().getAllSection().get(0).getTitle());
        assertNotNull(new SectionsDataSourceForm().getAllSections().get(0).getTitle());

        Recorder.Entry dau = server.requests().await("/elva/api/initset", 5000);
        assertNotNull("DAU report", dau);
        assertEquals(APP_ID, dau.get("appId"));
    }

    @Test
    public void secondInitWithCurrentFaqKeyKeepsTheStores() throws Exception {
        initSdk();
        new ElvaDbData().setIsHelpFull("101", true);
        // Clearing the recorder makes the await below find the faqs request of the second init,
        // not the one from the first.
        server.requests().clear();
        initSdk();
        Recorder.Entry faqs = server.requests().await("/elva/api/faqs", 5000);
        assertNotNull(faqs);
        assertEquals("the stored key is sent", "standin-1-en", faqs.get("faqkey"));
        assertEquals("rows kept as they were", 1, new ElvaDbData().getFaq("101").getIsHelpFull());
    }
}
