package pl.belvafen.smartptg;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import pl.belvafen.smartptg.activities.MainActivity;
import pl.belvafen.smartptg.fragments2.HistoryFragment;
import pl.belvafen.smartptg.models.DatabaseHelper;
import pl.belvafen.smartptg.models.Measurement2;
import pl.belvafen.smartptg.models.Report;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The History page of the tests of jobs 8-10: its data put in through the app's database, opened from the drawer. */
final class HistoryPage {

    private HistoryPage() {
    }

    /** Adds a report after the newest one (the list is ordered by time) and returns its id. */
    static int addReport(String name) {
        waitPastNewestReport();
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        Report report = new Report();
        report.name = name;
        db.insertReport(report);
        int id = db.getLatestReport().id;
        db.close();
        return id;
    }

    /**
     * Waits until the clock that stamps reports has passed the newest report, so that a report made next sorts
     * first. The app reads the real clock: idling the looper does not move it.
     */
    static void waitPastNewestReport() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        long newest = db.getLatestReport().timestamp; // the first use makes the database with report 1
        db.close();
        while (System.currentTimeMillis() <= newest) {
            Thread.yield();
        }
    }

    static void addMeasurement(int reportId, long timestamp, int type, float value, int interpretation) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        Measurement2 m = new Measurement2();
        m.reportId = reportId;
        m.timestamp = timestamp;
        m.date = "2024-05-0" + (timestamp % 10) + " 10:00:00";
        m.materialType = type;
        m.typeName = type == 0 ? "Fe" : "Al";
        m.value = value;
        m.valueInterpretation = interpretation;
        db.saveMeasurement(m);
        db.close();
    }

    /** Opens the History page through the drawer and waits for the selected report's rows. */
    static HistoryFragment open(MainActivity activity) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_history));
        waitFor(() -> page(activity) != null && page(activity).isVisible());
        settle();
        return page(activity);
    }

    static HistoryFragment page(MainActivity activity) {
        return (HistoryFragment) activity.getSupportFragmentManager().findFragmentByTag(HistoryFragment.class.getName());
    }

    /**
     * Lets the page's AsyncTasks and the main looper finish. The tasks run one at a time on AsyncTask's serial
     * executor, so a marker queued behind them runs once they have ended and posted their results.
     */
    static void settle() {
        for (int i = 0; i < 5; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            try {
                assertTrue(done.await(5, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Idles the main looper until the condition holds, for at most 5 s. */
    static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
    }

    /** The text of the snackbar shown last in the activity, or null. */
    static String snackbar(MainActivity activity) {
        View text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }
}
