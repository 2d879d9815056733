/*
 * Shows a pull-to-refresh list of items of one kind that keeps loading as the user scrolls. The
 * kind is chosen through setType, which must be called before the view is created, because the
 * type is both the suffix of the disk-cache key and a field of each request. On first display the
 * cached first page is shown and page 0 is requested. Scrolling to the last row requests the page
 * after the last row's id. OkHttp callbacks run on a background thread, so every change to the
 * list and adapter is handed to the UI thread, and isLoading stops the scroll listener from
 * starting a second request while one is pending.
 */
package com.solrarix.yuanyoucelue.fragment;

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

import com.melnykov.fab.FloatingActionButton;
import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.R;
import com.solrarix.yuanyoucelue.adapter.ETFAdapter;
import com.solrarix.yuanyoucelue.model.ETFContentObject;
import com.solrarix.yuanyoucelue.util.DecodeJSONUtil;
import com.solrarix.yuanyoucelue.util.SaveObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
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

public class ETFFragment extends MyFragment implements SwipeRefreshLayout.OnRefreshListener
{

    private RecyclerView recyclerView;
    private String type;
    private List<ETFContentObject> list;
    private OkHttpClient okHttpClient;
    private ETFAdapter etfAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionButton fab;

    /**
     * Set when a request starts and cleared on every outcome, including failure, an empty page and
     * a parse error.
     */
    private boolean isLoading = false;

