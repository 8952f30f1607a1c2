/*
 * Checks each sign-in provider end to end through UnityActivity under Robolectric. A test calls a
 * login method, plays the provider by taking the activity started for a result and returning a
 * result code and extras to it, then compares the strings the AuthorizeCallback recorded. WeChat
 * answers arrive instead as an Intent that creates an entry activity, carrying a SendAuth.Resp
 * bundle and message extras. QQ and Weibo are also driven through their handlers directly for user
 * info, token refresh and logout.
 */
package jp.co.welvolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import jp.co.welvolio.qqapi.QQApiHandler;
import jp.co.welvolio.wbapi.WBAPIHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The game signs in through UnityActivity; the tests play the providers' sign-in screens. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private UnityActivity activity;
    /**
     * Each entry is fail:platform:reason or ok:platform:token:authData. Across these tests the
     * platform ids are 1 WeChat, 2 Weibo, 3 QQ, 4 Twitter, 5 Facebook and 6 Google, so one list
     * comparison checks order, ids and values.
     */
    private final List<String> results = new ArrayList<>();
    private final AuthorizeCallback callback = new AuthorizeCallback() {
        @Override public void onFail(int platformId, String reason) { results.add("fail:" + platformId + ":" + reason); }
        @Override public void onSuccess(int platformId, String token, String authData) {
            results.add("ok:" + platformId + ":" + token + ":" + authData);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
    }

    /** The provider answers the sign-in screen that was started last, under its request code. */
    private void answer(int requestCode, int resultCode, Intent data) {
        // Fails unless the last activity started for a result used the expected request code, then
        // hands the answer back to the activity as its result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    /** WeChat's answer to the last request, delivered to an entry activity as WeChat does. */
    private void wechatAnswers(Class<? extends Activity> entry, boolean sameState) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "WX-CODE";
        // The request's own state is read back from its extras so the response matches it; any
        // other state makes the answer a mismatch.
        resp.state = sameState ? new SendAuth.Req(request.getExtras()).state : "other";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp";
        Intent answer = new Intent(activity, entry).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 1, "com.tencent.mm"));
        // Creating the entry activity is what delivers the answer.
        Robolectric.buildActivity(entry, answer).create();
    }

    @Test
    public void wechat() {
        activity.WechatLogin(callback, "wx-app");
        // Without the package installed, one login reports two failures in this order.
        assertEquals(List.of("fail:1:检测到没有安装微信", "fail:1:接口未初始化"), results);

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(wechat);
        results.clear();
        // A new activity is built after the package is installed.
        activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
        activity.WechatLogin(callback, "wx-app");
        wechatAnswers(jp.co.welvolio.hk.wxapi.WXEntryActivity.class, true);
        activity.WechatLogin(callback, "wx-app");
        wechatAnswers(jp.co.welvolio.wxapi.WXEntryActivity.class, false);
        // The matching answer yields a success with an empty token and the code as authData; the
        // answer with another state yields a failure.
        assertEquals(List.of("ok:1::WX-CODE", "fail:1:参数错误"), results);
    }

    private static Intent qqAnswer(String json) {
        return new Intent().putExtra("key_response", json);
    }

    @Test
    public void qq() {
        activity.QQLogin(callback);
        // Each QQ attempt uses request code 11101: first a cancel, then a non-zero ret whose msg
        // becomes the reason, then a success.
        answer(11101, Activity.RESULT_CANCELED, null);
        activity.QQLogin(callback);
        answer(11101, Activity.RESULT_OK, qqAnswer("{\"ret\":100,\"msg\":\"denied\"}"));
        activity.QQLogin(callback);
        answer(11101, Activity.RESULT_OK, qqAnswer("{\"ret\":0,\"openid\":\"QQ-ID\",\"access_token\":\"QQ-TOKEN\"}"));
        activity.QQLogin(callback);
        // After a success, another login starts no activity and reports the stored openid and
        // token again.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of("fail:3:用户取消", "fail:3:denied", "ok:3:QQ-ID:QQ-TOKEN", "ok:3:QQ-ID:QQ-TOKEN"), results);
    }

    @Test
    public void qqUserInfoAndLogout() {
        QQApiHandler qq = new QQApiHandler();
        qq.Init(activity, callback);
        qq.Login(Constants.QQ_ALL_INFO);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        qq.onActivityResult(11101, Activity.RESULT_OK, qqAnswer("{\"ret\":0,\"openid\":\"QQ-ID\",\"access_token\":\"T\",\"nickname\":\"Q\"}"));
        qq.getUserInfo();
        // Idling the main looper lets the user-info result reach the callback; its authData is the
        // whole response JSON.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ok:3:QQ-ID:{\"ret\":0,\"openid\":\"QQ-ID\",\"access_token\":\"T\",\"nickname\":\"Q\"}", results.get(1));

        qq.Logout();
        qq.Login(Constants.QQ_ALL_INFO);
        // After Logout, login starts the sign-in screen again under the same request code and
        // records nothing more.
        assertEquals(started.requestCode, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(2, results.size());
    }

    @Test
    public void weibo() {
        activity.WeiboLogin(callback, "wb-key");
        answer(32973, Activity.RESULT_CANCELED, null);
        // A Weibo cancel also shows a toast with the failure reason.
        assertEquals("用户取消", ShadowToast.getTextOfLatestToast());
        activity.WeiboLogin(callback, "wb-key");
        answer(32973, Activity.RESULT_OK, new Intent().putExtra("uid", "WB-UID").putExtra("access_token", "WB-TOKEN").putExtra("refresh_token", "R"));
        assertEquals(List.of("fail:2:用户取消", "ok:2:WB-UID:WB-TOKEN"), results);
        // The signed-in token is kept by AccessTokenKeeper.
        assertEquals("WB-TOKEN", AccessTokenKeeper.readAccessToken(activity).getToken());

        WBAPIHandler wb = new WBAPIHandler();
        wb.Init(activity, callback, "wb-key");
        wb.RefreshToken();
        String refreshed = AccessTokenKeeper.readAccessToken(activity).getToken();
        // RefreshToken stores a new token and reports it as a success; after Logout it reports
        // nothing.
        assertNotEquals("WB-TOKEN", refreshed);
        wb.Logout();
        wb.RefreshToken();
        assertEquals(List.of("fail:2:用户取消", "ok:2:WB-UID:WB-TOKEN", "ok:2:WB-UID:" + refreshed), results);
    }

    @Test
    public void twitter() {
        activity.TwitterLogin(callback, "tw-key", "tw-secret");
        // A RESULT_OK answer that carries an error extra still counts as a failure with that text.
        answer(140, Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
        activity.TwitterLogin(callback, "tw-key", "tw-secret");
        answer(140, Activity.RESULT_OK, new Intent().putExtra("token", "TW-TOKEN").putExtra("secret", "TW-SECRET"));
        assertEquals(List.of("fail:4:denied", "ok:4:TW-TOKEN:TW-SECRET"), results);
    }

    @Test
    public void facebook() {
        activity.FacebookLogin(callback, "fb-app");
        answer(0xface, Activity.RESULT_CANCELED, null);
        activity.FacebookLogin(callback, "fb-app");
        answer(0xface, Activity.RESULT_OK, new Intent().putExtra("user_id", "FB-ID").putExtra("access_token", "FB-TOKEN"));
        // The Facebook cancel reason is fixed text, not taken from an extra.
        assertEquals(List.of("fail:5:facebook:onCancel", "ok:5:FB-ID:FB-TOKEN"), results);
    }

    @Test
    public void google() {
        activity.GoogleLogin(callback, "client-id");
        // The Google failure reason is the error extra, passed back verbatim.
        answer(9001, Activity.RESULT_CANCELED, new Intent().putExtra("error", "12501: cancelled"));
        activity.GoogleLogin(callback, "client-id");
        answer(9001, Activity.RESULT_OK, new Intent().putExtra("id", "G-ID").putExtra("id_token", "G-TOKEN"));
        assertEquals(List.of("fail:6:12501: cancelled", "ok:6:G-ID:G-TOKEN"), results);

        activity.GoogleLogout(callback, "client-id");
        // GoogleLogout leaves no signed-in account.
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }
}
