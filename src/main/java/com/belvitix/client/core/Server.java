/*
 * Holds one server entry as plain fields and converts it to and from a JSONObject that uses the
 * same key names. The JSONObject constructor reads every key and getJsonObject writes them all
 * back, including the nested Location and the supportedProtocols array, so an object can be
 * round-tripped; SettingsManager uses this to copy a server. canDoubleVPN and canOnionVPN scan the
 * protocol list for exact matches against constants from ConnectionHelper. Getters return the
 * stored references directly, so callers share the protocol array and the Location.
 */
package com.belvitix.client.core;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server {
	private int id;
    private String name;
    private int capacity;
    private String city;
    private String country;
    private String countryCode;
    private String ip;
    private int status;
    private boolean visible;
    private int type;
    private int order;
    /**
     * getJsonObject, canDoubleVPN and canOnionVPN all iterate this array, so it must be non-null
     * when they run; the JSON constructor always fills it, possibly with zero entries.
     */
    private String[] supportedProtocols;
    private boolean priority;
    private String label;
    private String region;
    /**
     * Must be non-null for getJsonObject, which serializes it through Location.getJsonObject.
     */
    private Location location;
    private boolean allowPing;
    private boolean physical;

    /**
     * Leaves every field at its Java default: numbers 0, flags false, references null.
     */
    public Server() {
    }

    /**
     * Stores each argument as given; the protocol array and the Location are kept by reference,
     * not copied.
     */
    public Server(int id, String name, int capacity, String city, String country, String countryCode, String ip,
                  int status, boolean visible, int type, int order, String[] supportedProtocols, boolean priority,
                  String label, String region, Location location, boolean allowPing, boolean physical) {
        this.id = id;
        this.name = name;
        this.capacity = capacity;
        this.city = city;
        this.country = country;
        this.countryCode = countryCode;
        this.ip = ip;
        this.status = status;
        this.visible = visible;
        this.type = type;
        this.order = order;
        this.supportedProtocols = supportedProtocols;
        this.priority = priority;
        this.label = label;
        this.region = region;
        this.location = location;
        this.allowPing = allowPing;
        this.physical = physical;
    }

    /**
     * Each JSONObject getter throws JSONException when its key is missing, so all eighteen keys
     * are required, and any one failure aborts construction.
     */
    public Server(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getInt("id");
        this.name = jsonObject.getString("name");
        this.capacity = jsonObject.getInt("capacity");
        this.city = jsonObject.getString("city");
        this.country = jsonObject.getString("country");
        this.countryCode = jsonObject.getString("countryCode");
        this.ip = jsonObject.getString("ip");
        this.status = jsonObject.getInt("status");
        this.visible = jsonObject.getBoolean("visible");
        this.type = jsonObject.getInt("type");
        this.order = jsonObject.getInt("order");

        // Copies element by element into a fresh String[] of the same length; an empty JSON array
        // yields a zero-length array, so the protocol scans simply return false.
        JSONArray supportedProtocolsArray = jsonObject.getJSONArray("supportedProtocols");
        String[] protocols = new String[supportedProtocolsArray.length()];
        for (int i = 0; i < supportedProtocolsArray.length(); i++) {
            protocols[i] = supportedProtocolsArray.getString(i);
        }
        this.supportedProtocols = protocols;

        this.priority = jsonObject.getBoolean("priority");
        this.label = jsonObject.getString("label");
        this.region = jsonObject.getString("region");
        // The nested object is parsed by Location's own JSON constructor, so the keys it requires
        // are decided there.
        this.location = new Location(jsonObject.getJSONObject("location"));
        this.allowPing = jsonObject.getBoolean("allowPing");
        this.physical = jsonObject.getBoolean("physical");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCapacity() {
        return capacity;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getIp() {
        return ip;
    }

    public int getStatus() {
        return status;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getType() {
        return type;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Returns the internal array itself, so writing into it changes this server's protocol list.
     */
    public String[] getSupportedProtocols() {
        return supportedProtocols;
    }

    public boolean isPriority() {
        return priority;
    }

    public String getLabel() {
        return label;
    }

    public String getRegion() {
        return region;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isAllowPing() {
        return allowPing;
    }

    public boolean isPhysical() {
        return physical;
    }

    // Method to convert the Server object back to JSON
    public JSONObject getJsonObject() throws JSONException {
        // Writes the same key names the JSON constructor reads, so new Server(s.getJsonObject())
        // builds an equivalent, independent object; the protocols are rebuilt into a new JSONArray
        // rather than passed as the Java array.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", this.id);
        jsonObject.put("name", this.name);
        jsonObject.put("capacity", this.capacity);
        jsonObject.put("city", this.city);
        jsonObject.put("country", this.country);
        jsonObject.put("countryCode", this.countryCode);
        jsonObject.put("ip", this.ip);
        jsonObject.put("status", this.status);
        jsonObject.put("visible", this.visible);
        jsonObject.put("type", this.type);
        jsonObject.put("order", this.order);

        JSONArray supportedProtocolsArray = new JSONArray();
        for (String protocol : this.supportedProtocols) {
            supportedProtocolsArray.put(protocol);
        }
        jsonObject.put("supportedProtocols", supportedProtocolsArray);

        jsonObject.put("priority", this.priority);
        jsonObject.put("label", this.label);
        jsonObject.put("region", this.region);
        jsonObject.put("location", this.location.getJsonObject());
        jsonObject.put("allowPing", this.allowPing);
        jsonObject.put("physical", this.physical);

        return jsonObject;
    }

    @Override
    public String toString() {
        // Arrays.toString lists the protocol entries, where the plain array would print only a
        // type name and hash.
        return "Server{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", capacity=" + capacity +
                ", city='" + city + '\'' +
                ", country='" + country + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", ip='" + ip + '\'' +
                ", status=" + status +
                ", visible=" + visible +
                ", type=" + type +
                ", order=" + order +
                ", supportedProtocols=" + Arrays.toString(supportedProtocols) +
                ", priority=" + priority +
                ", label='" + label + '\'' +
                ", region='" + region + '\'' +
                ", location=" + location +
                ", allowPing=" + allowPing +
                ", physical=" + physical +
                '}';
    }


    /**
     * A linear scan with String.equals that returns true at the first entry equal to
     * API_PROTOCOL_DOUBLEVPN, so duplicates don't matter. For example, protocols ["a",
     * API_PROTOCOL_DOUBLEVPN] return true at the second entry.
     */
    public boolean canDoubleVPN() {
        for (String protocol : getSupportedProtocols()) {
            if (protocol.equals(ConnectionHelper.API_PROTOCOL_DOUBLEVPN)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Same scan as canDoubleVPN, but against API_PROTOCOL_ONIONVPN.
     */
    public boolean canOnionVPN() {
        for (String protocol : getSupportedProtocols()) {
            if (protocol.equals(ConnectionHelper.API_PROTOCOL_ONIONVPN)) {
                return true;
            }
        }
        return false;
    }
}
