package jp.co.welvolio.chaikatsu.wxapi;

/**
 * Weixin event receiver in CHAIKATSU game
 */
public class WXEntryActivity
        extends jp.co.welvolio.wxapi.WXEntryActivity {}