    public void setType(String type)
    {
        this.type = type;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_etf, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            // Both positions are updated in onScrolled and read when scrolling stops, so the idle
            // checks use the rows visible at the last scroll event.
            private int lastVisibleItemPosition = 0;
            private int firstVisibleItemPosition = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                // Loads the next page only when scrolling has stopped, no request is pending and
                // the last visible row is the final adapter row. Example: with 20 rows and row 19
                // in view, 19 + 1 equals 20, so the request uses the id of row 19 as its cursor.
                if (list != null && list.size() > 0 && newState == RecyclerView.SCROLL_STATE_IDLE && !isLoading && lastVisibleItemPosition + 1 == recyclerView.getAdapter().getItemCount())
                {
                    loadData((int) list.get(list.size() - 1).id);
                }
                if (recyclerView.getAdapter().getItemCount() > 0)
                {
                    // The back-to-top button appears once a row at position 11 or later is in
                    // view, and it disappears when the first row is back in view.
                    if (lastVisibleItemPosition > 10 && !fab.isVisible())
                    {
                        fab.show();
                    }
                    if (firstVisibleItemPosition == 0 && fab.isVisible())
                    {
                        fab.hide();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager != null && layoutManager instanceof LinearLayoutManager)
                {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                    firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                }
            }
        });

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // Hidden without animation, so the button starts out of sight.
        fab.hide(false);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (recyclerView != null)
                {
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        });
        // The adapter holds this same list object, so the later clear and addAll calls, followed
        // by notify calls, are what change the screen.
        list = new ArrayList<>();
        etfAdapter = new ETFAdapter(list);
        recyclerView.setAdapter(etfAdapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only when no rows are present yet.
        if (list.size() == 0)
        {
            if (swipeRefreshLayout != null)
            {
                // Places the spinner's end 24dp below the top, converted to pixels for this
                // screen. At density 2 that is 48 pixels, and the int cast drops any fraction.
                swipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
                swipeRefreshLayout.setRefreshing(true);
            }
            // The cached page is shown first. The page 0 request then replaces it if the request
            // returns rows.
            loadFromDiskCache();
            loadData(0);
        }
    }


    /**
     * Reads the JSON text saved by the last successful page 0 load, under the key ETF plus type.
     * Rows are replaced only when decoding yields at least one, so an empty or unreadable cache
     * leaves the list as it is.
     */
    private void loadFromDiskCache()
    {
        Object object = SaveObjectUtil.readObjectFromFile(SaveObjectUtil.ETF + type, MyApplication.getInstance().getCacheDirStr());
        if (object != null && object instanceof String)
        {
            try
            {
                JSONArray jsonArray = new JSONArray(object.toString());
                List<ETFContentObject> etfContentObjects = DecodeJSONUtil.decodeETFObjects(jsonArray);
                if (etfContentObjects.size() > 0)
                {
                    list.clear();
                    list.addAll(etfContentObjects);
                    etfContentObjects.clear();
                    etfAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRefresh()
    {
        // Id 0 asks for the first page and makes the response replace the whole list instead of
        // being appended.
        loadData(0);
    }

    /**
     * id is the page cursor: 0 for the first page, otherwise the id of the last loaded row.
     */
    private void loadData(final int id)
    {
        isLoading = true;
        if (okHttpClient == null)
        {
            okHttpClient = new OkHttpClient();
        }
        // A new random boundary is made for each request. contentType and writeTo use the same
        // value, which lets the server split the body.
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
                // The body is one part named jsonstr, holding a JSON object with type and id,
                // closed by the boundary followed by two dashes. Lines end with a bare newline.
                // Example: type t and id 0 give {"type":"t","id":"0"}, with the id sent as text.
                sink.writeUtf8("--" + boundary + "\n");
                sink.writeUtf8("Content-Disposition: form-data; name=\"jsonstr\"\n\n");
                String content = "{\"type\":\"%s\",\"id\":\"%s\"}";
                content = String.format(content, type, id);
                sink.writeUtf8(content + "\n");
                sink.writeUtf8("--" + boundary + "--\n");
            }
        };

        Request request = new Request.Builder()
                .url("http://api.example/interface.php?action=etf")
                .post(requestBody)
                .header("User-Agent", "Android")
                .build();

        okHttpClient.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                isLoading = false;
                // Once the fragment has left its activity there is no UI to update, so only the
                // flag is reset, and that happens before this check.
                if (getActivity() == null)
                {
                    return;
                }
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (swipeRefreshLayout.isRefreshing())
                        {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        Toast.makeText(getActivity(), getString(R.string.ETF_load_fail), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                ResponseBody responseBody = response.body();
                if (responseBody != null)
                {
                    String str;
                    try
                    {
                        str = responseBody.string();
                    } catch (IOException e)
                    {
                        // A failed body read is handled like a network failure, with the same flag
                        // reset and message.
                        onFailure(call, e);
                        return;
                    }
                    try
                    {
                        JSONObject jsonObject = new JSONObject(str);
                        // A missing list key throws JSONException, which falls through to the
                        // failure path below.
                        JSONArray jsonArray = jsonObject.getJSONArray("list");
                        final List<ETFContentObject> etfContentObjects = DecodeJSONUtil.decodeETFObjects(jsonArray);
                        if (etfContentObjects.size() > 0)
                        {
                            final int newSize = etfContentObjects.size();
                            if (id == 0)
                            {
                                // Only the first page is cached, stored as the JSON text of the
                                // array, which is the form loadFromDiskCache parses.
                                SaveObjectUtil.writeObjectToFile(SaveObjectUtil.ETF + type, jsonArray.toString(), MyApplication.getInstance().getCacheDirStr());
                            }
                            if (getActivity() != null)
                            {
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The old size is taken before addAll so the insert range starts
                                        // at the old end. Example: 20 rows plus 10 new gives positions 20 to 29.
                                        int oldSize = list.size();
                                        // Id 0 is a refresh: the rows are replaced and the whole
                                        // adapter is redrawn. Any other id appends rows and
                                        // reports only the inserted range.
                                        if (id == 0)
                                        {
                                            list.clear();
                                        }
                                        list.addAll(etfContentObjects);
                                        // The decoded list is emptied after its rows are copied.
                                        // newSize was captured before this, so the insert count
                                        // stays correct.
                                        etfContentObjects.clear();
                                        if (id == 0)
                                        {
                                            etfAdapter.notifyDataSetChanged();
                                        } else
                                        {
                                            etfAdapter.notifyItemRangeInserted(oldSize, newSize);
                                        }
                                        if (swipeRefreshLayout.isRefreshing())
                                        {
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    }
                                });
                            }
                            // The flag is cleared here, on the background thread, and the method
                            // returns before reaching the failure path below.
                            isLoading = false;
                            return;
                        }

                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // Reached when the page had no rows or the JSON did not parse. Both cases end
                    // in the same failure handling.
                    responseBody.close();
                }
                isLoading = false;
                if (getActivity() == null)
                {
                    return;
                }
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (swipeRefreshLayout.isRefreshing())
                        {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        // After a failed load the list also scrolls back to the top, besides
                        // stopping the spinner and showing the message.
                        recyclerView.smoothScrollToPosition(0);
                        Toast.makeText(getActivity(), getString(R.string.ETF_load_fail), Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });

    }

}
