package com.miraro.chatbot.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miraro.chatbot.db.model.Section;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data access for the "sections" table of the OP (YY) FAQ database (FaqsYYDBHelper). Same locking as
 * SectionsDataSource, but this table has no parent section columns: only _id, sectionId, title,
 * isValid. SectionsDataSourceForm uses it for the form FAQ database's table of the same shape.
 */
public class SectionsYYDataSource implements SectionDAO {

	private SQLiteDatabase database;
	private final SQLiteOpenHelper dbHelper;

	public SectionsYYDataSource() {
		this(FaqsYYDBHelper.getInstance());
	}

	protected SectionsYYDataSource(SQLiteOpenHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	/** Drops this database's tables and creates them again. */
	protected void recreateTables(SQLiteDatabase db) {
		FaqsYYDBHelper.getInstance().dropTables(db);
		dbHelper.onCreate(db);
	}

	/** Stores the section's FAQs in the same open database; FAQs without their own imgUrl take the section's. */
	protected boolean addFaqs(SQLiteDatabase db, String sectionId, JSONObject section, JSONArray faqs) throws JSONException {
		String secImgUrl = section.isNull("imgUrl") ? "" : section.getString("imgUrl");
		return FaqsYYDataSource.addFaqsUnsafe(db, sectionId, faqs, secImgUrl);
	}

	private static Section cursorToSection(Cursor cursor) {
		return new Section(
				cursor.getLong(0),  // col: id
				cursor.getString(1), // col: sectionId
				cursor.getString(2),  // col: title
				cursor.getInt(3)  // col: isValid
				);
	}

	/**
	 * Only the three columns the table has; a parent column would make insert fail silently.
	 */
	private static ContentValues sectionToContentValues(JSONObject section) throws JSONException {
		ContentValues values = new ContentValues();
		values.put("sectionId", section.getString("sectionId"));
		values.put("title", section.getString("sectionName"));
		values.put("isValid", section.getInt("isValid"));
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
	 * Store a JSON array of Sections and their FAQs. Returns true only if at least one section
	 * was inserted; a JSONException rolls back the whole save, keeps the old data and returns false.
	 */
	public boolean storeSections(JSONArray sections) {
		boolean rtn = false;
		boolean createDb = false;
		synchronized(dbHelper) {
			write();
			try {
				database.beginTransaction();
				boolean faqStored = false;
				for (int i = 0; i < sections.length(); i++) {
					JSONObject section = sections.getJSONObject(i);
					JSONArray faqs = section.optJSONArray("faqs");
					if (faqs != null && faqs.length() > 0) {
						if (!createDb) {
							// Drop then recreate, once, before the first section with FAQs.
							createDb = true;
							recreateTables(database);
						}
						String sectionId = section.getString("sectionId");
						faqStored = addFaqs(database, sectionId, section, faqs);
						if (faqStored) {
							// Only store the Section if FAQs are going to be stored.
							database.insert("sections", null,
									sectionToContentValues(section));
							rtn = true;
						}
					}
				}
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
		if (sectionId == null || sectionId.equals("")) return new Section();
		Section section = null;
		synchronized (dbHelper) {
			read();
			String whereClause = "sectionId = ?";
			Cursor cursor = database.query(
					"sections", null, whereClause, new String[] {sectionId},
					null, null, null);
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
	 * Get a list of all valid Sections, in insertion order.
	 */
	public List<Section> getAllSections() {
		List<Section> sections = new ArrayList<Section>();
		synchronized (dbHelper) {
			read();
			Cursor cursor = database.query(
				"sections", null, "isValid = 1", null,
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
	 * This table has no parent section column, so no section has sub-sections.
	 */
	public List<Section> getAllSubSections(String ParentSectionId){
		return new ArrayList<Section>();
	}

	/**
	 * Leaves empty tables behind, not missing ones.
	 */
	public void clearSectionsData(){
		synchronized (dbHelper) {
			write();
			recreateTables(database);
			close();
		}
	}

}
