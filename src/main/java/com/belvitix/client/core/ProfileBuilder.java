/*
 * Builds an OpenVPN client profile for one server by filling a text config template, parsing it
 * with the library's ConfigParser and then setting the login details on the result. The two
 * templates have the same directives and differ only in the embedded CA certificate, and the
 * server's type picks which one is used. The requested protocol and connection type choose the
 * values for the template's protocol and port placeholders. The username is given the account
 * suffix when it lacks it.
 */
package com.belvitix.client.core;

import com.belvitix.client.util.Utils;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;

import java.io.StringReader;
import java.util.Hashtable;

public class ProfileBuilder {
    /**
     * Config text with %(protocol), %(ip) and %(port) placeholders that buildProfile fills in; the
     * other directives, including the inline CA block, are fixed. Used for every server whose type
     * is not 1.
     */
    private static final String FILE_TEMPLATE = "client\n" +
            "dev tun\n" +
            "proto %(protocol)\n" +
            "remote %(ip) %(port)\n" +
            "resolv-retry infinite\n" +
            "nobind\n" +
            "persist-key\n" +
            "persist-tun\n" +
            "persist-remote-ip\n" +
            "tls-client\n" +
            "remote-cert-tls server\n" +
            "auth-user-pass\n" +
            "comp-lzo\n" +
            "verb 3\n" +
            "auth SHA256\n" +
            "cipher AES-256-CBC\n" +
            "<ca>\n" +
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIESDCCAzCgAwIBAgIJAKSqvk2CSdJGMA0GCSqGSIb3DQEBBQUAMHUxCzAJBgNV\n" +
            "BAYTAlVTMQwwCgYDVQQIEwNWUE4xDDAKBgNVBAcTA1ZQTjEMMAoGA1UEChMDVlBO\n" +
            "MQwwCgYDVQQLEwNWUE4xDDAKBgNVBAMTA1ZQTjEMMAoGA1UEKRMDVlBOMRIwEAYJ\n" +
            "KoZIhvcNAQkBFgNWUE4wHhcNMTMwNDI1MDIzMjQ3WhcNMjMwNDI3MDIzMjQ3WjB1\n" +
            "MQswCQYDVQQGEwJVUzEMMAoGA1UECBMDVlBOMQwwCgYDVQQHEwNWUE4xDDAKBgNV\n" +
            "BAoTA1ZQTjEMMAoGA1UECxMDVlBOMQwwCgYDVQQDEwNWUE4xDDAKBgNVBCkTA1ZQ\n" +
            "TjESMBAGCSqGSIb3DQEJARYDVlBOMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIB\n" +
            "CgKCAQEAyUr2BAz2gHGaXri6rWMpKqcvVTX3IOSLEfBWf1fb2zCwx0+GFMG258Yk\n" +
            "OCiQho/YOX58bJpssGI42OzZitSisTVpXNIBelzGUPdKgx0qURGgDW+7eOySJYCn\n" +
            "1EUncElJCHt1so0SbfdQpxA88VZMH9fFOKtLY5qHHi0drXm/wZy+zW7TfV5Lce04\n" +
            "6vv2M9I5/Ko4zZ5Vh6jTo2VrCQRw8goXB5NAdU5D76lVhWK4Zzt4woI8nRW5Ev3A\n" +
            "WEw5oX85j5B0TY9nEi5j0vNYBuMxf/GiLO8M8LCHPX0HYBiLDjZesJCvuG3vfwnA\n" +
            "Y5CJQqNjufpmnF3ivsaF0dGeo54kWQIDAQABo4HaMIHXMB0GA1UdDgQWBBQXnwHk\n" +
            "vpHSf/lMacKoKshAcGM2qTCBpwYDVR0jBIGfMIGcgBQXnwHkvpHSf/lMacKoKshA\n" +
            "cGM2qaF5pHcwdTELMAkGA1UEBhMCVVMxDDAKBgNVBAgTA1ZQTjEMMAoGA1UEBxMD\n" +
            "VlBOMQwwCgYDVQQKEwNWUE4xDDAKBgNVBAsTA1ZQTjEMMAoGA1UEAxMDVlBOMQww\n" +
            "CgYDVQQpEwNWUE4xEjAQBgkqhkiG9w0BCQEWA1ZQToIJAKSqvk2CSdJGMAwGA1Ud\n" +
            "EwQFMAMBAf8wDQYJKoZIhvcNAQEFBQADggEBADAbNIIHF5vtCA+69/oipQ6niZit\n" +
            "Q+mnCNX5bxiF4xtw9qOQ90vLDc/ocbAGGP4Sub3hEkOoQlv9DHH56HVq1g9+L/Y7\n" +
            "RoneRykZ+GSPj2NlkobrPA7ZxAsLdFwM9Y+Fkql7cAHHLUCKh7H1IKidhTDHPCUj\n" +
            "hs4ZstNRckPd6wxlGGOP/Yf5sVse3pJwa0HyMYhI8pdTVJIHnFSy9vTPjVf3oWiz\n" +
            "Trci0+SkYKQE//5pE5wsYe0uB5wvQJslq/eEWfczg0l9biwJxG/qwxsVBkRgw5q6\n" +
            "defHWGj1eucVyy9fxKMcX89gjstQZDmsINNtG1C78/+nYS65rqaBaq+rqpA=\n" +
            "-----END CERTIFICATE-----\n" +
            "</ca>";
    /**
     * Same directives and placeholders as FILE_TEMPLATE but with a different certificate inside
     * the ca block; chosen only for servers of type 1.
     */
    private static final String FILE_TEMPLATE_HIGHWAY = "client\n" +
            "dev tun\n" +
            "proto %(protocol)\n" +
            "remote %(ip) %(port)\n" +
            "resolv-retry infinite\n" +
            "nobind\n" +
            "persist-key\n" +
            "persist-tun\n" +
            "persist-remote-ip\n" +
            "tls-client\n" +
            "remote-cert-tls server\n" +
            "auth-user-pass\n" +
            "comp-lzo\n" +
            "verb 3\n" +
            "auth SHA256\n" +
            "cipher AES-256-CBC\n" +
            "<ca>\n" +
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIFMzCCBBugAwIBAgIJAM1Z47VMUONNMA0GCSqGSIb3DQEBCwUAMIHBMQswCQYD\n" +
            "VQQGEwJTTTELMAkGA1UECBMCQ0ExEzARBgNVBAcTClNlcnJhdmFsbGUxKzApBgNV\n" +
            "BAoTIlNhcmV0YSBTLnIubC4sIFNlcnJhdmFsbGUgKFIuUy5NLikxEzARBgNVBAsT\n" +
            "ClNweU9GRi5jb20xGjAYBgNVBAMTEW92cG5ndy5zcHlvZmYuY29tMQ8wDQYDVQQp\n" +
            "EwZTcHlPRkYxITAfBgkqhkiG9w0BCQEWEnN1cHBvcnRAc3B5b2ZmLmNvbTAeFw0x\n" +
            "NjA4MDIwNjU1MjdaFw0yNjA3MzEwNjU1MjdaMIHBMQswCQYDVQQGEwJTTTELMAkG\n" +
            "A1UECBMCQ0ExEzARBgNVBAcTClNlcnJhdmFsbGUxKzApBgNVBAoTIlNhcmV0YSBT\n" +
            "LnIubC4sIFNlcnJhdmFsbGUgKFIuUy5NLikxEzARBgNVBAsTClNweU9GRi5jb20x\n" +
            "GjAYBgNVBAMTEW92cG5ndy5zcHlvZmYuY29tMQ8wDQYDVQQpEwZTcHlPRkYxITAf\n" +
            "BgkqhkiG9w0BCQEWEnN1cHBvcnRAc3B5b2ZmLmNvbTCCASIwDQYJKoZIhvcNAQEB\n" +
            "BQADggEPADCCAQoCggEBANkfn4XUQCui892/4a91WAbgQTPrCNq+i5uRgSm6bPXb\n" +
            "AVp3v0ZiDTj6X7+PXm1IIxkLJ8CpT+rOsXEW0Pzc6QxKTboI6hVcBzzU/NGxWQ1R\n" +
            "+l3INVoC1uFt+EpKHyRGs4KoXki+5R26V/x9OjWagnVGU2lFsV6bBrDGjeengkbu\n" +
            "zjwcutqosqxR9Z+mO6Gh2TRAHOTuXsFwvyYsRP4TwT6zio2WAArp9gloo/RZY/vE\n" +
            "PXrpmxnXPAOXULZfQflSlVIh48dx8KcqRQMHTRvuIYwI8B8DCEMg4SIHyWraLk6W\n" +
            "wWwhNiBlnYP7ddyLFnU2Cyi4XrI/4MLZomPUvSa33gcCAwEAAaOCASowggEmMB0G\n" +
            "A1UdDgQWBBRrShWQOgEdKuweX5rpGm00cthDKDCB9gYDVR0jBIHuMIHrgBRrShWQ\n" +
            "OgEdKuweX5rpGm00cthDKKGBx6SBxDCBwTELMAkGA1UEBhMCU00xCzAJBgNVBAgT\n" +
            "AkNBMRMwEQYDVQQHEwpTZXJyYXZhbGxlMSswKQYDVQQKEyJTYXJldGEgUy5yLmwu\n" +
            "LCBTZXJyYXZhbGxlIChSLlMuTS4pMRMwEQYDVQQLEwpTcHlPRkYuY29tMRowGAYD\n" +
            "VQQDExFvdnBuZ3cuc3B5b2ZmLmNvbTEPMA0GA1UEKRMGU3B5T0ZGMSEwHwYJKoZI\n" +
            "hvcNAQkBFhJzdXBwb3J0QHNweW9mZi5jb22CCQDNWeO1TFDjTTAMBgNVHRMEBTAD\n" +
            "AQH/MA0GCSqGSIb3DQEBCwUAA4IBAQAJtiinjlBh/bmSbj9fbJcYC0FVjWe9o/Aq\n" +
            "ra9uEoUgPytPLl23nqFxZYPwry0vF2jlSxs5st4Zs/TX0aMoJzviC0vqc5Yj6P7C\n" +
            "kr2RPHYz4h7mdykMqhwIGKO7ILp95tbIwoKTZlo+JpfRp+oDUgL5qqCJkFhwt0Q+\n" +
            "vkjK2j6c1/wy9qvAuxk+J0dxHkBuAcPtqx31Cx3v9Jl9KCRAUVSaiGThdG9VZ9PE\n" +
            "CnDlIkaTJsq6iXBW3yHMgnr8Syorh7E1EtmhASi5h3ZvyM8OntI/EJFHuoj/VlaY\n" +
            "i5fqbuG8FIX75Xh6KufP1XkI9GmI3WsBNwTqCW4iFb1ip0sASEmL\n" +
            "-----END CERTIFICATE-----\n" +
            "</ca>";
    /**
     * Added to usernames that lack it, so "user1" becomes "user1@belvitix". A name that already ends
     * with it is left unchanged.
     */
    private static final String ACCOUNT_SUFFIX = "@belvitix";

