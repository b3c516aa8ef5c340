/*
 * Reads and writes FAQ rows in the faqs table through the helper returned by
 * FaqsDBHelperForm.getInstance(). Each query or change locks that helper, opens the database with
 * read() or write() into the shared database field, uses it, and then calls close(), so the field
 * is only valid between those calls. Bulk loading from JSON goes through the static addFaqsUnsafe
 * on a database the caller already holds, while the tag filter methods work on lists that have
 * already been read. One row mapper serves all-column queries and another serves the
 * FaqsColumns.UI_COLUMNS projection.
 */
package com.miraro.chatbot.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.miraro.chatbot.db.constants.FaqsColumns;
import com.miraro.chatbot.db.filter.FaqTagFilter;
import com.miraro.chatbot.db.model.Faq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqsDataSourceForm implements FaqDAO {

	// Database fields
	private SQLiteDatabase database;
	/**
	 * Every instance method locks on this helper, so data sources that share the same helper
	 * instance run their open, use and close steps one at a time.
	 */
	private final FaqsDBHelperForm dbHelper;

	public FaqsDataSourceForm() {
		super();
		dbHelper = FaqsDBHelperForm.getInstance();
	}

	/**
	 * Inserts one row per array element under the given section id on the caller's open database,
	 * with no locking or closing here. Returns true if at least one element has isValid equal to
	 * 1: for isValid values 0, 1, 0 the result is true, and an empty array gives false.
	 */
	public static boolean addFaqsUnsafe(SQLiteDatabase db, String sectionPublishId, JSONArray faqsArr) throws JSONException {
		boolean hasValidFaq = false;
		try {
			// A JSONException on any element goes on to the caller, whose transaction then drops
			// the rows already inserted.
			for (int j=0; j < faqsArr.length(); j++) {
				JSONObject faqJsonObj = faqsArr.getJSONObject(j);
				db.insert("faqs", null, faqToContentValues(sectionPublishId, faqJsonObj));
				if(hasValidFaq == false){
					hasValidFaq = faqJsonObj.getInt("isValid") == 1;
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
		return hasValidFaq;
	}

	/**
	 * Reads by position from an all-columns query, so indexes 0 to 7 must match the table's column
	 * order; index 0 is read as a long and 6 and 7 as ints.
	 */
	private static Faq cursorToFaq(Cursor cursor) {
		return new Faq(cursor.getLong(0),
				cursor.getString(1),
				cursor.getString(2),
				cursor.getString(3),
				cursor.getString(4),
				cursor.getString(5),
				cursor.getInt(6),
				cursor.getInt(7));
	}

	/**
	 * Reads positions 0 to 5 of the FaqsColumns.UI_COLUMNS projection, so that array's order must
	 * match this mapping; the first constructor argument is fixed at 0 and the sixth at null
	 * because the cursor supplies neither.
	 */
	private static Faq cursorToFaqForUI(Cursor cursor) {
		return new Faq(0,
				cursor.getString(0),
				cursor.getString(1),
				cursor.getString(2),
				cursor.getString(3),
				null,
				cursor.getInt(4),
				cursor.getInt(5));
	}

	/**
	 * Both createFaq and updateFaq build their values here, so an update overwrites all seven of
	 * these columns, including isHelpFull.
	 */
	private static ContentValues faqToContentValues(Faq faq) {
		ContentValues values = new ContentValues();
		values.put("faqId", faq.getFaqId());
		values.put("publishId", faq.getPublishId());
		values.put("sectionId", faq.getSectionId());
		values.put("title", faq.getTitle());
		values.put("body", faq.getBody());
		values.put("isValid", faq.getIsValid());
		values.put("isHelpFull", faq.getIsHelpFull());
		return values;
	}

	/**
	 * Maps the JSON keys kmContentId, kmMainid, question, content and isValid onto table columns,
	 * and a missing key throws JSONException. isHelpFull starts at 0, a value updateIsHelpFull
	 * never writes, which marks a faq as not yet rated.
	 */
	private static ContentValues faqToContentValues(String sectionPublishId, JSONObject faq) throws JSONException {
		ContentValues values = new ContentValues();
		values.put("faqId", faq.getString("kmContentId"));
		values.put("publishId", faq.getString("kmMainid"));
		values.put("sectionId", sectionPublishId);
		values.put("title", faq.getString("question"));
		values.put("body", faq.getString("content"));
		values.put("isValid", faq.getInt("isValid"));
		values.put("isHelpFull", 0);

		return values;
	}

	/**
	 * Sets the shared database field, which stays usable only until the next close() inside the
	 * same lock, because close() closes the helper.
	 */
	public void write() {
		database = dbHelper.getWritableDatabase();
	}

	public void read(){
		database = dbHelper.getReadableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Leaves both tables empty by dropping them and running the helper's onCreate on the same
	 * connection before closing.
	 */
	public void clearDB() {
		synchronized (dbHelper) {
			read();
			dbHelper.dropTables(database);
			dbHelper.onCreate(database);
			close();
		}
	}

	private void createFaq(Faq faq) {
		final ContentValues values = faqToContentValues(faq);

		synchronized (dbHelper) {
			write();
			database.insert("faqs", null, values);
			close();
		}
	}

	private void updateFaq(Faq faq) {
		final ContentValues values = faqToContentValues(faq);

		synchronized (dbHelper) {
			write();
			database.update("faqs", values, "faqId = ?", new String[] {faq.getFaqId()});
			close();
		}
	}
	
	@Override
	public void updateIsHelpFull(boolean isHelpFull, String faqId) {
		final ContentValues values = new ContentValues();
		// Stores 1 for helpful and -1 for not helpful, so 0 from a JSON import still means no
		// rating.
		values.put("isHelpFull", isHelpFull?1:-1);

		synchronized (dbHelper){
			write();
			database.update("faqs", values, "faqId = ?", new String[]{faqId});
			close();
		}
	}

	@Override
	public void addFaq(Faq faq) {
		// getFaq returns null only for a non-empty id with no row. An empty or null id gives a new
		// Faq, so such a faq takes the update path.
		if(getFaq(faq.getFaqId()) == null) {
			createFaq(faq);
		} else {
			updateFaq(faq);
		}
	}

	@Override
	public void removeFaq(String faqId) {
		// An empty or null id deletes nothing and never opens the database.
		if(!TextUtils.isEmpty(faqId)){
			synchronized (dbHelper) {
				write();
				database.delete("faqs", "faqId=?", new String[] { faqId });
				close();
			}
		}
	}

	@Override
	public Faq getFaq(String faqId){		
		// An empty or null id returns a fresh Faq without querying, while a non-empty id with no
		// matching row returns null; addFaq relies on this difference.
		if(TextUtils.isEmpty(faqId)){
			return new Faq();
		}
		Faq faq = null;

		synchronized (dbHelper) {
			read();
			final Cursor cursor = database.query("faqs", null, "faqId = ?", new String[] {faqId}, null, null, null);
			// If several rows share this faqId, only the first one returned is mapped.
			if (cursor.moveToFirst()) {
				faq = cursorToFaq(cursor);
			}
			cursor.close();
			close();
		}
		return faq;
	}

	@Override
	public Faq getFaqByPublishId(String mainId){
		// Keeps the same empty-id and no-match rules as getFaq, but matches on publishId.
		if(TextUtils.isEmpty(mainId)){
			return new Faq();
		}
		Faq faq = null;

		synchronized (dbHelper) {
			read();
			final Cursor cursor = database.query("faqs", null, "publishId = ?", new String[] {mainId}, null, null, null);
			if (cursor.moveToFirst()) {
				faq = cursorToFaq(cursor);
			}
			cursor.close();
			close();
		}
		return faq;
	}

	@Override
	public List<Faq> getFaqsDataForSection(String sectionId) {
		if(TextUtils.isEmpty(sectionId)){
			return new ArrayList<Faq>();
		}

		final List<Faq> faqs = new ArrayList<Faq>();

		synchronized (dbHelper) {
			read();
			// Returns full rows, and only those with isValid equal to 1; the filtered
			// getFaqsForSection builds on this list.
			final Cursor cursor = database.query("faqs", null, "sectionId = ? and isValid=1", new String[] {sectionId}, null, null, null);

			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					Faq faq = cursorToFaq(cursor);
					faqs.add(faq);
					cursor.moveToNext();
				}
			}
			cursor.close();
			close();
		}
		return faqs;
	}
	
	@Override
	public List<Faq> getAllFaq(){
		final List<Faq> faqs = new ArrayList<Faq>();

		synchronized (dbHelper) {
			read();
			// Reads only the UI projection, unlike getAllFaqs, which reads every column through
			// cursorToFaq.
			final Cursor cursor = database.query("faqs", FaqsColumns.UI_COLUMNS, "isValid=1", null, null, null, null);
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					Faq faq = cursorToFaqForUI(cursor);
					faqs.add(faq);
					cursor.moveToNext();
				}
			}
			cursor.close();
			close();
		}
		return faqs;
	}
	
	@Override
	public List<Faq> getAllFaqs(){
		final List<Faq> faqs = new ArrayList<Faq>();

		synchronized (dbHelper) {
			read();
			final Cursor cursor = database.query("faqs", null, "isValid=1", null, null, null, null);
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					Faq faq = cursorToFaq(cursor);
					faqs.add(faq);
					cursor.moveToNext();
				}
			}
			cursor.close();
			close();
		}
		return faqs;
	}

	@Override
	public List<Faq> getFaqsForSection(String sectionId) {
		if(TextUtils.isEmpty(sectionId)){
			return new ArrayList<Faq>();
		}

		final List<Faq> faqs = new ArrayList<Faq>();

		synchronized (dbHelper) {
			read();
			final Cursor cursor = database.query("faqs", FaqsColumns.UI_COLUMNS, "sectionId = ? and isValid=1", new String[] {sectionId}, null, null, null);

			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					Faq faq = cursorToFaqForUI(cursor);
					faqs.add(faq);
					cursor.moveToNext();
				}
			}
			cursor.close();
			close();
		}
		return faqs;
	}

	@Override
	public List<Faq> getFilteredFaqs(List<Faq> faqsToFilter, FaqTagFilter faqTagFilter) {
		// A null filter returns the same list instance rather than a copy, and UNDEFINED does the
		// same.
		if(faqTagFilter==null) return faqsToFilter;

		switch (faqTagFilter.getOperator()) {
			case AND:
				return getANDFilteredFaqs(faqsToFilter, faqTagFilter);
			case OR:
				return getORFilteredFaqs(faqsToFilter, faqTagFilter);
			case NOT:
				return getNOTFilteredFaqs(faqsToFilter, faqTagFilter);
			case UNDEFINED:
				return faqsToFilter;
		}
		// Any operator not named in the switch also leaves the list unchanged.
		return faqsToFilter;
	}

	@Override
	public List<Faq> getFaqsForSection(String sectionId, FaqTagFilter faqTagFilter) {
		// Filters full rows rather than the UI projection, after the empty-id and isValid rules of
		// getFaqsDataForSection have applied.
		List<Faq> faqsForSection = getFaqsDataForSection(sectionId);
		return getFilteredFaqs(faqsForSection, faqTagFilter);
	}

	// Keeps every faq only when the filter has no tags
	private List<Faq> getANDFilteredFaqs(List<Faq> faqsToFilter, FaqTagFilter faqTagFilter){
		List<Faq> filteredFaqs = new ArrayList<Faq>();
		for(Faq faq: faqsToFilter){
			List<String> filterTags = new ArrayList<String>(Arrays.asList(faqTagFilter.getTags()));
			if(filterTags.isEmpty()){
				filteredFaqs.add(faq);
			}
		}
		return filteredFaqs;
	}

	// Always yields an empty list
	private List<Faq> getORFilteredFaqs(List<Faq> faqsToFilter, FaqTagFilter faqTagFilter){
		List<Faq> filteredFaqs = new ArrayList<Faq>();
		return filteredFaqs;
	}

	// Always yields an empty list
	private List<Faq> getNOTFilteredFaqs(List<Faq> faqsToFilter, FaqTagFilter faqTagFilter){
		List<Faq> filteredFaqs = new ArrayList<Faq>();
		return filteredFaqs;
	}

	@Override
	public List<Faq> getSearchFaqByMsg(String msg) {
		List<Faq> filteredFaqs = new ArrayList<Faq>();
		return filteredFaqs;
	}

	@Override
	public List<Faq> getSearchFaqContentByMsg(String msg){
		List<Faq> filteredFaqs = new ArrayList<Faq>();
		return filteredFaqs;
	}
}
