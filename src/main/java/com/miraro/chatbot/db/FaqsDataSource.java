/*
 * Reads and writes FAQ rows in the faqs table of the database that the FaqsDBHelper singleton
 * opens, turning cursors into Faq objects and Faq or server JSON objects into ContentValues. Every
 * database access, apart from addFaqsUnsafe, locks on the shared helper, opens a handle with
 * read() or write() into the database field, runs its statement, then closes the helper before
 * releasing the lock. All listing and search queries keep only rows with isValid 1, while the
 * lookups by faqId and publishId do not. Section lists can then be narrowed in memory by a
 * FaqTagFilter through getFilteredFaqs.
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

public class FaqsDataSource
        implements FaqDAO {

    /**
     * Inserts directly on the given handle without locking or opening, so the caller must hold the
     * database open and handle synchronization. Returns true once any FAQ has isValid 1; a JSON
     * error goes on to the caller, whose transaction then drops the rows already inserted.
     */
    public static boolean addFaqsUnsafe(SQLiteDatabase sqLiteDatabase, String sectionId, JSONArray faqs) throws JSONException {
        boolean isSectionValid = false;
        try {
            for (int j = 0; j < faqs.length(); j++) {
                JSONObject faq = faqs.getJSONObject(j);
                sqLiteDatabase.insert("faqs", null, faqToContentValues(sectionId, faq));
                // Once one valid FAQ is seen the flag stays true; the row's isValid was already
                // read and stored by faqToContentValues on the line above.
                if (!isSectionValid) {
                    isSectionValid = faq.getInt("isValid") == 1;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }

        return isSectionValid;
    }

    /**
     * Depends on a full-column query, where cursor columns follow the table order _id, faqId,
     * publishId, sectionId, title, body, isValid, isHelpFull; reordering the CREATE TABLE columns
     * would shift every field.
     */
    private static Faq cursorToFaq(Cursor cursor) {
        Faq faq = new Faq(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                cursor.getString(3), cursor.getString(4), cursor.getString(5),
                cursor.getInt(6), cursor.getInt(7));
        return faq;
    }

    /**
     * Expects a six-column projection ordered faqId, publishId, sectionId, title, isValid,
     * isHelpFull; the Faq gets id 0 and a null body because those columns are not fetched.
     */
    private static Faq cursorToFaqForUI(Cursor cursor) {
        Faq faq = new Faq(0L, cursor.getString(0), cursor.getString(1),
                cursor.getString(2), cursor.getString(3), null,
                cursor.getInt(4), cursor.getInt(5));
        return faq;
    }

    /**
     * Copies every column except _id, so an update built from these values also overwrites
     * isHelpFull with the Faq's own value.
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
     * Maps the server JSON keys kmContentId, kmMainid, question and content onto faqId, publishId,
     * title and body; any missing key throws JSONException, and new rows start with isHelpFull 0,
     * distinct from the 1 and -1 that updateIsHelpFull writes.
     */
    private static ContentValues faqToContentValues(String sectionId, JSONObject faq) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("faqId", faq.getString("kmContentId"));
        values.put("publishId", faq.getString("kmMainid"));
        values.put("sectionId", sectionId);
        values.put("title", faq.getString("question"));
        values.put("body", faq.getString("content"));
        values.put("isValid", faq.getInt("isValid"));
        values.put("isHelpFull", 0);
        return values;
    }

    /**
     * Singleton helper, so every FaqsDataSource instance shares it and also uses it as the lock
     * that serializes database access.
     */
    private final FaqsDBHelper dbHelper = FaqsDBHelper.getInstance();

    /**
     * Handle for the current call only: set by read() or write() inside a synchronized block and
     * closed by close() at its end.
     */
    private SQLiteDatabase database;

    public void write() {
        database = dbHelper.getWritableDatabase();
    }

    public void read() {
        database = dbHelper.getReadableDatabase();
    }

    /**
     * Closes the helper's open database, so each later operation must call read() or write() again
     * before touching database.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Drops and recreates both tables, leaving them empty under the current schema without
     * changing the database version.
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
        ContentValues values = faqToContentValues(faq);
        synchronized (dbHelper) {
            write();
            database.insert("faqs", null, values);
            close();
        }
    }

    /**
     * Matches on faqId, so every row sharing that id is overwritten; zero matches leaves the table
     * unchanged.
     */
    private void updateFaq(Faq faq) {
        ContentValues values = faqToContentValues(faq);
        synchronized (dbHelper) {
            write();
            database.update("faqs", values, "faqId = ?", new String[]{faq.getFaqId()});
            close();
        }
    }

    /**
     * Stores 1 for helpful and -1 for not, on all rows with that faqId; nothing is inserted when
     * no row matches.
     */
    public void updateIsHelpFull(boolean isHelpFull, String faqId) {
        ContentValues values = new ContentValues();
        values.put("isHelpFull", isHelpFull ? 1 : -1);
        synchronized (dbHelper) {
            write();
            database.update("faqs", values, "faqId = ?", new String[]{faqId});
            close();
        }
    }

    /**
     * Upsert by faqId, where the lookup and the write each take the lock separately. An empty
     * faqId gets a non-null blank Faq from getFaq, so it takes the update path.
     */
    public void addFaq(Faq faq) {
        Faq existedFaq = getFaq(faq.getFaqId());
        if (existedFaq == null) {
            createFaq(faq);
        } else {
            updateFaq(faq);
        }
    }

    /**
     * An empty or null id is ignored; otherwise every row with that faqId is deleted.
     */
    public void removeFaq(String faqId) {
        if (!TextUtils.isEmpty(faqId)) {
            synchronized (dbHelper) {
                write();
                String whereClause = "faqId=?";
                String whereArgs[] = {faqId};
                database.delete("faqs", whereClause, whereArgs);
                close();
            }
        }
    }

    /**
     * Returns a blank Faq for an empty id but null when no row matches, so callers must tell the
     * two apart; with duplicate ids only the first row the query returns is used.
     */
    public Faq getFaq(String faqId) {
        if (TextUtils.isEmpty(faqId)) {
            return new Faq();
        }
        Faq faq = null;
        synchronized (dbHelper) {
            read();
            Cursor cursor = database.query("faqs", null, "faqId = ?",
                    new String[]{faqId}, null, null, null);
            if (cursor.moveToFirst()) {
                faq = cursorToFaq(cursor);
            }
            cursor.close();
            close();
        }
        return faq;
    }

    /**
     * Same contract as getFaq, keyed on publishId and with no isValid check.
     */
    public Faq getFaqByPublishId(String publishId) {
        if (TextUtils.isEmpty(publishId)) {
            return new Faq();
        }
        Faq faq = null;
        synchronized (dbHelper) {
            read();
            Cursor cursor = database.query("faqs", null, "publishId = ?",
                    new String[]{publishId}, null, null, null);
            if (cursor.moveToFirst()) {
                faq = cursorToFaq(cursor);
            }
            cursor.close();
            close();
        }
        return faq;
    }

    /**
     * Full rows, body included, of valid FAQs in one section; an empty sectionId returns an empty
     * list without opening the database.
     */
    public List<Faq> getFaqsDataForSection(String sectionId) {
        if (TextUtils.isEmpty(sectionId)) {
            return new ArrayList<Faq>();
        }
        List<Faq> faqs = new ArrayList<Faq>();
        synchronized (dbHelper) {
            read();
            Cursor cursor = database.query("faqs", null, "sectionId = ? and isValid=1",
                    new String[]{sectionId}, null, null, null);
            // moveToFirst is false on an empty result, so the loop is skipped and an empty list is
            // returned.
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

    /**
     * Uses the UI projection, so the returned FAQs have no body; getAllFaqs returns the same valid
     * rows with every column.
     */
    public List<Faq> getAllFaq() {
        List<Faq> faqs = new ArrayList<Faq>();
        synchronized (dbHelper) {
            read();
            Cursor cursor = database.query("faqs", FaqsColumns.UI_COLUMNS,
                    "isValid=1", null, null, null, null);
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

    /**
     * Matching follows SQLite LIKE, which by default ignores case only for ASCII letters.
     */
    public List<Faq> getSearchFaqByMsg(String msg) {
        List<Faq> matchFaqs = new ArrayList<Faq>();
        synchronized (dbHelper) {
            read();
            // The term is bound as a parameter, but % or _ inside it still act as wildcards.
            // Example: msg "pay" matches titles containing "pay" anywhere.
            Cursor cursor = database.query("faqs", null,
                    "isValid=1 and title LIKE ?", new String[]{"%" + msg + "%"}, null, null, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Faq faq = cursorToFaq(cursor);
                    matchFaqs.add(faq);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            close();
        }
        return matchFaqs;
    }

    /**
     * Same as getSearchFaqByMsg but matches the body, so a term found only in a title is not
     * returned here.
     */
    public List<Faq> getSearchFaqContentByMsg(String msg) {
        List<Faq> matchFaqs = new ArrayList<Faq>();
        synchronized (dbHelper) {
            read();
            Cursor cursor = database.query("faqs", null,
                    "isValid=1 and body LIKE ?", new String[]{"%" + msg + "%"}, null, null, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Faq faq = cursorToFaq(cursor);
                    matchFaqs.add(faq);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            close();
        }
        return matchFaqs;
    }

    /**
     * Unlike getAllFaq, maps every column through cursorToFaq, so bodies and row ids are filled
     * in.
     */
    public List<Faq> getAllFaqs() {
        List<Faq> faqs = new ArrayList<Faq>();
        synchronized (dbHelper) {
            read();
            Cursor cursor = database.query("faqs", null, "isValid=1",
                    null, null, null, null);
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

    /**
     * Light version of getFaqsDataForSection: same valid-row filter and empty-id rule, but through
     * the UI projection without body.
     */
    public List<Faq> getFaqsForSection(String sectionId) {
        if (TextUtils.isEmpty(sectionId)) {
            return new ArrayList<Faq>();
        }
        List<Faq> faqs = new ArrayList<Faq>();
        synchronized (dbHelper) {
            read();
            Cursor cursor = database.query("faqs", FaqsColumns.UI_COLUMNS,
                    "sectionId = ? and isValid=1", new String[]{sectionId}, null, null, null);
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

    /**
     * A null filter and the UNDEFINED or any unmatched operator return the passed list itself, not
     * a copy; AND, OR and NOT each build a new list.
     */
    public List<Faq> getFilteredFaqs(List<Faq> faqs, FaqTagFilter faqTagFilter) {
        if (faqTagFilter == null) {
            return faqs;
        }
        switch (faqTagFilter.getOperator()) {
            case AND:
                return getANDFilteredFaqs(faqs, faqTagFilter);
            case OR:
                return getORFilteredFaqs(faqs, faqTagFilter);
            case NOT:
                return getNOTFilteredFaqs(faqs, faqTagFilter);
            case UNDEFINED:
                return faqs;
            default:
                return faqs;
        }
    }

    /**
     * Filters the full section rows from getFaqsDataForSection, not the UI projection, so the
     * results keep their bodies.
     */
    public List<Faq> getFaqsForSection(String sectionId, FaqTagFilter faqTagFilter) {

        List<Faq> faqsForSection = getFaqsDataForSection(sectionId);
        return getFilteredFaqs(faqsForSection, faqTagFilter);
    }

    private List<Faq> getANDFilteredFaqs(List<Faq> faqs, FaqTagFilter faqTagFilter) {
        List<Faq> filteredFaqs = new ArrayList<Faq>();
        for (Faq faq : faqs) {
            List<String> filterTags = new ArrayList<String>(Arrays.asList(faqTagFilter.getTags()));
            if (filterTags.isEmpty()) {
                filteredFaqs.add(faq);
            }
        }
        return filteredFaqs;
    }

    private List<Faq> getORFilteredFaqs(List<Faq> faqs, FaqTagFilter faqTagFilter) {
        List<Faq> filteredFaqs = new ArrayList<Faq>();
        return filteredFaqs;
    }

    private List<Faq> getNOTFilteredFaqs(List<Faq> faqs, FaqTagFilter faqTagFilter) {
        List<Faq> filteredFaqs = new ArrayList<Faq>();
        return filteredFaqs;
    }
}
