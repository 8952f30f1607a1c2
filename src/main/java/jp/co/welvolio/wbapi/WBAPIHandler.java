/*
 * Handles Sina Weibo authorization and token refresh, reporting to a shared AuthorizeCallback
 * tagged PID_WEIBO. The class is its own auth listener and request listener. Init installs the
 * SDK, builds the SSO handler and loads any stored token. Auth starts authorization; the host
 * forwards activity results to onActivityResult, which leads to onSuccess, cancel or onFailure,
 * and onSuccess saves the new token. RefreshToken sends a refresh whose reply comes back through
 * onComplete or onWeiboException, and Logout clears the stored token.
 */
package jp.co.welvolio.wbapi;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import jp.co.welvolio.AuthorizeCallback;
import jp.co.welvolio.Constants;

/**
 * 新浪微博认证和API接口
 */

public class WBAPIHandler implements WbAuthListener, RequestListener {
    public static final int AUTH = 32973;

    private SsoHandler handler;
    private Oauth2AccessToken token;
    private AuthorizeCallback callback;
    private String key;

    private Activity activity = null;

    /**
     * No guard here: each call reinstalls the SDK, replaces the handler and reloads the stored
     * token.
     */
    public void Init(Activity activity, @NonNull AuthorizeCallback callback, @NonNull String key){
        // sina weibo，第一步：初始化 SDK
        WbSdk.install(activity, new AuthInfo(activity, key, Constants.WB_REDIRECT_URL, Constants.WB_SCOPE));

        this.activity = activity;
        this.callback = callback;
        this.key = key;

        // sina weibo，第二步：构建Handler(在调用认证方法的activity或者fragment中)
        handler = new SsoHandler(activity);

        // 恢复之前存储的 access token 结构
        token = AccessTokenKeeper.readAccessToken(activity.getApplicationContext());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // The null check lets the host forward results even before Init has run.
        if (handler != null)
            handler.authorizeCallBack(requestCode, resultCode, data);
    }

    public void Auth(){
        // sina weibo，第三步：启动认证服务
        handler.authorize(this);
    }

    public void RefreshToken(){
        // Nothing is sent when there is no refresh token, so no callback fires at all.
        if (!TextUtils.isEmpty(token.getRefreshToken())){
            AccessTokenKeeper.refreshToken(key, activity, this);
        }
    }

    public void Logout(){
        // sina weibo，第六步：注销请求(注销Token(logout))
        AccessTokenKeeper.clear(activity.getApplicationContext());
        // A new empty object replaces the token instead of null, so a later RefreshToken still has
        // an object to check.
        token = new Oauth2AccessToken();
    }

    @Override
    public void onSuccess(Oauth2AccessToken oauth2AccessToken) {
        // sina weibo，第五步：认证回调
        token = oauth2AccessToken;

        // The caller is told first, then the token is saved for the next Init to load.
        callback.onSuccess(Constants.PID_WEIBO, token.getUid(), token.getToken());

        // 保存 access token，供下次使用
        AccessTokenKeeper.writeAccessToken(activity.getApplicationContext(), token);
    }

    @Override
    public void cancel() {
        // The user sees a toast and the caller gets onFail tagged PID_WEIBO.
        Toast.makeText(activity, "用户取消", Toast.LENGTH_LONG).show();
        callback.onFail(Constants.PID_WEIBO, "用户取消");
    }

    @Override
    public void onFailure(WbConnectErrorMessage wbConnectErrorMessage) {
        // The toast and the reported failure use the same text: message, a space, then the code.
        Toast.makeText(activity, wbConnectErrorMessage.getErrorMessage() + " " + wbConnectErrorMessage.getErrorCode(), Toast.LENGTH_LONG).show();
        callback.onFail(Constants.PID_WEIBO, wbConnectErrorMessage.getErrorMessage() + " " + wbConnectErrorMessage.getErrorCode());
    }

    @Override
    public void onComplete(String s) {
        // The response carries the refreshed token, which replaces the one held here.
        token = Oauth2AccessToken.parseAccessToken(s);
        // This refreshed token is reported but not written back to storage, unlike onSuccess.
        callback.onSuccess(Constants.PID_WEIBO, token.getUid(), token.getToken());
    }

    @Override
    public void onWeiboException(WeiboException e) {
        // A refresh error is reported as onFail with the exception's message.
        callback.onFail(Constants.PID_WEIBO, e.getMessage());
    }
}
