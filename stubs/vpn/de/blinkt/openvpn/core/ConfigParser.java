/*
 * Stand-in for the OpenVPN engine's config parser: reads a config one option per line, with inline
 * <tag>...</tag> blocks, and turns it into a VpnProfile. Options it does not know fail the parse.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigParser {

    /** Options that are taken as given; the engine's defaults cover them. */
    private static final Set<String> ACCEPTED = new HashSet<>(Arrays.asList("client", "dev", "proto", "remote",
            "resolv-retry", "nobind", "persist-key", "persist-tun", "persist-remote-ip", "tls-client",
            "remote-cert-tls", "auth-user-pass", "comp-lzo", "verb", "auth", "cipher", "ca"));

    private final Map<String, List<String>> mOptions = new HashMap<>();

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                continue;

            if (line.startsWith("<") && line.endsWith(">")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder block = new StringBuilder();
                while ((line = in.readLine()) != null && !line.trim().equals("</" + tag + ">"))
                    block.append(line).append('\n');
                if (line == null)
                    throw new ConfigParseError("Unclosed <" + tag + ">");
                put(tag, Arrays.asList(tag, block.toString()));
            } else {
                List<String> args = Arrays.asList(line.split("\\s+"));
                put(args.get(0), args);
            }
        }
    }

    private void put(String option, List<String> args) throws ConfigParseError {
        // Unknown options fail here, unlike the engine's parser, which carries options it does not
        // handle into the profile as custom options.
        if (!ACCEPTED.contains(option))
            throw new ConfigParseError("Unsupported option: " + option);
        // A repeated option replaces the earlier one, so only the last remote counts, whereas the
        // engine's parser keeps every occurrence.
        mOptions.put(option, args);
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        List<String> remote = mOptions.get("remote");
        if (remote == null || remote.size() < 2)
            throw new ConfigParseError("No remote given");

        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote.get(1);
        profile.mServerPort = remote.size() > 2 ? remote.get(2) : "1194";

        List<String> proto = mOptions.get("proto");
        if (proto != null)
            profile.mUseUdp = !proto.get(1).startsWith("tcp");

        List<String> ca = mOptions.get("ca");
        if (ca != null)
            profile.mCaFilename = ca.get(1);
        return profile;
    }
}
