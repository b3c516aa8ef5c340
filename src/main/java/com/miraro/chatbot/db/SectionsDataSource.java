package com.miraro.chatbot.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.miraro.chatbot.db.model.ParentSection;
import com.miraro.chatbot.db.model.Section;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data access for the "sections" table. Every public method takes the lock on the shared helper,
 * opens the database, and closes the helper before releasing the lock, so calls from different
 * threads never overlap.
 */
public class SectionsDataSource implements SectionDAO {
	
	private SQLiteDatabase database;
	private final FaqsDBHelper dbHelper;

	public SectionsDataSource() {
		this.dbHelper = FaqsDBHelper.getInstance();
	}

	/**
	 * Reads by column position, so the table must keep the order id, sectionId, title, isValid,
	 * parentSectionId, parentSectionTitle.
	 */
	private static Section cursorToSection(Cursor cursor) {
		return new Section(
				cursor.getLong(0),  // col: id
				cursor.getString(1), // col: sectionId
				cursor.getString(2),  // col: title
				cursor.getInt(3)  // col: isValid
				);
	}

	/**
	 * Takes the parent's id and title from columns 4 and 5, so the ParentSection carries the
	 * parent's identity rather than the child's.
	 */
	private static ParentSection cursorToParentSection(Cursor cursor) {
		return new ParentSection(
				cursor.getLong(0),  // col: id
				cursor.getString(4), // col: parentSectionId
				cursor.getString(5),  // col: parentSectionTitle
				cursor.getInt(3)  // col: isValid
				);
	}

	private static ContentValues sectionToContentValues(JSONObject section) throws JSONException {
		ContentValues values = new ContentValues();
		values.put("sectionId", section.getString("sectionId"));
		values.put("title", section.getString("sectionName"));
		values.put("isValid", section.getInt("isValid"));

		// A section without "sectionBId" gets empty parent columns. The top-level query in
		// getAllSections matches rows on that empty string.
		if(!section.has("sectionBId")){
			values.put("parentSectionId", "");
			values.put("parentSectionTitle", "");
		}else{
			values.put("parentSectionId", section.getString("sectionBId"));
			// When "sectionBId" is present, "sectionBName" must be present too, or getString
			// throws JSONException.
			values.put("parentSectionTitle", section.getString("sectionBName"));
		}
		return values;
	}


	public void write() {
		database = dbHelper.getWritableDatabase();
	}

	public void read() {
		database = dbHelper.getReadableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/*
	 * Store a JSON array of Sections and their FAQs. 
	*/
	public boolean storeSections(JSONArray sections) {
		// Returns true only if at least one section was inserted and the save committed. The tables
		// are wiped only once a section with FAQs is found, so an array with no FAQs leaves the
		// stored data untouched.
		boolean rtn = false;
		boolean createDb = false;
		synchronized(dbHelper) {
			write();
			try {
				database.beginTransaction();
				boolean faqStored = false;
				for (int i = 0; i < sections.length(); i++) {
					JSONObject section = sections.getJSONObject(i);
					// Write in the FAQs first. If no FAQs are stored, 
					// then ignore this section.
					JSONArray faqs = section.optJSONArray("faqs");
					if (faqs != null && faqs.length() > 0) {
						if (!createDb) {
							// Drop then recreate, once, before the first section with FAQs.
							createDb = true;
							dbHelper.dropTables(database);
							dbHelper.onCreate(database);
						}
						String sectionId = section.getString("sectionId");
						// The FAQs are written with the same open database, so they share this
						// transaction.
						faqStored = FaqsDataSource.addFaqsUnsafe(database, sectionId, faqs);
						if (faqStored) {
							// Only store the Section if FAQs are going to be stored.
							database.insert("sections", null,
									sectionToContentValues(section));
							rtn = true;
						}
					}
				}
				// A JSONException skips this line, so endTransaction rolls back the drop and every
				// insert, and the old data stays.
				database.setTransactionSuccessful();
			} catch (JSONException e) {
				e.printStackTrace();
				rtn = false;
			} finally {
				database.endTransaction();
			}
			close();
		}
		return rtn;
	}

	/*
	 * Gets a Section object based on the Section ID
	 */
	public Section getSection(String sectionId) {
		// A null or empty id returns an empty Section, while an id with no matching row returns
		// null.
		if (sectionId == null || sectionId.equals("")) return new Section();
		Section section = null;
		synchronized (dbHelper) {
			read();
			String whereClause = "sectionId = ?";
			Cursor cursor = database.query(
					"sections", null, whereClause, new String[] {sectionId},
					null, null, null);
			// Only the first match is used if sectionId appears more than once.
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				section = cursorToSection(cursor);
			}
			cursor.close();
			close();
		}
		return section;
	}

