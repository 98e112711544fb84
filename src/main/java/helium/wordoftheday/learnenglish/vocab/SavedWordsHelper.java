/*
 * Keeps the user's saved words in a local SQLite table with one row per saved word. Rows are keyed
 * for lookup by the word's own id in the wordId column. Saving checks for an existing row first,
 * reading lists rows newest first, and delete and count act on wordId and the whole table.
 * Readable and writable handles are cached in fields and reopened whenever they are found null or
 * closed.
 */
package helium.wordoftheday.learnenglish.vocab;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import data.SavedWord;

public class SavedWordsHelper extends SQLiteOpenHelper {
    /**
     * Cached handles reused across calls. Each method reopens its handle when it is null or
     * closed, which matters because getCount closes the readable one.
     */
    private SQLiteDatabase writableDb, readableDb;

    public SavedWordsHelper(Context context) {
        super(context, "wotd", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // id is the row's own key, while wordId holds SavedWord.id. Every lookup and delete here
        // matches on wordId.
        sqLiteDatabase.execSQL("CREATE TABLE savedwords(id INTEGER PRIMARY KEY," +
                "wordId INTEGER," +
                "word TEXT," +
                "description TEXT," +
                "link TEXT," +
                "source TEXT," +
                "audioLink TEXT," +
                "date TEXT)");

        // Indexes wordId because findWordById, deleteWord and the duplicate check in saveWord all
        // filter on it.
        sqLiteDatabase.execSQL("CREATE INDEX wordId ON savedwords(wordId)");


    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    void saveWord(SavedWord word) {
        // Skips the insert when a row with the same wordId already exists, so saving twice stores
        // one row. Insert failures are printed and not rethrown.
        if(findWordById(word.id)!=null){
            return;
        }

        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("wordId", word.id);
            cv.put("word", word.word);
            cv.put("audioLink", word.audioLink);
            cv.put("date", word.date);
            cv.put("link", word.link);
            cv.put("description", word.description);
            cv.put("source", word.source);
            db.insert("savedwords",null,cv);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public ArrayList<Object> getSavedWords(){
        ArrayList<Object> words = new ArrayList<>();
        if(readableDb ==null || !readableDb.isOpen()){
            readableDb = getReadableDatabase();
        }
        // Orders by the row id, highest first. SQLite gives each new row an id one above the
        // current largest, so recent saves come first.
        Cursor cursor = readableDb .rawQuery("SELECT * FROM savedwords ORDER BY id DESC",null);
        if(cursor.moveToFirst()){
            while (!cursor.isAfterLast()){
                SavedWord w = new SavedWord();
                // SavedWord.id is filled from wordId, not from the row id, matching what saveWord
                // stored.
                w.id = cursor.getInt(cursor.getColumnIndex("wordId"));
                w.word = cursor.getString(cursor.getColumnIndex("word"));
                w.description = cursor.getString(cursor.getColumnIndex("description"));
                w.date = cursor.getString(cursor.getColumnIndex("date"));
                w.link = cursor.getString(cursor.getColumnIndex("link"));
                w.source = cursor.getString(cursor.getColumnIndex("source"));
                w.audioLink = cursor.getString(cursor.getColumnIndex("audioLink"));
                words.add(w);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return words;

    }

    SavedWord findWordById(int id){
        if(readableDb == null || !readableDb.isOpen()){
            readableDb = getReadableDatabase();
        }
        // Only the first matching row is turned into a SavedWord. When no row matches, the method
        // returns null.
        Cursor cursor = readableDb.rawQuery("SELECT * FROM savedwords WHERE wordId = "+id,null);
        if(cursor.moveToFirst()){
            SavedWord w = new SavedWord();

            w.id = cursor.getInt(cursor.getColumnIndex("wordId"));
            w.word = cursor.getString(cursor.getColumnIndex("word"));
            w.description = cursor.getString(cursor.getColumnIndex("description"));
            w.date = cursor.getString(cursor.getColumnIndex("date"));
            w.link = cursor.getString(cursor.getColumnIndex("link"));
            w.source = cursor.getString(cursor.getColumnIndex("source"));
            w.audioLink = cursor.getString(cursor.getColumnIndex("audioLink"));
            cursor.close();
            return w;
        }
        cursor.close();
        return null;
    }

    void deleteWord(int id) {
        if(writableDb == null || !writableDb.isOpen()){
            writableDb = getWritableDatabase();
        }
        // Removes every row carrying this wordId.
        writableDb.execSQL("DELETE FROM savedwords WHERE wordId = "+id);
    }

    int getCount() {
        if(readableDb == null || !readableDb.isOpen()){
            readableDb = getReadableDatabase();
        }
        long count = DatabaseUtils.queryNumEntries(readableDb, "savedwords");
        // Closes the shared readable handle after counting. The next reader reopens it through the
        // null-or-closed check.
        readableDb.close();
        return (int)count;
    }
}
