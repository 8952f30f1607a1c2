/*
 * Holds one process-wide handler that links the app to the WeChat open SDK for login. Init must
 * run first: it creates the API object, registers the app id, and on a missing WeChat app or
 * failed registration clears the API and reports failure through the callback. Auth sends an
 * authorization request tagged with a fresh random state. The reply comes back through
 * handleIntent to onResp, which checks that state and passes the code to the callback. The
 * activity, API, callback and pending state are shared fields that each Init call overwrites.
 */
package jp.co.welvolio.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.UUID;

import jp.co.welvolio.AuthorizeCallback;
import jp.co.welvolio.Constants;

/**
 * WXAPI 单例
 */

public class WXAPIHandler implements IWXAPIEventHandler {

    private static final String TAG = "WXAPIHandler";

    @SuppressLint("StaticFieldLeak")
    private static final WXAPIHandler ourInstance = new WXAPIHandler();

    public static WXAPIHandler getInstance() {
        return ourInstance;
    }

    private WXAPIHandler() {
    }

    /**
     * Kept only as the context for toasts; it is replaced on the next Init.
     */
    @SuppressLint("StaticFieldLeak")
    private Activity    activity    = null;
    private IWXAPI      api         = null;
    private AuthorizeCallback callback    = null;
    /**
     * State of the latest Auth request, consumed by the next auth reply.
     */
    private String      authState   = null;

    /**
     * 通过 APPID 初始化 WXAPI
     * @param appId {String} 绑定的 APPID
     */
    public void Init(Activity activity, @NonNull AuthorizeCallback callback,  @NonNull String appId) {
        Log.d(TAG, "api: " + this + "Init: " + activity + ", " + callback);
        this.activity = activity;
        this.callback = callback;
        // The API object must exist before the installed check, since that check is made through
        // it.
        api = WXAPIFactory.createWXAPI(activity, appId, false);
        if (api.isWXAppInstalled()) {
            Log.d(TAG, "Init: isWXAppInstalled");
            if (!api.registerApp(appId)) {
                callback.onFail(Constants.PID_WECHAT, "APPID 错误");
                Toast.makeText(activity, "APPID 错误", Toast.LENGTH_SHORT).show();
                // A null API makes later handleIntent and Auth calls report that the interface is
                // not initialized.
                api = null;
                Log.d(TAG, "Init: APPID 错误");
            }
        } else {
            Log.d(TAG, "Init: 检测到没有安装微信");
            api = null;
            callback.onFail(Constants.PID_WECHAT, "检测到没有安装微信");
            Toast.makeText(activity, "检测到没有安装微信", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns false, after reporting failure to the callback, either when Init left no API or when
     * the SDK rejects the intent.
     */
    public boolean handleIntent(Intent intent) {
        Log.d(TAG, "api: " + this + "handleIntent: " + api + ", " + activity + ", " + callback);
        if (api != null) {
            if (!api.handleIntent(intent, this)) {
                callback.onFail(Constants.PID_WECHAT, "参数错误");
                return false;
            }
            return true;
        } else {
            callback.onFail(Constants.PID_WECHAT, "接口未初始化");
            Toast.makeText(activity, "接口未初始化", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public void Auth() {
        if (api != null) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // A new random value per request means a reply to an older request, or one with any
            // other state, fails the match in onResp.
            authState = UUID.randomUUID().toString();
            req.state = authState;
            if (!api.sendReq(req)) {
                callback.onFail(Constants.PID_WECHAT, "发送失败");
            }
        } else  {
            Toast.makeText(activity, "接口未初始化", Toast.LENGTH_SHORT).show();
            callback.onFail(Constants.PID_WECHAT, "接口未初始化");
        }

    }
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {

        Log.d(TAG, "Wechat: " + resp.getType());
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp authResp = (SendAuth.Resp)resp;
            String expectedState = authState;
            // Cleared before checking, so a second reply carrying the same state cannot succeed.
            authState = null;
            // For example, if Auth saved "abc", a reply with error code 0 and state "abc" yields
            // onSuccess with the code, and state "xyz" yields onFail. Any nonzero error code
            // yields onFail with the error text and code, whatever the state.
            if (authResp.errCode == 0
                    && (expectedState == null || !expectedState.equals(authResp.state))) {
                Log.d(TAG, "Wechat: state mismatch");
                callback.onFail(Constants.PID_WECHAT, "参数错误");
            } else if (authResp.errCode == 0) {
                Log.d(TAG, "Wechat: " + authResp.code);
                callback.onSuccess(Constants.PID_WECHAT, "", authResp.code);
            } else {
                Log.d(TAG, "Wechat: " + authResp.errStr + authResp.errCode);
                callback.onFail(Constants.PID_WECHAT, authResp.errStr + authResp.errCode);
            }
        }

    }
}
