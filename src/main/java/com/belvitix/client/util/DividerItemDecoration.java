/*
 * Passes context and orientation unchanged to the androidx divider, adding no behavior of its own.
 */
package com.belvitix.client.util;

import android.content.Context;

/**
 * RecyclerView's own divider.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {
    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
