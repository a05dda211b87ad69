/*
 * Shows the terms as a bundled HTML asset in a WebView, with JavaScript enabled and the text in a
 * single column. It picks the Polish file when the device language is Polish and the default file
 * otherwise. The text size is enlarged by a dimension resource.
 */
package pl.belvafen.smartptg.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Locale;

import pl.belvafen.smartptg.R;

/**
 * Klasa aktywności ekranu tekstem regulaminu aplikacji
 */
public class LicenseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_license);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        //Wyświetlenie zawartości pliku html z tekstem regulmnau
        WebView webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // getDimension returns pixels for the device density, which are added to the current zoom
        // percent and truncated. For example, a zoom of 100 and a value of 12.5 pixels give 112.
        webSettings.setTextZoom((int)(webSettings.getTextZoom() + getResources().getDimension(R.dimen.webview_text_zoom)));
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setJavaScriptEnabled(true);

        // Only the language code is compared, so any Polish locale loads license-pl.html and every
        // other language loads license.html.
        String suffix = Locale.getDefault().getLanguage().compareTo("pl") == 0? "-pl": "";
        webView.loadUrl(String.format("file:///android_asset/license%s.html", suffix));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes through the overridden finish, so the up arrow also slides the screen out
                // to the right.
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
