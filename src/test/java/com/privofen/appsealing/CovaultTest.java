/*
 * Robolectric tests of Covault. One sets build fields and the secure Android id, then collects
 * each tag and value handed to the callback in call order. The other checks the log lines from
 * library loading.
 */
package com.privofen.appsealing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CovaultTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setDeviceInfosHandsEachInfoToCallbackEndingWithLastData() {
        ShadowBuild.setHardware("hardware-x");
        ShadowBuild.setProduct("product-y");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "raw-id");
        Map<String, String> infos = new LinkedHashMap<>();

        Covault.setDeviceInfos(app, infos::put);

        assertEquals("hardware-x", infos.get("ENV_HARDWARE"));
        assertEquals("product-y", infos.get("ENV_PRODUCT"));
        assertEquals("com.privofen.appsealing", infos.get("PACKAGENAME"));
        assertEquals("raw-id", infos.get("ANDROID_RAW_ID"));
        // ANDROID_ID and DEVICEID are both expected as the name-based UUID of the raw id's bytes,
        // in upper case.
        String hashed = UUID.nameUUIDFromBytes("raw-id".getBytes()).toString().toUpperCase();
        assertEquals(hashed, infos.get("ANDROID_ID"));
        assertEquals(hashed, infos.get("DEVICEID"));
        List<String> keys = new ArrayList<>(infos.keySet());
        // The LinkedHashMap keeps call order, so LAST_DATA must be the final call and carry
        // "DONE".
        assertEquals("LAST_DATA", keys.get(keys.size() - 1));
        assertEquals("DONE", infos.get("LAST_DATA"));
    }

    @Test
    public void loadLibraryRunsNativeStepWithItsName() {
        ShadowLog.clear();
        Covault.loadLibrary("covault-appsec");
        assertTrue(Covault.loadLibraryStatic("covault-appsec"));

        // loadLibrary logs the given name, while loadLibraryStatic returns true and logs "il2cpp"
        // whatever name it is given.
        assertEquals(List.of("[NATIVE] nativeLoadLibrary covault-appsec", "[NATIVE] nativeLoadLibrary il2cpp"),
                ShadowLog.getLogsForTag("AppSealing").stream().map(item -> item.msg).collect(Collectors.toList()));
    }
}
