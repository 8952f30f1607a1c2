package jp.co.welvolio.hk.wxapi;

/**
 * Weixin event receiver
 */
public class WXEntryActivity
        extends jp.co.welvolio.wxapi.WXEntryActivity {}
