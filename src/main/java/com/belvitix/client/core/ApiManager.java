/*
 * Keeps one backend client for the process: createInstance reads the base URL and builds it, and
 * getApiManager hands it out. getServers and getBanner each pass a path and a parser to get, which
 * sends a GET to the base URL plus that path. get checks the HTTP status, parses the body as one
 * JSON object and passes the resulting list to the caller's callback. The server parser also
 * records the origin country, so getOriginCountry reflects the most recent server list that parsed
 * in full.
 */
package com.belvitix.client.core;

import android.content.Context;

import com.belvitix.client.util.TlsHelper;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.blinkt.openvpn.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide client of the backend at the base URL of R.string.api_url. Requests run
 * asynchronously, so the callbacks come on OkHttp's threads, never on the UI thread. A failed
 * request or an unreadable body ends in onError.
 */
public class ApiManager {

    /**
     * Replaced on each createInstance call; ClientApplication makes that call once, in its
     * onCreate.
     */
    private static ApiManager sInstance;

    /**
     * One OkHttpClient serves every request, so TlsHelper's patch in the constructor covers all of
     * them.
     */
    private final OkHttpClient mClient = new OkHttpClient();
    private final String mBaseUrl;
    private String mOriginCountry;

    /**
     * Must run before getApiManager, which returns null until then.
     */
    public static void createInstance(Context context) {
        sInstance = new ApiManager(context.getString(R.string.api_url));
    }

    public static ApiManager getApiManager() {
        return sInstance;
    }

    private ApiManager(String baseUrl) {
        mBaseUrl = baseUrl;
        // Done in the constructor, so it runs before getServers or getBanner can enqueue a call on
        // this client.
        TlsHelper.maybePatchClient(mClient);
    }

    /**
     * The caller's country as the backend saw it with the last server list; null before that.
     */
    public String getOriginCountry() {
        return mOriginCountry;
    }

    public void getServers(GetServersCallback callback) {
        get("servers", new Parser<Server>() {
            @Override
            public List<Server> parse(JSONObject jsonObject) throws JSONException {
                List<Server> servers = new ArrayList<>();
                JSONArray jsonArray = jsonObject.getJSONArray("servers");
                for (int i = 0; i < jsonArray.length(); i++) {
                    servers.add(new Server(jsonArray.getJSONObject(i)));
                }
                // Read only after every server has parsed; if the key is missing, the
                // JSONException sends the whole request to onError and the previous country stays.
                // The write happens on OkHttp's thread.
                mOriginCountry = jsonObject.getString("originCountry");
                return servers;
            }
        }, callback);
    }

    public void getBanner(GetBannerCallback callback) {
        get("banners", new Parser<Banner>() {
            @Override
            public List<Banner> parse(JSONObject jsonObject) throws JSONException {
                List<Banner> banners = new ArrayList<>();
                JSONArray jsonArray = jsonObject.getJSONArray("banners");
                for (int i = 0; i < jsonArray.length(); i++) {
                    banners.add(new Banner(jsonArray.getJSONObject(i)));
                }
                return banners;
            }
        }, callback);
    }

    private <T> void get(String path, final Parser<T> parser, final ListCallback<T> callback) {
        // The path is joined with a slash, so getServers requests mBaseUrl + "/servers" and
        // getBanner requests mBaseUrl + "/banners".
        Request request = new Request.Builder().url(mBaseUrl + "/" + path).build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                callback.onError();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                List<T> items;
                try {
                    // A non-2xx status is turned into an IOException so it shares the error path
                    // with unreadable bodies; a 404, for example, reaches onError without any
                    // parsing.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // The whole body is read into one string before parsing, so a body that is not
                    // a single JSON object fails here as a JSONException.
                    items = parser.parse(new JSONObject(response.body().string()));
                } catch (IOException | JSONException e) {
                    // Closing here releases the response even when the status check threw before
                    // the body was read.
                    response.body().close();
                    callback.onError();
                    return;
                }
                // Outside the try, so a failing callback is not reported as a failed request.
                callback.onSuccess(items);
            }
        });
    }

    /**
     * Receives the top-level JSON object and builds the items; throwing JSONException makes get
     * report onError.
     */
    private interface Parser<T> {
        List<T> parse(JSONObject jsonObject) throws JSONException;
    }

    /**
     * Each request ends in at most one of these, either onSuccess with the parsed list or onError.
     */
    public interface ListCallback<T> {
        void onSuccess(List<T> items);

        void onError();
    }

    public interface GetServersCallback extends ListCallback<Server> {
    }

    public interface GetBannerCallback extends ListCallback<Banner> {
    }
}
