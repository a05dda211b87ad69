/*
 * Gates the app behind acceptance of the terms. The confirm button stays disabled and faded until
 * the checkbox is ticked. Pressing it stores the accepted flag in the "regulation" preferences
 * when storage and coarse location permissions are held, or in every case below API 23. Without
 * those permissions it shows a dialog whose OK asks for both, and acceptance is stored only by a
 * later confirm click. Once accepted, each later launch skips the layout and forwards to
 * MainActivity, and the terms text opens in LicenseActivity.
 */
package pl.belvafen.smartptg.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import pl.belvafen.smartptg.R;
import pl.belvafen.smartptg.c.DialogListener2;
import pl.belvafen.smartptg.c.MessageDialog2;
import pl.belvafen.smartptg.util.AppUtils;

/**
 * Klasa aktywności ekranu z nformacją o regulaminie aplikacji
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A later launch after acceptance goes straight to the main screen.
        if (getSharedPreferences("regulation", Context.MODE_PRIVATE).getBoolean("accept", false)) {
            startMain();
            // Returning here skips setContentView. startMain has already called finish, so this
            // instance closes without showing anything.
            return;
        }
        setContentView(R.layout.activity_intro);

        final Button buttonConfirm = findViewById(R.id.buttonConfirm);
        // Disabled and drawn at 20% opacity. The checkbox listener below restores full opacity
        // when ticked and goes back to 0.2 when unticked.
        buttonConfirm.setEnabled(false);
        buttonConfirm.setAlpha(0.2f);
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API 23 permissions are granted at install and there are no runtime
                // requests, so the version check lets older devices accept without asking.
                if ((AppUtils.hasPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                        AppUtils.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) ||
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    //Akceptacja regulaminu
                    SharedPreferences prefs = getSharedPreferences("regulation", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("accept", true);
                    // commit writes synchronously, so the flag is stored before MainActivity
                    // starts.
                    editor.commit();

                    //Przejście do ekranu głównego
                    startMain();
                }
                else {
                    // The dialog's OK calls requestPermissions, an API 23 method. This branch runs
                    // only on API 23 or newer, because older versions always take the branch
                    // above.
                    requestPermission();
                }
            }
        });

        //CheckBox z akceptacją regulaminu
        CheckBox checkBoxAccept = findViewById(R.id.checkBoxAccept);
        checkBoxAccept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonConfirm.setEnabled(isChecked);
                buttonConfirm.setAlpha(isChecked? 1: 0.2f);
            }
        });


        //Przycisk z tekstem regulaminu
        Button licenseButton = findViewById(R.id.buttonRegulation);
        licenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IntroActivity.this, LicenseActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            }
        });
    }

    //Przejście do ekranu głównego
    private void startMain() {
        Intent intent = new Intent(IntroActivity.this, MainActivity.class);
        // CLEAR_TOP with NEW_TASK, together with finish below, leaves the main screen without this
        // terms screen behind it, so Back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        finish();
    }

    //Prośba o nadanie potrzebnych uprawnień
    private void requestPermission() {
        //Komunikat
        MessageDialog2 dialog = new MessageDialog2(new DialogListener2() {
            @Override
            public void onItemSelected(int id) { }

            @Override
            public void onNegative() { }

            @Override
            public void onAltButton() { }

            //OK
            @Override
            public void onPositive() {
                // Both permissions are asked for in one request. Request code 1 identifies this
                // request in any permission result callback.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }

        }, getString(R.string.information), getString(R.string.alert_permission), null, "OK");
        dialog.show(getFragmentManager(), "Dialog");
    }
}
