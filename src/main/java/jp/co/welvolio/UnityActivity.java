/*
 * A Unity host activity that exposes native features to the game: camera, album, scanning,
 * sharing, navigation and six social logins. onCreate lifts SurfaceView children to the media
 * overlay, drops the StrictMode VM checks and initializes the static helper interfaces, which
 * onDestroy tears down. Permission requests keep their listeners in a static map keyed by request
 * code, and OpenCamera opens the camera only once its permission is granted. Each login creates
 * its handler on first use. onActivityResult routes returning intents to the album helper or to
 * the handler whose request code matches.
 */
package jp.co.welvolio;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.facebook.FacebookSdk;
import com.unity3d.extra.AlbumInterface;
import com.unity3d.extra.CameraCaptureListener;
import com.unity3d.extra.CameraInterface;
import com.unity3d.extra.IPermissionRequestActivity;
import com.unity3d.extra.NaviInterface;
import com.unity3d.extra.PermissionGrantListener;
import com.unity3d.extra.ScanInterface;
import com.unity3d.extra.ShareInterface;
import com.unity3d.player.UnityPlayerActivity;
import com.yzq.zxinglibrary.handler.ScanResultListener;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welvolio.facebookapi.FacebookApiHandler;
import jp.co.welvolio.googleapi.GoogleApiHandler;
import jp.co.welvolio.qqapi.QQApiHandler;
import jp.co.welvolio.twitterapi.TwitterApiHandler;
import jp.co.welvolio.wbapi.WBAPIHandler;
import jp.co.welvolio.wxapi.WXAPIHandler;

public class UnityActivity extends UnityPlayerActivity implements IPermissionRequestActivity, SurfaceHolder.Callback {

    private static final String TAG = "UnityActivity";
    private static final int REQUEST_CODE_SCAN = 111;

    /**
     * Login handlers are created on first use and kept for the activity's lifetime;
     * onActivityResult reads them but never creates them.
     */
    private WXAPIHandler Wxapi;
    private WBAPIHandler Wbapi;
    private QQApiHandler Qqapi;
    private TwitterApiHandler Twapi;
    private GoogleApiHandler Googleapi;
    private FacebookApiHandler Facebookapi;

    private SurfaceView surfaceView = null;
    /**
     * The latest holder from the SurfaceHolder callbacks; it is null after surfaceDestroyed.
     */
    private SurfaceHolder holder = null;
    // 启动app时调用的函数
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 将含有surfaceView的层层提到最前面
        int count = mUnityPlayer.getChildCount();
        // setZOrderMediaOverlay places each SurfaceView's surface above a regular SurfaceView's
        // surface while still below the window itself.
        for (int i =0;i<count;i++){
            View view = mUnityPlayer.getChildAt(i);
            if (view instanceof SurfaceView){
                ((SurfaceView)view).setZOrderMediaOverlay(true);
            }
        }

