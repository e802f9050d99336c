/*
 * Measures the round-trip time to servers by running the system ping command once per host and
 * caches the parsed average under the server name. requestPing queues a host unless it is already
 * cached, queued or running. doNext then moves hosts into mHostsInExecution, up to three at a
 * time, each running in a SimpleAsyncTask. Its onCompletion stores the value, notifies the
 * listeners and calls doNext again to drain the queue. onCompletion is posted back to the thread
 * that started the task, so the shared lists and map stay on the requesting thread. pingNow is a
 * separate blocking ping that skips both the queue and the cache.
 */
package com.belvitix.client.util;

import com.belvitix.client.core.Server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PingHelper {

    /**
     * Caps the number of ping processes running at once; any further hosts wait in mHostQueue.
     */
    private static final int MAX_EXECUTION_COUNT = 3;
    private static PingHelper sInstance;
    public Map<String, Double> mPingValues = new HashMap<>();
    public List<String> mHostQueue = new ArrayList<>();
    public List<String> mHostsInExecution  = new ArrayList<>();
    public List<PingAvailableListener> mListeners = new ArrayList<>();

    private PingHelper() {

    }

    public static PingHelper getPingHelper() {
        if (sInstance == null) {
            sInstance = new PingHelper();
        }
        return sInstance;
    }

    public void requestPing(Server server) {
        String hostName = server.getName();
        // The three checks keep a host from being pinged twice at once. A failed ping stores
        // nothing, so that host can be requested again later.
        if (!mPingValues.containsKey(hostName) && !mHostQueue.contains(hostName) && !mHostsInExecution.contains(hostName)) {
            mHostQueue.add(hostName);
            doNext();
        }
    }

    /**
     * This only drops a host that is still queued. A host whose ping is already running still
     * completes, caches its value and notifies the listeners.
     */
    public void removeRequestPing(Server server) {
        mHostQueue.remove(server.getName());
    }

    /**
     * -1 means there is no value yet: the host was never requested, is still pending, failed, or
     * had its cache cleared.
     */
    public double getPingValue(Server server) {
        if (mPingValues.containsKey(server.getName())) {
            return mPingValues.get(server.getName());
        }
        return  -1;
    }

    /**
     * After clearing, requestPing pings those hosts again. Pings already in flight still store
     * their results when they complete.
     */
    public void clearCache() {
        mPingValues.clear();
    }

    public void addPingAvailableListener(PingAvailableListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removePingAvailableListener(PingAvailableListener listener) {
        mListeners.remove(listener);
    }

    private void doNext() {
        // executePing removes the head of the queue, which is what moves the loop forward. For
        // example, with five queued and none running, three start and two wait until a completion
        // calls doNext.
        while (mHostQueue.size() > 0 && mHostsInExecution.size() < MAX_EXECUTION_COUNT) {
            String next = mHostQueue.get(0);
            executePing(next);
        }
    }

    private void executePing(final String host) {
        // The host is moved before the task starts so that the loop in doNext cannot pick the same
        // host again.
        mHostsInExecution.add(host);
        mHostQueue.remove(host);

        new SimpleAsyncTask() {
            // These fields are written on the background thread and read in onCompletion after the
            // Handler post.
            boolean success = false;
            double value = -1;

            @Override
            public void runInBackground() {
                Process process = null;
                try {
                    ProcessBuilder pb = new ProcessBuilder()
                            .command("ping", "-c1", host)
                            .redirectErrorStream(true);
                    process = pb.start();
                    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String nextLine = in.readLine();
                    StringBuilder cmdOut = new StringBuilder(320);
                    while (nextLine != null) {
                        cmdOut.append('\n');
                        cmdOut.append(nextLine);
                        nextLine = in.readLine();
                    }
                    int result = process.waitFor();
                    // An exit code of 0 means a reply came back and the summary line can be
                    // parsed.
                    this.success = (result == 0);

                    if (this.success) {
                        // last line holds "min/avg/max/mdev = a/b/c/d"; take the average
                        String cmdOutString = cmdOut.toString();
                        // Worked example: a last line of "rtt min/avg/max/mdev =
                        // 10.1/12.3/14.5/0.2 ms" is cut to "= 10.1/12.3/14.5/0.2 ms", and
                        // splitting on "/" gives "12.3" at index 1. Output in any other shape
                        // throws and is treated as a failure.
                        String cmdOutVal = cmdOutString.substring(cmdOutString.lastIndexOf('\n'));
                        cmdOutVal = cmdOutVal.substring(cmdOutVal.lastIndexOf('='));
                        String avg = cmdOutVal.split("/")[1];
                        value = Double.parseDouble(avg);
                    }
                } catch (Exception e) {
                    // Any failure counts as no reply, whether the process can't start, the output
                    // is unexpected or the wait is interrupted.
                    this.success = false;
                } finally {
                    // Closes the process's streams, on the error paths too.
                    if (process != null) {
                        process.destroy();
                    }
                }
            }

            @Override
            public void onCompletion() {
                // Only successes are cached and announced, so listeners never hear about hosts
                // that failed.
                if (success) {
                    mPingValues.put(host, value);
                    firePingAvailable(host);
                }
                // The slot is freed before doNext runs so that a waiting host can take it.
                mHostsInExecution.remove(host);
                doNext();
            }
        }.start();
    }

    private void firePingAvailable(String host) {
        for (PingAvailableListener listener : mListeners) {
            listener.onPingAvailable(host);
        }
    }

    /**
     * Blocks the calling thread until ping exits. It neither caches the result nor notifies
     * listeners. On failure it returns Integer.MAX_VALUE, which is larger than any real reading.
     */
    public double pingNow(final String host) {
        double retValue = Integer.MAX_VALUE;
        Process process = null;
        try {
            ProcessBuilder pb = new ProcessBuilder()
                    .command("ping", "-c1", host)
                    .redirectErrorStream(true);
            process = pb.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String nextLine = in.readLine();
            StringBuilder cmdOut = new StringBuilder(320);
            while (nextLine != null) {
                cmdOut.append('\n');
                cmdOut.append(nextLine);
                nextLine = in.readLine();
            }
            int result = process.waitFor();
            boolean success = (result == 0);

            if (success) {
                String cmdOutString = cmdOut.toString();
                String cmdOutVal = cmdOutString.substring(cmdOutString.lastIndexOf('\n'));
                cmdOutVal = cmdOutVal.substring(cmdOutVal.lastIndexOf('='));
                String avg = cmdOutVal.split("/")[1];
                retValue = Double.parseDouble(avg);
            }
        } catch (Exception e) {
            retValue = Integer.MAX_VALUE;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return retValue;
    }

    public interface PingAvailableListener {
        void onPingAvailable(String host);
    }
}
