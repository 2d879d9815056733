/*
 * Loads the cached price list in the background and hands it to a callback on the main thread.
 * doInBackground reads the cached price JSON string through SaveObjectUtil and fills the
 * hangqingObjects field. onPostExecute, which AsyncTask runs after doInBackground returns, reads
 * that field and calls ok with the list and the cache file's modification time, or calls fail when
 * no list was built.
 */
package com.solrarix.yuanyoucelue.util;

import android.os.AsyncTask;

import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.model.HangqingObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DecodePriceAsyncTask extends AsyncTask<Void, Integer, Integer> {
    /**
     * Receives the outcome; ok and fail are called on the main thread from onPostExecute.
     */
    public interface OnPriceOK {
        void ok(List<HangqingObject> hangqingObjects, long lastModified);

        void fail();
    }

    private OnPriceOK onPriceOK;
    /**
     * Written only in doInBackground and read in onPostExecute; it stays null unless the cache
     * held a String that parsed as a JSON array.
     */
    private List<HangqingObject> hangqingObjects;

    /**
     * The listener is called without a null check, so it must be non-null.
     */
    public DecodePriceAsyncTask(OnPriceOK onPriceOK) {
        this.onPriceOK = onPriceOK;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Cancellation is checked only once, before the cache is read, and not between items.
        if (!isCancelled()) {
            Object o = SaveObjectUtil.readObjectFromFile(SaveObjectUtil.Price, MyApplication.getInstance().getCacheDirStr());
            // Anything other than a String, including null, skips parsing and leaves the list
            // null, which makes onPostExecute call fail.
            if (o != null && o instanceof String) {
                try {
                    JSONArray jsonArray = new JSONArray(o.toString());
                    // The list is created before the items are parsed. A JSONException or a field
                    // that is not a number partway through leaves a partial list, and ok() still
                    // delivers it.
                    hangqingObjects = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Every field is read with getString and then parsed, so JSON numbers and
                        // numeric strings both work; "time" becomes a long.
                        long time = Long.parseLong(jsonObject.getString("time"));
                        String name = jsonObject.getString("name");
                        String label = jsonObject.getString("label");
                        double new_price = Double.parseDouble(jsonObject.getString("new_price"));
                        double sell_price = Double.parseDouble(jsonObject.getString("sell_price"));
                        double buy_price = Double.parseDouble(jsonObject.getString("buy_price"));
                        double open = Double.parseDouble(jsonObject.getString("open"));
                        double high = Double.parseDouble(jsonObject.getString("high"));
                        double low = Double.parseDouble(jsonObject.getString("low"));
                        double last_close = Double.parseDouble(jsonObject.getString("last_close"));
                        HangqingObject hangqingObject = new HangqingObject();
                        hangqingObject.time = time;
                        hangqingObject.name = name;
                        hangqingObject.label = label;
                        hangqingObject.new_price = new_price;
                        hangqingObject.sell_price = sell_price;
                        hangqingObject.buy_price = buy_price;
                        hangqingObject.open = open;
                        hangqingObject.high = high;
                        hangqingObject.low = low;
                        hangqingObject.last_close = last_close;
                        hangqingObjects.add(hangqingObject);
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }

        }
        // The Integer result is not used; the outcome is passed on through the hangqingObjects
        // field.
        return null;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        if (!isCancelled()) {
            if (hangqingObjects != null) {
                // File.lastModified returns 0 if the price cache file does not exist.
                File file = new File(MyApplication.getInstance().getCacheDirStr() + File.separator + SaveObjectUtil.Price);
                onPriceOK.ok(hangqingObjects,file.lastModified());
            } else {
                onPriceOK.fail();
            }
        }
    }
}
