package com.miraro.chatbot.data;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.db.FaqDAO;
import com.miraro.chatbot.db.FaqsDataSource;
import com.miraro.chatbot.db.SectionDAO;
import com.miraro.chatbot.db.SectionsDataSource;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.db.model.Section;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.List;

import org.json.JSONArray;

/**
 * Query front for the main FAQ and section database. Every lookup returns null until FAQs have
 * been saved and the data sources are created.
 */
public class ElvaDbData {
    private FaqDAO faqDAO;
    private SectionDAO sectionDAO;
    /**
     * Runs while the object is constructed; while it is false (no activity then), before() retries it.
     */
    private boolean init = init();

    /**
     * elva DB init
     *
     * @return
     */
    private boolean init() {
        // Data sources are created only when an activity is present. Failures are logged and
        // reported as false.
        try {
            if (ChatServiceActivity.getCurrentActivity() == null) {
                return false;
            }
            faqDAO = new FaqsDataSource();
            sectionDAO = new SectionsDataSource();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 之前调用，有保存数据在查询
     *
     * @return
     */
    private boolean before() {
        // Gate used by every query: no saved FAQ data means no database access.
        if (!ElvaServiceController.getInstance().hasSaveFaq) {
            return false;
        }
        if (!init) {
            init = init();
        }
        if (!init)
            return false;
        return true;
    }

    /**
     * 获取全部 section
     *
     * @return
     */
    public List<Section> getAllSection() {
        // A null result means the gate failed, not that there are no sections.
        if (!before())
            return null;
        return sectionDAO.getAllSections();
    }

    /**
     * 获取全部 子 section
     *
     * @return
     */
    public List<Section> getAllSubSections(String ParentSectionId) {
        if (!before())
            return null;
        return sectionDAO.getAllSubSections(ParentSectionId);
    }


    /**
     * 根据 Id 查询 Section
     *
     * @return
     */
    public Section getSection(String sectionId) {
        if (!before())
            return null;
        return sectionDAO.getSection(sectionId);
    }

    /**
     * 根据用户消息查询库
     *
     * @return
     */
    public List<Faq> getSearchFaqByMsg(String msg) {
        if (!before())
            return null;
        return faqDAO.getSearchFaqByMsg(msg);
    }

    /**
     * 根据用户消息查询库
     *
     * @return
     */
    public List<Faq> getSearchFaqContentByMsg(String msg) {
        if (!before())
            return null;
        return faqDAO.getSearchFaqContentByMsg(msg);
    }


    /**
     * 根据 sectionId 查询 Faq
     *
     * @return
     */
    public List<Faq> getFaqListBySectionId(String sectionId) {
        if (!before())
            return null;
        return faqDAO.getFaqsForSection(sectionId);
    }

    /**
     * 获取全部 Faq
     *
     * @return
     */
    public List<Faq> getAllFaq() {
        if (!before())
            return null;
        return faqDAO.getAllFaq();
    }

    /**
     * 获取全部 Faq
     *
     * @return
     */
    public List<Faq> getAllFaqs() {
        if (!before())
            return null;
        return faqDAO.getAllFaqs();
    }


    /**
     * 根据 faqId 查询 Faq
     *
     * @param faqId
     * @return
     */
    public Faq getFaq(String faqId) {
        if (!before())
            return null;
        return faqDAO.getFaq(faqId);
    }

    /**
     * 根据 FAQ 的 publishId 获取 Faq
     *
     * @param publishId
     * @return
     */
    public Faq getFaqByPublishId(String publishId) {
        if (!before())
            return null;
        return faqDAO.getFaqByPublishId(publishId);
    }

    /**
     * 设置 isHelpfull
     *
     * @param faqId
     * @param isHelpFull
     */
    public void setIsHelpFull(String faqId, boolean isHelpFull) {
        // Unlike the queries, this call does not go through before(), so it relies on faqDAO
        // having been created.
        faqDAO.updateIsHelpFull(isHelpFull, faqId);
    }

    /**
     * 存储 从服务器获取的 sections and faqs
     *
     * @param jsonArray
     */
    public boolean saveAllData(JSONArray jsonArray) {
        // Store goes straight to the section source, again without the saved-data gate.
        return sectionDAO.storeSections(jsonArray);
    }
}
