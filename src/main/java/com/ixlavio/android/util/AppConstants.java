package com.ixlavio.android.util;

public interface AppConstants
{	
        public interface ErrorCodes
        {
                int CONNECTION_ERROR = 10005;
        }

        /**
         * Each lowercase letter and each digit appears exactly once, 36 characters in all, in a
         * mixed order.
         */
        String CHARACTER_POOL = "abcde01fghij234klmnopq567rstu8vwxyz9";

        int CODE_ONE = 1;
        int CODE_TWO = 2;
        int CODE_THREE = 3;
        int CODE_FOUR = 4;
        int CODE_FIVE = 5;
        int CODE_SIX = 6;
        int CODE_SEVEN= 7;

        String RECONNECT_KEY = "xmpp_reconnect";
        String SOCKET_PING_KEY = "xmpp_socket_ping";
        String PING_RESPONSE_KEY = "ping_response";

        String RESULT_SUCCESS = "success";
        String RESULT_FAILED = "failed";

        int MAX_ATTEMPTS = 20;
}
