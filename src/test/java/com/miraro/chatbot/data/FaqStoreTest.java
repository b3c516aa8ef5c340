/*
 * Exercises the SQLite-backed FAQ stores under Robolectric. A JSON array of sections, each with
 * nested faqs, is saved through saveAllData and then read back through the section, sub-section,
 * FAQ, search and vote queries. setUp gives ChatServiceActivity a live Robolectric activity before
 * every test. The controller singleton's hasSaveFaq, hasSaveFaqYY and hasSaveFaqForm flags are set
 * before the stores are used. The first test shows that getAllSection answers null while
 * hasSaveFaq is false.
 */
package com.miraro.chatbot.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.db.model.Section;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The FAQ stores: the server's faqlist JSON saved into SQLite and read back. */
@RunWith(RobolectricTestRunner.class)
public class FaqStoreTest {

    /**
     * Three sections. s1 has sectionBId p1, so it is grouped under the parent "Player", and it
     * holds one valid FAQ and one with isValid 0. s2 holds one valid FAQ. s3 has an empty faqs
     * array, and the asserts below expect it not to appear among the sections.
     */
    private static final String FAQS = "[{\"sectionId\":\"s1\",\"sectionName\":\"Account\",\"isValid\":1,"
            + "\"sectionBId\":\"p1\",\"sectionBName\":\"Player\",\"faqs\":["
            + "{\"kmContentId\":\"101\",\"kmMainid\":\"m101\",\"question\":\"How do I reset my password\",\"content\":\"<p>Use the link</p>\",\"isValid\":1},"
            + "{\"kmContentId\":\"102\",\"kmMainid\":\"m102\",\"question\":\"Old question\",\"content\":\"gone\",\"isValid\":0}]},"
            + "{\"sectionId\":\"s2\",\"sectionName\":\"Payment\",\"isValid\":1,\"faqs\":["
            + "{\"kmContentId\":\"201\",\"kmMainid\":\"m201\",\"question\":\"Where is my refund\",\"content\":\"<p>Five days</p>\",\"isValid\":1}]},"
            + "{\"sectionId\":\"s3\",\"sectionName\":\"Empty\",\"isValid\":1,\"faqs\":[]}]";

