/*
 * Drives the pen-detachment alert app under Robolectric and checks its dialog, sound, vibration
 * and wake lock. Each test first sets the two system features and boots the app with
 * BOOT_COMPLETED. It then plays the device with pen and screen broadcasts and with step events
 * sent from the SContextManager registered as the "scontext" service. State shared across a test
 * is the list of created media players, the counting vibrator and the static factory-mode text.
 * Flags are Java system properties read by CscFeature, so each test that sets one clears it in a
 * finally block.
 */
package com.sec.android.app.SPenKeeper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.scontext.SContextManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.FileUtils;
import android.os.PowerManager;
import android.os.secutil.SystemVibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFileUtils;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The FileUtils shadow applies to every test, so whenever the app reads the factory-mode file it
 * gets FactoryModeFile's answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SPenKeeperTest.FactoryModeFile.class)
public class SPenKeeperTest {

    /**
     * hasReceiverForIntent matches on this action, and pen() adds the penInsert extra to a copy of
     * it.
     */
    private static final Intent PEN = new Intent("com.samsung.pen.INSERT");
    private static final String SOUND = "/system/media/audio/ui/Pen_det_alert.ogg";

    /** Plays the device's /efs/FactoryApp/factorymode: its text, or null when it is missing. */
    @Implements(FileUtils.class)
    public static class FactoryModeFile extends ShadowFileUtils {
        /**
         * Static, so it outlives a test instance; setUpDevice puts it back to "ON" before each
         * test.
         */
        static String text;

        @Implementation
        protected static String readTextFile(File file, int max, String ellipsis) throws FileNotFoundException {
            // A null text, or a read of any other path, throws as a missing file would, so only
            // the factorymode file can ever read as present.
            if (text == null || !file.getPath().equals("/efs/FactoryApp/factorymode")) {
                throw new FileNotFoundException(file.getPath());
            }
            return text;
        }
    }

    /** Counts the vendor effects the app plays on the vibrator stand-in. */
    static class CountingVibrator extends SystemVibrator {
        /**
         * Atomic because effects may be played off the test thread, which awaitVibrations polls
         * from.
         */
        final AtomicInteger played = new AtomicInteger();
        /** While not null, each effect waits for it, as if it took that long. */
        volatile CountDownLatch hold;

        CountingVibrator(Context context) {
            super(context);
        }

        @Override
        public void vibrateImmVibe(byte[] effect, int magnitude) {
            // The count goes up before the wait, so an effect held by the latch is already
            // counted.
            played.incrementAndGet();
            try {
                if (hold != null) {
                    hold.await();
                }
            } catch (InterruptedException e) {
                // The override cannot throw the checked exception, so an interrupted wait fails
                // the playing thread instead.
                throw new AssertionError(e);
            }
            super.vibrateImmVibe(effect, magnitude);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * sendEvent returns how many listeners got the event, so the tests read 1 as armed and 0 as
     * not listening.
     */
    private final SContextManager sensorHub = new SContextManager();
    /**
     * Every MediaPlayer the app creates, in creation order; soundsPlaying counts across all of
     * them, not only the latest.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private CountingVibrator vibrator;

    /** Sets the device up as the real one is: vendor services, alert sound, not in factory mode. */
    @Before
    public void setUpDevice() {
        vibrator = new CountingVibrator(app);
        // The application's base context is shadowed so that its system services can be replaced
        // for this test.
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService("scontext", sensorHub);
        context.setSystemService(Context.VIBRATOR_SERVICE, vibrator);
        // Registering the alert path lets a player set to it prepare and start; the 600000 ms
        // duration is longer than the longest stretch any test idles, so a started sound stays
        // STARTED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(SOUND)),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // This is the notification stream, the usage soundsPlaying asserts for every playing
        // sound.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // Lets TelephonyManager calls, such as the subscriber id that
        // factoryModeRegistersNoStepListener changes, pass their permission check.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        // "ON" is the value under which a step listener registers; null and "OFF" keep it off.
        FactoryModeFile.text = "ON";
    }

    /**
     * Boot starts the service only when both are true, as
     * bootStartsNothingWithoutBothFeaturesOrWithTheAlertDisabled shows.
     */
    private void setFeatures(boolean hovering, boolean sensorHub) {
        shadowOf(app.getPackageManager()).setSystemFeature("com.sec.feature.hovering_ui", hovering);
        shadowOf(app.getPackageManager()).setSystemFeature("com.sec.feature.sensorhub", sensorHub);
    }

    /** Delivers BOOT_COMPLETED through the manifest and runs the service it starts, if any. */
    private SPenKeeperService boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the manifest receiver before the started-service queue is
        // read.
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            return null;
        }
        // Runs create and one start command, with flags 0 and start id 1; this registers the pen
        // and screen receivers.
        return Robolectric.buildService(SPenKeeperService.class, started).create().startCommand(0, 1).get();
    }

