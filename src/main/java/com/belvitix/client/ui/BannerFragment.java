/*
 * Shows one banner's headline and message, rotates through the banners fetched from ApiManager
 * every 30 seconds, and opens the current banner's link when the view is tapped. A self-reposting
 * runnable on mHandler drives the rotation; onResume starts it and onPause removes it, so rotation
 * runs only while the fragment is resumed. Fetched banners replace the list on the handler's
 * thread, the same thread the timer reads it on.
 */
package com.belvitix.client.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvitix.client.core.ApiManager;
import com.belvitix.client.core.Banner;

import de.blinkt.openvpn.R;

import java.util.ArrayList;
import java.util.List;

public class BannerFragment extends BaseFragment {
    private static final int TIMER_INTERVAL = 30 * 1000;

    private List<Banner> mBanners = new ArrayList<Banner>();
    /**
     * Starts at -1 so the first setNextBanner lands on index 0.
     */
    private int mCurrentIndex = -1;
    private Banner mCurrentBanner;

    private TextView mTvHeadline;
    private TextView mTvMessage;

    private Handler mHandler = new Handler();
    /**
     * Advances and then reschedules itself, so a single post from setTimer keeps the rotation
     * going until cancelTimer removes it.
     */
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            setNextBanner();
            setTimer();
        }
    };

    public BannerFragment() {
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Wraps around at the end: with three banners the index runs 0, 1, 2, 0. With an empty list
     * the index resets to 0 but mCurrentBanner keeps its previous value, which is then redrawn.
     */
    private void setNextBanner() {
        int count = mBanners.size();

        mCurrentIndex++;
        if (mCurrentIndex >= count) {
            mCurrentIndex = 0;
        }

        if (count > 0) {
            mCurrentBanner = mBanners.get(mCurrentIndex);
        }

        setCurrentBanner();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_banner, container, false);

        mTvHeadline = v.findViewById(R.id.banner_healine);
        mTvMessage = v.findViewById(R.id.banner_message);

        // Add listener to whole container
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAction();
            }
        });

        // Fills the new views from the retained banner state, or blanks them if no banner has been
        // chosen yet.
        setCurrentBanner();

        // Get banner data from backend
        ApiManager.getApiManager().getBanner(new ApiManager.GetBannerCallback() {
            @Override
            public void onSuccess(final List<Banner> banners) {
                // On the UI thread, where the timer reads the list, whether or not an activity
                // holds this fragment by then.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each success replaces the whole list and advances once; a fetch is
                        // issued every time the view is created.
                        mBanners.clear();
                        mBanners.addAll(banners);
                        setNextBanner();
                    }
                });
            }

            @Override
            public void onError() {
                // Errors are ignored
            }
        });

        return v;
    }

    /**
     * Does nothing until a banner has been shown; after that it opens the banner's link with an
     * ACTION_VIEW intent.
     */
    private void onClickAction() {
        if (mCurrentBanner != null) {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mCurrentBanner.getLinkUrl())));
        }
    }

    private void setCurrentBanner() {
        if (mCurrentBanner == null) {
            mTvHeadline.setText("");
            mTvMessage.setText("");
        }
        else {
            mTvHeadline.setText(mCurrentBanner.getHeadline());
            mTvMessage.setText(mCurrentBanner.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setCurrentBanner();
        setTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelTimer();
    }

    private void setTimer() {
        mHandler.postDelayed(mTimerRunnable, TIMER_INTERVAL);
    }

    private void cancelTimer() {
        mHandler.removeCallbacks(mTimerRunnable);
    }
}
