/*
 * Robolectric tests of the OTP sign-in screen, run against the in-process stub server. Each case
 * opens the screen with an intent whose expected code is 1234, fills in the name and code, presses
 * continue, and waits until the activity finishes or a toast appears. The tests check where a
 * success leads: the main screen without a plan id, or plan selection with one. They also check
 * what the session store then holds, and the toasts for a wrong code, an empty phone and an
 * unreachable server.
 */
package com.fenvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.fenvevia.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtpVerificationActivityTest {

    private OtpVerificationActivity open(String phone, String planId) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.fenvevia.android", OtpVerificationActivity.class.getName())
                .putExtra("otp", "1234").putExtra("phone", phone).putExtra("planId", planId)
                .putExtra("planName", "Gold").putExtra("planPrice", "99").putExtra("planDuration", "30");
        // setup() runs the activity through create, start and resume, so its views are laid out
        // and ready for clicks.
        return Robolectric.buildActivity(OtpVerificationActivity.class, intent).setup().get();
    }

    private OtpVerificationActivity signIn(String phone, String code, String planId) throws Exception {
        OtpVerificationActivity activity = open(phone, planId);
        ((EditText) activity.findViewById(R.id.editText_name_register)).setText("Asha");
        ((EditText) activity.findViewById(R.id.otp_view)).setText(code);
        activity.findViewById(R.id.tvContinue).performClick();
        // Either outcome ends the wait, so each caller must assert which one actually happened.
        TestSupport.await(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
        return activity;
    }

    @Test
    public void matchingCodeSignsInAndOpensMain() throws Exception {
        TestSupport.startServer();
        OtpVerificationActivity activity = signIn("5550001", "1234", null);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        MyApplication app = MyApplication.getInstance();
        // The stub numbers users in the order they sign up, so the expected id is read back from
        // it instead of being fixed.
        String userId = StubServer.users.get("5550001").get("user_id");
        assertEquals(userId, app.getLoginUserId());
        assertEquals("Asha", app.getUserName());
        assertEquals("", app.getUserEmail());
        assertEquals("5550001", app.getUserPhone());

        // Signing in again with the same phone reuses the stored user, so the saved id must not
        // change.
        Intent plan = shadowOf(signIn("5550001", "1234", "7")).getNextStartedActivity();
        assertEquals(SelectPlanActivity.class.getName(), plan.getComponent().getClassName());
        assertEquals("7", plan.getStringExtra("planId"));
        assertEquals("Gold", plan.getStringExtra("planName"));
        assertEquals("99", plan.getStringExtra("planPrice"));
        assertEquals("30", plan.getStringExtra("planDuration"));
        assertEquals(userId, app.getLoginUserId());
    }

    @Test
    public void refusalsShowTheirToast() throws Exception {
        TestSupport.startServer();
        signIn("5550002", "9999", null);
        assertEquals("OTP does not match", ShadowToast.getTextOfLatestToast());
        // The stub registers any phone sent to otp_signin, so this shows a wrong code never
        // reaches that endpoint.
        assertTrue(!StubServer.users.containsKey("5550002"));

        // Cleared so the next wait cannot be satisfied by the earlier toast.
        ShadowToast.reset();
        // An empty phone does reach the stub, which answers success 0 with this message, and
        // nothing is saved.
        signIn("", "1234", null);
        assertEquals("Phone number is required", ShadowToast.getTextOfLatestToast());
        assertEquals("", MyApplication.getInstance().getLoginUserId());

        // With the stub stopped the request itself fails, and the screen reports that with its own
        // message.
        TestSupport.stopServer();
        ShadowToast.reset();
        signIn("5550003", "1234", null);
        assertEquals("Failed to Authenticate", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeFinishes() {
        OtpVerificationActivity activity = open("5550004", null);
        // The info line includes the phone number taken from the intent.
        assertEquals("Please type the verification code sent to 5550004", ((android.widget.TextView) activity.findViewById(R.id.tvInfo)).getText().toString());
        activity.findViewById(R.id.imageClose).performClick();
        assertTrue(activity.isFinishing());
    }
}
