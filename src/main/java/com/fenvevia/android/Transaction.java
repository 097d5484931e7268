/*
 * Records a paid plan on the app server and then moves the user on. purchasedItem builds a JSON
 * object holding the signed-in user id, plan, payment id and gateway. It posts the object
 * Base64-encoded as the data form field to the transaction endpoint. While the request runs a
 * non-cancelable progress dialog blocks the screen. On success the task is cleared and the
 * dashboard opens with a purchase flag; otherwise the server's message or the error text is shown
 * as a toast.
 */
package com.fenvevia.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.fenvevia.util.API;
import com.fenvevia.util.Constant;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class Transaction {

    private final Activity mContext;
    private final ProgressDialog pDialog;

    public Transaction(Activity context) {
        this.mContext = context;
        pDialog = new ProgressDialog(context);
    }

    public void purchasedItem(String planId, String paymentId, String paymentGateway) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // API has no instance fields, so Gson turns it into an empty JSON object, and the cast
        // holds because a plain object always becomes a JsonObject.
        JsonObject json = (JsonObject) new Gson().toJsonTree(new API());
        // Read from preferences; if nobody has signed in, an empty user id is sent.
        json.addProperty("user_id", MyApplication.getInstance().getLoginUserId());
        json.addProperty("plan_id", planId);
        json.addProperty("payment_id", paymentId);
        json.addProperty("payment_gateway", paymentGateway);
        params.put("data", API.toBase64(json.toString()));
        client.post(Constant.TRANSACTION_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                pDialog.setMessage(mContext.getString(R.string.loading));
                pDialog.setCancelable(false);
                pDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The dialog is dismissed before parsing, so it closes even when the body turns
                // out to be malformed.
                pDialog.dismiss();
                try {
                    // Expects a body like {"VIDEO_STREAMING_APP":[{"success":1,...}]}; a missing
                    // key, an empty array or a non-JSON body throws and ends up as a toast in the
                    // catch.
                    JSONObject objJson = new JSONObject(new String(responseBody))
                            .getJSONArray("VIDEO_STREAMING_APP").getJSONObject(0);
                    if (objJson.getInt("success") == 1) {
                        // Finishes this activity and the ones below it in its task, so Back cannot
                        // return to the payment screens after the dashboard starts.
                        ActivityCompat.finishAffinity(mContext);
                        Intent i = new Intent(mContext, DashboardActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("isPurchased", true);
                        mContext.startActivity(i);
                    } else {
                        Toast.makeText(mContext, objJson.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                pDialog.dismiss();
                Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
