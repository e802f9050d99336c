/*
 * Stand-in for the OpenVPN engine's connection levels: those the app reads and the stand-in reports.
 */
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_START,
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED,
    UNKNOWN_LEVEL
}
