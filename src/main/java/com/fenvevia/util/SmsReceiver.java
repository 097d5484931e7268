/*
 * Empty class with no members or behaviour in this code.
 */
package com.fenvevia.util;

public class SmsReceiver {
}
