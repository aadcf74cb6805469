package com.sec.android.app.SPenKeeper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.scontext.SContextManager;
import android.os.secutil.SystemVibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class SPenKeeperTest {

    private static final Intent PEN = new Intent("com.samsung.pen.INSERT");

    private final Application app = RuntimeEnvironment.getApplication();
    private final SContextManager sensorHub = new SContextManager();

    /** Registers the vendor services as the device's framework would. */
    @Before
    public void setUpDevice() {
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService("scontext", sensorHub);
        context.setSystemService(Context.VIBRATOR_SERVICE, new SystemVibrator(app));
    }

    private void setFeatures(boolean hovering, boolean sensorHub) {
        shadowOf(app.getPackageManager()).setSystemFeature("com.sec.feature.hovering_ui", hovering);
        shadowOf(app.getPackageManager()).setSystemFeature("com.sec.feature.sensorhub", sensorHub);
    }

    /** Delivers BOOT_COMPLETED through the manifest and runs the service it starts, if any. */
    private SPenKeeperService boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            return null;
        }
        return Robolectric.buildService(SPenKeeperService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void bootStartsTheServiceWhichListensForThePen() {
        setFeatures(true, true);
        assertFalse(shadowOf(app).hasReceiverForIntent(PEN));

        assertNotNull(boot());
        assertTrue(shadowOf(app).hasReceiverForIntent(PEN));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
    }

    @Test
    public void bootStartsNothingWithoutBothFeaturesOrWithTheAlertDisabled() {
        setFeatures(true, false);
        assertNull(boot());
        setFeatures(false, true);
        assertNull(boot());

        setFeatures(true, true);
        System.setProperty("CscFeature_Framework_DisablePenDetachmentAlert", "true");
        try {
            assertNull(boot());
        } finally {
            System.clearProperty("CscFeature_Framework_DisablePenDetachmentAlert");
        }
        assertFalse(shadowOf(app).hasReceiverForIntent(PEN));
    }
}
