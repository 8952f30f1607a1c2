package com.tencent.open.utils;

/**
 * Stand-in for the QQ SDK's HTTP helper, which no registry here serves: only its error types.
 */
public class HttpUtils {
    public static class NetworkUnavailableException extends Exception {
        public NetworkUnavailableException(String message) {
            super(message);
        }
    }

    public static class HttpStatusException extends Exception {
        public HttpStatusException(String message) {
            super(message);
        }
    }
}