    private void startApp() {
        setFeatures(true, true);
        assertNotNull(boot());
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling after each broadcast delivers it before the next one, so the order of pen and
        // screen events is kept.
        shadowOf(getMainLooper()).idle();
    }

    private void pen(boolean inserted) {
        send(new Intent(PEN).putExtra("penInsert", inserted));
    }

    private void screen(boolean on) {
        send(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    }

    /** Pen out, screen off: arms the trigger. */
    private void leavePen() {
        // Pen out first, then screen off; a later screen on disarms, as
        // insertionResetsAndScreenOnDisarms shows.
        pen(false);
        screen(false);
    }

    private void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private int soundsPlaying() {
        int playing = 0;
        for (ShadowMediaPlayer player : players) {
            // Only started players count, and each one must use the notification usage, or the
            // test fails here.
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                assertEquals(AudioAttributes.USAGE_NOTIFICATION, player.getAudioAttributes().getUsage());
                playing++;
            }
        }
        return playing;
    }

    private PowerManager.WakeLock wakeLock() {
        // Tests keep this reference before acting further, because a later acquisition may create
        // a newer lock.
        return ShadowPowerManager.getLatestWakeLock();
    }

    /** Raises the dialog by steps, then turns the screen off again: the repeat cycle starts. */
    private void alertThenScreenOff() {
        leavePen();
        // Event type 3 is the step alert; it raises the dialog.
        sensorHub.sendEvent(3);
        screen(true);
        screen(false);
        // Turning the screen on and off with the dialog up starts the repeat cycle, which holds
        // the wake lock.
        assertTrue(wakeLock().isHeld());
    }

    @Test
    public void bootStartsTheServiceWhichListensForThePen() {
        setFeatures(true, true);
        // No pen receiver exists before boot, so the one found after boot is registered by the
        // service.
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
        // CscFeature reads this through Boolean.getBoolean, so "true" turns the flag on.
        System.setProperty("CscFeature_Framework_DisablePenDetachmentAlert", "true");
        try {
            assertNull(boot());
        } finally {
            System.clearProperty("CscFeature_Framework_DisablePenDetachmentAlert");
        }
        // None of the three boots registered a pen receiver.
        assertFalse(shadowOf(app).hasReceiverForIntent(PEN));
    }

    @Test
    public void stepsRaiseTheDialogOncePerRemovalWithSoundAndVibration() {
        startApp();
        leavePen();
        assertNull(dialog());
        assertEquals(1, sensorHub.sendEvent(3));

        AlertDialog shown = dialog();
        assertTrue(shown.isShowing());
        assertEquals(app.getString(R.string.s_pen_keeper_dialog_title), shadowOf(shown).getTitle().toString());
        assertEquals(app.getString(R.string.s_pen_keeper_dialog_text),
                ((TextView) shown.findViewById(R.id.dialog_text)).getText().toString());
        assertEquals(app.getString(R.string.s_pen_keeper_ok),
                shown.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.s_pen_keeper_settings),
                shown.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // With the keyguard unlocked the dialog is a system dialog;
        // lockedScreenGetsAKeyguardDialogAndAWakeUpLockFor15Seconds covers the keyguard type.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG, shown.getWindow().getAttributes().type);
        assertEquals(1, soundsPlaying());
        assertEquals(1, vibrator.played.get());

        // A second step event while the dialog is up reuses the same dialog and adds no sound or
        // vibration.
        sensorHub.sendEvent(3);
        assertSame(shown, dialog());
        assertEquals(1, soundsPlaying());
        assertEquals(1, vibrator.played.get());
    }

