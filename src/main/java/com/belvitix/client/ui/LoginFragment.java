/*
 * Collects a username and password and rejects empty input with an error toast. Otherwise it saves
 * the account through SettingsManager.login and swaps the whole navigation stack for
 * ConnectFragment.
 */
package com.belvitix.client.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belvitix.client.core.Credentials;
import com.belvitix.client.core.SettingsManager;

import de.blinkt.openvpn.R;

/**
 * Takes the account's username and password. They are checked by the VPN server at connect time.
 */
public class LoginFragment extends BaseFragment {

    private EditText mEtUsername;
    private EditText mEtPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        mEtUsername = view.findViewById(R.id.login_et_username);
        mEtPassword = view.findViewById(R.id.login_et_password);

        view.findViewById(R.id.login_btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginAction();
            }
        });
        return view;
    }

    private void loginAction() {
        // The username is trimmed but the password is not, so an all-space username counts as
        // empty while spaces in a password are kept.
        String username = mEtUsername.getText().toString().trim();
        String password = mEtPassword.getText().toString();

        if (username.isEmpty() || password.isEmpty()) {
            getNavigationActivity().showError(getString(R.string.login_view_error_empty));
            return;
        }

        // The account is stored before the swap; replaceRootFragment empties the back stack, so
        // back does not return to this screen.
        SettingsManager.getSettingsManager().login(new Credentials(username, password));
        getNavigationActivity().replaceRootFragment(new ConnectFragment());
    }
}
