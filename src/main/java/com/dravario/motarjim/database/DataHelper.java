/*
 * Keeps a translation history in a SQLite file that ships as an app asset. On first construction
 * the asset is copied into the app's data directory. After that, each method opens the file, runs
 * one statement or query against the history table, and closes it again. The shared database field
 * is reassigned on every call. addTranslation stamps the row with the current local time and then
 * trims the table, so the history stays bounded.
 */
package com.dravario.motarjim.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravario.motarjim.entity.Translation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DataHelper {

    Context mContext;

    public String databasePath = "";
    public String databaseName = "tradutor.sqlite";
    public SQLiteDatabase database = null;

    public File databaseFile;

    public DataHelper(Context c) {
        mContext = c;

        // For a package named p this yields "data/data/p/tradutor.sqlite". Every method below
        // opens this same path.
        databasePath = "data/data/" + c.getPackageName() + "/" + databaseName;
        databaseFile = new File(databasePath);

        // The copy happens only when the file is absent, so rows added on earlier runs are not
        // overwritten by the bundled asset.
        if (!databaseFile.exists()) {
            try {
                deployDataBase(databaseName, databasePath);
            } catch (IOException e) {
                e.printStackTrace();
                // A partial copy would pass for the database: the next start copies it again.
                databaseFile.delete();
            }
        }
    }


    /**
     * Streams the asset with this name byte for byte into targetPath in 1 KB chunks, replacing any
     * file already there. It throws IOException if the asset is missing or the write fails.
     */
    private void deployDataBase(String databaseName, String targetPath) throws IOException {
        InputStream myInput = mContext.getAssets().open(databaseName);
        OutputStream myOutput = new FileOutputStream(targetPath);
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        myOutput.flush();
        myOutput.close();
        myInput.close();
    }


    /**
     * id is not part of the insert. getHistory later reads it back from the stored row.
     */
    public void addTranslation(Translation t) {
        String sql = "INSERT INTO history (date, language_input, language_output, text_input, text_output) VALUES (?, ?, ?, ?, ?);";
        database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        database.execSQL(sql, new Object[]{
                getDateTime(),
                t.getLanguageInput(),
                t.getLanguageOutput(),
                t.getTextInput(),
                t.getTextOutput()
        });
        database.close();

        // The trim runs after close because deleteOverflow opens and closes its own connection.
        deleteOverflow();
    }


    /**
     * Deletes the single row with this id. When no row matches, nothing changes.
     */
    public void removeTranslation(int id) {
        String sql = "DELETE FROM history WHERE id = '" + id + "';";
        database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        database.execSQL(sql);
        database.close();
    }

    /**
     * Keeps the 100 highest ids. The subquery skips the 100 newest rows and picks at most 2 beyond
     * them. Example: with 102 rows, the rows ranked 101st and 102nd are deleted. With 100 or fewer
     * rows, nothing is deleted. Since each insert is followed by this call, at most one row is
     * normally over the limit.
     */
    public void deleteOverflow() {
        String offsetSql = "SELECT id FROM history  ORDER BY id DESC LIMIT 100,2";
        String sql = "DELETE FROM history WHERE id IN (" + offsetSql + ");";
        database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        database.execSQL(sql);
        database.close();
    }

    /**
     * Returns a new list on each call, newest first. Date strings in getDateTime's format sort in
     * time order as plain text, so ORDER BY date works. An empty table gives an empty list.
     */
    public ArrayList<Translation> getHistory() {
        ArrayList<Translation> dataList = new ArrayList<>();
        database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);

        String query = "SELECT * FROM history ORDER BY date DESC;";
        Cursor cursor = database.rawQuery(query, null);

        if ((cursor == null) || (cursor.getCount() == 0)) {
            cursor.close();
            database.close();
            return dataList;

        }

        // Each row becomes one Translation, with columns looked up by name, so column order in the
        // table does not matter.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            Translation entity = new Translation();

            entity.setId(cursor.getInt(cursor.getColumnIndex("id")));
            entity.setDate(cursor.getString(cursor.getColumnIndex("date")));
            entity.setLanguageInput(cursor.getString(cursor.getColumnIndex("language_input")));
            entity.setLanguageOutput(cursor.getString(cursor.getColumnIndex("language_output")));
            entity.setTextInput(cursor.getString(cursor.getColumnIndex("text_input")));
            entity.setTextOutput(cursor.getString(cursor.getColumnIndex("text_output")));

            dataList.add(entity);

        }
        cursor.close();
        database.close();
        return dataList;
    }

    /**
     * Produces "yyyy-MM-dd HH:mm:ss" in the device's time zone. Locale.ENGLISH keeps the digits
     * ASCII, so the text sorts correctly and Timestamp.valueOf in Translation can parse it back.
     */
    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date date = new Date();
        return dateFormat.format(date);
    }
}
