/*
 * Builds a list of SudiObject entries off the main thread and hands it to an OnSudiLoaded callback
 * on the main thread. For page 1 it reads a cached JSON string through SaveObjectUtil from the
 * application cache directory and parses it. For any other page it parses the supplied page JSON
 * and appends the results to the list the caller passed in. decodeJSON turns a JSON array of
 * objects with tid, title, from and time into SudiObject instances. onPostExecute delivers
 * loadedSudiObjects only if the task was not cancelled.
 */
package com.solrarix.yuanyoucelue.util;

import android.os.AsyncTask;
import android.util.Log;

import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.model.SudiObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadSudiFromDataBaseAsyncTask extends AsyncTask<Void, Integer, Integer> {

    private int numOfCurrentPage;
    private String pageJSON;
    /**
     * For pages other than 1, loadedSudiObjects becomes the same instance as existingSudiObjects,
     * so the caller's own list grows in place. That list must then be non-null.
     */
    private List<SudiObject> loadedSudiObjects, existingSudiObjects;
    private OnSudiLoaded onSudiLoaded;

    public interface OnSudiLoaded {
        void onSudiLoaded(List<SudiObject> sudiObjects);
    }

    /**
     * 构造函数
     *
     * @param onSudiLoaded
     * @param lastPage
     * @param sudiObjects
     * @param pageJSON
     */
    public LoadSudiFromDataBaseAsyncTask(OnSudiLoaded onSudiLoaded, int lastPage, List<SudiObject> sudiObjects, String pageJSON) {
        this.onSudiLoaded = onSudiLoaded;
        this.numOfCurrentPage = lastPage;
        this.existingSudiObjects = sudiObjects;
        this.pageJSON = pageJSON;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // If the task is already cancelled here, nothing is parsed and loadedSudiObjects stays
        // null, and onPostExecute skips the callback.
        if (!isCancelled()) {
            if (numOfCurrentPage == 1) {//是第一页
                Log.d("zhouxi", "111111:" + numOfCurrentPage);
                // readObjectFromFile returns null when the cache file is missing or unreadable,
                // and decodeJSON turns that null into an empty list.
                String cachedJSON = (String) SaveObjectUtil.readObjectFromFile(SaveObjectUtil.Sudi1, MyApplication.getInstance().getCacheDirStr());
                loadedSudiObjects = decodeJSON(cachedJSON);
                Log.d("zhouxi", loadedSudiObjects.size() + "ggg");
            } else {//不是第一页
                loadedSudiObjects = existingSudiObjects;
                // New entries go after the existing ones. For example, 20 cached items plus a
                // 10-item page gives 30 items in loading order.
                loadedSudiObjects.addAll(decodeJSON(pageJSON));
                Log.d("zhouxi", "222222:" + numOfCurrentPage + "exist:" + (existingSudiObjects == null) + loadedSudiObjects.size());
            }

        }
        // The result is always null and onPostExecute ignores it; the list travels through the
        // loadedSudiObjects field instead.
        return null;
    }

    /**
     * 解析JSON
     *
     * @param json json
     */
    private List<SudiObject> decodeJSON(String json) {
        // Never returns null. If a JSONException occurs, entries parsed before the failing one are
        // kept and the rest are dropped. No text (an unreadable cache) gives an empty list.
        List<SudiObject> sudiObjects = new ArrayList<>();
        if (json == null) {
            return sudiObjects;
        }
        //解析json
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // tid arrives as a JSON string and is converted to an int, e.g. "42" becomes 42.
                int tid = Integer.parseInt(jsonObject.getString("tid"));
                String title = jsonObject.getString("title");
                String from = jsonObject.getString("from");
                String time = jsonObject.getString("time");
                SudiObject sudiObject = new SudiObject();
                sudiObject.tid = tid;
                sudiObject.title = title;
                sudiObject.from = from;
                sudiObject.time = time;
                sudiObjects.add(sudiObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sudiObjects;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // onPostExecute runs on the main thread, so the callback may touch views directly.
        if (!isCancelled()) {
            onSudiLoaded.onSudiLoaded(loadedSudiObjects);
        }
    }

}
