package com.belvitix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvitix.client.core.Credentials;
import com.belvitix.client.core.SettingsManager;
import com.belvitix.client.ui.NavigationActivity;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import api.ApiServer;

/**
 * Starts the app under Robolectric against the stand-in backend, and does the host's part: runs the
 * activities that the app starts and hands their results back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ApiServer backend;
    protected ActivityController<NavigationActivity> controller;
    protected NavigationActivity activity;
    private ShadowActivity.IntentForResult started;
    /** What the app's other threads threw; on a device each would have crashed the app. */
    protected final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startBackend() throws Exception {
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        startBackend(Paths.get("stubs/api"));
    }

    protected void startBackend(Path data) throws Exception {
        backend = new ApiServer(URI.create(app.getString(R.string.api_url)).getPort(), data);
    }

    /** Closes the app too, so no listener of it outlives the test. */
    @After
    public void stopBackend() {
        if (controller != null)
            controller.pause().stop().destroy();
        backend.stop();
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals("crashes", Collections.emptyList(), crashes);
    }

    /** A user who logged in on an earlier run of the app. */
    protected void loggedIn() {
        SettingsManager.createInstance(app);
        SettingsManager.getSettingsManager().login(new Credentials("alice", "secret"));
    }

    protected void setPref(String key, Object value) {
        if (value instanceof Boolean)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
        else
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
    }

    protected NavigationActivity start() {
        controller = Robolectric.buildActivity(NavigationActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the app's other threads work. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    protected void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits until the analytics events that reached the backend contain the text. */
    protected void waitForTracked(String text) throws InterruptedException {
        MixpanelAPI.getInstance(activity, app.getString(R.string.mixpanel_token), false).flush();
        waitFor(() -> String.join("", backend.events).contains(text));
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.navigation_container);
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The child screen of the current one, such as a tab of the location chooser. */
    protected <T extends Fragment> T child(Class<T> type) {
        for (Fragment fragment : screen().getChildFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        throw new AssertionError("no " + type);
    }

    /** The row of a location list that shows the title, or null. */
    protected View row(Fragment list, String title) {
        idle();
        RecyclerView recyclerView = list.getView().findViewById(R.id.country_recycler_view);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            TextView tv = recyclerView.getChildAt(i).findViewById(R.id.item_location_tv_title);
            if (tv != null && tv.getText().toString().equals(title))
                return recyclerView.getChildAt(i);
        }
        return null;
    }

    protected void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /**
     * Runs the activity that the app started last, the app paused meanwhile; once it has finished
     * (at once, or after returnFrom) the app gets its result and resumes.
     */
    protected Activity runStartedActivity() throws Exception {
        started = shadowOf(activity).getNextStartedActivityForResult();
        controller.pause();
        Class<?> type = Class.forName(started.intent.getComponent().getClassName());
        Activity next = Robolectric.buildActivity(type.asSubclass(Activity.class), started.intent).setup().get();
        idle();
        if (next.isFinishing())
            returnFrom(next);
        return next;
    }

    protected void returnFrom(Activity next) {
        idle();
        assertTrue(next.isFinishing());
        if (started.requestCode >= 0)
            shadowOf(activity).receiveResult(started.intent, shadowOf(next).getResultCode(), shadowOf(next).getResultIntent());
        controller.resume();
        idle();
    }
}
