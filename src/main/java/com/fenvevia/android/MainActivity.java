/*
 * Empty activity; the tests expect sign-in without a plan to open it.
 */
package com.fenvevia.android;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
}
