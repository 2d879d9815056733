/*
 * Caches a list of items received as a JSON array in a private SQLite table and reads them back.
 * init must run first: it opens the database into the static handle that the other two methods
 * share, and tries to create the table, ignoring any exception, such as the one raised when the
 * table already exists. saveSudiToDataBase inserts each parsed element and skips rows whose tid is
 * already stored. readSudiFromDataBase returns every stored row ordered by tid from highest to
 * lowest.
 */
package com.solrarix.yuanyoucelue.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.model.SudiObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBUtil {
    /**
     * Null until init runs, so calling either other method before it throws NullPointerException.
     */
    private static SQLiteDatabase sqLiteDatabase;

    public static void init() {
        sqLiteDatabase = MyApplication.getInstance().openOrCreateDatabase("yyclb", Context.MODE_PRIVATE, null);
        // tid is UNIQUE, so saving an item that is already stored fails with a constraint error
        // instead of adding a second row.
        String sql1 = "CREATE TABLE sudi (_id INTEGER PRIMARY KEY AUTOINCREMENT,tid INTEGER UNIQUE,title VARCHAR,f_r_o_m VARCHAR,time VARCHAR);";
        try {
            sqLiteDatabase.execSQL(sql1);
        } catch (Exception ex) {
        }
    }

    public static void saveSudiToDataBase(JSONArray in) {
        List<SudiObject> sudiObjectList = new ArrayList<SudiObject>();
        for (int i = 0; i < in.length(); i++) {
            try {
                JSONObject json = in.getJSONObject(i);
                // tid arrives as a string; a non-numeric value raises NumberFormatException, which
                // neither catch below handles, so it leaves the method and ends the loop.
                int tid = Integer.parseInt(json.getString("tid"));
                String title = json.getString("title");
                String from = json.getString("from");
                String time = json.getString("time");
                SudiObject sudiObjectTem = new SudiObject();
                sudiObjectTem.tid = tid;
                sudiObjectTem.title = title;
                sudiObjectTem.from = from;
                sudiObjectTem.time = time;
                sudiObjectList.add(sudiObjectTem);
                String sql = "INSERT INTO sudi (tid,title,f_r_o_m,time) VALUES (?,?,?,?)";
                // Values are bound as arguments rather than spliced into the SQL text. A duplicate
                // tid throws SQLiteConstraintException, which is ignored, so re-saving the same
                // batch leaves the table unchanged and the loop goes on to the next element.
                sqLiteDatabase.execSQL(sql, new Object[]{tid, title, from, time});
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (SQLiteConstraintException e) {

            }
        }
    }

    /**
     * Reads all rows with no filter, sorts them ascending by tid and then reverses the list, so
     * stored tids 3, 9, 5 come back as 9, 5, 3.
     */
    public static List<SudiObject> readSudiFromDataBase(Integer i) {
        List<SudiObject> sudiObjectList = new ArrayList<SudiObject>();
        Cursor cursor = sqLiteDatabase.query("sudi", new String[]{"tid", "title", "f_r_o_m", "time"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            int tid = cursor.getInt(cursor.getColumnIndex("tid"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String from = cursor.getString(cursor.getColumnIndex("f_r_o_m"));
            String time = cursor.getString(cursor.getColumnIndex("time"));
            SudiObject sudiObjectTem = new SudiObject();
            sudiObjectTem.tid = tid;
            sudiObjectTem.title = title;
            sudiObjectTem.from = from;
            sudiObjectTem.time = time;
            sudiObjectList.add(sudiObjectTem);
        }
        // All values are already copied into objects, so the cursor can be closed before sorting.
        cursor.close();
        Collections.sort(sudiObjectList, new Comparator<SudiObject>() {
            @Override
            public int compare(SudiObject lhs, SudiObject rhs) {
                Integer ll = lhs.tid;
                Integer rl = rhs.tid;
                return ll.compareTo(rl);
            }
        });
        Collections.reverse(sudiObjectList);
        return sudiObjectList;
    }
}
