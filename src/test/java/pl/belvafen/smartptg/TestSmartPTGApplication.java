package pl.belvafen.smartptg;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The tests' application (Robolectric picks it by its name): the start of SmartPTGApplication,
 * ACRA and analytics, without a crash-report address; the tests begin behind the signature check.
 */
@ReportsCrashes()
public class TestSmartPTGApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
        try {
            AnalyticsTrackers.getInstance();
        } catch (IllegalStateException notYet) {
            AnalyticsTrackers.initialize(this);
        }
    }
}
