/*
 * A common fragment base that retains its instance across configuration changes, gives typed
 * access to the hosting NavigationActivity, and hides the soft keyboard whenever the fragment
 * pauses.
 */
package com.belvitix.client.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public NavigationActivity getNavigationActivity() {
        // Only valid when the host activity is a NavigationActivity; the cast throws otherwise.
        return (NavigationActivity) getActivity();
    }

    @Override
    public void onPause() {
        hideKeyboard();
        super.onPause();
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // only if some view has focus:
        View currentFocusedView = getActivity().getCurrentFocus();
        if (currentFocusedView != null) {
            inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
