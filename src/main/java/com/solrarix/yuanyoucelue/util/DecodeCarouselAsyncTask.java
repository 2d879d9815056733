package com.solrarix.yuanyoucelue.util;

import android.os.AsyncTask;

import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.model.CarouselObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the cached carousel list off the main thread and reports through OnCarouselOK from
 * onPostExecute, which runs on the main thread.
 */
public class DecodeCarouselAsyncTask extends AsyncTask<Void, Integer, Integer> {
    public interface OnCarouselOK {
        void ok(List<CarouselObject> carouselObjects, long lastModified);

        void fail();
    }

    private OnCarouselOK onCarouselOK;
    private List<CarouselObject> carouselObjects;

    public DecodeCarouselAsyncTask(OnCarouselOK onCarouselOK) {
        this.onCarouselOK = onCarouselOK;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if (!isCancelled()) {
            // The cache holds the "data" array of get_carousels as a JSON string. A missing file
            // or any other stored type leaves carouselObjects null, which leads to fail().
            Object o = SaveObjectUtil.readObjectFromFile(SaveObjectUtil.Carousels, MyApplication.getInstance().getCacheDirStr());
            if (o != null && o instanceof String) {
                try {
                    JSONArray jsonArray = new JSONArray(o.toString());
                    // As in DecodePriceAsyncTask, a JSONException partway through leaves a partial
                    // list, and ok() still delivers it.
                    carouselObjects = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        CarouselObject carouselObject = new CarouselObject();
                        carouselObject.cover = jsonObject.getString("cover");
                        carouselObject.title = jsonObject.getString("title");
                        carouselObject.url = jsonObject.getString("url");
                        carouselObjects.add(carouselObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The result value is unused; the outcome travels in carouselObjects.
        return null;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // A cancelled task fires neither callback.
        if (!isCancelled()) {
            if (carouselObjects != null) {
                // File.lastModified returns 0 if the cache file does not exist.
                File file = new File(MyApplication.getInstance().getCacheDirStr() + File.separator + SaveObjectUtil.Carousels);
                onCarouselOK.ok(carouselObjects, file.lastModified());
            } else {
                onCarouselOK.fail();
            }
        }
    }
}
