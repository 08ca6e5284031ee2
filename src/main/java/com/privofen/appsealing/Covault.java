/*
 * Loads native libraries, with a native step run first, and ends the process when loading throws.
 * Before exiting it writes a report file, named by the current time, under the app's data
 * directory. It also gathers device, build and app identity values and passes each one as a
 * key/value pair to a callback supplied by the caller. A final LAST_DATA entry closes the
 * sequence. Report writing and each device value are guarded separately, so one failure does not
 * stop the rest.
 */
package com.privofen.appsealing;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public final class Covault {
    /**
     * Error code written into the report when either load call throws.
     */
    private static final int INKA_ERROR_FAILED_NATIVE_LOAD_LIBRARY = 70034;

    private Covault() {
    }
    public static native void $_______(Context context, int debugging_key);
    public static native void $________(Context context) ;
    public static native void nativeSetDeviceInfo(String tag, String value) ;

    /**
     * _name goes to nativeLoadLibrary and then libName goes to System.loadLibrary. If either one
     * throws, err takes the exception message, a report is written, and the process exits with -1
     * after two seconds. On success it returns true.
     */
    private static final boolean _loadLibrary(String _name, String libName) {
        String err = "";

        try {
            Covault.nativeLoadLibrary(_name);
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError e){
            err = e.getLocalizedMessage();
        } catch (Exception e){
            err = e.getLocalizedMessage();
        }

        if (err != "") {
            Covault.createHackingReport(INKA_ERROR_FAILED_NATIVE_LOAD_LIBRARY, err);

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }

            System.exit(-1);
        }

        return true;
    }

    /**
     * Writes one ".hkr" file into Sealing_reports, next to the app's files directory. If no
     * Context can be found, nothing is written, and every exception is swallowed.
     */
    private static void createHackingReport(int code, String err_msg) {
        FileOutputStream o = null;

        Context c = AppSealingApplication.getContext();
        // Falls back to the overload taking null when the no-argument getter returns nothing.
        if ( c == null ) c = AppSealingApplication.getContext(null);

        if ( c != null ) {
            try {
                File dir = new File(c.getFilesDir().getParentFile(), "Sealing_reports");
                if ( !dir.exists() )
                    dir.mkdirs();

                // "aa" adds the AM/PM marker and "hh" is the 12-hour clock, so 14:05:09 ends in
                // "PM020509". Two reports in the same second share a file name, and the later one
                // overwrites the earlier.
                String createdTime = new SimpleDateFormat("yyyy-MM-ddaahhmmss", new Locale("en", "US")).format(new Date());
                String packageName = c.getPackageName();

                File reportFile = new File(dir, createdTime + ".hkr");
                // "%%" prints a literal "%", so fields look like "ErrCode$%^70034|*|msg$%^…", with
                // "|*|" between fields.
                String report = String.format("ErrCode$%%^%d|*|msg$%%^%s|*|PACKAGENAME$%%^%s|*|createdTime$%%^%s", code, err_msg, packageName, createdTime);

                o = new FileOutputStream(reportFile);
                o.write(report.getBytes());
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } catch (Exception e) {
            } finally {
                // Closing in finally releases the stream even when write throws.
                if ( o != null ) {
                    try {
                        o.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

    }

    /**
     * The same name is used for both the native step and System.loadLibrary.
     */
    public static final void loadLibrary(final String libName){
        _loadLibrary(libName, libName);
    }

    /**
     * The native step always gets "il2cpp", whatever libName is.
     */
    public static final boolean loadLibraryStatic(final String libName) {
        return _loadLibrary("il2cpp", libName);
    }
    private static native void nativeLoadLibrary(final String libName);

    /**
     * Locking on the class keeps concurrent calls from mixing their key sequences in the
     * callbacks. Each key has its own try, so a failed lookup or callback skips only that key.
     */
    public static final void setDeviceInfos(Context context, NativeSetDeviceInfo callback){
        synchronized (Covault.class) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // This value is sent as ANDROID_ID and DEVICEID only if reading the setting throws. A
            // null result is sent as null.
            String uniqueId = "00000000-0000-0000-0000-000000000000";
            Locale locale = Locale.getDefault();

            try{ callback.setDeviceInfo("COUNTRY", telephonyManager.getNetworkCountryIso()); }catch(Exception e){ }
            try{ callback.setDeviceInfo("LOCALE", locale.toString()); }catch(Exception e){ }
            try{ callback.setDeviceInfo("PACKAGENAME", context.getPackageName()); }catch(Exception e){ }
            try{ callback.setDeviceInfo("APP_VERSION_NAME", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName); }catch(Exception e){ }
            try{
                // getLongVersionCode exists from API 28; older releases use the int versionCode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    callback.setDeviceInfo("APP_VERSION_CODE", String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode()));
                } else {
                    callback.setDeviceInfo("APP_VERSION_CODE", String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
                }
            }catch(Exception e){ }
            try{ callback.setDeviceInfo("OSVERSION", Build.VERSION.RELEASE); }catch(Exception e){ }
            try{ callback.setDeviceInfo("MODEL", Build.MODEL.toUpperCase()); }catch(Exception e){ }
            try{
                uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if ( uniqueId != null ) {
                    try{ callback.setDeviceInfo("ANDROID_RAW_ID", uniqueId); }catch(Exception e){ }
                    // The raw ID is sent first. It is then replaced by an uppercase name-based
                    // (MD5) UUID of its bytes, which is used for both keys below.
                    uniqueId = UUID.nameUUIDFromBytes(uniqueId.getBytes()).toString().toUpperCase();
                }
            }catch(Exception e){ }
            try{ callback.setDeviceInfo("ANDROID_ID", uniqueId);}catch(Exception e){ }
            try{ callback.setDeviceInfo("DEVICEID", uniqueId);}catch(Exception e){ }
            try{ callback.setDeviceInfo("SDK_INT", String.valueOf(Build.VERSION.SDK_INT)); }catch(Exception e){ }
            try{ callback.setDeviceInfo("ENV_DEVICE", Build.DEVICE); }catch(Exception e){ }
            try{ callback.setDeviceInfo("ENV_HARDWARE", Build.HARDWARE); }catch(Exception e){ }
            try{ callback.setDeviceInfo("ENV_PRODUCT", Build.PRODUCT); }catch(Exception e){ }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // SUPPORTED_ABIS exists from API 21 and lists ABIs in preference order. Older
                // releases use CPU_ABI and CPU_ABI2.
                String supportAbis[] = Build.SUPPORTED_ABIS;
                String abi = "unknown";
                if (supportAbis.length > 0 && supportAbis[0] != null) abi = supportAbis[0];
                try{ callback.setDeviceInfo("ENV_CPU_ABI", abi); }catch(Exception e){ }
                // devices with a single supported ABI have no second entry
                String abi2 = "unknown";
                if (supportAbis.length > 1 && supportAbis[1] != null) abi2 = supportAbis[1];
                try{ callback.setDeviceInfo("ENV_CPU_ABI2", abi2); }catch(Exception e){ }
            }
            else{
                try{ callback.setDeviceInfo("ENV_CPU_ABI", Build.CPU_ABI); }catch(Exception e){ }
                try{ callback.setDeviceInfo("ENV_CPU_ABI2", Build.CPU_ABI2); }catch(Exception e){ }
            }
            // Hashes the current millisecond count, so the value changes between calls unless two
            // calls land in the same millisecond.
            try{ callback.setDeviceInfo("GUID", UUID.nameUUIDFromBytes(String.valueOf(System.currentTimeMillis()).getBytes()).toString()); }catch(Exception e){ }

            // This call is outside any try, so an exception from the callback reaches the caller.
            callback.setDeviceInfo("LAST_DATA", "DONE");
        }

    }

    /**
     * Joins the elements with ", ", so {"a","b"} gives "a, b". An empty first element leaves ret
     * empty, so the next element replaces it: {"", "b"} gives "b". A null array throws inside the
     * try and returns "".
     */
    private static String stringArray2string(String[] StringArray){
        String ret = "";
        try{
            for (String i:StringArray) {
                if(ret.length() >=1){
                    ret += ", " + i;
                } else {
                    ret = i;
                }
            }
        }catch(Exception e){

        }
        return ret;
    }
}
