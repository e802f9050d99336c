/*
 * Shows a two-page ViewPager, recent locations at position 0 and all locations at position 1,
 * bound to a TabLayout owned by the NavigationActivity. onResume makes the shared tabs visible and
 * retitles and recolors the action bar; onPause hides the tabs again and stores the current page
 * in SharedPreferences, so the next onResume reopens that page. The adapter creates page fragments
 * on demand through the child fragment manager.
 */
package com.belvitix.client.ui;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.blinkt.openvpn.R;

public class ChooseLocationFragment extends BaseFragment {
    // SharedPrefs keys
    private static final String PREF_KEY_PAGE = "com.belvitix.client.u.ChooseLocationFragment.PREF_KEY_PAGE";

    private SharedPreferences mPrefs;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    public ChooseLocationFragment() {
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here and read in onResume and onPause, which the lifecycle runs later.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_choose_location, container, false);
        // The layout's root view is itself the ViewPager, hence the cast.
        mViewPager = (ViewPager)v;
        mTabLayout = getNavigationActivity().getTabLayout();

        // Create adapter
        mViewPager.setAdapter(new ChooseLocationAdapter(getChildFragmentManager()));
        // With only two pages, a limit of 5 keeps both page fragments alive when switching tabs.
        mViewPager.setOffscreenPageLimit(5);

        // Associate ViewPager with its TabLayout
        mTabLayout.post(new Runnable() {
            @Override
            public void run() {
                // Runs later from the tab layout's message queue, after onCreateView has returned
                // and the pager already has its adapter.
                mTabLayout.setupWithViewPager(mViewPager);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set new action bar look
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.serverlist_view_title));

                // Change background color
                Drawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.disconnected));
                actionBar.setBackgroundDrawable(colorDrawable);
            }
        }

        // Set tabs visible
        mTabLayout.setVisibility(View.VISIBLE);

        // Set prev. stored page index
        int page = mPrefs.getInt(PREF_KEY_PAGE, 1);
        // Falls back to 1, the all-locations page, when nothing was saved; false jumps there
        // without a scroll animation.
        mViewPager.setCurrentItem(page, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        mTabLayout.setVisibility(View.GONE);
        mPrefs.edit().putInt(PREF_KEY_PAGE, mViewPager.getCurrentItem()).apply();
    }

    /**
     * Position 0 builds a RecentsFragment and every other position a LocationFragment; getCount
     * fixes the count at 2, so only positions 0 and 1 occur.
     */
    private class ChooseLocationAdapter extends FragmentStatePagerAdapter {
        public ChooseLocationAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new RecentsFragment();
            }
            else {
                return new LocationFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getString(R.string.serverlist_view_recent_locations);
            }
            else {
                return getString(R.string.serverlist_view_all_locations);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
