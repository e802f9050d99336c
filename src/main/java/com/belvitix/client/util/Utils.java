/*
 * Two static helpers: dictFormat fills named %(key) placeholders through String.format, and
 * getFlagDrawableForCountryCode finds a flag drawable by country code.
 */
package com.belvitix.client.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import de.blinkt.openvpn.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class Utils {

    /**
     * Each map key becomes a positional %N$s, with its value stored at index N-1 in the same loop
     * step, so positions stay matched even though Hashtable order is unspecified. Example:
     * "%(a)-%(b)-%(a)" with a=1 and b=2, enumerated a first, becomes "%1$s-%2$s-%1$s" and then
     * "1-2-1".
     */
    public static String dictFormat(String format, Hashtable<String, Object> values) {
        StringBuilder formatBuilder = new StringBuilder(format);
        Enumeration<String> keys = values.keys();
        List<Object> valueList = new ArrayList<>();
        int i = 1;

        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            String fullKey = "%(" + key + ")";
            String replacement = "%" + i + "$s";
            int tempIndex = -1;
            for (; ; ) {
                tempIndex = formatBuilder.indexOf(fullKey, tempIndex);
                if (tempIndex == -1) {
                    break;
                }
                formatBuilder.replace(tempIndex, tempIndex + fullKey.length(), replacement);
                // The search resumes after the inserted text, so each occurrence of the key is
                // replaced.
                tempIndex += replacement.length();
            }
            valueList.add(values.get(key));
            i++;
        }

        return String.format(formatBuilder.toString(), valueList.toArray());
    }

    public static Drawable getFlagDrawableForCountryCode(Context ctx, String code) {

        Drawable flag;
        Resources resources = ctx.getResources();
        String packageName = resources.getResourcePackageName(R.string.app);
        // The resource name is "flag_" plus the lowercased code, so "DE" looks up flag_de.
        // Locale.ROOT keeps the lowercasing the same on every device locale. A null code throws
        // here.
        int flagResource = resources.getIdentifier("flag_" + code.toLowerCase(Locale.ROOT),"drawable", packageName);
        if (flagResource != 0) {
            flag = resources.getDrawable(flagResource);
        } else {
            // A missing flag yields a transparent drawable, so callers always receive a drawable
            // and don't need a null check.
            flag = new ColorDrawable(Color.TRANSPARENT);
            Log.d("FLAG", "No flag for " + code);
        }

        return flag;
    }

}