    @Test
    public void stepsVibrateThreeTimesInVibrateMode() throws InterruptedException {
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        startApp();
        leavePen();
        sensorHub.sendEvent(3);

        assertTrue(dialog().isShowing());
        // Exactly 3 even after the extra 200 ms wait, so no fourth effect follows; in vibrate mode
        // no sound plays.
        assertEquals(3, awaitVibrations(3));
        assertEquals(0, soundsPlaying());

        // The pen goes back during the vibrations: the next removal alerts once, with no repeat
        // until the screen goes off again.
        pen(true);
        // Each effect now blocks on the latch, so the insertion below lands while the second
        // alert's first effect is still running.
        vibrator.hold = new CountDownLatch(1);
        leavePen();
        sensorHub.sendEvent(3);
        pen(true);
        vibrator.hold.countDown();
        // After release the second alert still finishes all three effects: 3 + 3 = 6.
        assertEquals(6, awaitVibrations(6));
        leavePen();
        sensorHub.sendEvent(3);
        assertEquals(9, awaitVibrations(9));
        idleFor(60000);
        // Asking for 12 lets the wait time out; still 9 after 60 s shows that no repeat ran.
        assertEquals(9, awaitVibrations(12));
    }

    /** Waits up to two seconds for the vibration threads to reach the total, then a little more. */
    private int awaitVibrations(int total) throws InterruptedException {
        // Polls every 10 ms until the total is reached or two seconds pass; the final 200 ms sleep
        // catches any effect played beyond the total.
        long end = System.currentTimeMillis() + 2000;
        while (vibrator.played.get() < total && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        return vibrator.played.get();
    }

    @Test
    public void japaneseTimerRaisesTheDialogAfterFiveMinutes() {
        System.setProperty("CscFeature_Framework_JapaneseHWR", "true");
        try {
            startApp();
            leavePen();
            PowerManager.WakeLock lock = wakeLock();
            assertTrue(lock.isHeld());
            // With the Japanese flag on, no step listener is registered; a timer takes its place.
            assertEquals(0, sensorHub.sendEvent(3));

            // 299000 + 1000 = 300000 ms, five minutes: no dialog one second early, and the dialog
            // shows at exactly five minutes.
            idleFor(299000);
            assertNull(dialog());
            idleFor(1000);
            assertTrue(dialog().isShowing());
            assertEquals(1, soundsPlaying());
            // The wake lock taken on arming is released once the timer's dialog shows.
            assertFalse(lock.isHeld());
        } finally {
            System.clearProperty("CscFeature_Framework_JapaneseHWR");
        }
    }

    @Test
    public void alertRepeatsAfterThirtyAndSixtySecondsThenStops() {
        startApp();
        alertThenScreenOff();
        PowerManager.WakeLock lock = wakeLock();
        assertEquals(1, soundsPlaying());

        // Trace: at 29 s there is still one sound, at 30 s two, at 60 s three. The lock is then
        // released, and 60 s more add nothing, so there is one vibration per alert, 3 in all.
        idleFor(29000);
        assertEquals(1, soundsPlaying());
        idleFor(1000);
        assertEquals(2, soundsPlaying());
        idleFor(30000);
        assertEquals(3, soundsPlaying());
        assertFalse(lock.isHeld());
        idleFor(60000);
        assertEquals(3, soundsPlaying());
        assertEquals(3, vibrator.played.get());
    }

    @Test
    public void insertionResetsAndScreenOnDisarms() {
        startApp();
        leavePen();
        sensorHub.sendEvent(3);
        AlertDialog first = dialog();

        pen(true);
        assertFalse(first.isShowing());
        // Inserting the pen closes the dialog and unregisters the step listener.
        assertEquals(0, sensorHub.sendEvent(3));

        leavePen();
        assertEquals(1, sensorHub.sendEvent(3));
        assertTrue(dialog().isShowing());
        // The first alert's player is not stopped by the insertion, so it counts along with the
        // new alert's sound.
        assertEquals(2, soundsPlaying());

        pen(true);
        leavePen();
        screen(true);
        // Screen on after arming leaves no step listener.
        assertEquals(0, sensorHub.sendEvent(3));
    }

    @Test
    public void okClosesAndSettingsOpensPenSettingsAndEndsTheRepeat() {
        startApp();
        alertThenScreenOff();
        PowerManager.WakeLock lock = wakeLock();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog().isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // OK only closes the dialog: no activity starts, and the repeat's wake lock stays held.
        assertTrue(lock.isHeld());

        // Inserting the pen resets the app so that alertThenScreenOff can raise a new dialog.
        pen(true);
        alertThenScreenOff();
        lock = wakeLock();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog().isShowing());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.android.settings",
                "com.android.settings.Settings$PenSettingsMenuActivity"), settings.getComponent());
        // NEW_TASK is needed because the activity is started from outside an activity context.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(lock.isHeld());
        // The count at this point must not grow over the next 60 s, which shows the repeat has
        // ended.
        int played = soundsPlaying();
        idleFor(60000);
        assertEquals(played, soundsPlaying());
    }

    @Test
    public void alertSettingOffArmsNothingButDismissedStillResets() {
        startApp();
        alertThenScreenOff();
        PowerManager.WakeLock lock = wakeLock();
        Settings.System.putInt(app.getContentResolver(), "pen_detachment_alert", 0);
        // The DISMISSED broadcast still releases the repeat's lock even with the setting off.
        send(new Intent("com.sec.android.app.SPenKeeperDialog.DISMISSED"));
        assertFalse(lock.isHeld());

        pen(true);
        leavePen();
        // With the setting at 0 removal arms nothing; the one playing sound is the earlier
        // alert's.
        assertEquals(0, sensorHub.sendEvent(3));
        assertEquals(1, soundsPlaying());
    }

    @Test
    public void factoryModeRegistersNoStepListener() {
        startApp();
        // SHOULD_SHUT_DOWN at 1 keeps the step listener off.
        Settings.System.putInt(app.getContentResolver(), "SHOULD_SHUT_DOWN", 1);
        leavePen();
        assertEquals(0, sensorHub.sendEvent(3));
        Settings.System.putInt(app.getContentResolver(), "SHOULD_SHUT_DOWN", 0);

        // Each screen on/off pair below re-arms, so the new condition is checked again; with this
        // subscriber id nothing registers.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("999999999999999");
        screen(true);
        screen(false);
        assertEquals(0, sensorHub.sendEvent(3));
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("450001234567890");

        // A missing file (null) and "OFF" each keep the listener off.
        for (String text : new String[] {null, "OFF"}) {
            FactoryModeFile.text = text;
            screen(true);
            screen(false);
            assertEquals(0, sensorHub.sendEvent(3));
        }

        FactoryModeFile.text = "ON";
        screen(true);
        screen(false);
        // With every condition restored, the listener registers again.
        assertEquals(1, sensorHub.sendEvent(3));
    }

    @Test
    public void lockedScreenGetsAKeyguardDialogAndAWakeUpLockFor15Seconds() {
        // The keyguard is locked before the app starts, so the first alert already sees it.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        startApp();
        leavePen();
        sensorHub.sendEvent(3);

        assertEquals(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG, dialog().getWindow().getAttributes().type);
        PowerManager.WakeLock lock = wakeLock();
        assertTrue(lock.isHeld());
        // The lock's flags are read by reflection: a full wake lock that also turns the screen on.
        assertEquals(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                (int) ReflectionHelpers.getField(lock, "mFlags"));
        idleFor(5000);
        pen(true);
        leavePen();
        sensorHub.sendEvent(3);
        // A second alert 5 s later reuses the same lock and restarts its timeout: held at 5 + 14 =
        // 19 s, released at 20 s, which is 15 s after the second alert.
        assertSame(lock, wakeLock());
        idleFor(14000);
        assertTrue(lock.isHeld());
        idleFor(1000);
        assertFalse(lock.isHeld());
    }
}
