/*
 * Stand-in for org.hid4java.HidManager (hid4java 0.8.0): hands out the one HidServices.
 */
package org.hid4java;

public class HidManager {

    private static HidServices hidServices = null;

    public static synchronized HidServices getHidServices() {
        if (hidServices == null) {
            hidServices = new HidServices();
        }
        return hidServices;
    }
}
