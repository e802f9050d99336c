/*
 * Loads the server list once, when the fragment is first created, and groups the visible servers
 * into regions, countries and cities for a sectioned list. The server callback arrives off the UI
 * thread, so the list is posted through mHandler before setServers rebuilds mRegions and
 * mCountries side by side. getRows flattens a region from mCountries and the set of expanded
 * country codes on every call. The adapter's counts and its bindings both use getRows, so each
 * notifyDataSetChanged shows the current expansion. Each bound row asks PingHelper for its
 * server's ping, and pings that arrive while the screen is resumed redraw the list.
 */
package com.belvitix.client.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvitix.client.core.ApiManager;
import com.belvitix.client.core.ConnectionSetting;
import com.belvitix.client.core.Server;
import com.belvitix.client.core.SettingsManager;
import com.belvitix.client.util.DividerItemDecoration;
import com.belvitix.client.util.EmptyRecyclerView;
import com.belvitix.client.util.PingHelper;
import com.belvitix.client.util.SectionedAdapter;
import com.belvitix.client.util.Utils;

import de.blinkt.openvpn.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * All locations of the backend: a section per region with its countries, and below an expanded
 * country its cities. Picking one makes it the current setting, turns on auto-connect and leaves
 * the screen, as in RecentsFragment.
 */
public class LocationFragment extends BaseFragment implements PingHelper.PingAvailableListener {

    /**
     * mRegions.get(i) is the title of section i, and its countries are mCountries.get(i);
     * setServers keeps both lists the same length.
     */
    private List<String> mRegions = new ArrayList<>();
    /**
     * Per region its countries, each holding its cities.
     */
    private List<List<LocationItem>> mCountries = new ArrayList<>();
    /**
     * Keyed by country code, so an expansion survives setServers rebuilding the lists, which never
     * clears this set.
     */
    private Set<String> mExpandedCountries = new HashSet<>();
    private LocationAdapter mAdapter;
    /**
     * Bound to the looper of the thread that constructs the fragment; it moves the server list off
     * OkHttp's thread before the lists and the adapter are touched.
     */
    private Handler mHandler = new Handler();

    public LocationFragment() {
        // With the instance retained, onCreate and its server request run once across
        // configuration changes, while onCreateView builds a new adapter over the same lists each
        // time.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded once; a failure leaves the list empty.
        ApiManager.getApiManager().getServers(new ApiManager.GetServersCallback() {
            @Override
            public void onSuccess(final List<Server> servers) {
                // setServers changes lists the adapter reads and notifies it, so it runs on the
                // handler's thread, not on OkHttp's.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setServers(servers);
                    }
                });
            }