	/*
	 * Get a list of all valid Sections: the parent sections first, then the
	 * sections without a parent. If the parent query fails, falls back to
	 * all valid sections.
	 */
	public List<Section> getAllSections() {
		List<Section> sections = new ArrayList<Section>();
		Log.e("elva","查找菜单");

		synchronized (dbHelper) {
			read();
			// Grouping by parentSectionId gives one row per parent. SQLite takes the other columns
			// from one of the grouped rows.
			String selectStr = "isValid = 1 and " + 
				"parentSectionId !='' and " + 
				"parentSectionId != '(null)' and " + 
				"parentSectionTitle !=''";
			Cursor cursor;
			try {
				cursor = database.query(
					"sections", null, selectStr, null,
					"parentSectionId", null, null);
				if(cursor.moveToFirst()){
					Log.e("elva","找到父级菜单");
					while (!cursor.isAfterLast()) {
						ParentSection section = cursorToParentSection(cursor);
						sections.add(section);
						cursor.moveToNext();
					}
				}
				cursor.close();
			} catch (Exception e) {
				String selectS = "isValid = 1";
				cursor = database.query(
					"sections", null, selectS, null,
					null, null, null);
				cursor.moveToFirst();
				Log.e("elva","老逻辑，找到非父级菜单");
				while (!cursor.isAfterLast()) {
					Section section = cursorToSection(cursor);
					sections.add(section);
					cursor.moveToNext();
				}
				cursor.close();
				close();
				return sections;	
			}
			// These are the top-level sections, added after the parents, so parents come first in
			// the list.
			selectStr = "isValid = 1 and (parentSectionId = 0" + " or " + 
					"parentSectionId = '' or parentSectionTitle = '')" ;
			cursor = database.query(
				"sections", null, selectStr, null,
				null, null, null);
			if(cursor.moveToFirst()){
				Log.e("elva","找到非父级菜单");
				while (!cursor.isAfterLast()) {
					Section section = cursorToSection(cursor);
					sections.add(section);
					cursor.moveToNext();
				}
			}
			cursor.close();
			close();
		}

		return sections;		
	}

	
	public List<Section> getAllSubSections(String ParentSectionId){
		List<Section> sections = new ArrayList<Section>();
		// A null or empty id returns an empty list without touching the database. Invalid rows are
		// not filtered out here.
		if (ParentSectionId == null || ParentSectionId.equals("")) return sections;

		synchronized (dbHelper) {
			read();
			String whereClause = "parentSectionId = ?";
			Cursor cursor = database.query(
				"sections", null, whereClause, new String[] {ParentSectionId},
					null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Section section = cursorToSection(cursor);
				sections.add(section);
				cursor.moveToNext();
			}
			cursor.close();
			close();
		}

		return sections;	
	}		

	/**
	 * Leaves empty tables behind, not missing ones.
	 */
	public void clearSectionsData(){
		synchronized (dbHelper) {
			write();
			dbHelper.dropTables(database);
			dbHelper.onCreate(database);
			close();
		}
	}
	
}
