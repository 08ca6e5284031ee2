/*
 * Service that, when bound or started with extras carrying a Messenger under hhh and an int under
 * ppp, waits one second and passes both to the native ____ method. The native library loads when
 * the class initializes, before either entry point can run. A bind without the Messenger returns
 * null so the binding fails; a start returns START_NOT_STICKY and stops itself after the native
 * call.
 */
package com.privofen.appsealing;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Messenger;

public class AppSealingIPService extends Service
{
    static
    {
        System.loadLibrary("covault-appsec");
    }

    private Messenger messenger = null;

    private static native void ____(Messenger messenger, int ppp);

    public AppSealingIPService() {}

    @Override
    public IBinder onBind(Intent intent)
    {
        if(intent == null || intent.getExtras() == null) return null;

        // getInt yields 0 when ppp is absent.
        int ppp = intent.getExtras().getInt("ppp");
        messenger = intent.getExtras().getParcelable("hhh");
        if(messenger == null)
        {
            return null;
        }
        else
        {
            try
            {
                // onBind runs on the main thread, so this second-long sleep blocks it.
                Thread.sleep(1000);
                ____(messenger, ppp);
            }catch(Exception ignore){}

            return new AppSealingIPServiceBinder();
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent == null || intent.getExtras() == null) return Service.START_NOT_STICKY;

        int ppp = intent.getExtras().getInt("ppp");
        messenger = intent.getExtras().getParcelable("hhh");

        if(messenger != null)
        {
            try
            {
                Thread.sleep(1000);
                ____(messenger, ppp);
            } catch (Exception e){
                e.printStackTrace();
            }

            stopSelf();
            return Service.START_NOT_STICKY;
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Gives same-process clients the service instance.
     */
    class AppSealingIPServiceBinder extends Binder
    {
        AppSealingIPService getService()
        {
            return AppSealingIPService.this;
        }
    }
}
