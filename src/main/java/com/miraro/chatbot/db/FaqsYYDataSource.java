/*
 * Reads and writes rows of the faqs table created by FaqsYYDBHelper, including the lastUpdateTime,
 * lastUpdateDate and imgUrl columns. Each query or change locks the singleton helper, opens the
 * database with read() or write() into the shared database field, uses it, and then calls close().
 * addFaqsUnsafe loads a section's JSON array on a database the caller already holds and lets a faq
 * inherit the section's image url. Two row mappers exist: one for all eleven columns and one for
 * the FaqsColumns.UI_COLUMNS_YY projection.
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

public class FaqsYYDataSource implements FaqDAO {

	// Database fields
	private SQLiteDatabase database;
	/**
	 * The helper is a process-wide singleton, so locking on it serializes database work across
	 * every instance of this class.
	 */
	private final FaqsYYDBHelper dbHelper;

	public FaqsYYDataSource() {
		super();
		dbHelper = FaqsYYDBHelper.getInstance();
	}

	/**
	 * Inserts one row per element on the caller's open database, with no locking or closing here,
	 * and passes secImgUrl along as each row's fallback image url. Returns true if at least one
	 * element has isValid equal to 1: values 0, 0, 1 give true, and an empty array gives false.
	 */
	public static boolean addFaqsUnsafe(SQLiteDatabase db, String sectionPublishId, JSONArray faqsArr, String secImgUrl) throws JSONException {
		boolean hasValidFaq = false;
		try {
			for (int j=0; j < faqsArr.length(); j++) {
				JSONObject faqJsonObj = faqsArr.getJSONObject(j);
				db.insert("faqs", null, faqToContentValues(sectionPublishId, faqJsonObj, secImgUrl));
				if(hasValidFaq == false){
					// Once set to true the flag stays true; a JSONException goes on to the caller,
					// whose transaction then drops the rows already inserted.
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
	 * Reads all 11 columns in the order FaqsYYDBHelper.onCreate creates them: _id at 0 as a long,
	 * faqId through body at 1 to 5, isValid and isHelpFull at 6 and 7 as ints, then
	 * lastUpdateTime, lastUpdateDate and imgUrl at 8 to 10.
	 */
	private static Faq cursorToFaq(Cursor cursor) {
		return new Faq(cursor.getLong(0),
				cursor.getString(1),
				cursor.getString(2),
				cursor.getString(3),
				cursor.getString(4),
				cursor.getString(5),
				cursor.getInt(6),
				cursor.getInt(7),
				cursor.getString(8),
				cursor.getString(9),
				cursor.getString(10));
	}

	/**
	 * Positions 0 to 8 must follow FaqsColumns.UI_COLUMNS_YY; the first constructor argument is
	 * fixed at 0 and the sixth at null because the cursor supplies neither.
	 */
	private static Faq cursorToFaqForUI(Cursor cursor) {
		return new Faq(0,
				cursor.getString(0),
				cursor.getString(1),
				cursor.getString(2),
				cursor.getString(3),
				null,
				cursor.getInt(4),
				cursor.getInt(5),
				cursor.getString(6),
				cursor.getString(7),
				cursor.getString(8));
	}

	/**
	 * Both createFaq and updateFaq build their values here, so an update overwrites all ten of
	 * these columns, including isHelpFull and imgUrl.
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
		values.put("lastUpdateTime", faq.getLastUpdateTime());
		values.put("lastUpdateDate", faq.getLastUpdateDate());
		values.put("imgUrl", faq.getImgUrl());
		return values;
	}

	/**
	 * The required keys kmContentId, kmMainid, question, content and isValid throw JSONException
	 * when missing, while the three optional keys fall back to empty strings. isHelpFull starts at
	 * 0, the value for a faq that has not been rated.
	 */
	private static ContentValues faqToContentValues(String sectionPublishId, JSONObject faq, String secImgUrl) throws JSONException {
		ContentValues values = new ContentValues();
		values.put("faqId", faq.getString("kmContentId"));
		values.put("publishId", faq.getString("kmMainid"));
		values.put("sectionId", sectionPublishId);
		values.put("title", faq.getString("question"));
		values.put("body", faq.getString("content"));
		values.put("isValid", faq.getInt("isValid"));
		values.put("isHelpFull", 0);

		String lastUpdateTime = "";
		if(faq.has("lastUpdateTime")){
			lastUpdateTime = faq.getString("lastUpdateTime");
		}

		String lastUpdateDate = "";
		if(faq.has("lastUpdateDate")){
			lastUpdateDate = faq.getString("lastUpdateDate");
		}
		//for the individual faq imgUrl, just put it, then check the section imgUrl
		String imgUrl = "";
		if(faq.has("imgUrl")){
			imgUrl = faq.getString("imgUrl");
		}
		// Example: a faq with no imgUrl under a section whose secImgUrl is "s.png" stores "s.png",
		// and a faq whose own imgUrl is "f.png" keeps it. secImgUrl must not be null whenever the
		// faq's own url is empty, because isEmpty is called on it.
		if(imgUrl.isEmpty() && !secImgUrl.isEmpty()){
			imgUrl = secImgUrl;
		}

		values.put("lastUpdateTime", lastUpdateTime);
		values.put("lastUpdateDate", lastUpdateDate);
		values.put("imgUrl", imgUrl);
		return values;
	}

	/**
	 * Sets the shared database field, which is valid only until close() runs within the same lock.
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
	 * Drops and recreates both tables on one connection, leaving them empty, but does not clear
	 * the ElvaData key that the helper's version handlers clear.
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
		// Stores 1 for helpful and -1 for not helpful, so the 0 written on JSON import still means
		// no rating.
		values.put("isHelpFull", isHelpFull?1:-1);

		synchronized (dbHelper){
			write();
			database.update("faqs", values, "faqId = ?", new String[]{faqId});
			close();
		}
	}

	@Override
	public void addFaq(Faq faq) {
		// A null result means a non-empty id with no row, so the faq is inserted. An empty or null
		// id gives a new Faq and takes the update path.
		if(getFaq(faq.getFaqId()) == null) {
			createFaq(faq);
		} else {
			updateFaq(faq);
		}
	}

	@Override
	public void removeFaq(String faqId) {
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
		// An empty or null id returns a fresh Faq without a query, but a non-empty id with no
		// match returns null, and addFaq depends on that difference.
		if(TextUtils.isEmpty(faqId)){
			return new Faq();
		}
		Faq faq = null;

		synchronized (dbHelper) {
			read();
			final Cursor cursor = database.query("faqs", null, "faqId = ?", new String[] {faqId}, null, null, null);
			// Only the first matching row is mapped if several share this faqId.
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
			// Returns full rows whose isValid is 1; the filtered getFaqsForSection applies its tag
			// filter to this list.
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
			// Reads only the UI_COLUMNS_YY projection, whereas getAllFaqs maps every column.
			final Cursor cursor = database.query("faqs", FaqsColumns.UI_COLUMNS_YY, "isValid=1", null, null, null, null);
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
			final Cursor cursor = database.query("faqs", FaqsColumns.UI_COLUMNS_YY, "sectionId = ? and isValid=1", new String[] {sectionId}, null, null, null);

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
		// A null filter, like UNDEFINED, returns the caller's list instance itself, not a copy.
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
		return faqsToFilter;
	}

	@Override
	public List<Faq> getFaqsForSection(String sectionId, FaqTagFilter faqTagFilter) {
		// Filters full rows, so the result keeps _id and body, which the UI mapping leaves out.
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
