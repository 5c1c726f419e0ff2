/*
 * Stand-in for org.hid4java.HidDevice (hid4java 0.8.0): 64-byte reports of the emulated device
 * (devicestub.EmulatedDevice). write sends one output report (the message, zero padded to 64
 * bytes); read returns the next input report, or 0 at once when none is pending (the emulated
 * device answers synchronously, so waiting would bring nothing).
 */
package org.hid4java;

import devicestub.EmulatedDevice;

import java.util.Arrays;

public class HidDevice {

    private EmulatedDevice dev = null;
    private String lastError = null;

    HidDevice() {
    }

    public boolean open() {
        dev = EmulatedDevice.get();
        return true;
    }

    public void close() {
        dev = null;
    }

    public int write(byte[] message, int packetLength, byte reportId) {
        if (dev == null) {
            throw new IllegalStateException("Device has not been opened");
        }
        byte[] report = new byte[64];
        System.arraycopy(message, 0, report, 0, Math.min(64, Math.min(packetLength, message.length)));
        try {
            dev.write(report);
        } catch (Exception e) {
            lastError = e.getMessage();
            return -1;
        }
        return packetLength + 1;
    }

    public int read(byte[] data, int timeoutMillis) {
        if (dev == null) {
            throw new IllegalStateException("Device has not been opened");
        }
        byte[] report = dev.read();
        if (report == null) {
            return 0;
        }
        int n = Math.min(data.length, 64);
        System.arraycopy(Arrays.copyOf(report, 64), 0, data, 0, n);
        return n;
    }

    public String getLastErrorMessage() {
        return lastError;
    }
}
