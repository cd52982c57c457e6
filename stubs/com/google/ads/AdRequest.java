// Stand-in for the old ad SDK's AdRequest (no registry here serves that SDK): it only keeps the
// test devices that the caller names. Nothing is sent anywhere.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
    public static final String TEST_EMULATOR = "emulator";

    private final Set<String> testDevices = new HashSet<String>();

    public void addTestDevice(String device) {
        testDevices.add(device);
    }
}
