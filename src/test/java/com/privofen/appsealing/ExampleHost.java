package com.privofen.appsealing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part, started with `mvn -B test -Dtest=ExampleHost`: Robolectric creates
 * AppSealingApplication from the manifest; this starts an Activity, starts the report service from
 * the intent the app asks for, binds the IP service and prints its reply, the decoded manifest and
 * the native calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Activity.class).setup();

        Intent reportIntent = TestSupport.await(() -> shadowOf(app).getNextStartedService());
        Robolectric.buildService(AppSealingService.class, reportIntent).create().startCommand(0, 1);
        System.out.println("started " + reportIntent.getComponent().getShortClassName() + " for " + reportIntent.getAction());

        Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            System.out.println("IP service replied: what=" + message.what);
            return true;
        }));
        Intent ipIntent = new Intent(app, AppSealingIPService.class).putExtra("hhh", replyTo).putExtra("ppp", 42);
        Robolectric.buildService(AppSealingIPService.class, ipIntent).create().bind();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println(AppSealingApplication.getXmlData("appsealing.ap_", "AndroidManifest.xml"));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppSealing")) {
            System.out.println("AppSealing: " + item.msg);
        }
    }
}
