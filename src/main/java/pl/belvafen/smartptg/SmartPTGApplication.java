/*
 * Sets up process-wide services when the app starts. It initializes crash reporting through ACRA,
 * then the APP analytics tracker, then runs a signing check. That check stops start-up by throwing
 * if no certificate of the installed package hashes to one of two stored values. isAppPackage is a
 * separate helper that tests the running package name.
 */
package pl.belvafen.smartptg;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formUri = "https://crash-reports.example/api/v/1/android/3/crash.json")
public class SmartPTGApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // ACRA is set up first so that failures in the later steps, including the signature
        // exception, happen after crash reporting is active.
        ACRA.init(this);

        //Init google analytics
        AnalyticsTrackers.initialize(this);
        // Asking for the tracker here creates it eagerly. getInstance throws unless initialize has
        // already run.
        AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.Target.APP);

        if(!hasValidSignature(this))
        {
            throw new RuntimeException("Signature incorrect " + getPackageName());
        }
    }

    public static boolean isAppPackage(Context context) {
        // A substring test, so a package name that adds a suffix to the base name also passes.
        boolean res = context.getPackageName().contains("pl.belvafen.smartptg");
        return res;
    }

    // Compares the SHA hash of each signing certificate with the expected release and debug values
    public static boolean hasValidSignature(final Context context) {
        boolean res = false;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                byte[] signatureBytes = signature.toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signatureBytes);

                // Each certificate is hashed with SHA and Base64 encoded. trim drops the trailing
                // newline that Base64.DEFAULT appends, so the text can equal a stored string.
                String currentSignature = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
                if (TextUtils.equals(context.getString(R.string.s), currentSignature)
                        || TextUtils.equals(context.getString(R.string.s_d), currentSignature))
                    return true;
            }
        } catch (Exception e) {
            // Any failure, such as an unknown package or digest algorithm, falls through to
            // returning false.
            e.printStackTrace();
        }
        return res;
    }
}
