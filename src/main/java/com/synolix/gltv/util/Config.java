package com.synolix.gltv.util;

/**
 * App-wide settings. apiUrl is the panel API's base address; the system property "gltv.apiUrl"
 * sets it, and by default it points at the panel on this machine.
 */
public class Config {
    public static String packageName = "com.javtv.ml";
    public static String apiUrl = System.getProperty("gltv.apiUrl", "http://localhost:8080/");
    public static boolean vpnActivityOpen = false;
}