    /**
     * One OP section with its own section-level imgUrl and two cards. Card 301 carries an imgUrl
     * and card 302 has none, which lets the test check the fallback to the section image.
     */
    private static final String OP = "[{\"sectionId\":\"op1\",\"sectionName\":\"News\",\"isValid\":1,\"imgUrl\":\"http://h/s.png\",\"faqs\":["
            + "{\"kmContentId\":\"301\",\"kmMainid\":\"m301\",\"question\":\"New season\",\"content\":\"<p>Soon</p>\",\"isValid\":1,"
            + "\"lastUpdateTime\":\"1700000000000\",\"lastUpdateDate\":\"2023-11-14\",\"imgUrl\":\"http://h/301.png\"},"
            + "{\"kmContentId\":\"302\",\"kmMainid\":\"m302\",\"question\":\"Event\",\"content\":\"<p>Now</p>\",\"isValid\":1,"
            + "\"lastUpdateTime\":\"1700000001000\",\"lastUpdateDate\":\"2023-11-14\"}]}]";

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume before it is handed to
        // ChatServiceActivity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ChatServiceActivity.setActivity(host);
    }

    @Test
    public void faqReplyIsReadBackBySectionAndTitleSearch() throws Exception {
        ElvaDbData data = new ElvaDbData();
        // With hasSaveFaq false, getAllSection returns null rather than querying. The flag is then
        // set so the save and the reads below run.
        ElvaServiceController.getInstance().hasSaveFaq = false;
        assertNull("no query before the FAQs are saved", data.getAllSection());
        ElvaServiceController.getInstance().hasSaveFaq = true;
        assertTrue(data.saveAllData(new JSONArray(FAQS)));

        List<Section> sections = data.getAllSection();
        // Two top-level entries come back: the parent Player, which holds s1, and Payment. s3,
        // which has no FAQs, is not returned.
        assertEquals(2, sections.size());
        assertTrue("sections with sectionBId are grouped under their parent", sections.get(0).getIsParentSection());
        assertEquals("Player", sections.get(0).getTitle());
        assertEquals("Payment", sections.get(1).getTitle());
        // The parent id for getAllSubSections is the sectionBId value, so "p1" yields Account.
        assertEquals("Account", data.getAllSubSections("p1").get(0).getTitle());

        List<Faq> faqs = data.getFaqListBySectionId("s1");
        assertEquals("invalid FAQs are left out", 1, faqs.size());
        assertEquals("How do I reset my password", faqs.get(0).getTitle());
        // getFaq looks up by kmContentId and getFaqByPublishId by kmMainid, and both reach the
        // same row.
        assertEquals("<p>Use the link</p>", data.getFaq("101").getBody());
        assertEquals("101", data.getFaqByPublishId("m101").getFaqId());

        // "refund" matches only the question of FAQ 201. A phrase that matches nothing gives an
        // empty list, not null.
        List<Faq> hits = data.getSearchFaqByMsg("refund");
        assertEquals(1, hits.size());
        assertEquals("201", hits.get(0).getFaqId());
        assertTrue(data.getSearchFaqByMsg("nothing like this").isEmpty());

        data.setIsHelpFull("201", true);
        // A helpful vote is stored as 1; the screen tests check -1 for an unhelpful one.
        assertEquals(1, data.getFaq("201").getIsHelpFull());
    }

    @Test
    public void brokenReplyKeepsTheStoredFaqs() throws Exception {
        ElvaDbData data = new ElvaDbData();
        ElvaServiceController.getInstance().hasSaveFaq = true;
        // Seeds the store with FAQS, so the failing saves below have rows they must leave alone.
        data.saveAllData(new JSONArray(FAQS));
        String faq = "\"faqs\":[{\"kmContentId\":\"9\",\"kmMainid\":\"m9\",\"question\":\"q\",\"content\":\"c\",\"isValid\":1}]";
        // The second section lacks sectionName. saveAllData therefore returns false even though
        // section z before it is well formed.
        assertFalse("a section without its name, after a stored one, fails the whole save", data.saveAllData(new JSONArray(
                "[{\"sectionId\":\"z\",\"sectionName\":\"Z\",\"isValid\":1," + faq + "},{\"sectionId\":\"x\",\"isValid\":1," + faq + "}]")));
        // Still the two sections from FAQS: the failed save neither kept z nor cleared the earlier
        // rows.
        assertEquals(2, data.getAllSection().size());
        assertFalse("a reply without FAQs stores nothing", data.saveAllData(new JSONArray("[{\"sectionId\":\"y\",\"sectionName\":\"Y\",\"isValid\":1}]")));
        assertEquals(2, data.getAllSection().size());
    }

    @Test
    public void storesBuiltBeforeAnyActivityAnswerOnceOneExists() throws Exception {
        // Keeps the live activity so it can be restored once the three stores have been built with
        // none set.
        Activity host = ChatServiceActivity.getActivity();
        ChatServiceActivity.setActivity(null);
        ElvaDbData data = new ElvaDbData();
        ElvaYYDbData op = new ElvaYYDbData();
        ElvaDbDataForm form = new ElvaDbDataForm();
        // The activity is restored before any store is queried.
        ChatServiceActivity.setActivity(host);
        ElvaServiceController controller = ElvaServiceController.getInstance();
        controller.hasSaveFaq = controller.hasSaveFaqYY = controller.hasSaveFaqForm = true;
        // A fresh ElvaDbData does the save, and the instance built earlier without an activity
        // must see those rows.
        new ElvaDbData().saveAllData(new JSONArray(FAQS));
        assertEquals(2, data.getAllSection().size());
        // Nothing was saved into the OP and form stores in this test; they only have to answer
        // with a list.
        assertNotNull(op.getAllSection());
        assertNotNull(form.getAllSection());
    }

    @Test
    public void opReplyIsReadBackAsSectionsAndCards() throws Exception {
        ElvaYYDbData data = new ElvaYYDbData();
        ElvaServiceController.getInstance().hasSaveFaqYY = true;
        // hasSaveFaqYY gates the OP store the way hasSaveFaq gates ElvaDbData.
        assertTrue(data.saveAllData(new JSONArray(OP)));

        List<Section> sections = data.getAllSection();
        assertEquals(1, sections.size());
        assertEquals("News", sections.get(0).getTitle());

        List<Faq> cards = data.getFaqListBySectionId("op1");
        assertEquals(2, cards.size());
        assertEquals("New season", cards.get(0).getTitle());
        // lastUpdateTime comes back as the same string it was saved with.
        assertEquals("1700000000000", cards.get(0).getLastUpdateTime());
        assertEquals("http://h/301.png", cards.get(0).getImgUrl());
        assertEquals("a card without its own image takes the section's", "http://h/s.png", cards.get(1).getImgUrl());
        assertEquals("<p>Now</p>", data.getFaq("302").getBody());
    }
}
