// Stand-in for the PhonePe SDK's UPI app type (a billing SDK, not served here); no member is used.
package com.phonepe.intent.sdk.api;

public class UPIApplicationInfo {
}
