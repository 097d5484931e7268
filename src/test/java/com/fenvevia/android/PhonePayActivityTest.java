/*
 * Robolectric tests of the PhonePe payment screen and its pay-page activity, run against the stub
 * server. open starts the server, saves a signed-in user with id 1, and launches the screen with
 * plan extras. Pressing pay asks the stub for a payment, and the stub answers with a pay-page URL
 * that the screen opens as a view intent. payAndComeBack then sets that payment's state and pauses
 * and resumes the activity, after which the screen shows a result dialog. Other cases cover the
 * activity-result path that records a purchase, failed payment requests, and the support and
 * pay-page links.
 */
package com.fenvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.fenvevia.server.StubServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PhonePayActivityTest {

    /**
     * Kept so payAndComeBack can pause and resume the same activity instance.
     */
    private ActivityController<PhonePayActivity> controller;

    private PhonePayActivity open(String amount) throws Exception {
        TestSupport.startServer();
        // User id 1 is what the payment and purchase records are later checked against.
        MyApplication.getInstance().saveLogin("1", "Asha", "", "5550009");
        Intent intent = new Intent().setClassName("com.fenvevia.android", PhonePayActivity.class.getName())
                .putExtra("planId", "7").putExtra("planName", "Gold").putExtra("planPrice", amount)
                .putExtra("planCurrency", "INR").putExtra("planGateway", "phonepe").putExtra("planGatewayText", "PhonePe");
        controller = Robolectric.buildActivity(PhonePayActivity.class, intent).setup();
        return controller.get();
    }

    private Dialog awaitDialog() throws Exception {
        // Progress dialogs are skipped so the wait ends only when a result dialog appears; after a
        // reset the latest dialog is null until a new one is shown.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    private String message(Dialog dialog) {
        // Assumes an alert-style dialog whose text sits in the standard android.R.id.message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // Pays, comes back from the Custom Tab, and answers the payment the stand-in holds for it.
    private Map<String, String> payAndComeBack(PhonePayActivity activity, String state) throws Exception {
        activity.findViewById(R.id.btn_pay).performClick();
        // Peeking leaves the intent queued, so the next line can still take it.
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        String url = tab.getDataString();
        assertTrue(url.startsWith("http://localhost:8093/pay/"));
        // The last path segment is the id the stub generated, which also keys its payments map.
        Map<String, String> payment = StubServer.payments.get(url.substring(url.lastIndexOf('/') + 1));
        payment.put("state", state);
        // Cleared so awaitDialog only sees the dialog raised after the resume below.
        ShadowDialog.reset();
        // A pause followed by a resume is how the screen sees the user return from the tab; the
        // result dialog follows this.
        controller.pause().resume();
        return payment;
    }

    @Test
    public void payOpensPayPageAndAnswersItsState() throws Exception {
        PhonePayActivity activity = open("99");
        // The button label combines the price and the gateway-text extras.
        assertEquals("Pay 99 via PhonePe", ((Button) activity.findViewById(R.id.btn_pay)).getText().toString());
        assertEquals("Payment", activity.getTitle().toString());

        Map<String, String> payment = payAndComeBack(activity, "PENDING");
        assertEquals("7", payment.get("plan_id"));
        assertEquals("99", payment.get("amount"));
        assertEquals("1", payment.get("user_id"));
        // A PENDING state gives a still-processing message, not a success.
        assertTrue(message(awaitDialog()).startsWith("We are still processing"));

        payAndComeBack(activity, "COMPLETED"); // test code alone marks a payment paid
        // A completed payment shows a dialog whose dashboard button opens the dashboard flagged as
        // a purchase.
        awaitDialog().findViewById(R.id.btnDashboard).performClick();
        Intent dashboard = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertTrue(dashboard.getBooleanExtra("isPurchased", false));
    }

    @Test
    public void paymentResultRecordsPurchase() throws Exception {
        PhonePayActivity activity = open("99");
        // Calls the result callback directly; a true result ends in a post to transaction_add, the
        // only endpoint that adds to purchases.
        activity.onActivityResult(123, Activity.RESULT_OK, new Intent().putExtra("result", true));
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent dashboard = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertTrue(dashboard.getBooleanExtra("isPurchased", false));
        // Takes the newest record, since the list only ever grows.
        Map<String, String> purchase = StubServer.purchases.get(StubServer.purchases.size() - 1);
        assertEquals("7", purchase.get("plan_id"));
        assertEquals("phonepe", purchase.get("payment_gateway"));
        assertEquals("1", purchase.get("user_id"));

        // A cancelled result with no data intent gives the failure dialog.
        activity.onActivityResult(123, Activity.RESULT_CANCELED, null);
        assertEquals("Payment failed", message(awaitDialog()));
    }

    @Test
    public void failedPaymentsShowErrorDialog() throws Exception {
        // A null price makes the payment request fail, and the stopped server below fails too;
        // both must give the same error dialog.
        PhonePayActivity activity = open(null);
        activity.findViewById(R.id.btn_pay).performClick();
        assertEquals("Enable to process the payment at the moment", message(awaitDialog()));

        TestSupport.stopServer();
        // Cleared so the earlier error dialog cannot satisfy the second wait.
        ShadowDialog.reset();
        activity.findViewById(R.id.btn_pay).performClick();
        assertEquals("Enable to process the payment at the moment", message(awaitDialog()));
    }

    @Test
    public void supportAndPaymentPageOpenTheirAddresses() throws Exception {
        PhonePayActivity activity = open("99");
        activity.findViewById(R.id.tvSupport).performClick();
        Intent support = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        // The support text opens the configured support link in a view intent.
        assertEquals(activity.getString(R.string.support_link), support.getDataString());

        Intent intent = new Intent().setClassName("com.fenvevia.android", PhonePayWebViewActivity.class.getName())
                .putExtra("url", "http://localhost:8093/pay/1");
        ActivityController<PhonePayWebViewActivity> pageController = Robolectric.buildActivity(PhonePayWebViewActivity.class, intent).setup();
        PhonePayWebViewActivity page = pageController.get();
        // The pay-page activity opens its URL in a view intent at once and stays open until it is
        // resumed after that.
        Intent tab = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("http://localhost:8093/pay/1", tab.getDataString());
        assertTrue(!page.isFinishing());
        pageController.pause().resume(); // back from the tab
        assertTrue(page.isFinishing());
    }
}