    /**
     * Returns null when parsing the formatted config fails, because the exception is caught before
     * vpnProfile is assigned. An exception after conversion, for example while reading the
     * credentials, returns the profile with only the fields set up to that point. A null protocol,
     * a null type or a null server IP throws before the try block, since equals is called on the
     * first two and Hashtable rejects null values.
     */
    public static VpnProfile buildProfile(Server server, Credentials credentials, String protocol, String type){
        // Keys match the placeholder names in the templates, and every value is stored as a
        // string.
        Hashtable<String, Object> dict = new Hashtable<>();
        dict.put("ip", server.getIp());
        // Only an exact match of the TCP constant selects tcp; any other string falls back to udp.
        if(protocol.equals(ConnectionHelper.CONNECTION_PROTOCOL_TCP))
            dict.put("protocol", "tcp");
        else
            dict.put("protocol", "udp");

        // For example, a double connection over TCP puts protocol tcp and port 1196 into the
        // template, while an unrecognised type gets the default port 1194.
        if(type.equals(ConnectionHelper.CONNECTION_TYPE_ONION))
            dict.put("port", "1195");
        else if(type.equals(ConnectionHelper.CONNECTION_TYPE_DOUBLE))
            dict.put("port", "1196");
        else
            dict.put("port", "1194");

        // Server type 1 uses the highway CA certificate
        String fileContent = null;
        if(server.getType() == 1){
           fileContent = Utils.dictFormat(FILE_TEMPLATE_HIGHWAY, dict);
        } else {
            fileContent = Utils.dictFormat(FILE_TEMPLATE, dict);
        }

        VpnProfile vpnProfile = null;
        try {
            ConfigParser confparse = new ConfigParser();
            // The parser reads the formatted text like a config file; convertProfile then turns
            // the parsed directives, including the inline CA, into a VpnProfile.
            confparse.parseConfig(new StringReader(fileContent));
            vpnProfile = confparse.convertProfile();

            String login = credentials.getUsername();
            // The check is case-sensitive, so "user1@BELVITIX" does not match and becomes
            // "user1@BELVITIX@belvitix".
            if(!login.endsWith(ACCOUNT_SUFFIX))
                login += ACCOUNT_SUFFIX;

            vpnProfile.mUsername = login;
            vpnProfile.mPassword = credentials.getPassword();
            // Set on every profile built here, so the library's local-LAN allowance is off
            // whatever the parsed config held.
            vpnProfile.mAllowLocalLAN = false;
        }
        catch (Exception e){
        }

        // Callers must handle a null result when the config could not be parsed.
        return vpnProfile;
    }
}
