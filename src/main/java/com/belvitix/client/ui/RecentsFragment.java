/*
 * Shows the stored recent connection settings as a list, and when a row is tapped it makes that
 * setting the current connection, turns on auto-connect and pops back. The recents are copied once
 * into mRecents in onCreate. onCreateView builds the RecyclerView around RecentsAdapter, which
 * reads that same list. Each RecentsViewHolder sends its click to onSelectAction. Because the
 * fragment is retained, the copy survives configuration changes and is not reloaded while this
 * instance lives.
 */
package com.belvitix.client.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvitix.client.core.ConnectionSetting;
import com.belvitix.client.core.SettingsManager;
import com.belvitix.client.util.DividerItemDecoration;
import com.belvitix.client.util.EmptyRecyclerView;
import com.belvitix.client.util.Utils;

import de.blinkt.openvpn.R;

import java.util.ArrayList;
import java.util.List;

public class RecentsFragment extends BaseFragment  {

    private EmptyRecyclerView mRecyclerView;
    /**
     * Holds a snapshot taken in onCreate, and the adapter reads only this list, so recents stored
     * later don't appear until a new fragment instance is created.
     */
    private List<ConnectionSetting> mRecents = new ArrayList<>();

    public RecentsFragment() {
        // Retaining the instance means onCreate, and so its addAll, runs once per instance rather
        // than once per configuration change.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRecents.addAll(SettingsManager.getSettingsManager().getRecentConnectionSettings());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recent, container, false);
        mRecyclerView = view.findViewById(R.id.country_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(new RecentsAdapter());
        TextView emptyView = view.findViewById(R.id.country_empty);
        mRecyclerView.setEmptyView(emptyView);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the tapped setting as the current connection and turns on auto-connect before
     * popping, so both values are already stored when this fragment leaves the stack.
     */
    private void onSelectAction(ConnectionSetting item) {
        SettingsManager settingsManager = SettingsManager.getSettingsManager();
         settingsManager.setConnectionSetting(item);
        settingsManager.setAutoConnect(true);

        getNavigationActivity().popFragment();
    }

    private class RecentsAdapter extends RecyclerView.Adapter<RecentsViewHolder> {

        @Override
        public RecentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_location, parent, false);
            return new RecentsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecentsViewHolder holder, int position) {
            // The adapter position is used directly as the index into mRecents because this list
            // has no header rows.
            holder.setItem(mRecents.get(position));
        }

        @Override
        public int getItemCount() {
            return mRecents.size();
        }
    }

    private class RecentsViewHolder extends RecyclerView.ViewHolder {
        private TextView mTvTitle;
        private ImageView mIvFlag, mIvExpand;
        private View mPadding;
        /**
         * Holds the setting last bound to this row; the click listener reads it at tap time, so a
         * recycled holder forwards whichever item it shows now.
         */
        private ConnectionSetting mItem;

        public RecentsViewHolder(View itemView) {
            super(itemView);
            mTvTitle = itemView.findViewById(R.id.item_location_tv_title);
            mIvFlag = itemView.findViewById(R.id.item_location_iv_flag);
            mPadding = itemView.findViewById(R.id.item_location_view_padding);
            mIvExpand = itemView.findViewById(R.id.item_location_iv_expand);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelectAction(mItem);
                }
            });
        }

        /**
         * Smart connect gets a fixed title and a bundled flag. Country and city rows both look up
         * their flag by country code through Utils, which returns a transparent drawable when no
         * flag resource matches.
         */
        private void updateView() {

            // Any type other than smart connect and country is shown as a city.
            if (mItem.getType() == ConnectionSetting.TYPE_SMART_CONNECT) {
                mTvTitle.setText("Smart Location");
                mIvFlag.setImageResource(R.drawable.flag_smart_location);
            } else if (mItem.getType() == ConnectionSetting.TYPE_COUNTRY) {
                mTvTitle.setText(mItem.getCountryName());
                mIvFlag.setImageDrawable(Utils.getFlagDrawableForCountryCode(getActivity(), mItem.getCountryCode()));
            } else {
                mTvTitle.setText(mItem.getCity());
                mIvFlag.setImageDrawable(Utils.getFlagDrawableForCountryCode(getActivity(), mItem.getCountryCode()));
            }
            // These are set on every bind, so a reused item_location row never shows its padding
            // or expand views here.
            mPadding.setVisibility(View.GONE);
            mIvExpand.setVisibility(View.GONE);
        }

        /**
         * Always bind through this method rather than assigning mItem directly, because it also
         * refreshes the views.
         */
        public void setItem(ConnectionSetting item) {
            mItem = item;
            updateView();
        }
    }
}
