/*
 * Displays a price list that is fetched again on a repeating timer while the fragment is resumed
 * and shown, and also on pull-to-refresh. Each request posts the user's id, and when the server
 * answers with state 1, the returned data array is written to the disk cache under the Price key.
 * Whatever the outcome, decodeJSON then runs DecodePriceAsyncTask, and its ok or fail callback is
 * the only path by which rows reach the adapter. The timer starts on resume and when the fragment
 * is shown, and stops on pause, hide and detach. Tapping a row opens the detail screen for that
 * row.
 */
package com.solrarix.yuanyoucelue.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solrarix.yuanyoucelue.HangqingDetailActivity;
import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.R;
import com.solrarix.yuanyoucelue.adapter.HangqingAdapter;
import com.solrarix.yuanyoucelue.model.HangqingObject;
import com.solrarix.yuanyoucelue.model.UserObject;
import com.solrarix.yuanyoucelue.util.DecodePriceAsyncTask;
import com.solrarix.yuanyoucelue.util.SaveObjectUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HangqingFragment extends MyFragment implements DecodePriceAsyncTask.OnPriceOK, SwipeRefreshLayout.OnRefreshListener, HangqingAdapter.OnHangqingItemSelected
{

    private RecyclerView recyclerView;
    private HangqingAdapter hangqingAdapter;
    private List<HangqingObject> hangqingObjects;
    private OkHttpClient okHttpClient;
    private Timer timer;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True only for requests started by a pull gesture. Timer ticks reset it, so the last-update
     * toast appears only after a manual refresh.
     */
    private boolean isSwipeDownRefresh;
    /**
     * Time between timer requests, in milliseconds.
     */
    private int refreshTime = 5000;
    private SimpleDateFormat dateFormat;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_hangqing, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(container.getContext()));
        hangqingObjects = new ArrayList<>();
        hangqingAdapter = new HangqingAdapter(hangqingObjects, this, recyclerView);
        recyclerView.setAdapter(hangqingAdapter);
        dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        return view;
    }

    /**
     * stopRefresh always leaves timer null, so a new Timer is built each time; a cancelled Timer
     * cannot take new tasks. With delay 0 and period 5000, the first request goes out at once and
     * the next ones every five seconds.
     */
    private void startRefresh()
    {
        stopRefresh();
        if (timer == null)
        {
            timer = new Timer();
        }
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                isSwipeDownRefresh = false;
                doRequest();
            }
        };
        timer.schedule(timerTask, 0, refreshTime);
    }

    private void stopRefresh()
    {
        // When no timer exists, the exception from the null field is caught and ignored, so this
        // method can be called any number of times.
        try
        {
            timer.cancel();
        } catch (Exception ex)
        {

        }
        timer = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Decoding starts before any network reply so rows can be shown right away. The spinner
        // stays up until a callback arrives.
        decodeJSON();
        if (swipeRefreshLayout != null)
        {
            // The spinner's end is placed 24dp down, converted to pixels for this screen, for
            // example 48 pixels at density 2.
            swipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
            swipeRefreshLayout.setRefreshing(true);
        }
        Log("onViewCreated");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        Log("onDetach");
        stopRefresh();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log("onResume");
        startRefresh();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log("onPause");
        stopRefresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        // Hiding and showing a fragment does not pause or resume it, so the timer is tied to
        // visibility here as well.
        if (hidden)
        {
            stopRefresh();
        } else
        {
            startRefresh();
        }
    }

    private void doRequest()
    {
        if (okHttpClient == null)
        {
            okHttpClient = new OkHttpClient();
        }
        // Uses the same multipart layout as the other requests here: one jsonstr part with a new
        // random boundary.
        final String boundary = UUID.randomUUID().toString();
        RequestBody requestBody = new RequestBody()
        {
            @Override
            public MediaType contentType()
            {
                return MediaType.parse("multipart/form-data; charset=utf-8; boundary=" + boundary);
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException
            {
                sink.writeUtf8("--" + boundary + "\n");
                sink.writeUtf8("Content-Disposition: form-data; name=\"jsonstr\"\n\n");
                // A user who is not logged in is sent as uid 0.
                int uid = 0;
                UserObject userObject = MyApplication.getInstance().isLogin();
                if (userObject != null)
                {
                    uid = userObject.uid;
                }
                String content = "{\"uid\":\"%s\",\"category\":\"default\"}";
                content = String.format(content, uid);
                sink.writeUtf8(content + "\n");
                sink.writeUtf8("--" + boundary + "--\n");
            }
        };

        Request request = new Request.Builder()
                .url("http://api.example/interface.php?action=get_price_list")
                .post(requestBody)
                .header("User-Agent", "Android")
                .build();
        okHttpClient.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                // A network failure still triggers decoding, so the list and spinner are settled
                // by the task callbacks.
                decodeJSON();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                ResponseBody responseBody = response.body();
                if (responseBody != null)
                {
                    String str = responseBody.string();
                    try
                    {
                        JSONObject jsonObject = new JSONObject(str);
                        // Only state 1 updates the cache. Any other state is logged and the cache
                        // is left unchanged.
                        if (jsonObject.getInt("state") == 1)
                        {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            SaveObjectUtil.writeObjectToFile(SaveObjectUtil.Price, jsonArray.toString(), MyApplication.getInstance().getCacheDirStr());
                        } else
                        {
                            Log("服务器拒绝");
                        }

                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    responseBody.close();
                }
                // Runs after success, rejection and parse errors alike.
                decodeJSON();
            }
        });
    }

    private void decodeJSON()
    {
        DecodePriceAsyncTask decodePriceAsyncTask = new DecodePriceAsyncTask(this);
        decodePriceAsyncTask.execute();
    }

    @Override
    public void ok(List<HangqingObject> list, long lastModify)
    {
        // A callback that arrives after the fragment has left its activity is dropped.
        if (getActivity() == null)
        {
            return;
        }
        hangqingObjects.clear();
        hangqingObjects.addAll(list);
        // The view cache is sized to the row count, so each row's view is kept once built instead
        // of being rebound when scrolled back into view.
        recyclerView.setItemViewCacheSize(list.size());
        hangqingAdapter.notifyDataSetChanged();
        // lastModify is in milliseconds and is formatted as hours, minutes and seconds in the
        // device's locale, for example 14:05:09.
        String mod = dateFormat.format(new Date(lastModify));
        if (isSwipeDownRefresh)
        {
            Toast.makeText(getActivity(), getString(R.string.last_update) + mod, Toast.LENGTH_SHORT).show();
        }
        if (swipeRefreshLayout != null)
        {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void fail()
    {
        // On failure only the spinner is stopped; rows already shown stay.
        if (swipeRefreshLayout != null)
        {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh()
    {
        // Marks the request as manual so that ok shows the last-update toast. A timer tick that
        // runs before the reply clears the flag again.
        isSwipeDownRefresh = true;
        doRequest();
    }

    @Override
    public void onHangqingItemClick(int position, HangqingObject hangqingObject)
    {
        Intent intent = new Intent(getActivity(), HangqingDetailActivity.class);
        Bundle bundle = new Bundle();
        // The row is passed to the detail screen as a Serializable extra under the key "object".
        bundle.putSerializable("object", hangqingObject);
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    @Override
    public void onHangqingItemLongPress(int position, HangqingObject hangqingObject)
    {
        Log("onHangqingItemLongPress");
    }
}
