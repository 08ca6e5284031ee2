/*
 * Robolectric tests of AppSealingApplication's start and helpers, checked through log lines under
 * the tag "AppSealing", files in the app's folders, system properties and shadow system services.
 * Each restart uses TestSupport.startAgain on the same base context. Some checks poll with
 * TestSupport.await because the app does that work on its own threads.
 */
package com.privofen.appsealing;

import static com.privofen.appsealing.TestSupport.await;
import static com.privofen.appsealing.TestSupport.logged;
import static com.privofen.appsealing.TestSupport.startAgain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppSealingApplicationTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Built by Robolectric from the manifest; the first test asserts that it is an
     * AppSealingApplication, which the casts in later tests rely on.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowActivityManager activityManager() {
        return shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
    }

    /**
     * Creates missing parent folders and fails the test if the file already exists, so leftovers
     * from an earlier step cannot pass a check.
     */
    private static File touch(File folder, String name) throws Exception {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void startInMainProcessRunsNativesCleansDoneDumpsAndSetsProperties() throws Exception {
        assertTrue(app instanceof AppSealingApplication);
        // The start has already run when the runner created the app; these lines show that the
        // device infos reached their final LAST_DATA entry.
        assertTrue(logged("[NATIVE] nativeSetDeviceInfo LAST_DATA=DONE"));
        // No dump files exist at first start, so no report path is passed on.
        assertTrue(logged("[NATIVE] ______ reportPath=null"));
        assertTrue(logged("[NATIVE] ___ process=com_privofen_appsealing"));
        assertTrue(logged("[NATIVE] ____ base=set"));
        assertSame(app, app.getApplicationContext());
        assertSame(app, AppSealingApplication.getContext(null));
        assertSame(app.getBaseContext(), AppSealingApplication.getContext());

        // The reports folder sits beside the files folder, under the app's data folder.
        File reports = new File(app.getFilesDir().getParentFile(), "Sealing_reports");
        File done = touch(reports, "x.dmp.done");
        File pending = touch(reports, "y.dmp");
        String property = app.getPackageName() + "_process";
        System.clearProperty(property);
        // After a restart the ".dmp.done" file must be gone while the plain ".dmp" stays. The
        // process property stays unset when no report set is found.
        startAgain();
        assertFalse(done.exists());
        assertTrue(pending.exists());
        assertNull(System.getProperty(property));

        // A ".dmp", ".device_info" and ".maps" with the same base name make a complete set; the
        // restart must report the ".maps" path and set both properties.
        touch(app.getFilesDir(), "crash.dmp");
        touch(app.getFilesDir(), "crash.device_info");
        File maps = touch(app.getFilesDir(), "crash.maps");
        startAgain();
        assertTrue(logged("[NATIVE] ______ reportPath=" + maps.getAbsolutePath()));
        assertEquals("com_privofen_appsealing", System.getProperty(property));
        assertTrue(System.getProperty(app.getPackageName() + "_vm").length() > 0);
    }

    @Test
    public void startInServiceProcessReturnsBeforeNativeStart() {
        for (String process : new String[] { ":report_service", ":ip_service" }) {
            // The shadow activity manager reports the current pid under the service process's
            // name.
            activityManager().setProcesses(List.of(new RunningAppProcessInfo(app.getPackageName() + process, Process.myPid(), null)));
            ShadowLog.clear();
            startAgain().onCreate();
            // Each service process must return before logging anything under the tag.
            assertEquals(process, List.of(), ShadowLog.getLogsForTag("AppSealing"));
        }
    }

    @Test
    public void activityStartAsksForReportServiceAndRootedDeviceCallsBbb() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        // The service request is made on the app's own thread, so the test polls for it.
        Intent intent = await(() -> shadowOf(app).getNextStartedService());
        assertEquals(AppSealingService.class.getName(), intent.getComponent().getClassName());
        assertEquals("controller", intent.getAction());
        assertFalse(logged("[NATIVE] bbb"));

        // Build tags that include "test-keys" must lead to the "bbb" call after an activity
        // starts.
        ShadowBuild.setTags("release-keys,test-keys");
        startAgain();
        Robolectric.buildActivity(Activity.class).setup();
        await(() -> logged("[NATIVE] bbb context=set") ? true : null);
    }

    @Test
    public void isServiceRunningFollowsReportServiceProcessAndFailsClosed() {
        AppSealingApplication sealing = (AppSealingApplication) app;
        // With no process list set, the report service counts as not running.
        assertFalse(sealing.IsServiceRunning());

        RunningAppProcessInfo main = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        activityManager().setProcesses(Arrays.asList(main, new RunningAppProcessInfo(app.getPackageName() + ":report_service", 4242, null)));
        assertTrue(sealing.IsServiceRunning());

        // A process entry with a null name makes the check answer true and show the closing toast.
        activityManager().setProcesses(List.of(new RunningAppProcessInfo(null, 4242, null)));
        assertTrue(sealing.IsServiceRunning());
        assertEquals("Abnormal environment detected. The APP will be closed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void findBinaryLibsInFolderPrefersMapsAndClearsIncompleteSets() throws Exception {
        File complete = temp.newFolder("complete");
        touch(complete, "a.dmp");
        touch(complete, "a.device_info");
        File binaryLibs = touch(complete, "a.binary_libs");
        File maps = touch(complete, "a.maps");
        // The ".maps" file is preferred over ".binary_libs"; once it is deleted, ".binary_libs" is
        // returned.
        assertEquals(maps.getAbsolutePath(), AppSealingApplication.findBinaryLibsInFolder(complete.getPath()));
        assertTrue(maps.delete());
        assertEquals(binaryLibs.getAbsolutePath(), AppSealingApplication.findBinaryLibsInFolder(complete.getPath()));

        File incomplete = temp.newFolder("incomplete");
        File dump = touch(incomplete, "inner/b.dmp");
        touch(incomplete, "inner/b.maps");
        // A ".dmp" without its ".device_info" gives "", and the subfolder holding the set is
        // removed.
        assertEquals("", AppSealingApplication.findBinaryLibsInFolder(incomplete.getPath()));
        assertFalse(dump.getParentFile().exists());

        assertEquals("", AppSealingApplication.findBinaryLibsInFolder(new File(temp.getRoot(), "missing").getPath()));
    }

    @Test
    public void getDexClassLoaderGivesLoaderForPath() throws Exception {
        assertNotNull(AppSealingApplication.getDexClassLoader(temp.newFile("payload.jar").getPath()));
    }

    @Test
    public void joinArraysJoinsInOrderAndRefusesOtherComponentTypes() {
        assertArrayEquals(new String[] { "a", "b", "c" }, (String[]) AppSealingApplication.joinArrays(new String[] { "a" }, new String[] { "b", "c" }));
        assertArrayEquals(new int[] { 1, 2, 3 }, (int[]) AppSealingApplication.joinArrays(new int[] { 1, 2 }, new int[] { 3 }));
        // Arrays whose component types differ must throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AppSealingApplication.joinArrays(new String[0], new Object[0]));
    }

    @Test
    public void showToastShowsTestVersionToast() {
        AppSealingApplication.show_Toast(app);
        // The toast is posted to the main looper, so that looper is idled before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
