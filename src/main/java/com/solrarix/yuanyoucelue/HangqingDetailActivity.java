/*
 * Shows one quoted product's detail screen from the HangqingObject passed in the intent under
 * "object": six text fields in the header and a chart page in a WebView chosen by the object's
 * label. setHangqing fills the header from the hangqingObject field, and doRefresh replaces that
 * field with fresh data from the server, then calls setHangqing again on the UI thread. Refreshes
 * come from the toolbar refresh item and from a Timer that starts in onResume and stops in
 * onPause. The isRefresh flag is shared between the menu path and the network callbacks so that a
 * menu tap doesn't start a second request while one is running.
 */
package com.solrarix.yuanyoucelue;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solrarix.yuanyoucelue.model.HangqingObject;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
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

import org.json.JSONException;
import org.json.JSONObject;

import zhouxi.swipebackactivity.SwipeBackActivity;

public class HangqingDetailActivity extends SwipeBackActivity {
    /**
     * Comes from the intent in onCreate and is replaced after each successful refresh; setHangqing
     * and the request body in doRefresh both read it.
     */
    private HangqingObject hangqingObject;

    private Toolbar toolbar;
    private TextView tv_left1, tv_left2, tv_center1, tv_center2, tv_right1, tv_right2;
    private WebView webView;
    /**
     * Loads every link inside this same WebView; returning true tells the WebView the load has
     * already been handled here.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //使用WebView加载显示url
            view.loadUrl(url);
            //返回true
            return true;
        }
    };
    private WebChromeClient webChromeClient = new WebChromeClient() {
    };

    private OkHttpClient okHttpClient;

    private MenuItem menuItemRefresh;

    /**
     * True from the start of doRefresh until its callback sees a failure, a response or a parse
     * error; onOptionsItemSelected reads it to skip overlapping requests.
     */
    private boolean isRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extras bundle makes getExtras() return null, and the resulting exception is
        // caught here, so the hangqingObject == null check below covers it.
        try {
            Serializable serializable = getIntent().getExtras().getSerializable("object");
            if (serializable != null && serializable instanceof HangqingObject) {
                hangqingObject = (HangqingObject) serializable;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (hangqingObject == null) {
            // Finishing before setContentView means none of the views or the WebView are set up
            // for a missing or wrong-typed extra.
            finish();
        } else {
            setContentView(R.layout.activity_hangqing_detail);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            tv_left1 = (TextView) findViewById(R.id.tv_left1);
            tv_left2 = (TextView) findViewById(R.id.tv_left2);
            tv_center1 = (TextView) findViewById(R.id.tv_center1);
            tv_center2 = (TextView) findViewById(R.id.tv_center2);
            tv_right1 = (TextView) findViewById(R.id.tv_right1);
            tv_right2 = (TextView) findViewById(R.id.tv_right2);

            webView = (WebView) findViewById(R.id.webView);
            webView.setWebChromeClient(webChromeClient);
            webView.setWebViewClient(webViewClient);
            WebSettings webSettings = webView.getSettings();
            // A cached copy of the page is used whenever one exists, whatever its age; the network
            // is used only when there is none.
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webSettings.setDomStorageEnabled(true);

            // The header is filled from the intent data right away, so it shows numbers before the
            // first timed refresh five seconds after onResume.
            setHangqing();

            webView.loadUrl("http://api.example/price/index.php?label=" + hangqingObject.label);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item triggers a refresh, and this class adds only the refresh item; the
        // event is still passed to the superclass.
        if (!isRefresh) {
            doRefresh();
        }
        return super.onOptionsItemSelected(item);
    }

    //四舍五入到小数点后两位
    private double sishewuru2(double value) {
        // BigDecimal(double) keeps the double's exact binary value, so 0.125 rounds to 0.13, but
        // 1.005, stored just below 1.005, becomes 1.0.
        return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    //两位小数显示
    private String liangweixiaoshu(double value) {
        // Uses the default locale and always prints two decimals, so 5.0 becomes "5.00"; callers
        // round with sishewuru2 first.
        return String.format("%.2f", value);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menuItemRefresh = menu.add(getString(R.string.refresh));
        menuItemRefresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItemRefresh.setIcon(R.drawable.ic_menu_refresh);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Worked example: new_price 105 and last_close 100 give d = 1.05, a change of "5.00", a
     * percentage of "5.00", no prefix and red text ("5.00(5.00%)"); new_price 95 gives
     * "-5.00(-5.00%)" in green.
     */
    private void setHangqing() {
        String buyPrice = liangweixiaoshu(sishewuru2(hangqingObject.buy_price));
        String sellPrice = liangweixiaoshu(sishewuru2(hangqingObject.sell_price));
        tv_left1.setText(buyPrice + "/" + sellPrice);
        // d is the ratio of the latest price to the previous close; -(1 - d), which equals d - 1,
        // is the fractional change used for the percentage, sign and colour below.
        double d = hangqingObject.new_price / hangqingObject.last_close;
        // the sign is added separately below, so only the magnitude of the change is formatted
        String zhangdie = liangweixiaoshu(Math.abs(hangqingObject.last_close - hangqingObject.new_price));
        String zhangdiefudu = liangweixiaoshu(sishewuru2(100 * -(1 - d)));
        String qianzhui = "";
        // The prefix is needed only for the absolute change; the percentage string already carries
        // its own minus sign.
        if (-(1 - d) < 0) {
            qianzhui = "-";
        }
        tv_left2.setText(qianzhui + zhangdie + "(" + zhangdiefudu + "%)");
        tv_center1.setText(getString(R.string.yesterday_close) + ":" + liangweixiaoshu(sishewuru2(hangqingObject.last_close)));
        tv_center2.setText(getString(R.string.today_open) + ":" + liangweixiaoshu(sishewuru2(hangqingObject.open)));
        tv_right1.setText(getString(R.string.high) + ":" + liangweixiaoshu(sishewuru2(hangqingObject.high)));
        tv_right2.setText(getString(R.string.low) + ":" + liangweixiaoshu(sishewuru2(hangqingObject.low)));

        // A zero change counts as a rise here, so an unchanged price is shown in red.
        if (-(1 - d) >= 0) {
            tv_left1.setTextColor(getResources().getColor(R.color.color_red));
            tv_left2.setTextColor(getResources().getColor(R.color.color_red));
        } else {
            tv_left1.setTextColor(getResources().getColor(R.color.color_green));
            tv_left2.setTextColor(getResources().getColor(R.color.color_green));
        }
        // High is red only when it is above the open, and low is green only when it is below the
        // open; otherwise each is white.
        if (hangqingObject.open < hangqingObject.high) {
            tv_right1.setTextColor(getResources().getColor(R.color.color_red));
        } else {
            tv_right1.setTextColor(getResources().getColor(android.R.color.white));
        }
        if (hangqingObject.open > hangqingObject.low) {
            tv_right2.setTextColor(getResources().getColor(R.color.color_green));
        } else {
            tv_right2.setTextColor(getResources().getColor(android.R.color.white));
        }

        // Sets the title to the product name and attaches the toolbar as the action bar again,
        // with the same back listener as in onCreate.
        toolbar.setTitle(hangqingObject.name);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Posts the current label, parses the reply into a new HangqingObject and redraws the header;
     * any failure leaves the old values on screen.
     */
    private void doRefresh() {
        isRefresh = true;
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        // A new random boundary is used for each request, and it marks both the start and the end
        // of the single part.
        final String boundary = UUID.randomUUID().toString();
        // hand-built multipart body with a single "jsonstr" field
        RequestBody requestBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("multipart/form-data; charset=utf-8; boundary=" + boundary);
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.writeUtf8("--" + boundary + "\n");
                sink.writeUtf8("Content-Disposition: form-data; name=\"jsonstr\"" + "\n\n");
                // JSONObject.quote adds the quotes and escapes the label, so a label abc is sent
                // as {"label":"abc"}.
                String content = "{\"label\":" + JSONObject.quote(hangqingObject.label) + "}";
                sink.writeUtf8(content + "\n");
                sink.writeUtf8("--" + boundary + "--\n");
            }
        };
        Request request = new Request.Builder()
                .url("http://api.example/interface.php?action=get_product_price")
                .post(requestBody)
                .header("User-Agent", "Android")
                .build();

        // enqueue returns at once; OkHttp calls the callback on a background thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only the flag is reset, so the header keeps the previous values.
                isRefresh = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                if (body != null) {
                    String str = body.string();
                    try {
                        JSONObject jo = new JSONObject(str);
                        // Only state 1 is used; any other state falls through to the flag reset at
                        // the end of the method.
                        int state = jo.getInt("state");
                        if (state == 1) {
                            jo = jo.getJSONObject("data");
                            // The numeric fields arrive as strings; a missing key or a value that
                            // isn't a number throws, is caught below, and the screen stays as it
                            // was.
                            long time = Long.parseLong(jo.getString("time"));
                            String name = jo.getString("name");
                            String label = jo.getString("label");
                            double new_price = Double.parseDouble(jo.getString("new_price"));
                            double sell_price = Double.parseDouble(jo.getString("sell_price"));
                            double buy_price = Double.parseDouble(jo.getString("buy_price"));
                            double open = Double.parseDouble(jo.getString("open"));
                            double high = Double.parseDouble(jo.getString("high"));
                            double low = Double.parseDouble(jo.getString("low"));
                            double last_close = Double.parseDouble(jo.getString("last_close"));
                            final HangqingObject hangqingObject = new HangqingObject();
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
                            // The next refresh sends the label that the server returned, not the
                            // one from the intent.
                            HangqingDetailActivity.this.hangqingObject = hangqingObject;
                            // Views may only be changed on the main thread, so the redraw is
                            // posted there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setHangqing();
                                }
                            });
                            isRefresh = false;

                            return;
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }

                    body.close();
                }
                // Reached for a null body, a state other than 1 and caught parse errors, so the
                // menu can start a new refresh.
                isRefresh = false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTimer();
    }

    private Timer timer;

    /**
     * On the first call from startTimer the timer is still null; the resulting exception is
     * swallowed, so the call does nothing.
     */
    private void stopTimer() {
        try {
            timer.cancel();
            timer = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * The first refresh runs 5 s after each resume and then every 5 s, on the Timer's own thread;
     * this path calls doRefresh without checking isRefresh.
     */
    private void startTimer() {
        stopTimer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                doRefresh();
            }
        };
        timer = new Timer();
        timer.schedule(timerTask, 5 * 1000, 5 * 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops while the screen isn't in the foreground and starts again in onResume.
        stopTimer();
    }
}
