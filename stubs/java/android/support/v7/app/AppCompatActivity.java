// Stand-in for the support library's AppCompatActivity, which no registry here serves.
// The app calls only platform Activity members on it, so it is the platform Activity.
package android.support.v7.app;

import android.app.Activity;

/**
 * Adds nothing to Activity, unlike the support library's class, which extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}
