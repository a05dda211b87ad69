/*
 * Shows the static help layout under the help title, and both the up arrow and finish close the
 * screen with a slide to the right. The theme follows the nightMode setting and is applied before
 * super.onCreate so the layout inflates with it.
 */
package pl.belvafen.smartptg.activities;

import android.os.Bundle;
import android.view.MenuItem;

import pl.belvafen.smartptg.R;
import pl.belvafen.smartptg.models.Settings2;

/**
 * Klasa aktywności ekranu z instrukcją użytkowania aplikacji
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Settings2.load(this).nightMode)
            setTheme(R.style.AppThemeDark);
        else
            setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        setTitle(R.string.help);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes through the overridden finish below, so the up arrow also plays the slide
                // animation.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
    }
}
