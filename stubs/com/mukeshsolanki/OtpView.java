// Stand-in for the OTP input view of the library com.mukeshsolanki (not served here): an EditText
// that hands the code to its listener once as many characters as android:maxLength are typed.
package com.mukeshsolanki;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class OtpView extends AppCompatEditText {

    private final int length;
    private OnOtpCompletionListener listener;

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        length = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLength", 4);
    }

    public void setOtpCompletionListener(OnOtpCompletionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        if (listener != null && text.length() == length) {
            listener.onOtpCompleted(text.toString());
        }
    }
}
