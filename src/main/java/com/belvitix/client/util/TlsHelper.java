/*
 * Installs a Tls12SocketFactory on the OkHttp client only on API levels from Jelly Bean up to, but
 * not including, Lollipop; on any other version the client is left untouched.
 */
package com.belvitix.client.util;

import android.os.Build;

import com.squareup.okhttp.OkHttpClient;

public class TlsHelper {

    public static void maybePatchClient(OkHttpClient client) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            client.setSslSocketFactory(new Tls12SocketFactory());
        }
    }
}
