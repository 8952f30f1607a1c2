/*
 * Shared constants for the social login handlers: integer ids for six platforms, app keys and
 * redirect settings, and QQ scope names.
 */
package jp.co.welvolio;

public class Constants {
    /**
     * The ids run from 1 to 6, one for each platform.
     */
    public static final int PID_WECHAT   = 1;
    public static final int PID_WEIBO    = 2;
    public static final int PID_QQ       = 3;
    public static final int PID_TWITTER  = 4;
    public static final int PID_FACEBOOK = 5;
    public static final int PID_GOOGLE   = 6;

    public static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String WB_APP_KEY = "YOUR_WEIBO_APP_KEY";
    public static final String WB_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    public static final String WB_SCOPE = "";

    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    public static final String FIREBASE_APP_ID = "";

    public static final String QQ_USER_INFO = "get_user_info";    //获取用户信息
    public static final String QQ_VIP_INFO = "get_vip_info";    //获取会员信息
    public static final String QQ_VIP_RICH_INFO = "get_vip_rich_info"; //获取会员超级信息
    public static final String QQ_LIST_ALBUM = "list_album";    //获取相册列表
    public static final String QQ_UPLOAD_PIC = "upload_pic";    //上传图片到QQ空间相册
    public static final String QQ_LIST_PHOTO = "list_photo";    // 获取相册详细信息
    public static final String QQ_ADD_ALBUM = "add_album";  // 添加相册
    /**
     * UnityActivity.QQLogin passes this value to the QQ handler's Login.
     */
    public static final String QQ_ALL_INFO = "all";   //所有


}
