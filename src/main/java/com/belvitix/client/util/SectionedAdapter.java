/*
 * Flattens a sectioned data source into a single list of header rows and content rows for a
 * RecyclerView. Subclasses supply the section counts, item counts and titles, and create and bind
 * the content holders. buildItemList turns these into mItemList, which drives getItemCount,
 * getItemViewType and binding. The list is rebuilt when the adapter is attached and whenever a
 * notify call reaches mObserver, so subclasses must change their data and then call a notify
 * method.
 */
package com.belvitix.client.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.blinkt.openvpn.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionedAdapter<T extends RecyclerView.ViewHolder> extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are the view type codes returned by getItemViewType. Any type other than TYPE_CONTENT
     * gets a section holder.
     */
    protected static final int TYPE_SECTION = 100;
    protected static final int TYPE_CONTENT = 200;

    /**
     * Example: two sections holding 2 and 1 items give [S0, C(0,0), C(0,1), S1, C(1,0)], which is
     * five adapter positions.
     */
    protected List<Item> mItemList = new ArrayList<>();

    /**
     * Every kind of notification rebuilds the whole list, whatever range it names.
     */
    private RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            buildItemList();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            buildItemList();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            buildItemList();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            buildItemList();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            buildItemList();
        }
    };

    /**
     * A section with zero items still gets its header row.
     */
    private void buildItemList() {
        mItemList.clear();
        for (int i = 0; i < getNumberOfSections(); i++) {
            mItemList.add(new SectionItem(i, getTitleForSectionHeader(i)));

            for (int j = 0; j < getNumberOfItemsInSection(i); j++) {
                mItemList.add(new ContentItem(i, j));
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The list is built before the observer is registered, so it is filled even if no notify
        // call ever comes.
        buildItemList();
        registerAdapterDataObserver(mObserver);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Lets the adapter be attached again.
        unregisterAdapterDataObserver(mObserver);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == TYPE_CONTENT) {
            return onCreateItemViewHolder(parent, inflater);
        }

        View view = inflater.inflate(getSectionLayoutResId(), parent, false);
        return new SectionViewHolder(view, getSectionTextViewResId());
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Item item = mItemList.get(position);

        if (item.getType() == TYPE_CONTENT) {
            // The unchecked cast holds because content rows are only created by
            // onCreateItemViewHolder, which returns T. The row argument is the index within the
            // section, not the adapter position.
            onBindItemViewHolder((T) holder, item.section, item.row);
        } else {
            ((SectionViewHolder) holder).setSectionItem((SectionItem) item);
        }
    }

    @Override
    public final int getItemViewType(int position) {
        return mItemList.get(position).getType();
    }

    @Override
    public final int getItemCount() {
        return mItemList.size();
    }

    public abstract int getNumberOfSections();

    public abstract int getNumberOfItemsInSection(int sectionIndex);

    public abstract T onCreateItemViewHolder(ViewGroup parent, LayoutInflater inflater);

    public abstract void onBindItemViewHolder(T holder, int section, int position);

    public abstract String getTitleForSectionHeader(int sectionIndex);

    /**
     * Subclasses may override this, but the layout they return must contain the view named by
     * getSectionTextViewResId.
     */
    public int getSectionLayoutResId() {
        return R.layout.standard_item_section;
    }

    public int getSectionTextViewResId() {
        return android.R.id.title;
    }

    protected static abstract class Item {
        /**
         * Both fields start at -1. SectionItem sets only section, so its row stays -1.
         */
        int section = -1;
        int row = -1;

        abstract int getType();
    }

    protected static class ContentItem extends Item {

        public ContentItem(int section, int row) {
            this.section = section;
            this.row = row;
        }

        @Override
        int getType() {
            return TYPE_CONTENT;
        }
    }

    protected static class SectionItem extends Item {

        String title;

        private SectionItem(int section, String title) {
            this.section = section;
            this.title = title;
        }

        String getTitle() {
            return title;
        }

        @Override
        int getType() {
            return TYPE_SECTION;
        }
    }

    private static class SectionViewHolder extends RecyclerView.ViewHolder {

        SectionItem sectionItem;
        TextView titleTextView;

        SectionViewHolder(View itemView, int textViewId) {
            super(itemView);
            // If the layout lacks this id, the field is null and setSectionItem throws when it
            // sets the text.
            titleTextView = itemView.findViewById(textViewId);
        }

        public void setSectionItem(SectionItem item) {
            this.sectionItem = item;
            this.titleTextView.setText(sectionItem.getTitle());
        }
    }
}
