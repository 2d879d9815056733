/*
 * Shows the signed-in user's avatar, nickname and logout button, or a login prompt, above a menu
 * list whose rows change with login state. It also lets a signed-in user replace the avatar. Login
 * and logout broadcasts call modifyView, which reloads the header and calls initItems to add or
 * remove the user rows in the list shared with MeAdapter. The avatar change runs through several
 * steps in order. The camera or gallery result goes to onActivityResult, UCrop writes a square
 * crop to tmpFile, and readImageFileToByteAndUploadingImage posts it as multipart data. The OkHttp
 * callback then returns to the UI thread to close the dialog and refresh the header. A second
 * broadcast receiver stores an unread count that the adapter draws as a badge on the notification
 * row.
 */
package com.solrarix.yuanyoucelue.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.solrarix.yuanyoucelue.CaijingriliActivity;
import com.solrarix.yuanyoucelue.ETFActivity;
import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.R;
import com.solrarix.yuanyoucelue.SendFeedbackActivity;
import com.solrarix.yuanyoucelue.model.UserObject;
import com.solrarix.yuanyoucelue.notifications.NotificationActivity;
import com.solrarix.yuanyoucelue.user.FavoriteActivity;
import com.solrarix.yuanyoucelue.user.LoginActivity;
import com.solrarix.yuanyoucelue.util.BitmapUtil;
import com.solrarix.yuanyoucelue.util.DpUtil;
import com.solrarix.yuanyoucelue.widget.ProgressWheel;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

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

/**
 * A single onClick serves three views, the avatar, the login row and the logout button, and picks
 * the action by view id and the current login state.
 */
public class MeFragment extends MyFragment implements View.OnClickListener {
    private LinearLayout ll_login;
    private ImageView iv_headImage;
    private TextView tv_name;
    /**
     * The adapter holds this same list object, not a copy. Each change to it must be followed by a
     * matching notify call. While logged in, it holds the userObjects rows followed by the
     * staticObjects rows. Otherwise it holds only the staticObjects rows.
     */
    private List<ItemObject> items;

    /**
     * Rows shown whatever the login state. They are built once in initItems and reused.
     */
    private List<ItemObject> staticObjects;
    /**
     * Rows shown only while logged in. They are always inserted at index 0 and removed from the
     * front again.
     */
    private List<ItemObject> userObjects;


    private MeAdapter meAdapter;
    private RecyclerView recyclerView;


    private Dialog selectPicDialog;
    private MaterialDialog changeImageDialog;
    /**
     * The camera writes the full photo here, and the same file is the crop source in the
     * GOTO_CAMERA branch.
     */
    private File tmpCaptureFile;
    /**
     * UCrop writes the cropped result here. The upload step reads it back. Each crop reuses the
     * same path and overwrites it.
     */
    private File tmpFile;
    private OkHttpClient okHttpClient;


    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * Request codes that tell onActivityResult whether the image came from the camera or the
     * gallery picker.
     */
    public static final int GOTO_CAMERA = 11111;
    public static final int GOTO_AULBM = 22222;

    private BroadcastReceiver loginBroadcastReceiver;

    private LinearLayout ll_logout;
    private Button btn_logout;

