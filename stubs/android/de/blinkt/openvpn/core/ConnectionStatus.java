/*
 * Stand-in for the OpenVPN engine's connection levels: the two that the stand-in engine reports.
 */
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED
}
