/*
 * Creates and versions the SQLite file that backs the content provider, building each table from
 * the column names in AppContract. SQLiteOpenHelper calls onCreate the first time a missing
 * database is opened and onUpgrade when DATABASE_VERSION is higher than the version stored in the
 * file. The upgrade drops every table and recreates it, so all local rows are lost on any version
 * change.
 */
package com.lordato.appname.avon.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "lordato.db";
    /**
     * Raising this number makes the next open run onUpgrade, which erases all stored users,
     * messages and products.
     */
    private static final int DATABASE_VERSION = 1;

    public AppDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Join table between users and products; the UNIQUE pair with ON CONFLICT IGNORE means
        // inserting a pair that already exists leaves the existing row in place and raises no
        // constraint error.
        final String SQL_CREATE_USERPRODUCT_TABLE = "CREATE TABLE " + AppContract.UserProductEntry.TABLE_NAME + " ( " +
                AppContract.UserProductEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +

                AppContract.UserProductEntry.COLUMN_USER_KEY + " INTEGER NOT NULL, " +

                AppContract.UserProductEntry.COLUMN_PRODUCT_KEY +" INTEGER NOT NULL, " +

                " FOREIGN KEY( " + AppContract.UserProductEntry.COLUMN_USER_KEY + ") REFERENCES " +
                AppContract.ProductEntry.TABLE_NAME + " ("   + AppContract.ProductEntry._ID + ")," +
                " FOREIGN KEY( " + AppContract.UserProductEntry.COLUMN_USER_KEY + ") REFERENCES " +
                AppContract.UserEntry.TABLE_NAME + " ("   + AppContract.UserEntry._ID + ")," +

                "UNIQUE ( " +
                AppContract.UserProductEntry.COLUMN_USER_KEY + " , " +
                AppContract.UserProductEntry.COLUMN_PRODUCT_KEY + " ) ON CONFLICT IGNORE" +
                " );";

        // _ID has no AUTOINCREMENT, so an _id present in the inserted values is stored as given,
        // letting products keep ids from their source; without one SQLite picks a rowid itself.
        final String SQL_CREATE_PRODUCT_TABLE = "CREATE TABLE " + AppContract.ProductEntry.TABLE_NAME + " ( " +
                AppContract.ProductEntry._ID + " INTEGER PRIMARY KEY, " +
                AppContract.ProductEntry.COLUMN_PRODUCT_NAME + " TEXT NOT NULL, " +

                "UNIQUE (" + AppContract.ProductEntry._ID + ") ON CONFLICT IGNORE " +
                " );";

        // One row per account; UNIQUE on the server user id with ON CONFLICT REPLACE means
        // inserting a known server id deletes the old row and inserts the new one, which under
        // AUTOINCREMENT gets a new _ID. Columns missing from the new values fall back to their
        // defaults, for example isCurrentUser to 0.
        final String SQL_CREATE_USER_TABLE = "CREATE TABLE " + AppContract.UserEntry.TABLE_NAME + " ( " +
                AppContract.UserEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                AppContract.UserEntry.COLUMN_SERVER_USER_ID + " TEXT NOT NULL, " +

                AppContract.UserEntry.COLUMN_TOKEN + " TEXT, " +

                AppContract.UserEntry.COLUMN_EMAIL_LOGIN + " TEXT, " +
                AppContract.UserEntry.COLUMN_FIRST_NAME + " TEXT, " +
                AppContract.UserEntry.COLUMN_LAST_NAME + " TEXT, " +

                AppContract.UserEntry.COLUMN_USERNAME + " TEXT NOT NULL, " +
                AppContract.UserEntry.COLUMN_PASSWORD + " TEXT NOT NULL, " +

                AppContract.UserEntry.COLUMN_PHONE + " TEXT, " +
                AppContract.UserEntry.COLUMN_ADDRESS + " TEXT, " +
                AppContract.UserEntry.COLUMN_ZIPCODE + " TEXT, " +

                AppContract.UserEntry.COLUMN_AUTO_DELETE_MSG + " INTEGER NOT NULL default 0, " +
                AppContract.UserEntry.COLUMN_VIBRATE_ON_NEW_MSG + " INTEGER NOT NULL default 0, " +

                AppContract.UserEntry.COLUMN_NOTIFICATION_IDS + " TEXT, " +

                AppContract.UserEntry.COLUMN_AVON_CONTACT_NAME + " TEXT, "
                + AppContract.UserEntry.COLUMN_AVON_CONTACT_PHONE + " TEXT, "
                + AppContract.UserEntry.COLUMN_CALL_CENTER_PHONE + " TEXT, "
                +AppContract.UserEntry.COLUMN_IS_CURRENT_USER + " INTEGER NOT NULL default 0, " +

                "UNIQUE (" + AppContract.UserEntry.COLUMN_SERVER_USER_ID + ") ON CONFLICT REPLACE " +
                " );";

        // Dates are stored as INTEGER; the pair (server message id, local user id) is unique with
        // ON CONFLICT REPLACE, so loading a message again for the same user replaces the row, and
        // favorite, deleted and isRead go back to 0 unless the new values carry them.
        final String SQL_CREATE_MESSAGES_TABLE = "CREATE TABLE " + AppContract.MessageEntry.TABLE_NAME + " ( " +
                AppContract.MessageEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +

                AppContract.MessageEntry.COLUMN_SERVER_MSG_ID + " INTEGER NOT NULL, " +

                AppContract.MessageEntry.COLUMN_USER_KEY + " INTEGER NOT NULL, " +

                AppContract.MessageEntry.COLUMN_TITLE + " TEXT NOT NULL, " +
                AppContract.MessageEntry.COLUMN_TEXT + " TEXT NOT NULL," +

                AppContract.MessageEntry.COLUMN_CREATION_DATE + " INTEGER NOT NULL, " +
                AppContract.MessageEntry.COLUMN_EXPIRY_DATE + " INTEGER NOT NULL, " +

                AppContract.MessageEntry.COLUMN_FAVORITE+ " INTEGER NOT NULL default 0, " +
                AppContract.MessageEntry.COLUMN_DELETED+ " INTEGER NOT NULL default 0, " +
                AppContract.MessageEntry.COLUMN_IS_READ+ " INTEGER NOT NULL default 0, " +

                " FOREIGN KEY( " + AppContract.MessageEntry.COLUMN_USER_KEY + ") REFERENCES " +
                AppContract.UserEntry.TABLE_NAME + " ("   + AppContract.UserEntry._ID + ")," +

                "UNIQUE ( " +
                AppContract.MessageEntry.COLUMN_SERVER_MSG_ID + " , " +
                AppContract.MessageEntry.COLUMN_USER_KEY + " ) ON CONFLICT REPLACE" +
                " );";

        // userProduct is created before the tables it references; SQLite accepts a FOREIGN KEY
        // naming a table that does not exist yet, so this order runs without error.
        db.execSQL(SQL_CREATE_USERPRODUCT_TABLE);
        db.execSQL(SQL_CREATE_PRODUCT_TABLE);
        db.execSQL(SQL_CREATE_USER_TABLE);
        db.execSQL(SQL_CREATE_MESSAGES_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping and then calling onCreate rebuilds the schema for the new version without
        // migrating any row.
        db.execSQL("DROP TABLE IF EXISTS " + AppContract.UserProductEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + AppContract.ProductEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + AppContract.MessageEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + AppContract.UserEntry.TABLE_NAME);
        onCreate(db);
    }

}
