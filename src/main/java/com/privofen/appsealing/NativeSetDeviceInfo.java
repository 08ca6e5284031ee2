package com.privofen.appsealing;

/**
 * Receives the device infos that Covault.setDeviceInfos gathers, one tag and value at a time.
 */
public interface NativeSetDeviceInfo {
    void setDeviceInfo(String tag, String value);
}
