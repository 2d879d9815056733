/*
 * Robolectric tests that drive the app's account screens end to end against the `server` object of
 * AppTestBase: the Me page, login by phone and by QQ, registration, password reset, avatar change
 * and feedback. Tests in the jobs group run whole flows; tests in the rules group check the
 * refusals made on the device and by the server. The screen fields are filled by chained helpers,
 * and the order matters: openForget calls openLogin, which calls openMe. Toasts and dialogs are
 * read through Robolectric shadows. Network results are awaited with waitUntil, and time is moved
 * on with idle.
 */
package com.solrarix.yuanyoucelue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.solrarix.yuanyoucelue.fragment.MeFragment;
import com.solrarix.yuanyoucelue.model.UserObject;
import com.solrarix.yuanyoucelue.notifications.NotificationActivity;
import com.solrarix.yuanyoucelue.notifications.RefreshNotificationService;
import com.solrarix.yuanyoucelue.user.FavoriteActivity;
import com.solrarix.yuanyoucelue.user.ForgetPwdActivity;
import com.solrarix.yuanyoucelue.user.LoginActivity;
import com.solrarix.yuanyoucelue.user.RegisterActivity;
import com.solrarix.yuanyoucelue.widget.CenterToolbarText;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class AccountJobsTest extends AppTestBase {
    /**
     * main and me are set by openMe, where me is main's current fragment after the switch to
     * bottom tab index 2. login is set by openLogin, and forgottenPassword uses it again after the
     * reset to log in.
     */
    private MainActivity main;
    private MeFragment me;
    private LoginActivity login;

    // ---- jobs

    @Test
    public void me() throws Exception {
        // No one is logged in at this point, so the Me page must show its logged-out form: the
        // 点击登录 name, four rows and a hidden logout area.
        openMe();
        assertEquals("点击登录", text(me.getView(), R.id.tv_name));
        assertEquals(Arrays.asList("我的工具", "ETF", "财经日历", "意见反馈"), meRows(main));
        assertEquals(View.GONE, meView(R.id.ll_logout).getVisibility());
        // getNextStartedActivity takes the intent out of the queue, so later checks in this test
        // see only newer starts.
        meView(R.id.iv_headImage).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Logged in (MyApplication.login's broadcast): avatar, nickname, the user's rows.
        loginAsDataFileUser();
        // avatar() stays null until the image view holds a RoundedBitmapDrawable, so this wait
        // ends once the user's picture has loaded.
        waitUntil("the avatar", () -> avatar() != null);
        assertEquals("油市新手", text(me.getView(), R.id.tv_name));
        assertEquals(Arrays.asList("我的通知", "我的收藏", "我的工具", "ETF", "财经日历", "意见反馈"), meRows(main));

        // The notification service that login starts: its first round shows the count on the row.
        Intent service = shadowOf(MyApplication.getInstance()).getNextStartedService();
        // The service is built from the exact intent that login started, and startCommand(0, 1)
        // runs its onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(RefreshNotificationService.class, service).create().startCommand(0, 1);
        // Firing the alarm the service scheduled runs its first refresh round. That round must put
        // the server's unread count for uid 1 on the 我的通知 row and make its circle visible.
        shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        String unread = String.valueOf(server.unreadNotifications(1));
        waitUntil("the count", () -> unread.equals(text(meRow(main, "我的通知"), R.id.tv_count))
                && meRow(main, "我的通知").findViewById(R.id.ll_circle).getVisibility() == View.VISIBLE);

        // targets and names are parallel arrays: clicking the row names[i] must start targets[i].
        // For example, the row "ETF" must start ETFActivity.
        Class<?>[] targets = {ETFActivity.class, CaijingriliActivity.class, SendFeedbackActivity.class,
                NotificationActivity.class, FavoriteActivity.class};
        String[] names = {"ETF", "财经日历", "意见反馈", "我的通知", "我的收藏"};
        for (int i = 0; i < names.length; i++) {
            meRow(main, names[i]).performClick();
            assertEquals(targets[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        meRow(main, "我的工具").performClick();
        // 我的工具 starts no activity at all, so the queue must be empty.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Logout asks first: 取消 keeps the user, 确定 logs out.
        meView(R.id.btn_logout).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("退出登录", dialog.getTitleView().getText().toString());
        assertEquals("确定要退出当前账号吗？", dialog.getContentView().getText().toString());
        // The positive button carries 取消, so clicking it must leave the user logged in. The
        // negative button carries 确定 and performs the logout.
        assertEquals("取消", dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // idle lets the dismissal run before isShowing is checked.
        idle(100);
        assertFalse(dialog.isShowing());
        assertNotNull(MyApplication.getInstance().isLogin());
        assertEquals("油市新手", text(me.getView(), R.id.tv_name));

        meView(R.id.btn_logout).performClick();
        // The second logout click shows the same dialog instance again, which is why the reference
        // taken earlier is still valid.
        assertTrue(dialog.isShowing());
        assertEquals("确定", dialog.getActionButton(DialogAction.NEGATIVE).getText().toString());
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        idle(100);
        // After 确定, isLogin returns null and the page must return to exactly the logged-out state
        // checked at the start.
        assertNull(MyApplication.getInstance().isLogin());
        assertEquals("点击登录", text(me.getView(), R.id.tv_name));
        assertEquals(Arrays.asList("我的工具", "ETF", "财经日历", "意见反馈"), meRows(main));
        assertEquals(View.GONE, meView(R.id.ll_logout).getVisibility());
    }

    @Test
    public void logIn() {
        openLogin();
        // These are the credentials of uid 1 on the server. The assertions that follow check that
        // all of them are kept in the UserObject, password included.
        type(login, R.id.aet_user_name, "13800000000");
        type(login, R.id.aet_user_pwd, "123456");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil("login to close", login::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        UserObject user = MyApplication.getInstance().isLogin();
        assertEquals(1, user.uid);
        assertEquals("13800000000", user.username);
        assertEquals("123456", user.pwd);
        assertEquals(server.avatarUrl(1), user.avatar);
        for (File file : ContextCompat.getCodeCacheDir(login).listFiles()) {
            file.delete(); // as an update of the app does
        }
        // isLogin must still return the user after every file in the code cache directory has been
        // deleted.
        assertNotNull(MyApplication.getInstance().isLogin());
        waitUntil("the nickname", () -> "油市新手".equals(text(me.getView(), R.id.tv_name)));
        assertEquals(View.VISIBLE, meView(R.id.ll_logout).getVisibility());
    }

    @Test
    public void logInWithQQ() {
        openLogin();
        // The QQ path needs no typed fields. The server answers with uid 6, and the nickname it
        // gets is QQ用户6.
        login.findViewById(R.id.ll_qq_login).performClick();
        waitUntil("QQ login to close", login::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        UserObject user = MyApplication.getInstance().isLogin();
        assertEquals(6, user.uid);
        assertEquals("QQ用户6", user.nickname);
        waitUntil("the nickname", () -> "QQ用户6".equals(text(me.getView(), R.id.tv_name)));
    }

    @Test
    public void register() {
        openLogin();
        login.findViewById(R.id.btn_register).performClick();
        // peek leaves the intent queued. The test keeps it so it can later deliver
        // RegisterActivity's result back to login under the request that started it.
        Intent intent = shadowOf(login).peekNextStartedActivityForResult().intent;
        RegisterActivity register = next(login, RegisterActivity.class);
        assertEquals("注册", ((Toolbar) register.findViewById(R.id.toolbar)).getTitle().toString());
        fillRegister(register, "油田小白", "654321", "654321", "13900000001");
        register.findViewById(R.id.btn_send_verify_code).performClick();
        waitForCountDown(register);
        // lastCode reads the code the server sent to that phone, so the test types the real code.
        type(register, R.id.aet_verify_code, server.lastCode("13900000001"));
        register.findViewById(R.id.btn_register).performClick();
        waitUntil("register to close", register::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

        // Delivering register's result intent must fill in login's phone and password fields. The
        // following click therefore logs in as the new user.
        shadowOf(login).receiveResult(intent, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        assertEquals("13900000001", text(login, R.id.aet_user_name));
        assertEquals("654321", text(login, R.id.aet_user_pwd));
        login.findViewById(R.id.btn_login).performClick();
        waitUntil("login to close", login::isFinishing);
        assertEquals("油田小白", MyApplication.getInstance().isLogin().nickname);
    }

    @Test
    public void forgottenPassword() {
        ForgetPwdActivity forget = openForget();
        type(forget, R.id.aet_phone, "13800000000");
        forget.findViewById(R.id.btn_send_verify_code).performClick();
        waitForCountDown(forget);
        type(forget, R.id.aet_verify_code, server.lastCode("13800000000"));
        type(forget, R.id.aet_password, "abcdef");
        type(forget, R.id.aet_password_again, "abcdef");
        forget.findViewById(R.id.btn_ok).performClick();
        // The wait uses the string resource rather than literal text, so it follows any change to
        // that resource.
        waitForAnswer(forget.getString(R.string.use_new_code));
        // The code is spent: sending it again is refused.
        forget.findViewById(R.id.btn_ok).performClick();
        // The same form sent a second time is refused, which shows that a verification code works
        // only once.
        waitForAnswer("验证码错误");

        // The new password is the user's now: the old one is refused, the new one logs in.
        type(login, R.id.aet_user_name, "13800000000");
        type(login, R.id.aet_user_pwd, "123456");
        login.findViewById(R.id.btn_login).performClick();
        // The old password 123456 no longer works for 13800000000 after the reset.
        waitForAnswer("密码错误");
        type(login, R.id.aet_user_pwd, "abcdef");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil("login to close", login::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeAvatar() throws Exception {
        loginAsDataFileUser();
        openMe();
        waitUntil("the old avatar", () -> avatar() != null);
        // The old avatar is not green. This makes the final isGreen check prove that the cropped
        // picture really replaced it.
        assertFalse(isGreen(avatar()));

        // Album: ACTION_PICK of images, its picture goes to UCrop; crop cancelled, nothing sent.
        meView(R.id.iv_headImage).performClick();
        pickItem("从相册选择");
        Intent album = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, album.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, album.getData());
        assertEquals("image/*", album.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals(picked, crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        // Cancelling the crop must upload nothing, so avatarBytes for uid 1 stays null.
        shadowOf(main).receiveResult(crop, Activity.RESULT_CANCELED, null);
        idle(100);
        assertNull(server.avatarBytes(1));

        // Camera: it writes its picture where the app asked (the platform hands a targetSdk 25
        // app's file URI to the camera as the MediaStore's content URI of that file), UCrop
        // crops that file and writes the square where the app asked.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        meView(R.id.iv_headImage).performClick();
        pickItem("拍照");
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(MediaStoreStandIn.URI, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // scanned is the path the app handed to the provider, so the test writes a 400x300 blue
        // picture where the camera would.
        File photo = new File(MediaStoreStandIn.scanned);
        writePicture(photo, 400, 300, Color.BLUE);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        crop = shadowOf(main).getNextStartedActivity();
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.getComponent().getClassName());
        assertEquals(Uri.fromFile(photo), crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        Uri cropped = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // A green 300x300 square is written at UCrop's output path. The centre pixel of the new
        // avatar must then be green.
        writePicture(new File(cropped.getPath()), 300, 300, Color.GREEN);
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped)
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, 300).putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, 300));

        MaterialDialog change = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(change.isShowing());
        assertEquals("正在修改头像", change.getTitleView().getText().toString());
        View wheel = change.getCustomView().findViewById(R.id.progressWheel);
        // The ProgressWheel becomes visible, and the plain progress bar is hidden, once the upload
        // is done. The server then holds bytes for uid 1.
        waitUntil("the tick", () -> wheel.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, change.getCustomView().findViewById(R.id.materialProgressBar).getVisibility());
        assertNotNull(server.avatarBytes(1));
        waitUntil("the new avatar", () -> !change.isShowing() && avatar() != null && isGreen(avatar()));
    }

    @Test
    public void feedback() {
        openMe();
        meRow(main, "意见反馈").performClick();
        SendFeedbackActivity feedback = next(main, SendFeedbackActivity.class);
        CenterToolbarText bar = (CenterToolbarText) feedback.findViewById(R.id.centerToolbarText);
        assertEquals("意见反馈", bar.getTextView().getText().toString());
        type(feedback, R.id.editText, "希望增加夜盘提醒");
        // With the server's addopinion action broken, the first send must fail. The activity must
        // stay open and keep the typed text.
        server.breakAction("addopinion", false);
        bar.getRight_button().performClick();
        // The wait also ends if the activity closes, so a wrong success cannot hang the test. The
        // next assertion then fails instead.
        waitUntil("the answer", () -> feedback.isFinishing() || ShadowToast.showedToast("发送失败"));
        assertFalse(feedback.isFinishing());
        assertEquals("希望增加夜盘提醒", text(feedback, R.id.editText));
        // Passing null restores the server's normal answers, so the second send succeeds and is
        // recorded exactly once.
        server.breakAction(null, false);
        bar.getRight_button().performClick();
        waitUntil("feedback to close", feedback::isFinishing);
        assertEquals(Arrays.asList("希望增加夜盘提醒"), server.feedback());
    }

    // ---- rules

    @Test
    public void loginRefusals() {
        openLogin();
        login.findViewById(R.id.btn_login).performClick();
        // These toasts are checked right after the click, without a wait, because the checks run
        // on the device before any request is sent.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        type(login, R.id.aet_user_name, "13800000000");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // A missing password must move focus to the password field.
        assertTrue(login.findViewById(R.id.aet_user_pwd).hasFocus());

        type(login, R.id.aet_user_pwd, "654321");
        login.findViewById(R.id.btn_login).performClick();
        waitForAnswer("密码错误");
        type(login, R.id.aet_user_name, "13900000009");
        login.findViewById(R.id.btn_login).performClick();
        // An unknown phone is refused by the server, and focus returns to the phone field.
        waitForAnswer("用户不存在");
        assertTrue(login.findViewById(R.id.aet_user_name).hasFocus());
        assertFalse(login.isFinishing());
        assertNull(MyApplication.getInstance().isLogin());
    }

    @Test
    public void registerRefusals() {
        openLogin();
        login.findViewById(R.id.btn_register).performClick();
        RegisterActivity register = next(login, RegisterActivity.class);
        // The columns are nickname, password, repeat, phone, code and expected toast. The 3- and
        // 16-character nicknames fall outside 4..15, and the 5- and 9-digit passwords fall outside
        // 6..8. The sixth row uses a 15-character nickname and an 8-digit password, both at the
        // limits, so only its 10-digit phone can fail.
        String[][] cases = {
                {"abc", "123456", "123456", "13900000001", "1234", "昵称长度须为4到15个字符"},
                {"abcdefghijklmnop", "123456", "123456", "13900000001", "1234", "昵称长度须为4到15个字符"},
                {"abcd", "12345", "12345", "13900000001", "1234", "密码长度须为6到8位"},
                {"abcd", "123456789", "123456789", "13900000001", "1234", "密码长度须为6到8位"},
                {"abcd", "123456", "123457", "13900000001", "1234", "两次输入的密码不一致"},
                {"abcdefghijklmno", "12345678", "12345678", "1390000000", "1234", "请输入正确的11位手机号"},
                {"abcd", "123456", "123456", "13900000001", "123", "请输入4位验证码"},
        };
        for (String[] c : cases) {
            fillRegister(register, c[0], c[1], c[2], c[3]);
            type(register, R.id.aet_verify_code, c[4]);
            register.findViewById(R.id.btn_register).performClick();
            // The row is the failure message, so a failing case names itself.
            assertEquals(Arrays.toString(c), c[5], ShadowToast.getTextOfLatestToast());
        }
        type(register, R.id.aet_password_phone, "1390000000");
        register.findViewById(R.id.btn_send_verify_code).performClick();
        assertEquals("请输入正确的11位手机号", ShadowToast.getTextOfLatestToast());
        // A malformed phone is refused before any request, so the server holds no code for it.
        assertNull(server.lastCode("1390000000"));

        // The server's refusals: a known phone gets no code; a wrong code registers nobody.
        type(register, R.id.aet_password_phone, "13800000000");
        register.findViewById(R.id.btn_send_verify_code).performClick();
        waitForAnswer("该手机号已注册");
        // The button keeps its label, which shows that no count-down started for the refused
        // phone.
        assertEquals("获取验证码", text(register, R.id.btn_send_verify_code));
        fillRegister(register, "abcd", "123456", "123456", "13900000001");
        register.findViewById(R.id.btn_send_verify_code).performClick();
        waitForCountDown(register);
        // otherCode always differs from the code sent, so the server must refuse it.
        type(register, R.id.aet_verify_code, otherCode(server.lastCode("13900000001")));
        register.findViewById(R.id.btn_register).performClick();
        waitForAnswer("验证码错误");
        assertFalse(register.isFinishing());
    }

    @Test
    public void forgottenPasswordRefusals() {
        ForgetPwdActivity forget = openForget();
        // The columns are phone, code, password, repeat and expected toast. Passwords of 5 and 9
        // characters both get 请输入新密码, and two 8-character passwords that differ get 两次输入的密码不一致.
        String[][] cases = {
                {"1380000000", "1234", "123456", "123456", "请输入正确的11位手机号"},
                {"13800000000", "123", "123456", "123456", "请输入4位验证码"},
                {"13800000000", "1234", "12345", "12345", "请输入新密码"},
                {"13800000000", "1234", "123456789", "123456789", "请输入新密码"},
                {"13800000000", "1234", "12345678", "12345679", "两次输入的密码不一致"},
        };
        for (String[] c : cases) {
            type(forget, R.id.aet_phone, c[0]);
            type(forget, R.id.aet_verify_code, c[1]);
            type(forget, R.id.aet_password, c[2]);
            type(forget, R.id.aet_password_again, c[3]);
            forget.findViewById(R.id.btn_ok).performClick();
            assertEquals(Arrays.toString(c), c[4], ShadowToast.getTextOfLatestToast());
        }
        type(forget, R.id.aet_phone, "1380000000");
        forget.findViewById(R.id.btn_send_verify_code).performClick();
        assertEquals("请输入正确的11位手机号", ShadowToast.getTextOfLatestToast());

        // The server's refusals: an unknown phone gets no code; a wrong code is not verified.
        type(forget, R.id.aet_phone, "13900000009");
        forget.findViewById(R.id.btn_send_verify_code).performClick();
        waitForAnswer("该手机号未注册");
        // A phone the server does not know gets no code, so no count-down starts.
        assertEquals("获取验证码", text(forget, R.id.btn_send_verify_code));
        type(forget, R.id.aet_phone, "13800000000");
        forget.findViewById(R.id.btn_send_verify_code).performClick();
        waitForCountDown(forget);
        type(forget, R.id.aet_verify_code, otherCode(server.lastCode("13800000000")));
        type(forget, R.id.aet_password, "123456");
        type(forget, R.id.aet_password_again, "123456");
        forget.findViewById(R.id.btn_ok).performClick();
        waitForAnswer("验证码错误");
    }

    // ---- helpers

    /** The platform's MediaStore, as far as MediaStore.scanFile needs it. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * This is the content URI returned for any scanned file. The camera intent must carry it
         * as EXTRA_OUTPUT.
         */
        static final Uri URI = Uri.parse("content://media/external/images/media/1");
        /**
         * scanned is static because the provider instance is created by Robolectric. The test has
         * no handle on that instance and reads the path from here.
         */
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // arg is the path of the file being scanned. Returning URI under EXTRA_STREAM answers
            // the call.
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, URI);
            return out;
        }

        /**
         * The remaining operations only return empty answers, since the flow that scans a file
         * needs nothing but call().
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private void openMe() {
        main = startApp();
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(2);
        // idle gives the fragment switch time to finish before nowFragment is read.
        idle(200);
        me = (MeFragment) main.nowFragment;
    }

    private void openLogin() {
        openMe();
        meView(R.id.ll_login).performClick();
        login = next(main, LoginActivity.class);
    }

    private ForgetPwdActivity openForget() {
        openLogin();
        login.findViewById(R.id.btn_forget_pwd).performClick();
        return next(login, ForgetPwdActivity.class);
    }

    private View meView(int id) {
        return me.getView().findViewById(id);
    }

    private Bitmap avatar() {
        Object d = ((ImageView) meView(R.id.iv_headImage)).getDrawable();
        // Any other drawable, such as a placeholder, counts as no avatar, so waits on avatar()
        // keep waiting.
        return d instanceof RoundedBitmapDrawable ? ((RoundedBitmapDrawable) d).getBitmap() : null;
    }

    private static boolean isGreen(Bitmap b) {
        // Only the centre pixel is sampled. The limits leave room for JPEG colour shifts: pure
        // green (0, 255, 0) passes, while blue (0, 0, 255) fails on green.
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.green(c) > 200 && Color.red(c) < 60 && Color.blue(c) < 60;
    }

    private static void pickItem(String item) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("选择图片", dialog.getTitleView().getText().toString());
        // idle lets the dialog's RecyclerView lay out its rows before the children are searched.
        idle(100);
        RecyclerView list = dialog.getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched by the text of their md_title view. If no row matches, the loop
            // ends and the AssertionError names the missing item.
            if (!item.equals(text(list.getChildAt(i), com.afollestad.materialdialogs.R.id.md_title))) continue;
            list.getChildAt(i).performClick();
            idle(100);
            assertFalse(dialog.isShowing());
            return;
        }
        throw new AssertionError("no item " + item);
    }

    /** The server's answer is in when its toast is shown and the wait dialog is gone. */
    private static void waitForAnswer(String toast) {
        // Both conditions are needed: a matching toast from an earlier attempt alone would not
        // prove the new request has finished.
        waitUntil(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** A code was sent: the button counts down from 60 and the wait dialog is gone. */
    private static void waitForCountDown(Activity screen) {
        // The pattern matches 60 or 50 to 59, the first ten seconds of the count-down. For
        // example, "58" matches, while "49" and "获取验证码" do not.
        waitUntil("the count-down", () -> text(screen, R.id.btn_send_verify_code).matches("5\\d|60")
                && !ShadowDialog.getLatestDialog().isShowing());
    }

    private static void fillRegister(RegisterActivity r, String nickname, String pwd, String again, String phone) {
        type(r, R.id.aet_nickname, nickname);
        type(r, R.id.aet_password, pwd);
        type(r, R.id.aet_password_again, again);
        type(r, R.id.aet_password_phone, phone);
    }

    private static String otherCode(String code) {
        // One is added modulo 10000 and the result is padded to four digits. For example, "1234"
        // gives "1235", and "9999" gives (9999 + 1) % 10000 = 0, which becomes "0000".
        return String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
    }

    private static void writePicture(File file, int width, int height, int colour) throws Exception {
        // The parent directories are created first, because the output path chosen by the app may
        // not exist yet.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }
}
