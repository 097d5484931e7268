/*
 * Empty activity; a finished purchase opens it with an isPurchased extra.
 */
package com.fenvevia.android;

import androidx.appcompat.app.AppCompatActivity;

public class DashboardActivity extends AppCompatActivity {
}