        // 放宽 StrictMode 的 VM 策略
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        // Album, Share and Scan are undone by UnInit in onDestroy and the camera by CloseCamera;
        // NaviInterface gets no matching call there.
        AlbumInterface.Init(this);
        ShareInterface.Init(this);
        ScanInterface.Init(this);
        NaviInterface.Init(this);
        CameraInterface.Init(this);
    }
    // 结束app时调用的函数
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CameraInterface.CloseCamera();
        AlbumInterface.UnInit();
        ShareInterface.UnInit();
        ScanInterface.UnInit();
    }
    // 在回到游戏的时候调用的函数
    @Override
    protected void onResume() {
        super.onResume();

    }
    // 在回到游戏的时候调用的函数
    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs when a stopped activity comes back, so the camera is reconnected then.
        CameraInterface.Reconnect();
    }

    /**
     * 请求单个权限申请，如果用户拒绝过权限的申请，不会弹出对话框，不会触发授权结果回调。
     * @param RequestCode 权限的请求码，单次请求动态权限的唯一标识。
     * @param permissions 需要请求的权限列表。
     * @param listener 权限申请结果回调。
     */
    @Override
    public void requestPermission(final int RequestCode, @NonNull final String[] permissions, final PermissionGrantListener listener) {

        boolean AlreadyGranted = false;

        // Below API 23 permissions are granted at install time; this method then does nothing and
        // the listener is never called.
        if (Build.VERSION.SDK_INT >= 23) {

            if (listener!=null){
                // Stored before checking, so results from requestPermissions can find it; it is
                // removed again below if nothing ends up requested.
                listeners.put(RequestCode, listener);
            }
            List<String> missing = new ArrayList<String>();
            for (String permission: permissions) {
                // Each permission is checked on its own, and one already granted is reported at
                // once as PERMISSION_GRANTED. One whose rationale should be shown is neither
                // requested nor reported.
                AlreadyGranted = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
                // 对于未开启的权限，检测是否是第一次申请这个权限
                if (!AlreadyGranted) {
                    // 申请权限，字段为需要申请的权限
                    if (!shouldShowRequestPermissionRationale(permission)) {
                        // Missing permissions are requested together below: a second request
                        // made while one is pending would be dropped.
                        missing.add(permission);
                    }
                } else if (listener!=null){
                    listener.onRequestPermissionsResult(RequestCode, permission, PackageManager.PERMISSION_GRANTED);
                    Log.d(TAG, "Permission " + permission + "Granted=" + PackageManager.PERMISSION_GRANTED + "RequestCode=" + RequestCode);
                }
            }
            if (!missing.isEmpty()) {
                // A single system request covers every missing permission, and its results come
                // back through onRequestPermissionsResult with the same code.
                requestPermissions(missing.toArray(new String[0]), RequestCode);
            } else if (listener!=null) {
                // Nothing was requested, so no result will come for this listener.
                listeners.remove(RequestCode);
            }

        }
    }
    /**
     * Static, keyed by request code. Entries stay after results arrive, so later results with the
     * same code reach the same listener; one that had nothing to request is removed at once.
     */
    public static Map<Integer, PermissionGrantListener> listeners = new HashMap<>();

    // requestPermissions后，返回authorization信息
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for unknown codes are ignored. permissions and grantResults are parallel arrays,
        // so index i in each describes one permission. An empty pair, as after a cancelled
        // request, reports nothing.
        if (listeners.containsKey(requestCode)){
            PermissionGrantListener PGL = listeners.get(requestCode);
            for (int i = 0;i < permissions.length;i++){
                if (PGL!=null){
                    PGL.onRequestPermissionsResult(requestCode, permissions[i], grantResults[i]);
                    Log.d(TAG, "Permission " + permissions[i] + "Grant=" + grantResults[i] + "RequestCode=" + requestCode);
                }
            }
        }
    }

    public void OpenCamera(int cameraIndex, int fps, CameraCaptureListener captureListener) {

        // Request code 10. notGranted holds the permissions not yet granted, and the camera opens
        // only when it is empty. A denial leaves the camera closed.
        requestPermission(10, new String[]{Manifest.permission.CAMERA}, new PermissionGrantListener() {
            // Double-brace initialization: an anonymous ArrayList subclass that starts out holding
            // CAMERA.
            List<String> notGranted = new ArrayList<String>() {{
                add(Manifest.permission.CAMERA);
            }};
            @Override
            public void onRequestPermissionsResult(int requestCode, String permission, int grantResult) {
                // If CAMERA is already granted, requestPermission calls this at once, the list
                // empties and the camera opens before OpenCamera returns. Otherwise the camera
                // opens when the grant result arrives.
                if (grantResult == PackageManager.PERMISSION_GRANTED){
                    if (notGranted.contains(permission)) notGranted.remove(permission);
                    if (notGranted.size()==0){
                        CameraInterface.OpenCamera(cameraIndex,fps,captureListener);
                    }
                }
            }
        });
    }
    public void CloseCamera(){
        CameraInterface.CloseCamera();
    }

    public void ScanCamera(CameraCaptureListener cameraListener, ScanResultListener scanListener, int code){

        // Forwards to the com.unity3d.extra ScanInterface, not the zxinglibrary handler class of
        // the same name.
        ScanInterface.ScanCamera(cameraListener, scanListener, code);
    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d(TAG,"surfaceView.surfaceCreated");
        holder = surfaceHolder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        Log.d(TAG,"surfaceView.surfaceChanged");
        holder = surfaceHolder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d(TAG,"surfaceView.surfaceDestroyed");
        holder = null;
    }

    /**
     * 微信登陆，打开微信App.
     * @param callback 回调接口.
     * @param Key 申请到的微信APP id.
     */
    public void WechatLogin(@NonNull AuthorizeCallback callback ,@NonNull String Key){
        // Only the first call's callback and key reach Init; later calls reuse the handler and
        // ignore the new values.
        if (Wxapi==null){
            Wxapi = WXAPIHandler.getInstance();
            Wxapi.Init(this, callback,  Key);
        }
        Wxapi.Auth();
    }

    public void QQLogin(@NonNull AuthorizeCallback callback){
        // Same one-time setup as WechatLogin; the login asks for the scope in
        // Constants.QQ_ALL_INFO.
        if (Qqapi==null){
            Qqapi = new QQApiHandler();
            Qqapi.Init(this, callback);
        }
        Qqapi.Login(Constants.QQ_ALL_INFO);
    }

    public void WeiboLogin(@NonNull AuthorizeCallback callback ,@NonNull String Key){
        // The handler is built once, so a different Key on a later call has no effect.
        if (Wbapi==null){
            Wbapi = new WBAPIHandler();
            Wbapi.Init(this, callback, Key);
        }
        Wbapi.Auth();
    }

    public void TwitterLogin(@NonNull AuthorizeCallback callback, @NonNull String Key, @NonNull String Secret){
        // Key and Secret are used only when the handler is first created.
        if (Twapi==null){
            Twapi = new TwitterApiHandler();
            Twapi.Init(this, callback, Key, Secret);
        }
        Twapi.Auth();
    }

    public void FacebookLogin(@NonNull AuthorizeCallback callback, @NonNull String Facebook_Login_Protocol_Scheme){
        // The scheme reaches Init only on first creation.
        if (Facebookapi==null){
            Facebookapi = new FacebookApiHandler();
            Facebookapi.Init(this, callback, Facebook_Login_Protocol_Scheme);
        }
        Facebookapi.Auth();
    }

    public void GoogleLogin(@NonNull AuthorizeCallback callback, @NonNull String ClientId){
        // Googleapi is shared with GoogleLogout, so whichever of the two runs first fixes the
        // callback and ClientId for both.
        if (Googleapi==null){
            Googleapi = new GoogleApiHandler();
            Googleapi.Init(this,callback,ClientId);
        }
        Googleapi.Auth();
    }

    public void GoogleLogout(@NonNull AuthorizeCallback callback, @NonNull String ClientId){
        // If GoogleLogin has not run yet, the handler is created here so SignOut has one to act
        // on.
        if (Googleapi==null){
            Googleapi = new GoogleApiHandler();
            Googleapi.Init(this,callback, ClientId);
        }
        Googleapi.SignOut();
    }

    public void TakePhoto(CameraCaptureListener captureListener) {
        AlbumInterface.TakePicture(captureListener);
    }

    public void OpenGallery(CameraCaptureListener captureListener) {
        AlbumInterface.SelectPicture(captureListener);
    }

    // 事件回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are tested in order and the first match takes the result, so a code
        // matched earlier never reaches a later branch.
        super.onActivityResult(requestCode, resultCode, data);

        // 选择相册照片
        if (requestCode == AlbumInterface.PHOTO_REQUEST_CODE) {
            // 获取地址
            if (data == null) {
                // With no intent there is no image to read, so nothing is sent to the album
                // helper.
                return;
            }

            // The picked image's bytes are sent Base64 encoded, and DEFAULT inserts a line break
            // every 76 characters. A read failure gives null, and then nothing is sent.
            byte[] img = readBytesFromUri(data.getData());
            if (img!=null) {
                String base64Image= Base64.encodeToString(img, Base64.DEFAULT);
                AlbumInterface.SendBase64EncodedImage(base64Image);
                return;
            }

        } else if (requestCode == AlbumInterface.PHOTOHRAPH) {

            // The camera capture started by AlbumInterface, which saved to its temp path.
            AlbumInterface.OnPictureReady(AlbumInterface.getTempPhotoPath());

        } else if (requestCode == WBAPIHandler.AUTH) {

            // Wbapi, Qqapi and Googleapi are set only by their login methods, so these codes are
            // expected only after the matching login has started.
            Wbapi.onActivityResult(requestCode, resultCode, data);

        } else if (requestCode == QQApiHandler.AUTH) {

            Qqapi.onActivityResult(requestCode, resultCode, data);

        } else if (requestCode == GoogleApiHandler.AUTH) {

            Googleapi.onActivityResult(requestCode, resultCode, data);

        }  else if (FacebookSdk.isInitialized() && requestCode == FacebookApiHandler.GetRequestCode()) {

            // This branch runs only when the Facebook SDK is initialized and the code matches
            // FacebookApiHandler's; Facebookapi is set by FacebookLogin.
            Facebookapi.onActivityResult(requestCode, resultCode, data);

        } else if (Twapi != null && requestCode == Twapi.GetRequestCode()) {

            // Twapi is null-checked in the condition because its request code comes from the
            // instance.
            Twapi.onActivityResult(requestCode, resultCode, data);

        }

    }

    //使用InputStream读取uri文件
    private byte[] readBytesFromUri(Uri uri){
        // Stays null when the stream cannot be opened or read.
        byte[] buffer = null;
        ContentResolver cr = this.getContentResolver();
        try (InputStream inputStream = cr.openInputStream(uri)) {

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Copies in 1024-byte chunks: a 2500-byte file takes reads of 1024, 1024 and 452
            // bytes, then read returns -1.
            byte[] b = new byte[1024];
            int n;
            while ((n = inputStream.read(b, 0, b.length)) != -1) {
                bos.write(b, 0, n);
            }
            bos.flush();
            buffer = bos.toByteArray();

        } catch (FileNotFoundException e) {
            Log.e(TAG, "File Not Found: " + uri.getPath());
        } catch (IOException e) {
            Log.e(TAG, "An I/O exception is thrown when reading " + uri.getPath());
        }
        return buffer;
    }

    private String getImagePath(Uri uri) {
        // Resolves a file path. A null or file scheme gives the URI's path, content queries
        // MediaStore's DATA column, and any other scheme returns null.
        if (uri == null) return null;

        String img_path = null;
        String scheme = uri.getScheme();
        if (scheme == null) {
            img_path = uri.getPath();
        } else {
            if ("file".equals(scheme)) {
                img_path = uri.getPath();//文件路径处理
            } else if ("content".equals(scheme)) {
                //数据库和文件混合
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                ContentResolver cr = this.getContentResolver();
                Cursor cursor = cr.query(uri, filePathColumn, null, null, null);
                if (null != cursor) {
                    int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                    // Only the first row of the query is read.
                    cursor.moveToFirst();
                    img_path = cursor.getString(columnIndex);
                    cursor.close();
                }
            }
        }
        return img_path;
    }


}
