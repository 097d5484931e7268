/*
 * Endpoint URLs of the app server, each formed by appending a path to SERVER_URL, so changing that
 * base moves every endpoint together.
 */
package com.fenvevia.util;

public class Constant {

    // The app server; the server stand-in (stubs/com/fenvevia/server/StubServer.java) listens here.
    public static final String SERVER_URL = "http://localhost:8093/";
    public static final String OTP_SIGNIN = SERVER_URL + "otp_signin";
    public static final String PHONEPAY_ACCESSTOKEN = SERVER_URL + "phonepe_access_token";
    public static final String PHONEPAY_PAYMENT_STATUS = SERVER_URL + "phonepe_payment_status";
    public static final String TRANSACTION_URL = SERVER_URL + "transaction_add";
    public static int GET_SUCCESS_MSG;
}
