// Stand-in for the listener of the OTP input library com.mukeshsolanki (not served here).
package com.mukeshsolanki;

public interface OnOtpCompletionListener {
    void onOtpCompleted(String otp);
}
