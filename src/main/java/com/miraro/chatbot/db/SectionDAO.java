/*
 * Declares section storage: a bulk load from a JSON array, lookups, listings by root id, and a
 * full clear.
 */
package com.miraro.chatbot.db;

import com.miraro.chatbot.db.model.Section;

import java.util.List;

import org.json.JSONArray;

public interface SectionDAO {
    boolean storeSections(JSONArray secArr);

    Section getSection(String sectionPublishId);

    List<Section> getAllSections();

    List<Section> getAllSubSections(String rootSectionId);
    
    void clearSectionsData(); 
}