    /**
     * The last avatar drawable shown in the header, reused as the "from" image in the change
     * dialog. It stays null if no avatar load has completed yet.
     */
    private Drawable currentDrawable;
    private Dialog logoutDialog;
    private BroadcastReceiver notificationCountBroadcastReceiver;
    /**
     * Written by the count receiver and read by the adapter each time it binds the type 2 row.
     */
    public int notificationCount = 0;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me, container, false);

        ll_login = (LinearLayout) view.findViewById(R.id.ll_login);
        ll_login.setOnClickListener(this);

        iv_headImage = (ImageView) view.findViewById(R.id.iv_headImage);
        iv_headImage.setOnClickListener(this);
        tv_name = (TextView) view.findViewById(R.id.tv_name);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setNestedScrollingEnabled(false);
        items = new ArrayList<>();
        // Routes a press by comparing the row's label with string resources, so the labels double
        // as identifiers. The my_tools heading never arrives here because the adapter makes it
        // unclickable. A name that matches nothing is only logged.
        meAdapter = new MeAdapter(items, new OnItemPress() {
            @Override
            public void onItemPress(ItemObject itemObject) {
                if (itemObject.name.equals(getString(R.string.etf))) {
                    gotoETF();
                } else if (itemObject.name.equals(getString(R.string.feedback))) {
                    gotoFeedBack();
                } else if (itemObject.name.equals(getString(R.string.caijingrili))) {
                    gotoCaijingrili();
                } else if (itemObject.name.equals(getString(R.string.my_fav))) {
                    gotoMyFav();
                } else if (itemObject.name.equals(getString(R.string.my_notification))){
                    gotoNotification();
                }

                Log.d("devlog", itemObject.name);
            }
        });
        recyclerView.setAdapter(meAdapter);

        ll_logout = (LinearLayout) view.findViewById(R.id.ll_logout);
        btn_logout = (Button) view.findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(this);

        ll_logout.setVisibility(View.GONE);

        imageLoader = MyApplication.getInstance().imageLoader;
        // With both caches off, this load neither stores nor keeps the avatar in the loader's
        // caches.
        this.options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).build();
        tmpFile = new File(MyApplication.getInstance().getCacheDirStr() + File.separator + "tmpPic");
        // Passed to the camera app through a file Uri, so the photo lands outside the app's
        // private cache directory.
        tmpCaptureFile = new File(MyApplication.getInstance().
                getExternalCacheDirStr() + File.separator + "headImageOri");

        // At this point items is empty. This call fills in the static rows and prepends the user
        // rows if someone is already logged in.
        initItems();

        return view;
    }

    private void gotoNotification() {
        Intent intent = new Intent(getActivity(), NotificationActivity.class);
        startActivity(intent);
    }

    private void gotoMyFav() {
        Intent intent = new Intent(getActivity(), FavoriteActivity.class);
        startActivity(intent);
    }

    /**
     * Builds both row lists lazily on the first call. It then brings items in line with the login
     * state using only its size: equal to staticObjects means the user rows are absent, anything
     * else means they are present. Example: logged out, items has 4 rows and staticObjects has 4,
     * so nothing changes. After a login it inserts 2 rows at index 0 and notifies range (0, 2).
     * After a logout, 6 differs from 4, so it removes index 0 twice and notifies removal of range
     * (0, 2). Calling it again with the state unchanged does nothing.
     */
    private void initItems() {
        if (staticObjects == null) {
            staticObjects = new ArrayList<>();

            //我的工具
            ItemObject item1 = new ItemObject();
            // A type 0 row whose name is my_tools acts as a section heading, because the adapter
            // disables clicks on that name. The type 1 rows below it get the wider 48dp indent.
            item1.type = 0;
            item1.name = getString(R.string.my_tools);
            item1.resid = R.drawable.ic_my_tools;
            staticObjects.add(item1);

            //ETF
            ItemObject item2 = new ItemObject();
            item2.type = 1;
            item2.name = getString(R.string.etf);
            item2.resid = R.drawable.ic_etf;
            staticObjects.add(item2);

            //财经日历
            ItemObject item3 = new ItemObject();
            item3.type = 1;
            item3.name = getString(R.string.caijingrili);
            item3.resid = R.drawable.ic_caijingrili;
            staticObjects.add(item3);


            //Feedback
            ItemObject item5 = new ItemObject();
            item5.type = 0;
            item5.name = getString(R.string.feedback);
            item5.resid = R.drawable.ic_feedback;
            staticObjects.add(item5);
        }

        if (userObjects == null) {
            userObjects = new ArrayList<>();
            //My notifications
            ItemObject item4 = new ItemObject();
            // Type 2 is the row that shows the unread badge. It is the first user row, so while
            // logged in it sits at position 0, which is the position the count receiver refreshes.
            item4.type = 2;
            item4.name = getString(R.string.my_notification);
            item4.resid = R.drawable.ic_notification;

            userObjects.add(item4);

            //My Fav
            ItemObject item6 = new ItemObject();
            item6.type = 0;
            item6.name = getString(R.string.my_fav);
            item6.resid = R.drawable.ic_fav;

            userObjects.add(item6);
        }


        // Only true on the first call, since the static rows are never removed afterwards.
        if (items.size() == 0) {
            items.addAll(staticObjects); //初始化items
            meAdapter.notifyDataSetChanged();
        }

        if (items.size() == staticObjects.size()) {
            if (MyApplication.getInstance().isLogin() != null) {
                items.addAll(0, userObjects);
                meAdapter.notifyItemRangeInserted(0, userObjects.size());
            }
        } else {
            if (MyApplication.getInstance().isLogin() == null) {
                // Removes from the front because the user rows were inserted at index 0. After the
                // loop only the static rows remain.
                for (int i = 0; i < userObjects.size(); i++) {
                    items.remove(0);
                }
                meAdapter.notifyItemRangeRemoved(0, userObjects.size());
            }
        }

    }


    @Override
    public void onClick(View v) {
        // isLogin returns the current user object or null, and each branch uses it as the
        // logged-in test. The avatar leads to the login screen when logged out and to the photo
        // picker when logged in. The logout button and login row act only in the state where they
        // apply.
        switch (v.getId()) {
            case R.id.iv_headImage:
                if (MyApplication.getInstance().isLogin() == null) {
                    gotoLoginActivity();
                } else {
                    selectPic();
                }
                break;
            case R.id.btn_logout:
                if (MyApplication.getInstance().isLogin() != null) {
                    logout();
                }
                break;
            case R.id.ll_login:
                if (MyApplication.getInstance().isLogin() == null) {
                    gotoLoginActivity();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        // Re-reads the login state on every resume, so the header and list stay current after
        // returning from other screens such as login.
        super.onResume();
        //判断用户是否登录
        modifyView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both receivers are registered here and removed in onDestroy, so they outlive any
        // recreation of the fragment's view. The count receiver touches meAdapter, which is only
        // created in onCreateView.
        registerNotificationCountBroadcastReceiver();
        registerBroadcastReceiver();
    }

    @Override
    public void onDestroy() {
        unRegisterBroadcastReceiver();
        unregisterNotificationCountBroadcastReceiver();
        super.onDestroy();
    }

    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MyApplication.LOGIN);
        intentFilter.addAction(MyApplication.LOGOUT);
        // Login and logout are handled the same way apart from the log message. Both refresh the
        // view from the current login state.
        loginBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(MyApplication.LOGIN)) {
                    Log.d("MeFragment", "登录成功");
                } else {
                    Log.d("MeFragment", "注销成功");
                }
                modifyView();
            }
        };
        getActivity().registerReceiver(loginBroadcastReceiver, intentFilter);
    }

    private void unRegisterBroadcastReceiver() {
        // Unregisters only a receiver that was actually created.
        if (loginBroadcastReceiver != null) {
            getActivity().unregisterReceiver(loginBroadcastReceiver);
        }
    }

    private void gotoLoginActivity() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * When logged in, the avatar is loaded asynchronously and set in the callback, while the
     * nickname and logout section appear at once. When logged out, the header goes back to the
     * default icon and the login prompt. Both paths end in initItems, which adds or removes the
     * user rows.
     */
    private void modifyView() {
        UserObject userObject = MyApplication.getInstance().isLogin();
        if (userObject != null) {
            imageLoader.loadImage(userObject.avatar, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The converted drawable is also kept in currentDrawable for the avatar-change
                    // dialog.
                    currentDrawable = BitmapUtil.centerSquareScaleBitmap(loadedImage);
                    iv_headImage.setImageDrawable(currentDrawable);
                }
            });
            tv_name.setText(userObject.nickname);
            ll_logout.setVisibility(View.VISIBLE);
        } else {
            iv_headImage.setImageResource(R.drawable.pic_default_user_icon);
            tv_name.setText(R.string.press_to_login);
            ll_logout.setVisibility(View.GONE);
        }

        initItems();
    }

    /**
     * The dialog is built once and reused. The positive button is labeled cancel and the negative
     * button OK, so the logout itself is bound to onNegative.
     */
    private void logout() {
        if (logoutDialog == null) {
            logoutDialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.logout)
                    .content(R.string.logout_check)
                    .positiveText(R.string.cancel)
                    .negativeText(R.string.ok)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            MyApplication.getInstance().logout();
                        }
                    })
                    .show();
        }

        logoutDialog.show();


    }

    interface OnItemPress {
        void onItemPress(ItemObject itemObject);
    }

    /**
     * The chooser dialog is built once. Row 0 starts the camera and row 1 the gallery picker, and
     * both hand their result to onActivityResult.
     */
    private void selectPic() {

        if (selectPicDialog == null) {
            selectPicDialog = new MaterialDialog.Builder(getContext())
                    .title(R.string.select_pic)
                    .items(R.array.select_pic_array)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            // Dismissed before starting the next activity, so the chooser is not
                            // still showing when the user returns.
                            dialog.dismiss();
                            if (which == 0) {
                                // The camera branch of onActivityResult ignores the result intent.
                                // It reads the photo from tmpCaptureFile instead.
                                Uri uri = Uri.fromFile(tmpCaptureFile);
                                Intent takeCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                takeCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                startActivityForResult(takeCaptureIntent, GOTO_CAMERA);
                            } else if (which == 1) {
                                // The picked image comes back as a content Uri in data.getData().
                                Intent intent = new Intent(Intent.ACTION_PICK, null);
                                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                startActivityForResult(intent, GOTO_AULBM);
                            }
                        }
                    })
                    .titleColorRes(R.color.colorAccent)
                    .positiveText(getContext().getString(R.string.cancel))
                    .build();
        }

        selectPicDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the three stages of the avatar flow. A camera or gallery result starts UCrop,
        // and the crop result starts the upload. Results other than RESULT_OK, such as a cancel,
        // do nothing.
        if (requestCode == GOTO_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("devlog", "233333");
                // 裁剪图片
                UCrop.Options options = new UCrop.Options();
                int colorRes = getContext().getResources().getColor(R.color.colorPrimary);
                // Crops are saved as JPEG at full quality, and the crop screen uses the app's
                // primary color.
                options.setCompressionQuality(100);
                options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                options.setToolbarColor(colorRes);
                options.setStatusBarColor(colorRes);
                options.setActiveWidgetColor(colorRes);

                // A 1:1 ratio with a 300 by 300 maximum gives a square of at most 300 pixels per
                // side. Starting with this fragment sends the crop result back here under
                // UCrop.REQUEST_CROP.
                UCrop.of(Uri.fromFile(tmpCaptureFile), Uri.fromFile(tmpFile))
                        .withAspectRatio(1, 1)
                        .withMaxResultSize(300, 300)
                        .withOptions(options)
                        .start(getContext(), this);
            }
        } else if (requestCode == GOTO_AULBM) {
            if (resultCode == Activity.RESULT_OK) {
                // If data is null, the getData call throws, and the catch below only prints the
                // trace, so no crop starts.
                try {
                    Uri uri = data.getData();

                    UCrop.Options options = new UCrop.Options();
                    int colorRes = getContext().getResources().getColor(R.color.colorPrimary);
                    options.setCompressionQuality(100);
                    options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                    options.setToolbarColor(colorRes);
                    options.setStatusBarColor(colorRes);
                    options.setActiveWidgetColor(colorRes);

                    UCrop.of(uri, Uri.fromFile(tmpFile))
                            .withAspectRatio(1, 1)
                            .withMaxResultSize(300, 300)
                            .withOptions(options)
                            .start(getContext(), this);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // On success the cropped file is already in tmpFile. On RESULT_ERROR the error is only
            // printed, and the user sees nothing.
            if (resultCode == Activity.RESULT_OK) {
                readImageFileToByteAndUploadingImage();
            } else if (resultCode == UCrop.RESULT_ERROR) {
                final Throwable cropError = UCrop.getError(data);
                cropError.printStackTrace();
                //TODO:处理裁剪的错误

            }
        }

        // Passes every result on to the superclass after the fragment's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns silently unless tmpFile exists and is a regular file. It then decodes the crop,
     * re-encodes it as JPEG bytes, and shows a modal dialog comparing the old and new avatars.
     * Finally it posts the bytes. OkHttp runs the callbacks on a background thread, so each one
     * switches to the UI thread before touching views.
     */
    private void readImageFileToByteAndUploadingImage() {
        if (!tmpFile.exists()) {//文件不存在
            return;
        }

        if (!tmpFile.isFile()) {//不是普通文件
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(tmpFile.toString());


        // Held in a final array so the anonymous request body can capture it and write it whenever
        // OkHttp sends the request.
        final byte[] bytes = Bitmap2Bytes(bitmap);

        changeImageDialog = new MaterialDialog.Builder(getContext())
                .title(getContext().getString(R.string.change_image_now))
                .titleColor(getContext().getResources().getColor(R.color.colorAccent))
                .customView(R.layout.view_headiamge_change_to, false)
                .build();
        // The user cannot close this dialog. Only the network callbacks below dismiss it.
        changeImageDialog.setCancelable(false);
        changeImageDialog.setCanceledOnTouchOutside(false);

        //初始化changeImageDialog
        View view = changeImageDialog.getCustomView();
        ImageView iv_from = (ImageView) view.findViewById(R.id.iv_from);
        iv_from.setImageDrawable(currentDrawable);
        ImageView iv_to = (ImageView) view.findViewById(R.id.iv_to);
        iv_to.setImageDrawable(BitmapUtil.centerSquareScaleBitmap(bitmap));

        final MaterialProgressBar materialProgressBar = (MaterialProgressBar) view.findViewById(R.id.materialProgressBar);

        // The wheel stays hidden at full progress until a success, when it replaces the progress
        // bar to draw the tick.
        final ProgressWheel progressWheel = (ProgressWheel) view.findViewById(R.id.progressWheel);
        progressWheel.setVisibility(View.INVISIBLE);
        progressWheel.setProgress(100);
        progressWheel.setLineSpeed(.8f);

        // Created on the first upload and reused for later ones.
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        // A random UUID serves as the multipart boundary, which makes it very unlikely to appear
        // inside the JPEG bytes.
        final String boundary = UUID.randomUUID().toString();

        RequestBody requestBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                // The boundary declared here must match the delimiters written in writeTo, or the
                // server cannot split the parts.
                return MediaType.parse("multipart/form-data; charset=utf-8; boundary=" + boundary);
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Writes two form parts: "jsonstr" carries {"uid":"<uid>"}, and "photo" carries
                // the raw JPEG under the filename "file". A closing delimiter ending in "--"
                // follows. Every line ends with a bare newline.
                sink.writeUtf8("--" + boundary + "\n");
                sink.writeUtf8("Content-Disposition: form-data; name=\"jsonstr\"\n\n");
                // The uid is read when the body is written, so this relies on the user still being
                // logged in at send time.
                String content = "{\"uid\":\"" + MyApplication.getInstance().isLogin().uid + "\"}";
                sink.writeUtf8(content  + '\n');
                sink.writeUtf8("--" + boundary + "\n");
                sink.writeUtf8("Content-Disposition: form-data; name=\"photo\"; filename=\"file\"\n" +
                        "Content-Type: application/octet-stream\n\n");
                // The newline after the bytes separates the file data from the closing boundary
                // line.
                sink.write(bytes);
                sink.writeUtf8("\n");
                sink.writeUtf8("--" + boundary + "--\n");
            }
        };

        Request request = new Request.Builder()
                .url("http://app-server.example/interface.php?action=upavatar")
                .post(requestBody)
                .header("User-Agent", "Android")
                .build();


        // Shown before enqueueing, so the spinner is visible for the whole request.
        changeImageDialog.show();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A null activity means the fragment has been detached, so the failure is dropped
                // without any UI.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        changeImageDialog.dismiss();
                        Toast.makeText(getContext(), getString(R.string.change_image_failed),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole response is read as a string and parsed as JSON. A "state" of 1 means
                // success. Any other value shows the server's "message" field in a toast.
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String content = responseBody.string();
                    // This check comes after the body is read, and returning here skips both the
                    // UI update and the close below.
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        final int state = jsonObject.getInt("state");
                        // The success path runs on a timer. After 1000 ms the spinner gives way to
                        // the wheel's tick, and after 800 ms more the dialog closes and the header
                        // reloads, about 1.8 seconds in total.
                        if (state == 1) {

                            //更换头像成功
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //progressBar 显示对勾
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            //荧光圈消失
                                            materialProgressBar.setVisibility(View.GONE);
                                            progressWheel.setVisibility(View.VISIBLE);
                                            progressWheel.beginDrawTick();
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    changeImageDialog.dismiss();
                                                    String avatar = MyApplication.getInstance().isLogin().avatar;
                                                    // Clears the avatar URL from the loader's memory and
                                                    // disk caches, so if the URL is unchanged the reload
                                                    // below cannot be served the old picture.
                                                    MemoryCacheUtils.removeFromCache(avatar, imageLoader.getMemoryCache());
                                                    DiskCacheUtils.removeFromCache(avatar, imageLoader.getDiskCache());
                                                    modifyView();
                                                }
                                            }, 800);
                                        }
                                    }, 1000);

                                }
                            });

                        } else {
                            //更换失败
                            final String message = jsonObject.getString("message");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    changeImageDialog.dismiss();
                                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                changeImageDialog.dismiss();
                                Toast.makeText(getContext(), getString(R.string.change_image_failed),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        e.printStackTrace();
                    }
                    responseBody.close();
                }
            }
        });
    }

    /**
     * Compresses the whole bitmap into memory as a JPEG at quality 100. The returned array is the
     * exact upload payload.
     */
    public byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    //目录
    class ItemObject {
        public int type; //1的话,图标左边距更大;2显示通知数
        /**
         * A drawable resource id for the row icon.
         */
        public int resid;
        /**
         * Serves as both the displayed label and the key for click routing and for the heading
         * check.
         */
        public String name;
    }

    //目录-Adapter
    class MeAdapter extends RecyclerView.Adapter {
        /**
         * The fragment's items list itself, so adding or removing rows there changes what this
         * adapter shows.
         */
        private List<ItemObject> dataSource;
        private OnItemPress onItemPress;

        public MeAdapter(List<ItemObject> items, OnItemPress onItemPress) {
            this.dataSource = items;
            this.onItemPress = onItemPress;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_me, parent, false);
            return new MeViewHolder(view);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // A null entry is skipped, which leaves the recycled holder showing its previous
            // content.
            final ItemObject itemObject = dataSource.get(position);
            if (itemObject == null) {
                return;
            }

            if (holder instanceof MeViewHolder) {
                MeViewHolder viewHolder = (MeViewHolder) holder;
                viewHolder.imageView.setImageResource(itemObject.resid);
                viewHolder.textView.setText(itemObject.name);

                // This cast requires the icon's parent in adapter_me to be a LinearLayout.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewHolder.imageView.getLayoutParams();

                // Types 0 and 2 get a 16dp left margin and type 1 gets 48dp. Any other type keeps
                // whatever margin the recycled view had.
                if (itemObject.type == 0 || itemObject.type == 2) {
                    lp.leftMargin = DpUtil.Dp2Px(viewHolder.imageView.getContext(), 16f);
                } else if (itemObject.type == 1) {
                    lp.leftMargin = DpUtil.Dp2Px(viewHolder.imageView.getContext(), 48f);
                }

                // The badge appears only on the type 2 row with a positive count. It is hidden
                // explicitly in the other cases because holders are recycled from other rows.
                if (itemObject.type == 2) {
                    if (notificationCount > 0) {
                        viewHolder.ll_circle.setVisibility(View.VISIBLE);
                        viewHolder.tv_count.setText(String.valueOf(notificationCount));
                    } else {
                        viewHolder.ll_circle.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.ll_circle.setVisibility(View.GONE);
                }

                // The listener is set again on every bind, so a recycled holder always reports its
                // current item. The heading is only made unclickable. Its old listener stays
                // attached but cannot fire.
                if (!itemObject.name.equals(viewHolder.itemView.getContext().getString(R.string.my_tools))) {
                    viewHolder.ll_item.setClickable(true);
                    viewHolder.ll_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            onItemPress.onItemPress(itemObject);
                        }
                    });
                } else {
                    viewHolder.ll_item.setClickable(false);
                }

            }
        }

        @Override
        public int getItemCount() {
            // Reads the size of the shared list directly, so it changes whenever the fragment adds
            // or removes rows.
            return dataSource.size();
        }

        /**
         * Looks up the row's views once per holder so binding does not repeat the findViewById
         * calls.
         */
        public class MeViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout ll_item;
            private ImageView imageView;
            private TextView textView;
            private LinearLayout ll_circle;
            private TextView tv_count;

            public MeViewHolder(View itemView) {
                super(itemView);
                ll_item = (LinearLayout) itemView.findViewById(R.id.ll_item);
                imageView = (ImageView) itemView.findViewById(R.id.imageView);
                textView = (TextView) itemView.findViewById(R.id.textView);
                ll_circle = (LinearLayout) itemView.findViewById(R.id.ll_circle);
                tv_count = (TextView) itemView.findViewById(R.id.tv_count);
            }
        }
    }

    private void gotoETF() {
        Intent intent = new Intent(getContext(), ETFActivity.class);
        getActivity().startActivity(intent);
    }

    private void gotoFeedBack() {
        Intent intent = new Intent(getContext(), SendFeedbackActivity.class);
        getActivity().startActivity(intent);
    }

    private void gotoCaijingrili() {
        Intent intent = new Intent(getContext(), CaijingriliActivity.class);
        getActivity().startActivity(intent);
    }

    private void registerNotificationCountBroadcastReceiver() {
        notificationCountBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing "count" extra is read as 0, which hides the badge. The value is always
                // stored. Position 0 is refreshed only while logged in, because only then is the
                // notification row at index 0. When logged out, the stored count appears once the
                // user rows are inserted and bound.
                int count = intent.getIntExtra("count", 0);
                Log.d("devlog", "mefragment收到" + count);
                notificationCount = count;
                if (MyApplication.getInstance().isLogin() != null) {
                    meAdapter.notifyItemChanged(0);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MyApplication.NOTIFICATION_COUNT_ACTION);
        getContext().registerReceiver(notificationCountBroadcastReceiver, intentFilter);
    }

    private void unregisterNotificationCountBroadcastReceiver() {
        // Unregisters only a receiver that was actually created.
        if (notificationCountBroadcastReceiver != null) {
            getContext().unregisterReceiver(notificationCountBroadcastReceiver);
        }
    }

}
