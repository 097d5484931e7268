/*
 * Lets a user confirm a phone number by typing the code they were sent, then signs them in with
 * the server and sends them on. The expected code, the phone number and optional plan details
 * arrive as intent extras in onCreate. The OtpView reports the typed code through onOtpCompleted,
 * and the Continue button compares the two codes before loginOtpUser runs. loginOtpUser posts a
 * base64-encoded JSON payload; its response handler stores the session in MyApplication and opens
 * either the plan screen or the main screen. playerId is shared state: the OneSignal subscription
 * observer updates it, and loginOtpUser reads it again just before the request.
 */
package com.fenvevia.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvevia.util.API;
import com.fenvevia.util.Constant;
import com.fenvevia.util.SmsReceiver;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mukeshsolanki.OnOtpCompletionListener;
import com.mukeshsolanki.OtpView;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtpVerificationActivity extends AppCompatActivity implements OnOtpCompletionListener {

    OtpView otpView;
    ProgressDialog pDialog;
    ImageView imageClose;
    EditText editText_name_register;
    MaterialTextView tvContinue;
    MyApplication myApplication;
    TextView tvInfo;
    private SmsReceiver smsReceiver;
    /**
     * Holds the expected code from the intent; it stays null if the extra is missing, and then no
     * typed code can match.
     */
    String otp = "";
    /**
     * Starts empty and is filled only once the OtpView reports a full code, so pressing Continue
     * before the entry is finished always fails the comparison.
     */
    String otpComplete = "";
    String strMessage, strName, strEmail, strPhone, strPassword, strUserId, userType, playerId, strPhoneNo;
    String phone = "";

    /**
     * These plan extras are optional; when planId is present after sign-in, all four are forwarded
     * unchanged to SelectPlanActivity.
     */
    String planId;
    String planName;
    String planPrice;
    String planDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verification);
        otpView = findViewById(R.id.otp_view);
        tvInfo = findViewById(R.id.tvInfo);
        imageClose = findViewById(R.id.imageClose);
        tvContinue = findViewById(R.id.tvContinue);
        editText_name_register = findViewById(R.id.editText_name_register);
        myApplication = MyApplication.getInstance();
        otpView.setOtpCompletionListener(this);
        pDialog = new ProgressDialog(this);
        Intent intent = getIntent();
        otp = intent.getStringExtra("otp");
        phone = intent.getStringExtra("phone");

        planId = intent.getStringExtra("planId");
        planName = intent.getStringExtra("planName");
        planPrice = intent.getStringExtra("planPrice");
        planDuration = intent.getStringExtra("planDuration");


        tvInfo.setText("Please type the verification code sent to " + phone);
        // Initialises OneSignal so that the device state queried in loginOtpUser is available; the
        // observer keeps playerId current whenever the push subscription changes.
        OneSignal.initWithContext(this);
        OneSignal.setAppId(getString(R.string.onesignal_app_id));
        OneSignal.addSubscriptionObserver(new OSSubscriptionObserver() {
            @Override
            public void onOSSubscriptionChanged(OSSubscriptionStateChanges changes) {
                playerId = OneSignal.getDeviceState().getUserId();
                Log.d("TAG", "onOSSubscriptionChanged: " + playerId);
            }
        });

        imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The check runs locally against the code passed in the intent: typing 1234 when
                // the extra was 1234 calls loginOtpUser, while any other value shows a toast and
                // sends no request.
                if (otpComplete.equals(otp)) {
                    loginOtpUser();
                } else {
                    showToast("OTP does not match");
                }

            }
        });
    }

    public void getSms(String message) {
    }

    @Override
    public void onOtpCompleted(String otp) {
        // The parameter shadows the field otp; the typed value goes into otpComplete, so the
        // expected code is left untouched.
        otpComplete = otp;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The dialog is not cancelable, so the user cannot close it while a request is in flight; the
     * response callbacks must dismiss it.
     */
    public void showProgressDialog() {
        pDialog.setMessage(getString(R.string.loading));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    public void dismissProgressDialog() {
        // The guard means a call is harmless when the dialog was never shown or is already closed.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void loginOtpUser() {

        // Reads the id right before the request rather than relying on the observer, which may not
        // have fired yet.
        playerId = OneSignal.getDeviceState().getUserId();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        Gson gson = new Gson();
        API data = new API();
        // Serialises the API object to a JSON tree first, so its own fields are sent along with
        // the phone, player_id and name properties added below.
        JsonObject json = (JsonObject) gson.toJsonTree(data);
        // Concatenating with an empty string turns a null phone or player id into the text null
        // rather than leaving the property out.
        json.addProperty("phone", phone + "");
        json.addProperty("player_id", playerId + "");
        json.addProperty("name", editText_name_register.getText().toString());
        // The whole JSON document is base64-encoded and sent in a single data form field.
        params.put("data", API.toBase64(json.toString()));
        client.post(Constant.OTP_SIGNIN, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                dismissProgressDialog();
                String res = new String(responseBody);
                Log.d("TAG", "onSuccess:login " + res);

                try {
                    JSONObject mainJson = new JSONObject(res);
                    // The result comes wrapped in an array, and each element is handled in turn,
                    // so several elements would repeat the toast or the navigation once per
                    // element.
                    JSONArray jsonArray = mainJson.getJSONArray("VIDEO_STREAMING_APP");
                    JSONObject objJson;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        objJson = jsonArray.getJSONObject(i);
                        // Writes to a shared static on Constant, so other code reading it sees the
                        // outcome of this latest sign-in.
                        Constant.GET_SUCCESS_MSG = objJson.getInt("success");
                        if (Constant.GET_SUCCESS_MSG == 0) {
                            strMessage = objJson.getString("msg");
                            showToast(strMessage);
                        } else {
                            strName = objJson.getString("name");
                            strEmail = objJson.getString("email");
                            strUserId = objJson.getString("user_id");
                            strPhoneNo = objJson.getString("phone");
                            userType = objJson.getString("user_type");
                            myApplication.saveIsRemember(true);
                            myApplication.saveIsLogin(true);
                            myApplication.saveLoginType("normal");
                            myApplication.saveIsIntroduction(true);
                            myApplication.saveUserType(userType);
                            // Saves the phone number from the intent extra, not strPhoneNo from
                            // the response.
                            myApplication.saveLogin(strUserId, strName, strEmail, phone);
                            // A non-empty planId sends the user on to SelectPlanActivity with the
                            // plan extras; a null or empty planId goes to MainActivity, where
                            // CLEAR_TOP removes any activities above an existing instance.
                            if (planId != null && planId.length() > 0) {
                                Intent i1 = new Intent(OtpVerificationActivity.this, SelectPlanActivity.class);
                                i1.putExtra("planId", planId);
                                i1.putExtra("planName", planName);
                                i1.putExtra("planPrice", planPrice);
                                i1.putExtra("planDuration", planDuration);
                                startActivity(i1);
                                finish();
                            } else {
                                Intent i1 = new Intent(OtpVerificationActivity.this, MainActivity.class);
                                i1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i1);
                                finish();
                            }

                        }
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged: the progress dialog is already closed,
                    // and the user stays on this screen with no message.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("TAG", "onFailure: " + error.getMessage());
                // Every transport or HTTP error gives the same toast, and the typed code is kept
                // so Continue can be pressed again.
                showToast("Failed to Authenticate");
                dismissProgressDialog();
            }
        });
    }
}
