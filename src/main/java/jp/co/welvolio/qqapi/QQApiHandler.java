/*
 * Wraps Tencent QQ login and a user-info request, reporting everything to a shared
 * AuthorizeCallback tagged PID_QQ. Init creates the Tencent instance from Constants.QQ_APP_ID.
 * Login either reports the current session at once or starts the login UI with uiListener; the
 * host must forward activity results to onActivityResult, which hands them to Tencent so that
 * uiListener fires and onUIComplete parses the JSON reply. getUserInfo runs an async request whose
 * reply or exception goes through requestListener. Login and user-info replies both arrive as
 * onSuccess, so the caller tells them apart by which call it made.
 */
package jp.co.welvolio.qqapi;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.tencent.open.utils.HttpUtils;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import jp.co.welvolio.AuthorizeCallback;
import jp.co.welvolio.Constants;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class QQApiHandler {
    public static final int AUTH = 11101;

    private Tencent api;
    private Activity activity;
    private AuthorizeCallback callback;

    /**
     * Only the first call creates the instance and stores the activity and callback; later calls
     * change nothing.
     */
    public void Init(final Activity activity,  @NonNull final AuthorizeCallback callback){
        if (api == null) {
            this.activity = activity;
            this.callback = callback;

            api = Tencent.createInstance(Constants.QQ_APP_ID, activity.getApplicationContext());
        }
    }

    public void Login(String scope){
        if (api != null){
            // A still-valid session skips the UI, and onSuccess fires synchronously inside this
            // call.
            if (!api.isSessionValid())
                api.login(activity, scope, uiListener, true);
            else
                callback.onSuccess(Constants.PID_QQ, api.getOpenId(), api.getAccessToken());
        }
        else
            callback.onFail(Constants.PID_QQ, "接口未初始化");
    }

    public void Logout(){
        if (api != null){
            api.logout(activity.getApplicationContext());
        }
        else
            callback.onFail(Constants.PID_QQ, "接口未初始化");
    }

    public void getUserInfo(){
        if (api != null){
            // The request runs asynchronously; its outcome goes to requestListener, not to the
            // return value.
            api.requestAsync(Constants.QQ_USER_INFO, null, "GET", requestListener);
        }
        else
            callback.onFail(Constants.PID_QQ, "接口未初始化");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Every request code is passed on, and the Tencent SDK decides whether the result belongs
        // to it.
        Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
    }

    /**
     * Created with the object, before Init, but it reads the callback field only when fired, so it
     * sees the value Init stored.
     */
    private IUiListener uiListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            onUIComplete(response);
        }

        @Override
        public void onError(UiError uiError) {
            // Message and code are joined without a separator, for example message "x" with code 5
            // gives "x5".
            callback.onFail(Constants.PID_QQ, uiError.errorMessage + uiError.errorCode);
        }

        @Override
        public void onCancel() {
            callback.onFail(Constants.PID_QQ, "用户取消");
        }
    };

    /**
     * Every exception kind is reported the same way, as onFail tagged PID_QQ with its message.
     */
    private IRequestListener requestListener = new IRequestListener() {
        @Override
        public void onComplete(JSONObject jsonObject) {
            onRequestComplete(jsonObject);
        }

        @Override
        public void onIOException(IOException e) {
            callback.onFail(Constants.PID_QQ, e.getMessage());
        }

        @Override
        public void onMalformedURLException(MalformedURLException e) {
            callback.onFail(Constants.PID_QQ, e.getMessage());
        }

        @Override
        public void onJSONException(JSONException e) {
            callback.onFail(Constants.PID_QQ, e.getMessage());
        }

        @Override
        public void onConnectTimeoutException(ConnectTimeoutException e) {
            callback.onFail(Constants.PID_QQ, e.getMessage());
        }

        @Override
        public void onSocketTimeoutException(SocketTimeoutException e) {
            callback.onFail(Constants.PID_QQ, e.getMessage());
        }

        @Override
        public void onNetworkUnavailableException(HttpUtils.NetworkUnavailableException e) {
            callback.onFail(Constants.PID_QQ, e.getMessage());
        }

        @Override
        public void onHttpStatusException(HttpUtils.HttpStatusException e) {
            callback.onFail(Constants.PID_QQ, e.getMessage());
        }

        @Override
        public void onUnknowException(Exception e) {
            callback.onFail(Constants.PID_QQ, e.getMessage());
        }
    };

    /**
     * Any parse problem, such as a reply that is not a JSONObject or lacks ret, lands in the catch
     * and becomes onFail.
     */
    private void onUIComplete(Object response){
        try
        {
            JSONObject jsonObject = (JSONObject) response;
            int ret = jsonObject.getInt("ret");
            // ret 0 means success with openid and access_token; any other value reports the
            // server's msg.
            if (ret == 0){
                String openid = jsonObject.getString("openid");
                String access_token = jsonObject.getString("access_token");
                callback.onSuccess(Constants.PID_QQ, openid, access_token);
            }
            else{
                String msg = jsonObject.getString("msg");
                callback.onFail(Constants.PID_QQ, msg);
            }
        }
        catch (Exception e)
        {
            callback.onFail(Constants.PID_QQ, e.getMessage());
        }
    }

    private void onRequestComplete(JSONObject jsonObject){
        // The token slot carries the whole user-info JSON as a string, not an access token.
        callback.onSuccess(Constants.PID_QQ, api.getOpenId(), jsonObject.toString());
    }
}
