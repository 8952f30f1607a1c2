package jp.co.welvolio.tw.wxapi;

/**
 * WeChat event receiver
 */
public class WXEntryActivity
        extends jp.co.welvolio.wxapi.WXEntryActivity {

}
