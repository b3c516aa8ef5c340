package com.miraro.chatbot.data;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.db.FaqDAO;
import com.miraro.chatbot.db.FaqsYYDataSource;
import com.miraro.chatbot.db.SectionDAO;
import com.miraro.chatbot.db.SectionsYYDataSource;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.db.model.Section;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.List;

import org.json.JSONArray;

/**
 * Same query front as ElvaDbData, but for the YY FAQ sources, gated by hasSaveFaqYY.
 */
public class ElvaYYDbData {
    private FaqDAO faqDAO;
    private SectionDAO sectionDAO;
    /**
     * Evaluated at construction; while it is false (no activity then), before() retries it.
     */
    private boolean init = init();

    /**
     * elva DB init
     * @return
     */
    private boolean init() {
        // Creates the YY data sources only with an activity present. Exceptions are logged and
        // reported as false.
        try {
            if (ChatServiceActivity.getCurrentActivity() == null) {
                return false;
            }
            faqDAO = new FaqsYYDataSource();
            sectionDAO = new SectionsYYDataSource();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 之前调用，有保存数据在查询
     * @return
     */
    private boolean before(){
        // No saved YY FAQs means every query returns null.
        if(!ElvaServiceController.getInstance().hasSaveFaqYY){
            return false;
        }
        if (!init) {
            init = init();
        }
        if(!init)
            return false;
        return true;
    }

    /**
     * 获取全部 section
     * @return
     */
    public List<Section> getAllSection(){
        // Null here means the gate failed rather than an empty result.
        if(!before())
            return null;
        return sectionDAO.getAllSections();
    }

    /**
     * 根据 Id 查询 Section
     * @return
     */
    public Section getSection(String sectionId){
        if(!before())
            return null;
        return sectionDAO.getSection(sectionId);
    }

    /**
     * 根据 sectionId 查询 Faq
     * @return
     */
    public List<Faq> getFaqListBySectionId(String sectionId) {
        if(!before())
            return null;
        return faqDAO.getFaqsForSection(sectionId);
    }


    /**
     * 获取全部 Faq
     * @return
     */
    public List<Faq> getAllFaq() {
        if(!before())
            return null;
        return faqDAO.getAllFaq();
    }

    /**
     * 获取全部 Faq
     * @return
     */
    public List<Faq> getAllFaqs() {
        if(!before())
            return null;
        return faqDAO.getAllFaqs();
    }


    /**
     * 根据 faqId 查询 Faq
     * @param faqId
     * @return
     */
    public Faq getFaq(String faqId){
        if(!before())
            return null;
        return faqDAO.getFaq(faqId);
    }

    /**
     * 根据 FAQ 的 publishId 获取 Faq
     * @param publishId
     * @return
     */
    public Faq getFaqByPublishId(String publishId){
        if(!before())
            return null;
        return faqDAO.getFaqByPublishId(publishId);
    }

    /**
     * 设置 isHelpfull
     * @param faqId
     * @param isHelpFull
     */
    public void setIsHelpFull(String faqId,boolean isHelpFull){
        // Not gated by before(), so faqDAO must already exist.
        faqDAO.updateIsHelpFull(isHelpFull,faqId);
    }

    /**
     * 存储 从服务器获取的 sections and faqs
     * @param jsonArray
     */
    public boolean saveAllData(JSONArray jsonArray){
        // Writes through the section source without checking hasSaveFaqYY.
        return sectionDAO.storeSections(jsonArray);
    }
}