            @Override
            public void onError() {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain both country_recycler_view and country_empty.
        View view = inflater.inflate(R.layout.fragment_recent, container, false);
        EmptyRecyclerView recyclerView = view.findViewById(R.id.country_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        mAdapter = new LocationAdapter();
        recyclerView.setAdapter(mAdapter);
        recyclerView.setEmptyView(view.findViewById(R.id.country_empty));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens only while resumed; the redraw below picks up pings that arrived while the
        // screen was paused.
        PingHelper.getPingHelper().addPingAvailableListener(this);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        PingHelper.getPingHelper().removePingAvailableListener(this);
        super.onPause();
    }

    @Override
    public void onPingAvailable(String host) {
        // Any host redraws the whole list, since rows are not indexed by host.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Invisible servers are left out. Regions, countries and cities keep the order in which their
     * first server comes.
     */
    private void setServers(List<Server> servers) {
        mRegions.clear();
        mCountries.clear();
        for (Server server : servers) {
            if (!server.isVisible()) {
                continue;
            }
            // Example: servers (Europe, DE, Berlin), (Europe, FR, Paris), (Europe, DE, Munich)
            // give one section, Europe, holding DE with Berlin and Munich, then FR with Paris.
            int section = mRegions.indexOf(server.getRegion());
            if (section < 0) {
                mRegions.add(server.getRegion());
                mCountries.add(new ArrayList<LocationItem>());
                section = mRegions.size() - 1;
            }
            // With a null city, find matches on the country code alone, which here finds the
            // country item itself.
            LocationItem country = LocationItem.find(mCountries.get(section), server.getCountryCode(), null);
            if (country == null) {
                // The country item takes its name from the first server of that country in list
                // order.
                country = new LocationItem(server, null);
                mCountries.get(section).add(country);
            }
            LocationItem city = LocationItem.find(country.cities, server.getCountryCode(), server.getCity());
            if (city == null) {
                city = new LocationItem(server, server.getCity());
                country.cities.add(city);
            }
            // Both items see every server; each keeps the first one that allows pings.
            country.addServer(server);
            city.addServer(server);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The rows of a section: each country, followed by its cities when it is expanded.
     */
    private List<LocationItem> getRows(int section) {
        // Rebuilt on every call, so a row count and a binding made after an expand toggle both see
        // the new state.
        List<LocationItem> rows = new ArrayList<>();
        for (LocationItem country : mCountries.get(section)) {
            rows.add(country);
            if (mExpandedCountries.contains(country.countryCode)) {
                rows.addAll(country.cities);
            }
        }
        return rows;
    }

    private void onSelectAction(LocationItem item) {
        // Country rows have a null city and become TYPE_COUNTRY. A city row, such as Munich under
        // DE, becomes TYPE_CITY with both the country code and the city.
        int type = (item.city == null) ? ConnectionSetting.TYPE_COUNTRY : ConnectionSetting.TYPE_CITY;
        SettingsManager settingsManager = SettingsManager.getSettingsManager();
        settingsManager.setConnectionSetting(new ConnectionSetting(type, item.countryCode, item.countryName, item.city));
        settingsManager.setAutoConnect(true);

        // Both settings are saved before the pop, so the screen shown after it can already read
        // them.
        getNavigationActivity().popFragment();
    }

    /**
     * A country (city null) or a city, with the server whose ping it shows: its first that allows
     * pings, or none.
     */
    private static class LocationItem {
        final String countryCode;
        final String countryName;
        final String city;
        final List<LocationItem> cities = new ArrayList<>();
        /**
         * Stays null when none of the item's servers allow pings; the row then shows no ping and
         * never requests one.
         */
        Server pingServer;

        LocationItem(Server server, String city) {
            this.countryCode = server.getCountryCode();
            this.countryName = server.getCountry();
            this.city = city;
        }

        void addServer(Server server) {
            if (pingServer == null && server.isAllowPing()) {
                pingServer = server;
            }
        }

        static LocationItem find(List<LocationItem> locations, String countryCode, String city) {
            for (LocationItem location : locations) {
                // A null city matches the first item of that country; otherwise the city must
                // match as well, and calling equals on the given city keeps a country item's null
                // city from throwing.
                if (location.countryCode.equals(countryCode) && (city == null || city.equals(location.city))) {
                    return location;
                }
            }
            return null;
        }
    }

    private class LocationAdapter extends SectionedAdapter<LocationViewHolder> {

        @Override
        public int getNumberOfSections() {
            return mRegions.size();
        }

        @Override
        public int getNumberOfItemsInSection(int sectionIndex) {
            // Counted through getRows, so expanding a country adds its cities to the section's
            // count at the next notifyDataSetChanged.
            return getRows(sectionIndex).size();
        }

        @Override
        public LocationViewHolder onCreateItemViewHolder(ViewGroup parent, LayoutInflater inflater) {
            return new LocationViewHolder(inflater.inflate(R.layout.item_location, parent, false));
        }

        @Override
        public void onBindItemViewHolder(LocationViewHolder holder, int section, int position) {
            holder.setItem(getRows(section).get(position));
        }

        @Override
        public String getTitleForSectionHeader(int sectionIndex) {
            return mRegions.get(sectionIndex);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            if (holder instanceof LocationViewHolder) {
                LocationItem item = ((LocationViewHolder) holder).mItem;
                if (item != null && item.pingServer != null) {
                    // Cancels the ping request of a row that leaves the screen; setItem requests
                    // it again when a row is bound to that item.
                    PingHelper.getPingHelper().removeRequestPing(item.pingServer);
                }
            }
        }
    }

    private class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView mTvTitle, mTvPing;
        private ImageView mIvFlag, mIvExpand;
        private View mPadding;
        private LocationItem mItem;

        public LocationViewHolder(View itemView) {
            super(itemView);
            mTvTitle = itemView.findViewById(R.id.item_location_tv_title);
            mTvPing = itemView.findViewById(R.id.item_location_tv_ping);
            mIvFlag = itemView.findViewById(R.id.item_location_iv_flag);
            mPadding = itemView.findViewById(R.id.item_location_view_padding);
            mIvExpand = itemView.findViewById(R.id.item_location_iv_expand);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mItem is whatever setItem bound last, so a recycled holder selects its
                    // current row.
                    onSelectAction(mItem);
                }
            });
            mIvExpand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove returns false when the country was not expanded, and the add then
                    // expands it, so one tap flips the state.
                    if (!mExpandedCountries.remove(mItem.countryCode)) {
                        mExpandedCountries.add(mItem.countryCode);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        public void setItem(LocationItem item) {
            mItem = item;
            boolean isCity = item.city != null;
            mTvTitle.setText(isCity ? item.city : item.countryName);
            mIvFlag.setImageDrawable(Utils.getFlagDrawableForCountryCode(getActivity(), item.countryCode));
            mPadding.setVisibility(isCity ? View.VISIBLE : View.GONE);
            mIvExpand.setVisibility(isCity ? View.GONE : View.VISIBLE);
            // The activated state marks the arrow of an expanded country.
            mIvExpand.setActivated(mExpandedCountries.contains(item.countryCode));

            // No value yet shows nothing; onPingAvailable binds the row again once there is one.
            double ping = -1;
            if (item.pingServer != null) {
                // The request comes before the read, so the first bind usually shows nothing until
                // onPingAvailable triggers a rebind.
                PingHelper.getPingHelper().requestPing(item.pingServer);
                ping = PingHelper.getPingHelper().getPingValue(item.pingServer);
            }
            // Locale.US keeps the decimal separator a dot, so 23.46 shows as "23.5 ms" on every
            // device.
            mTvPing.setText((ping >= 0) ? String.format(Locale.US, "%.1f ms", ping) : "");
        }
    }
}
