/*
 * Stand-in for the OpenVPN engine's disconnect activity: asks first unless skip_dialog, then reports
 * not connected through VpnStatus and answers RESULT_OK; a cancel answers RESULT_CANCELED.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

public class DisconnectVPN extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("skip_dialog", false)) {
            onClick(null, DialogInterface.BUTTON_POSITIVE);
            return;
        }
        String message = getIntent().getStringExtra("message");
        new AlertDialog.Builder(this)
                .setTitle("Disconnect VPN")
                .setMessage(message != null ? message : "Do you want to disconnect the VPN?")
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .setOnCancelListener(this)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Only the reported state changes here and no tunnel is stopped, unlike the engine's
            // activity, which asks its VPN service to stop.
            VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }
}
