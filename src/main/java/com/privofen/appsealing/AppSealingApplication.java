/*
 * Loads a native library from the Application's attachBaseContext and branches on which process of
 * the package it is running in. It reads the process name, skips most work in the :report_service
 * and :ip_service processes, deletes finished dump files, looks for leftover dump artifacts and
 * hands their path to native code, then runs the native initializer ___. The string ___ returns
 * either sets the shared static flag rooting_emulator_checked or is split into system properties.
 * A background runnable starts the report service and polls that flag. On API 25 and below it is
 * started directly; on API 26 and up it is started on each activity start. The remaining static
 * helpers build class loaders, join arrays, decode a binary XML zip entry and show a repeating
 * toast.
 */
package com.privofen.appsealing;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privofen.appsealing.org.xmlpull.v1.AXMLPrinter;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.List;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AppSealingApplication extends Application
{
    /**
     * Process identity flags filled in by attachBaseContext; currentProcessName is later rewritten
     * with underscores and also names the dex cache folder used by getDexClassLoader.
     */
    private static String currentProcessName = "";
    private static String manifestProcessName = "";
    private static boolean isMainProcess = false;
    private static boolean isReportServiceProcess = false;
    private static boolean isIpServiceProcess = false;

    /**
     * Not assigned in this class, yet attachBaseContext calls a method on it on API 26 and up, so
     * it must be set before that branch runs; getContext(Object) and getApplicationContext return
     * it.
     */
    public static Application appApplication;

    private HandlerThread handlerThread = null;

    private static String _param = "";
    public static native String ___(Context base, AppSealingApplication appApplication, ClassLoader classLoader, AssetManager assetManager, String processname, String vmVersion, boolean is_main_process);

    public static native void ______(Context base, AssetManager assetManager, String reportPath);
    public static native void ____(Context base);
    public static native String _initialize(Context base, AppSealingApplication appApplication, ClassLoader classLoader, AssetManager assetManager, String processname, String vmVersion, boolean is_main_process);
    public static native void ccc();
    public native void bbb(Context _context);

    /**
     * Walks the folder tree depth-first with an explicit stack, looking for a .dmp file whose
     * .device_info sibling exists together with a .maps or .binary_libs file of the same base
     * name, and the .maps path wins. For example crash.dmp with crash.device_info and crash.maps
     * returns the crash.maps path. Returns the empty string when nothing qualifies or the root is
     * not a directory.
     */
    public static String findBinaryLibsInFolder(String folderPath)
    {
        File folderFile = new File(folderPath);
        if(!folderFile.exists() || !folderFile.isDirectory()) return "";

        Stack<File> stack = new Stack<>();
        stack.push(folderFile);

        while (!stack.isEmpty())
        {
            // Any exception while scanning one folder is swallowed and the walk continues with the
            // next folder on the stack.
            try
            {
                File tempFolder = stack.pop();
                File[] tempListFiles = tempFolder.listFiles();
                // listFiles gives null for an unreadable folder, so that folder is skipped.
                if(tempListFiles == null) continue;

                for (File tempFile : tempListFiles)
                {
                    if(tempFile.isDirectory())
                    {
                        stack.push(tempFile);
                    }
                    else if(tempFile.getAbsolutePath().endsWith(".dmp"))
                    {
                        File mapFile = new File(tempFile.getAbsolutePath().replace(".dmp", ".maps"));
                        File binaryFile = new File(tempFile.getAbsolutePath().replace(".dmp", ".binary_libs"));
                        File deviceFile = new File(tempFile.getAbsolutePath().replace(".dmp", ".device_info"));

                        boolean isOK = true;
                        if(!deviceFile.exists()) isOK = false;
                        if(!binaryFile.exists() && !mapFile.exists()) isOK = false;

                        if(isOK)
                        {
                            if(mapFile.exists()) return mapFile.getAbsolutePath();
                            else return binaryFile.getAbsolutePath();
                        }
                        else
                        {
                            // A .dmp without its companions deletes every entry listed in its
                            // folder, before and after it, then the folder itself, and stops
                            // scanning that folder; File.delete does not recurse, so subfolders
                            // and the folder go only if already empty.
                            for (File interFile : tempListFiles)
                            {
                                interFile.delete();
                            }

                            tempFile.getParentFile().delete();
                            break;
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }
        }

        return "";
    }

    /**
     * Context from attachBaseContext; getContext returns null until then.
     */
    private static Context _base = null;
    public static Context getContext()
    {
        return _base;
    }

    /**
     * The argument is ignored.
     */
    public static Context getContext(Object obj)
    {
        return appApplication;
    }

    /**
     * Loads the given jar or apk with the app class loader as parent. Optimized output goes under
     * cacheDir/<process name> and native libraries come from the private payload_lib directory,
     * which getDir names app_payload_lib on disk. Falls back to appApplication while _base is
     * null; any failure, including both contexts being null, yields null.
     */
    public static DexClassLoader getDexClassLoader(String jarPath)
    {
        try
        {
            Context context = getContext();
            if(context == null) context = getContext(null);

            String dexDirPath = context.getCacheDir().getAbsolutePath() + "/" + currentProcessName;

            String libDirPath = context.getDir("payload_lib", Context.MODE_PRIVATE).getAbsolutePath();

            return new DexClassLoader(jarPath, dexDirPath, libDirPath, context.getClassLoader());
        }
        catch (Exception e) { }

        return null;
    }

    /**
     * Matches this pid against the running process list to get the current name, then reads the
     * default process name from the manifest. A SecurityException marks the process as the
     * ip_service one; other failures leave the names unset.
     */
    private void getProcessName(Context base)
    {
        try
        {
            int pid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses())
            {
                if (process.pid == pid) currentProcessName = process.processName;
            }

            PackageInfo packageInfo = base.getPackageManager().getPackageInfo(base.getPackageName(), 0);
            manifestProcessName = packageInfo.applicationInfo.processName;
        }
        catch(SecurityException se)
        {
            isIpServiceProcess = true;
        }
        catch (Exception e) { }
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);

        getProcessName(base);
        // With an empty name the flags keep their prior values, so isIpServiceProcess may already
        // be true from a SecurityException.
        if(!currentProcessName.isEmpty())
        {
            // The main process has the package name or the manifest's application process name,
            // e.g. com.example.app when no custom process is declared.
            isMainProcess = (currentProcessName.equals(base.getPackageName()) || currentProcessName.equals(manifestProcessName));
            isReportServiceProcess = currentProcessName.equals(base.getPackageName() + ":report_service");
            isIpServiceProcess = currentProcessName.equals(base.getPackageName() + ":ip_service");
        }

        _base = base;

        // Both service processes stop here with _base set, so getContext works there, but the
        // native library is not loaded by this method.
        if(isReportServiceProcess || isIpServiceProcess) return;

        // remove report files marked as done
        try
        {
            // Sealing_reports sits beside files/ in the app data directory; a missing listing
            // throws and is ignored.
            File filesDir = getFilesDir();
            File oldDumpParentDir = new File(filesDir.getAbsoluteFile().getParentFile(), "Sealing_reports");
            if(oldDumpParentDir.exists())
            {
                for (File oldDumpFile : oldDumpParentDir.listFiles())
                {
                    if(oldDumpFile.getName().endsWith("dmp.done"))
                    {
                        oldDumpFile.delete();
                    }
                }
            }
        }
        catch (Exception e) {}

        Log.d("AppSealing", "[JAVA] AppSealingLoader ...........................................");

        // Must precede setDeviceInfos and every native method declared here, which otherwise fail
        // with UnsatisfiedLinkError.
        System.loadLibrary("covault-appsec");

        // The callback forwards each tag and value pair unchanged to Covault.nativeSetDeviceInfo.
        Covault.setDeviceInfos(base, new NativeSetDeviceInfo() {

            @Override
            public void setDeviceInfo(String tag, String value) {
                Covault.nativeSetDeviceInfo(tag, value);
            }
        });

        // Stays empty if getFilesDir throws; findBinaryLibsInFolder then returns empty, since an
        // empty path does not exist.
        String dumpFilePath = "";
        try
        {
            File filesDir = getFilesDir();
            dumpFilePath = filesDir.getAbsolutePath();
        }
        catch (Exception e) {}

        String mapFilePath = findBinaryLibsInFolder(dumpFilePath);

        // Here the thread starts before ___ runs, which is why the runnable first waits for
        // rooting_emulator_checked to leave -1.
        if(Build.VERSION.SDK_INT <= 25)
        {
            try
            {
                Thread serviceThread = new Thread(new startReportServiceRunnable());
                serviceThread.start();
            }
            catch (Exception e) {}
        }

        // An empty search result is passed as null.
        ______(this, getAssets(), mapFilePath.isEmpty() ? null : mapFilePath);

        // Separators become underscores, e.g. com.example.app:remote becomes
        // com_example_app_remote, before the name reaches ___ and the dex cache path.
        currentProcessName = currentProcessName.replace('.','_');
        currentProcessName = currentProcessName.replace(':','_');
        currentProcessName = currentProcessName.replace(' ','_');

        // A null result counts as a failed check; any other value, even empty, counts as passed.
        String param = ___(this, this, AppSealingApplication.class.getClassLoader(), getAssets(), currentProcessName, System.getProperty("java.vm.version"), isMainProcess);

        if(isMainProcess)
        {
            // Publishes the outcome to waiting runnables: 0 passed, 1 failed. Only the main
            // process sets it.
            rooting_emulator_checked = 0;
            boolean isRooting = false;
            if(param == null)
            {
                isRooting = true;
                rooting_emulator_checked = 1;
            }

            // On old APIs a failure calls bbb and skips the rest; on API 26 and up the runnable
            // started from an activity start calls bbb instead.
            if(isRooting && Build.VERSION.SDK_INT <= 25)
            {
                bbb(base);
                return;
            }

            if(Build.VERSION.SDK_INT >= 26)
            {
                appApplication.registerActivityLifecycleCallbacks(new SMCallback());
            }

            // Only a result longer than 40 characters, and only when dump artifacts were found, is
            // parsed as comma pairs separated by semicolons. Each pair becomes a system property
            // prefixed by the package name, e.g. a,1;b,2 in com.x sets com.x_a=1 and com.x_b=2.
            // Pairs without exactly one comma are skipped.
            if (param != null && !param.isEmpty() && param.length() > 40 && mapFilePath != null && !mapFilePath.isEmpty())
            {
                String[] inputs = param.split(";");

                if (inputs != null)
                {
                    for (String input : inputs)
                    {
                        String[] keyValue = input.split(",");
                        if (keyValue == null || keyValue.length != 2) continue;

                        String packageName = base.getPackageName();
                        System.setProperty(packageName + "_" + keyValue[0], keyValue[1]);
                    }
                }
            }

            try
            {
                // Release 4.4.2 gives major 4 and a 100 ms pause; 10 has no dot, gives 10 and no
                // pause. A non-numeric prefix throws and is ignored.
                String release = Build.VERSION.RELEASE;
                int dotIndex = release.indexOf('.');
                int majorVersion = Integer.parseInt(dotIndex < 0 ? release : release.substring(0, dotIndex));
                if (majorVersion < 5)
                {
                    Thread.sleep(100);
                }
            }
            catch (Exception e) {}
        }
    }

    /**
     * Always run on a fresh thread, so the sleeps below never block the caller.
     */
    class startReportServiceRunnable implements Runnable
    {
        private void runReportService()
        {
            synchronized(this)
            {
                // Returns early when the :report_service process already runs or its state cannot
                // be read.
                if(IsServiceRunning()) return;

                try
                {
                    Intent serviceIntent = new Intent();
                    serviceIntent.setClass(_base, AppSealingService.class);
                    serviceIntent.setFlags(Service.START_STICKY);
                    serviceIntent.setAction("controller");

                    try
                    {
                        // Background start limits on newer APIs throw IllegalStateException, which
                        // is ignored so the wait below still runs.
                        _base.startService(serviceIntent);
                    }catch(IllegalStateException e) {}

                    // Polls every 10 ms until attachBaseContext publishes the flag. A value of 1
                    // calls bbb once and ends the wait. Otherwise it rechecks every 5 seconds and
                    // gives up after four rounds, about 20 seconds.
                    int rooting_emulator_wait = 0;
                    for(;;)
                    {
                        while(rooting_emulator_checked < 0) Thread.sleep(10);
                        if(rooting_emulator_checked > 0)
                        {
                            bbb(_base);
                            break;
                        }

                        Thread.sleep(5000);

                        rooting_emulator_wait++;
                        if(rooting_emulator_wait >= 4) break;
                    }

                    return;
                }
                catch (Exception e)
                {
                }
            }
        }

        @Override
        public void run() { runReportService(); }
    }

    /**
     * Registered only on API 26 and up; each activity start spawns another runnable, and each
     * returns early if the service process already exists.
     */
    class SMCallback implements ActivityLifecycleCallbacks
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity)
        {
            try
            {
                Thread serviceThread = new Thread(new startReportServiceRunnable());
                serviceThread.start();
            }
            catch(Exception e) {}
        }

        @Override
        public void onActivityResumed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    }

    /**
     * -1 until attachBaseContext evaluates ___ in the main process.
     */
    private static int rooting_emulator_checked = -1;
    private static boolean run_ipService = false;
    @Override
    public void onCreate()
    {
        // Service processes skip the native startup call; in other processes an exception from
        // ____ ends the process with System.exit(0).
        if(isReportServiceProcess || isIpServiceProcess) return;

        try
        {
            ____(_base);
        }
        catch (Exception e)
        {
            System.exit(0);
        }
    }

    /**
     * Looks for a running process named <package>:report_service. If the activity manager or the
     * process list is missing, it shows a warning toast and reports true so no start is attempted.
     */
    public boolean IsServiceRunning()
    {
        boolean isServiceRunning = false;
        try
        {
            ActivityManager am = (ActivityManager)_base.getSystemService(Context.ACTIVITY_SERVICE);
            if(am == null) throw new Exception("am == null");

            String tagRunning = String.format("%s:%s", _base.getPackageName(), "report_service");

            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            if(list == null) throw new Exception("list == null");

            for(ActivityManager.RunningAppProcessInfo info: list)
            {
                if(info.processName.equals(tagRunning))
                {
                    isServiceRunning = true;
                    break;
                }
            }
        }
        catch(Exception err0)
        {

            try{
                Toast.makeText(_base, "Abnormal environment detected. The APP will be closed.", Toast.LENGTH_LONG).show();
            }catch(Error | Exception ignore){}

            isServiceRunning = true;
        }

        return isServiceRunning;
    }

    /**
     * Declared final so subclasses cannot bypass returning appApplication once it is set.
     */
    @Override
    public final Context getApplicationContext()
    {
        if(appApplication != null) return appApplication;
        else return super.getApplicationContext();
    }

    /**
     * Concatenates two arrays of the same component type into a new one in order, e.g. int[]{1,2}
     * and int[]{3} give int[]{1,2,3}. Different component types, even String[] with Object[],
     * throw IllegalArgumentException. Array.get and Array.set box and unbox primitive elements.
     */
    public static Object joinArrays(Object arr1, Object arr2)
    {
        Class<?> cls1 = arr1.getClass().getComponentType();
        Class<?> cls2 = arr2.getClass().getComponentType();
        if(cls1 != cls2) throw new IllegalArgumentException();

        int len1 = Array.getLength(arr1);
        int len2 = Array.getLength(arr2);

        Object arr = Array.newInstance(cls1, len1+len2);

        int index = 0;
        for(int i=0; i<len1; i++)
        {
            Array.set(arr, index++, Array.get(arr1, i));
        }

        for(int i=0; i<len2; i++)
        {
            Array.set(arr, index++, Array.get(arr2, i));
        }

        return arr;
    }

    // Decodes the binary XML entry with the given name from a zip archive.
    public static String getXmlData(String path, String keyword)
    {
        // Only an entry whose name equals keyword exactly is read; null results when none matches,
        // the archive cannot be opened, or reading throws an IOException.
        String ret = null;

        ZipFile zipFile = null;
        InputStream in = null;
        ByteArrayOutputStream out = null;

        try
        {
            zipFile = new ZipFile(new File(path));
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;

                if(entry.getName().compareTo(keyword) != 0) continue;

                // Presized from the entry's declared uncompressed size; the stream grows if more
                // bytes arrive.
                out = new ByteArrayOutputStream((int) entry.getSize());

                byte[] buffer = new byte[10240];
                int count;

                in = zipFile.getInputStream(entry);
                while ((count = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, count);
                }
                in.close();
                in = null;

                if(out != null)
                {
                    // The first match's bytes go to AXMLPrinter.run, whose string is returned, and
                    // the scan stops.
                    ret = AXMLPrinter.run(out.toByteArray());
                    out.close();
                    out = null;
                    break;
                }
            }
        }
        catch (IOException e)
        {}
        finally
        {
            // Closes anything left open when an exception cut the loop short.
            try { if(in != null) in.close(); } catch (IOException ignore) {}
            try { if(out != null) out.close(); } catch (IOException ignore) {}
            try { if(zipFile != null) zipFile.close(); } catch (IOException ignore) {}
        }

        return ret;
    }

    /**
     * Every 6 seconds for 1,000,000 ms, about 167 ticks over roughly 16.7 minutes, shows a long
     * toast with white 20sp text on black, placed at the top with an x offset of -600.
     * CountDownTimer posts through a Handler, so the caller needs a Looper thread such as the main
     * thread.
     */
    public static void show_Toast(final Context _context)
    {
        new CountDownTimer(1000000, 6000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                try
                {
                    LinearLayout toastLayout = new LinearLayout(_context);
                    TextView toastTextView = new TextView(_context);
                    toastTextView.setTextColor(Color.WHITE);
                    toastTextView.setTextSize(20);
                    toastTextView.setBackgroundColor(Color.BLACK);
                    toastTextView.setGravity(Gravity.CENTER_VERTICAL);
                    toastTextView.setText("Appsealing Test Version.");
                    toastLayout.addView(toastTextView);
                    Toast toast = new Toast(_context);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(toastLayout);
                    toast.setGravity(Gravity.TOP, -600, 0);
                    toast.show();
                }
                catch(Exception e) { }
            }

            @Override
            public void onFinish() {}
        }.start();
    }
}
