/* Stand-in for the card reader SDK's DeviceInfo: what a reader says about itself. */
package com.magtek.mobile.android.mtusdk;

public class DeviceInfo {
    private final String name;

    public DeviceInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
