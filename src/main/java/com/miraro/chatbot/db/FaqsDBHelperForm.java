/*
 * Keeps a second SQLite database file, separate from the one FaqsDBHelper opens, with the same
 * faqs table and a sections table that has no parent columns. It is created lazily as a single
 * instance from the current activity's application context, which must exist on the first
 * getInstance call. On any version change it clears its own ElvaData key, not the one FaqsDBHelper
 * clears, then drops and recreates both tables empty.
 */
package com.miraro.chatbot.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.view.ChatServiceActivity;

public class FaqsDBHelperForm extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "__elva__db_faqForm";
    private static final int CUR_DATABASE_VERSION = 3;

    private FaqsDBHelperForm(Context context)
    {
        super(context, DATABASE_NAME, null, CUR_DATABASE_VERSION);
    }

    /**
     * The holder class is only loaded on the first getInstance call, so construction waits until
     * then and JVM class initialization makes it run once.
     */
    private static class LazyHolder
    {
        private static final FaqsDBHelperForm INSTANCE = new FaqsDBHelperForm(
                ChatServiceActivity.getCurrentActivity().getApplicationContext());
    }

    public static FaqsDBHelperForm getInstance()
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

        db.execSQL("CREATE TABLE sections ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "sectionId TEXT NOT NULL,"
                + "title TEXT NOT NULL,"
                + "isValid INTEGER NOT NULL"
                + ");"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        ElvaData.getInstance().clearFaqDbKeyForm();
        dropTables(db);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        ElvaData.getInstance().clearFaqDbKeyForm();
        dropTables(db);
        onCreate(db);
    }

    public void dropTables(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS faqs");
        db.execSQL("DROP TABLE IF EXISTS sections");
    }
}
