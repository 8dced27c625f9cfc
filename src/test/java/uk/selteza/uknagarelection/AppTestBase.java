package uk.selteza.uknagarelection;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import election.ElectionService;

/** Runs the election service stand-in and points the app's HTTP requests at it. */
public abstract class AppTestBase {

    protected ElectionService service;
    private String proxyHost, proxyPort;

    @Before
    public void startService() throws Exception {
        proxyHost = System.getProperty("http.proxyHost");
        proxyPort = System.getProperty("http.proxyPort");
        serve(new ElectionService());
    }

    @After
    public void stopService() {
        service.stop();
        restore("http.proxyHost", proxyHost);
        restore("http.proxyPort", proxyPort);
    }

    private static void restore(String key, String value) {
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }

    /** Replaces the running stand-in with the given one. */
    protected void serve(ElectionService next) {
        if (service != null) service.stop();
        service = next;
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.port()));
    }

    protected static JSONObject data() throws Exception {
        return new JSONObject(Files.readString(ElectionService.DATA));
    }

    /** Waits for the running task's progress dialog to close and returns the latest toast, if any. */
    protected static String awaitTask() throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof ProgressDialog) || !dialog.isShowing()) break;
            Thread.sleep(25);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Starts HomeActivity as the app does, with an optional fragmentIndex, and waits for its section. */
    protected static HomeActivity home(String index) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        if (index != null) intent.putExtra("fragmentIndex", index);
        return start(intent);
    }

    protected static HomeActivity start(Intent intent) throws InterruptedException {
        ShadowToast.reset();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        awaitTask();
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    protected static Fragment shown(HomeActivity activity) {
        shadowOf(getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    protected static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(getMainLooper()).idle();
    }

    /** Launches the app as Android does and waits for its start-up sync. */
    protected static SplashActivity launch() throws InterruptedException {
        ShadowToast.reset();
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        awaitTask();
        return activity;
    }

    /** Launches the app and returns what its start-up sync showed. */
    protected static String startApp() throws InterruptedException {
        launch();
        return ShadowToast.getTextOfLatestToast();
    }
}
