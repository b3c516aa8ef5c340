/*
 * Owns the SQLite database file that holds cached FAQ rows and their sections, exposed as one
 * process-wide instance. The first getInstance call builds it from the application context of the
 * activity ChatServiceActivity reports as current, so that activity must exist by then. Any
 * version change, up or down, clears a key in ElvaData, drops both tables and recreates them
 * empty, so no stored rows survive a schema change.
 */
package com.miraro.chatbot.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.view.ChatServiceActivity;

public class FaqsDBHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "__elva__db_faq";
    /**
     * Changing this number makes the next open run onUpgrade or onDowngrade, which discards every
     * stored row.
     */
    private static final int CUR_DATABASE_VERSION = 3;

    private FaqsDBHelper(Context context)
    {
        super(context, DATABASE_NAME, null, CUR_DATABASE_VERSION);
    }

    private static class LazyHolder
    {
        private static final FaqsDBHelper INSTANCE = new FaqsDBHelper(
                ChatServiceActivity.getCurrentActivity().getApplicationContext());
    }

    public static FaqsDBHelper getInstance()
    {
        return LazyHolder.INSTANCE;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE faqs ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "faqId TEXT NOT NULL,"
                + "publishId TEXT NOT NULL,"
                + "sectionId TEXT NOT NULL,"
                + "title TEXT NOT NULL,"
                + "body TEXT NOT NULL,"
                + "isValid INTEGER NOT NULL,"
                + "isHelpFull INTEGER NOT NULL" + ");"
        );

        // Unlike the form database, sections here also carry parent id and title columns, the only
        // nullable text columns in this schema.
        db.execSQL("CREATE TABLE sections ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "sectionId TEXT NOT NULL,"
                + "title TEXT NOT NULL,"
                + "isValid INTEGER NOT NULL,"
                + " parentSectionId TEXT,"
                + " parentSectionTitle TEXT"
                + ");"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

        ElvaData.getInstance().clearFaqDbKey();
        dropTables(db);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        ElvaData.getInstance().clearFaqDbKey();
        dropTables(db);
        onCreate(db);
    }

    public void dropTables(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS faqs");
        db.execSQL("DROP TABLE IF EXISTS sections");
    }

}
