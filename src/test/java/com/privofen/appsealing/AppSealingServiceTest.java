/*
 * Robolectric tests of the two services. The report service is started from the intent the app
 * requests after an activity starts, and is checked by the thread it leaves running. The IP
 * service is bound with a reply Messenger and a number and is checked by the reply it sends.
 */
package com.privofen.appsealing;

import static com.privofen.appsealing.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppSealingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void reportServiceStartedFromAppIntentStartsItsQueue() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        Intent intent = await(() -> shadowOf(app).getNextStartedService());
        AppSealingService service = Robolectric.buildService(AppSealingService.class, intent).create().get();

        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
        // The service's work is confirmed by any live thread with an
        // AppSealingService$ProbeServiceRunnable frame on its stack.
        await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().endsWith("AppSealingService$ProbeServiceRunnable")) ? true : null);
    }

    @Test
    public void ipServiceAnswersThroughMessengerAndRefusesBindWithoutOne() {
        List<Integer> replies = new ArrayList<>();
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), message -> replies.add(message.what)));
        // The reply Messenger goes under "hhh" and the number under "ppp"; the reply's what must
        // equal that number.
        Intent intent = new Intent(app, AppSealingIPService.class).putExtra("hhh", messenger).putExtra("ppp", 7);
        AppSealingIPService service = Robolectric.buildService(AppSealingIPService.class, intent).create().get();

        assertNotNull(service.onBind(intent));
        // The reply is delivered through the main looper, so it only arrives once that looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(7), replies);

        // Without the "hhh" Messenger, binding gives null.
        assertNull(service.onBind(new Intent(app, AppSealingIPService.class).putExtra("ppp", 7)));
    }
}
