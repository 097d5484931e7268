/*
 * Empty activity; the tests expect sign-in with a plan id to open it, with the plan extras passed
 * on.
 */
package com.fenvevia.android;

import androidx.appcompat.app.AppCompatActivity;

public class SelectPlanActivity extends AppCompatActivity {
}
