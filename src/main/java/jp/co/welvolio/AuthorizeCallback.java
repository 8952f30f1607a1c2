/*
 * Reports a login's token and data, or its failure reason, per platform.
 */
package jp.co.welvolio;

public interface AuthorizeCallback {
    void onFail(int platformId, String reason);
    void onSuccess(int platformId, String token, String authData);
}
