/*
 * Defines and opens the SQLite file that stores a book's page layout. It holds two tables: one of
 * pages, each a span of characters in a chapter's text or an image, and one of contents, mapping
 * chapter titles to their first page. The helper creates both tables on first open and drops and
 * rebuilds them on a version change. Callers can empty them through onTruncate before a recount.
 */
package ru.evneria.book.AOTLWFPFJCUCDWAF.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class BookDB extends SQLiteOpenHelper {
    // Таблица страниц книги
    public static final String PAGES_TABLE = "pages_table"; // Имя таблицы
    /**
     * Rows get their number from the autoincrement _id, which starts at 1 in a freshly created
     * table; the contents table uses the same column name for its key.
     */
    public static final String NUMBER_PAGE = BaseColumns._ID; //Поле id
    public static final String NUMBER_PART = "number_part";
    public static final String FILENAME_PART = "filename_part";
    public static final String FIRST_CHAR_PAGE = "first_char_page";
    public static final String LEN_PAGE = "len_page";
    public static final String LINK_IMG = "link_img";
    public static final String TYPE_PAGE = "type_page";
    public static final String CONTENTS_TABLE = "contents_table"; // Имя таблицы оглавления
    public static final String NUMBER_CHAPTER = BaseColumns._ID;
    public static final String NAME_CHAPTER = "name_chapter";
    public static final String START_PAGE = "start_page";

    public static final String DATABASE_NAME = "book_db.db";
    public static final int DATABASE_VERSION = 1;
    /**
     * TYPE_PAGE is 0 for a text page given by FIRST_CHAR_PAGE and LEN_PAGE and 1 for an image page
     * whose LINK_IMG holds the link; the counting service also writes rows of type 2.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + PAGES_TABLE + " ("+
                    NUMBER_PAGE + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
                    NUMBER_PART + " INTEGER," +
                    FILENAME_PART + " TEXT," +
                    FIRST_CHAR_PAGE + " INTEGER," +
                    LEN_PAGE + " INTEGER," +
                    LINK_IMG + " TEXT," +
                    TYPE_PAGE + " INTEGER);";
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + PAGES_TABLE;
    private static final String SQL_CREATE_ENTRIES1 =
            "CREATE TABLE " + CONTENTS_TABLE + " ("+
                    NUMBER_CHAPTER + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
                    NAME_CHAPTER + " TEXT," +
                    START_PAGE + " INTEGER);";
    private static final String SQL_DELETE_ENTRIES1 =
            "DROP TABLE IF EXISTS " + CONTENTS_TABLE;



    public BookDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
            db.execSQL(SQL_CREATE_ENTRIES1);
    }

    /**
     * Keeps no data across versions: both tables are dropped and rebuilt empty, so the pages must
     * be counted again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(SQL_DELETE_ENTRIES);
            db.execSQL(SQL_DELETE_ENTRIES1);
            onCreate(db);

    }

    /**
     * Does the same drop-and-create as onUpgrade but can be called at any time. Dropping the
     * tables rather than deleting rows also clears SQLite's AUTOINCREMENT counters, so new ids
     * start again at 1.
     */
    public void onTruncate(SQLiteDatabase db){
        db.execSQL(SQL_DELETE_ENTRIES);
        db.execSQL(SQL_DELETE_ENTRIES1);
        db.execSQL(SQL_CREATE_ENTRIES);
        db.execSQL(SQL_CREATE_ENTRIES1);
    }
}
