/*
 * Checks the banner area: banners load from the backend, rotate over time and open their link on
 * click. A reply that arrives after the activity is destroyed must not crash anything.
 */
package com.belvitix.client.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belvitix.client.AppTest;

import de.blinkt.openvpn.R;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class BannerFragmentTest extends AppTest {
    @Test
    public void bannersRotateAndOpenTheirLink() throws Exception {
        loggedIn();
        start();
        waitFor(() -> text(R.id.banner_healine).equals("Stay private on public Wi-Fi"));
        assertEquals("Connect before you join a hotspot.", text(R.id.banner_message));
        // Moving the main looper's clock on by 30 seconds brings up the next banner.
        later(30);
        assertEquals("Double VPN", text(R.id.banner_healine));

        activity.getSupportFragmentManager().findFragmentById(R.id.navigation_banner).getView().performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.vpnservice.example/double-vpn", intent.getDataString());
    }

    @Test
    public void bannersThatComeAfterTheScreenIsGoneCrashNothing() throws Exception {
        loggedIn();
        // The latch holds the backend's replies until countDown, so the banner reply comes only
        // after destroy. Any thread exception lands in crashes, which stopBackend checks;
        // controller is nulled so stopBackend does not destroy it again.
        backend.hold = new CountDownLatch(1);
        start();
        controller.pause().stop().destroy();
        controller = null;
        backend.hold.countDown();
        Thread.sleep(500);
        idle();
    }
}
