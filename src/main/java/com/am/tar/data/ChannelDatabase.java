/*
 * Stores user-added channels in a local SQLite table, keeping only their name and url, and lets
 * callers insert, delete and list them. open must run before the other calls, because it alone
 * sets the database handle. Calling open again closes the previous helper first. The nested helper
 * creates the table the first time the database file is made.
 */
package com.am.tar.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChannelDatabase {
    private DbHelper dbHelper;
    private final Context context;
    private SQLiteDatabase database;
    private static final String[] columns = {"_id", "local_name","ch_url"};

    public ChannelDatabase(Context context) {
        this.context = context;
    }

    /**
     * Builds a fresh helper on every call; writable selects getWritableDatabase, otherwise a
     * readable handle is opened.
     */
    public ChannelDatabase open(boolean writable) throws SQLException {
        if (dbHelper != null)
            close();
        dbHelper = new DbHelper(context);
        if (writable)
            database = dbHelper.getWritableDatabase();
        else
            database = dbHelper.getReadableDatabase();
        return this;


    }

    /**
     * Closing the helper also closes its database, and any error is ignored; a second call does
     * nothing because the helper is already null.
     */
    public void close() {
        try {
            if (dbHelper != null) {
                dbHelper.close();
                dbHelper = null;
            }
        } catch (Exception ex) {
        }
    }

    public boolean deleteChannel(int rowId) {

        // Returns true when at least one row with this id was removed; rowId is an int, so the
        // where clause holds only digits.
        return database.delete("user_info_ch",  "_id="+rowId, null) > 0;
    }

    public long insertChannel(Channel ch){
        ContentValues values = new ContentValues();
        values.put("local_name",ch.name);
        values.put("ch_url",ch.url);

        // Returns the new row id, or -1 if SQLite reports an error; the other Channel fields are
        // not stored.
        return database.insert("user_info_ch", null, values);
    }


    public Cursor queryChannels() {
        // The cursor's rows are sorted by local_name and carry _id, local_name and ch_url; the
        // caller owns the cursor and must close it.
        return database.query("user_info_ch", columns, null, null, null, "", "local_name");
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context)
        {   super(context,"data_user_ch.db", null, 1);        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created; AUTOINCREMENT keeps SQLite from
            // reusing the ids of deleted rows.
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE if not exists user_info_ch  (_id integer  primary key autoincrement,");
            sb.append("local_name text, ch_url text   ");
            sb.append (")");
            String sql = sb.toString();
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
