package pl.belvafen.smartptg;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.w3c.dom.Element;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import pl.belvafen.smartptg.activities.IntroActivity;
import pl.belvafen.smartptg.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * Job 1, the start: the Application class and the launcher activity that the manifest names, as
 * Android starts them. With this build's signature the app's own check ends the start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startEndsAtTheSignatureCheck() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        // The tests run under their own application, so the manifest's is read from the manifest
        Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getDocumentElement();
        String applicationClass = manifest.getAttribute("package")
                + ((Element) manifest.getElementsByTagName("application").item(0)).getAttribute("android:name");
        Intent launch = packageManager.getLaunchIntentForPackage(context.getPackageName());
        assertEquals(IntroActivity.class.getName(), launch.getComponent().getClassName());

        Application application = (Application) Class.forName(applicationClass).newInstance();
        ReflectionHelpers.callInstanceMethod(Application.class, application, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, context.getBaseContext()));
        // The tests' application has already set up analytics once in this process
        ReflectionHelpers.setStaticField(AnalyticsTrackers.class, "instance", null);
        assertFalse(SmartPTGApplication.hasValidSignature(application));
        try {
            application.onCreate();
            fail("the application started");
        } catch (RuntimeException refused) {
            System.out.println("The start ended: " + refused.getMessage());
            assertEquals("Signature incorrect pl.belvafen.smartptg", refused.getMessage());
        }
    }

    @Test
    public void mainScreenRefusesToResume() {
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            fail("the main screen resumed");
        } catch (RuntimeException refused) {
            assertEquals("Signature incorrect pl.belvafen.smartptg", refused.getMessage());
        }
    }
}
