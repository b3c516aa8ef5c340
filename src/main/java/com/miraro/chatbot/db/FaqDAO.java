/*
 * Declares the FAQ storage operations: add or remove an FAQ, mark one helpful, fetch one by faqId
 * or publishId, list FAQs overall or per section, search by message text, and narrow a list with a
 * tag filter.
 */
package com.miraro.chatbot.db;

import com.miraro.chatbot.db.filter.FaqTagFilter;
import com.miraro.chatbot.db.model.Faq;

import java.util.List;

public interface FaqDAO {
    public void addFaq(Faq faq);

    public void removeFaq(String faqId);

    public void updateIsHelpFull(boolean isHelpFull, String faqId);

    public Faq getFaq(String faqID);

    public Faq getFaqByPublishId(String publishId);

    public List<Faq> getFilteredFaqs(List<Faq> faqs, FaqTagFilter faqTagFilter);

    public List<Faq> getFaqsForSection(String sectionId, FaqTagFilter faqTagFilter);

    public List<Faq> getFaqsDataForSection(String sectionId);

    public List<Faq> getFaqsForSection(String sectionId);

    public List<Faq> getAllFaq();

    public List<Faq> getAllFaqs();

    public List<Faq> getSearchFaqByMsg(String msg);

    public List<Faq> getSearchFaqContentByMsg(String msg);
}
