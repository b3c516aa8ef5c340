package com.miraro.chatbot.db;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data access for the "sections" table of the form FAQ database (FaqsDBHelperForm): the same three
 * columns and locking as SectionsYYDataSource, with this database's FAQ store.
 */
public class SectionsDataSourceForm extends SectionsYYDataSource {

	public SectionsDataSourceForm() {
		super(FaqsDBHelperForm.getInstance());
	}

	@Override
	protected void recreateTables(SQLiteDatabase db) {
		FaqsDBHelperForm.getInstance().dropTables(db);
		FaqsDBHelperForm.getInstance().onCreate(db);
	}

	@Override
	protected boolean addFaqs(SQLiteDatabase db, String sectionId, JSONObject section, JSONArray faqs) throws JSONException {
		return FaqsDataSourceForm.addFaqsUnsafe(db, sectionId, faqs);
	}
}
