/*
 * Checks the login screen. A username without a password is refused with a toast, both fields lead
 * to the connect screen, and the login outlasts destroying and restarting the activity.
 */
package com.belvitix.client.ui;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.belvitix.client.AppTest;

import de.blinkt.openvpn.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginFragmentTest extends AppTest {
    @Test
    public void loginNeedsBothFieldsAndIsKept() {
        start();
        ((EditText) view(R.id.login_et_username)).setText("alice");
        click(R.id.login_btn_login);
        assertEquals(app.getString(R.string.login_view_error_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof LoginFragment);

        ((EditText) view(R.id.login_et_password)).setText("secret");
        click(R.id.login_btn_login);
        assertTrue(screen() instanceof ConnectFragment);

        controller.pause().stop().destroy();
        start();
        assertTrue(screen() instanceof ConnectFragment);
    }
}
