/*
 * Counts this app's activities that are between onStart and onStop, in a static field shared by
 * every subclass.
 */
package pl.belvafen.smartptg.activities;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    // Number of currently started activities
    public static int startedCount = 0;

    @Override
    protected void onStart() {
        super.onStart();
        startedCount++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        startedCount--;
    }

}
