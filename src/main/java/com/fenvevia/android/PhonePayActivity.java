/*
 * Runs a plan payment through a hosted PhonePe checkout page, then asks the server for the result.
 * The plan details come in as intent extras. Pressing Pay calls getAccessToken, which posts the
 * user and the plan to the server, keeps the returned merchantTransactionId and opens the redirect
 * URL in a Custom Tab. The customTabOpened flag links that launch to onResume, which calls
 * checkPaymentStatus once the user comes back; that call ends in either the purchase dialog or an
 * error dialog. onActivityResult is a separate path that passes a successful result for request
 * code 123 to Transaction.
 */
package com.fenvevia.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;

import com.fenvevia.util.API;
import com.fenvevia.util.Constant;
import com.fenvevia.util.IsRTL;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.phonepe.intent.sdk.api.UPIApplicationInfo;

import cz.msebera.android.httpclient.Header;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class PhonePayActivity extends AppCompatActivity {

    Button btnPay;
    TextView tvSupport;
    MyApplication myApplication;
    ProgressDialog pDialog;
    String accessToken = "";
    String planId;
    String planName;
    String planPrice, planCurrency, planGateway, planGateWayText;
    List<UPIApplicationInfo> upiApps;
    /**
     * These are filled from the access-token response; merchantTransactionId is the key later sent
     * to the status endpoint and to Transaction.
     */
    String merchantTransactionId, merchantId, type, url;
    /**
     * Set just before the Custom Tab is launched and cleared on the next onResume, so the status
     * check runs once per launch and never on ordinary resumes.
     */
    private boolean customTabOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_pay);
        IsRTL.ifSupported(PhonePayActivity.this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.payment));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        myApplication = MyApplication.getInstance();
        pDialog = new ProgressDialog(this);
        tvSupport = findViewById(R.id.tvSupport);

        Intent intent = getIntent();
        planId = intent.getStringExtra("planId");
        planName = intent.getStringExtra("planName");
        planPrice = intent.getStringExtra("planPrice");
        planCurrency = intent.getStringExtra("planCurrency");
        planGateway = intent.getStringExtra("planGateway");
        planGateWayText = intent.getStringExtra("planGatewayText");

        btnPay = findViewById(R.id.btn_pay);
        // Builds the button label from a format string that takes the price and the gateway text;
        // a missing extra is formatted as null.
        btnPay.setText(getString(R.string.pay_via_easebuzz, planPrice, planGateWayText));

        // Underlines the support text; tapping it opens the support_link resource in whatever app
        // handles ACTION_VIEW.
        tvSupport.setPaintFlags(tvSupport.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAccessToken();
            }
        });

        tvSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = getString(R.string.support_link);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

    }

    private void getAccessToken() {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        String name = myApplication.getUserName();
        String email = myApplication.getUserEmail();
        String phone = myApplication.getUserPhone();

        // A name that is null, empty or the literal text null is replaced by five random
        // characters.
        if (name == null || name.equals("null") || name.length() <= 0) {
            name = generateRandomStringName();
        }
        // An email is also replaced when it has no @ sign, so abc becomes abcast followed by five
        // random characters at example.com.
        if (email == null || email.equals("null") || email.length() <= 0 || !email.contains("@")) {
            email = generateRandomEmail();
        }

        Gson gson = new Gson();
        API data = new API();
        JsonObject json = (JsonObject) gson.toJsonTree(data);
        // The payload carries the logged-in user id, the stored phone number, the plan id and the
        // price; it starts from the serialised API object and is sent base64-encoded in the data
        // field.
        json.addProperty("merchantUserId", myApplication.getLoginUserId());
        json.addProperty("mobileNumber", phone);
        json.addProperty("plan_id", planId);
        json.addProperty("amount", planPrice);
        params.put("data", API.toBase64(json.toString()));
        Log.d("onSuccess", "getAccessToken: " + API.toBase64(json.toString()));
        client.post(Constant.PHONEPAY_ACCESSTOKEN, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                dismissProgressDialog();
                String response = new String(responseBody);
                try {
                    Log.d("TAG", "onSuccess:result " + response);
                    JSONObject mainObject = new JSONObject(response);
                    // Here VIDEO_STREAMING_APP is a single object holding a boolean success flag;
                    // a missing key or a wrong type throws, and the catch shows the generic error.
                    JSONObject rootObject = mainObject.getJSONObject("VIDEO_STREAMING_APP");
                    boolean success = rootObject.getBoolean("success");
                    if (success) {
                        // The checkout URL is nested at data.instrumentResponse.redirectInfo.url;
                        // merchantTransactionId is the value needed later, both for the status
                        // check and for Transaction.
                        JSONObject dataObject = rootObject.getJSONObject("data");
                        merchantId = dataObject.getString("merchantId");
                        merchantTransactionId = dataObject.getString("merchantTransactionId");
                        JSONObject instrumentResponseObject = dataObject.getJSONObject("instrumentResponse");
                        type = instrumentResponseObject.getString("type");
                        JSONObject redirectInfoObject = instrumentResponseObject.getJSONObject("redirectInfo");
                        url = redirectInfoObject.getString("url");

                        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                        // The flag is raised before launching, so when the user returns from the
                        // tab, onResume knows to check the payment.
                        customTabOpened = true;
                        customTabsIntent.launchUrl(PhonePayActivity.this, Uri.parse(url));
                    } else {
                        showError("Enable to process the payment at the moment");
                    }
                } catch (Exception e) {
                    showError("Enable to process the payment at the moment");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("TAG", "onSuccess: " + error.getMessage());
                showError("Enable to process the payment at the moment");
                dismissProgressDialog();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("TAG", "onPageFinished onActivityResult: " + requestCode);
        Log.d("TAG", "onPageFinished onActivityResult: " + resultCode);
        // Counts as paid only when the request code is 123 and the result extra is true; any other
        // request code, a null intent or a false extra shows the failure message.
        if (requestCode == 123 && data != null && data.getBooleanExtra("result", false)) {
            // Prefixing with an empty string sends the text null if no transaction id was ever
            // received.
            new Transaction(this).purchasedItem(planId, "" + merchantTransactionId, planGateway);
        } else {
            showError(getString(R.string.str_easbuzz_payment_failed));
        }
    }

    public void showProgressDialog() {
        pDialog.setMessage(getString(R.string.loading));
        pDialog.setIndeterminate(false);
        // The dialog is not cancelable, so each request's callbacks must dismiss it.
        pDialog.setCancelable(false);
        pDialog.show();
    }

    public void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /**
     * Both buttons have empty handlers, so either one just closes the dialog; no retry or
     * navigation follows an error.
     */
    private void showError(String message) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(PhonePayActivity.this);
        alertDialog.setTitle(getString(R.string.phonepay_payment_error));
        alertDialog.setMessage(message);
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's up arrow act exactly like the back button.
        onBackPressed();
        return true;
    }

    /**
     * Draws each of the five characters independently from 62 letters and digits, so characters
     * can repeat and results are not guaranteed unique.
     */
    public static String generateRandomStringName() {
        String allChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder();

        // Append 5 random characters to the sb
        for (int i = 0; i < 5; i++) {
            // Append a random character from allChars
            sb.append(allChars.charAt(random.nextInt(allChars.length())));
        }

        return sb.toString();
    }

    public static String generateRandomEmail() {
        return "abcast" + generateRandomStringName() + "@example.com";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag before the check, so a later resume of this activity does not query the
        // status again.
        if (customTabOpened) {
            customTabOpened = false;
            // User returned from Custom Chrome Tabs
            checkPaymentStatus(merchantTransactionId);
        }
    }

    /**
     * Asks the server for the state of the given transaction and maps that state to a dialog.
     */
    private void checkPaymentStatus(String merchantTransactionId) {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        Gson gson = new Gson();
        API data = new API();
        JsonObject json = (JsonObject) gson.toJsonTree(data);
        json.addProperty("merchantTransactionId", merchantTransactionId);
        params.put("data", API.toBase64(json.toString()));
        Log.d("onSuccess", "getAccessToken: " + API.toBase64(json.toString()));
        client.post(Constant.PHONEPAY_PAYMENT_STATUS, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                showProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                dismissProgressDialog();
                String response = new String(responseBody);
                try {
                    Log.d("TAG", "onSuccess:result " + response);
                    JSONObject mainObject = new JSONObject(response);
                    JSONObject rootObject = mainObject.getJSONObject("VIDEO_STREAMING_APP");
                    boolean success = rootObject.getBoolean("success");
                    if (success) {
                        JSONObject dataObject = rootObject.getJSONObject("data");
                        // COMPLETED shows the purchase dialog, PENDING and FAILED show error text,
                        // and any other state string shows nothing.
                        String state = dataObject.getString("state");

                        if (state.equals("COMPLETED")) {
                            showPurchaseSuccess();

                        } else if (state.equals("PENDING")) {
                            showError("We are still processing you payment.We will inform you once it is processed");

                        } else if (state.equals("FAILED")) {
                            showError("Enable to process the payment at the moment or payment failed");
                        }
                    } else {
                        // A false success flag is reported as a failed payment without reading the
                        // state.
                        showError("Enable to process the payment at the moment or payment failed");
                    }
                } catch (Exception e) {
                    showError("Enable to process the payment at the moment");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("TAG", "onSuccess: " + error.getMessage());
                showError("Enable to process the payment at the moment");
                dismissProgressDialog();
            }
        });

    }

    private void showPurchaseSuccess() {
        // Uses a translucent full-screen dialog. Its dashboard button calls finishAffinity, which
        // closes this activity and those below it in the task with the same affinity, then starts
        // DashboardActivity with isPurchased set to true.
        final Dialog mDialog = new Dialog(this, R.style.Theme_AppCompat_Translucent);
        mDialog.setContentView(R.layout.dailog_purchased);
        Button btn_dashboard = mDialog.findViewById(R.id.btnDashboard);
        btn_dashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
                ActivityCompat.finishAffinity(PhonePayActivity.this);
                Intent i = new Intent(PhonePayActivity.this, DashboardActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("isPurchased", true);
                startActivity(i);
            }
        });
        mDialog.show();

    }
}
