/*
 * Watches for the pen being pulled out and, once the screen is off, waits for a trigger before
 * raising an alert dialog with sound or vibration. The constructor registers one receiver for pen
 * insertion, screen on and off, a settings action and the dialog's DISMISSED broadcast. A
 * CscFeature flag chooses the trigger: either a step listener on the SContext service or a
 * five-minute CountDownTimer. Either trigger calls showDialog at most once per removal, guarded by
 * mDialogShowed. While a dialog is up, turning the screen off starts a 30-second repeat cycle.
 * Insertion, screen-on or DISMISSED cancel the timers and release the wake locks.
 */
package com.sec.android.app.SPenKeeper;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.scontext.SContext;
import android.hardware.scontext.SContextEvent;
import android.hardware.scontext.SContextListener;
import android.hardware.scontext.SContextManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.FileUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.secutil.SystemVibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.secutil.Log;
import android.view.WindowManager;

import com.sec.android.app.CscFeature;

import java.io.File;
import java.io.IOException;

class SPenKeeperMain {
    Context mContext;
    /**
     * Passed as the last argument when registering the step listener and printed in the step alert
     * log.
     */
    private int mStepCount = 8;
    /**
     * Incremented by each pokeWakelock call, and the value is carried in the MSG_TIMEOUT message,
     * so handleTimeout can tell whether a timeout is still current.
     */
    private int mWakelockSequence;
    private PowerManager.WakeLock mWakeLock;
    private SContextManager mSContextManager;
    private CountDownTimer mTimer = null;
    private CountDownTimer mJPNTimer = null;
    SPenKeeperDialog mSPenKeeperDialog;
    TelephonyManager mTelephonyManager;

    private Handler mHandler;
    /**
     * Number of alert plays in the current cycle: 0 before the first play, 1 after it, 2 after the
     * first repeat. The play after that calls dismissTimer, which sets it back to 0.
     */
    private int mAlertCount = 0;
    /**
     * True once a dialog has been raised. On screen-off this decides between starting the repeat
     * cycle and arming a new trigger.
     */
    private boolean mIsDialogShowing = false;
    private int previousStepCount = 0;
    private int currentStepCount = 0;
    private boolean mListenerRegistered = false;
    /**
     * Starts true, so a screen-off before any pen broadcast arms nothing.
     */
    private boolean mPenInserted = true;
    /**
     * Set when a trigger raises the dialog and cleared only on insertion, so each removal gets at
     * most one dialog from the triggers.
     */
    private boolean mDialogShowed = false;
    private boolean mIsScreenOn = true;
    private static final int MSG_ALERT_TIMER_START = 101;
    private static final int MSG_TIMEOUT = 102;

    public SPenKeeperMain(Context context) {
        mContext = context;
        // The Handler is built in the constructor, so its messages run on the thread that created
        // this object, which is the service's main thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_ALERT_TIMER_START:
                        Log.secD("SPenKeeper", "case MSG_ALERT_TIMER_START");
                        handleAlertTimer();
                        break;
                    case MSG_TIMEOUT:
                        Log.secD("SPenKeeper", "case MSG_TIMEOUT");
                        handleTimeout(msg.arg1);
                        break;
                    default:
                        break;
                }
            }
        };
        mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.samsung.pen.INSERT");
        intentFilter.addAction("com.android.settings.LossPeventionAlertChanged");
        intentFilter.addAction("com.sec.android.app.SPenKeeperDialog.DISMISSED");
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean penInserted = false;
            // Read on every broadcast and defaulting to 1 when unset, so a settings change takes
            // effect at once. When it is 0, only pen-state tracking and the DISMISSED reset still
            // run.
            int alert = Settings.System.getInt(mContext.getContentResolver(),
                    "pen_detachment_alert", 1);

            if ("com.samsung.pen.INSERT".equals(action)) {
                // The extra defaults to true, so a pen broadcast without it counts as an
                // insertion.
                penInserted = intent.getBooleanExtra("penInsert", true);
                mPenInserted = penInserted;
                Log.d("SPenKeeper", "received broadcast " + action + " : " + penInserted);
                if (penInserted) {
                    // Cleared on every insertion, even with the alert off, so the next removal can
                    // raise a new dialog.
                    mDialogShowed = false;
                }
                if (alert != 0 && penInserted) {
                    // The same flag check appears on insertion, screen-off and screen-on, so
                    // starting and stopping always use the same trigger.
                    if (CscFeature.getInstance()
                            .getEnableStatus("CscFeature_Framework_JapaneseHWR")) {
                        JPNTimerStop();
                    } else {
                        stopPedometer();
                    }
                    if (mSPenKeeperDialog != null) {
                        mSPenKeeperDialog.dismiss();
                        mSPenKeeperDialog = null;
                    }
                    dismissTimer();
                    mIsDialogShowing = false;
                    mAlertCount = 0;
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mIsScreenOn = false;
                Log.d("SPenKeeper", "received broadcast " + action);
                if (alert != 0) {
                    // If a dialog is already up and the pen is still out, the handler is asked to
                    // take a wake lock and start the 30-second repeat, instead of arming a new
                    // trigger.
                    if (mIsDialogShowing && !mPenInserted) {
                        mHandler
                                .sendMessage(mHandler.obtainMessage(MSG_ALERT_TIMER_START));
                    } else if (!mDialogShowed && !mPenInserted){
                        if (CscFeature.getInstance()
                                .getEnableStatus("CscFeature_Framework_JapaneseHWR")) {
                            JPNTimerStart();
                        } else {
                            startPedometer();
                        }
                    }
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mIsScreenOn = true;
                Log.d("SPenKeeper", "received broadcast " + action);
                // Screen-on disarms the trigger and the repeat timer, so the trigger only counts
                // while the screen is off. The five-minute countdown starts again from full on the
                // next screen-off.
                if (alert != 0) {
                    if (CscFeature.getInstance()
                            .getEnableStatus("CscFeature_Framework_JapaneseHWR")) {
                        JPNTimerStop();
                    } else {
                        stopPedometer();
                    }

                    dismissTimer();
                }
            }
            // Handled whatever the alert setting, so the settings button always ends the repeat
            // cycle. The two fields are also reset when no timer was running.
            if ("com.sec.android.app.SPenKeeperDialog.DISMISSED".equals(action)) {
                Log.d("SPenKeeper", "received broadcast " + action);
                dismissTimer();
                mIsDialogShowing = false;
                mAlertCount = 0;
            }
        }
    };

    /**
     * Takes a partial wake lock so the CPU keeps running the 30-second timer with the screen off.
     * dismissTimer releases the lock.
     */
    private void handleAlertTimer() {
        Log.d("SPenKeeper", "handleAlertTimer to play sound again for each 30 seconds");

        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) mContext
                    .getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "SPenKeeperMain_Timer");
        }
        mWakeLock.acquire();
        setTimer();
    }

    private void setTimer() {
        if (mTimer != null) {
            mTimer = null;
        }
        Log.d("SPenKeeper", "start alert timer");
        // The interval equals the duration, so onTick is never useful and the only callback that
        // matters is onFinish, 30000 ms after start.
        mTimer = new CountDownTimer(30000, 30000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // If insertion or DISMISSED has already cleared the alert, the timer expires
                // without playing.
                if (mIsDialogShowing) {
                    Log.d("SPenKeeper", "play alert sound " + mAlertCount + " times");
                    // Quits the previous vibration thread's looper before playSoundOrVibration may
                    // start a new thread, so old threads do not keep looping.
                    if (mLooper != null) {
                        if (mLooper.getThread().getState() != Thread.State.TERMINATED) {
                            mLooper.quit();
                            mLooper = null;
                            Log.d("SPenKeeper", "quit looper in setTimer");
                        }
                    }
                    playSoundOrVibration();
                }
            }
        };
        mTimer.start();
    }

    /**
     * Called on every play after the first. Example: the first play sets the count to 1. The first
     * repeat calls this with 1, raises it to 2 and starts another 30 s timer. The play after that
     * calls this with 2 and ends the cycle through dismissTimer. The result is the initial play
     * plus two repeats 30 s apart.
     */
    private void resetTimer() {
        Log.d("SPenKeeper", "stop alert timer");
        if (mAlertCount == 1) {
            mAlertCount++;
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            setTimer();
        } else {
            dismissTimer();
        }
    }

    /**
     * Every step checks for null, so screen-on and insertion can call this when nothing is
     * running.
     */
    private void dismissTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            // The alert state is reset here only when a timer was actually running.
            mIsDialogShowing = false;
            mAlertCount = 0;
            Log.d("SPenKeeper", "dismiss alert timer");
        }
        if (mLooper != null) {
            if (mLooper.getThread().getState() != Thread.State.TERMINATED) {
                mLooper.quit();
                mLooper = null;
                Log.d("SPenKeeper", "quit looper in dismissTimer");
            }
        }
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
            Log.d("SPenKeeper", "release PARTIAL_WAKE_LOCK");
        }
    }

    /**
     * Holds the partial wake lock for the whole 300000 ms so the countdown keeps running with the
     * screen off. The one-second ticks do nothing.
     */
    private void JPNTimerStart() {
        if (mJPNTimer != null) {
            mJPNTimer = null;
        }
        Log.d("SPenKeeper", "JPN timer is starting...");
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) mContext
                    .getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "SPenKeeperMain_Timer");
        }
        mWakeLock.acquire();
        mJPNTimer = new CountDownTimer(300000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Uses the same guard as the step listener. The wake lock is released whether or
                // not the dialog is shown.
                if (!mDialogShowed && !mPenInserted) {
                    showDialog();
                    mIsDialogShowing = true;
                    mDialogShowed = true;
                }
                if (mWakeLock != null) {
                    mWakeLock.release();
                    mWakeLock = null;
                    Log.d("SPenKeeper", "release PARTIAL_WAKE_LOCK");
                }
            }
        };
        mJPNTimer.start();
    }

    private void JPNTimerStop() {
        Log.d("SPenKeeper", "JPN timer is stopping...");
        if (mJPNTimer != null) {
            mJPNTimer.cancel();
            mJPNTimer = null;
        }
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
            Log.d("SPenKeeper", "release PARTIAL_WAKE_LOCK");
        }
    }

    public void startPedometer() {
        // In factory mode nothing is registered and mListenerRegistered stays false, so the
        // matching stopPedometer does nothing.
        if (isFactoryMode()) {
            Log.d("SPenKeeper", "do not start pedometer for S pen keeper : factory mode");
        } else {
            Log.d("SPenKeeper", "enter startPedometer to registered SContextListener");
            if(mSContextManager == null) {
                mSContextManager = (SContextManager) mContext.getSystemService("scontext");
            }
            // The type value 3 used here must match the unregister call and the check in
            // mSContextListener.
            mSContextManager.registerListener(mSContextListener,
                    3, mStepCount);
            mListenerRegistered = true;
            Log.d("SPenKeeper", "registered SContextListener for pedometer");
        }
    }

    public void stopPedometer() {
        // This flag keeps screen-on and insertion from unregistering a listener that was never
        // registered.
        if (mListenerRegistered) {
            Log.d("SPenKeeper", "enter stopPedometer to unregistered SContextListener");
            if(mSContextManager == null) {
                mSContextManager = (SContextManager) mContext.getSystemService("scontext");
            }
            mSContextManager.unregisterListener(mSContextListener,
                    3);
            mListenerRegistered = false;
            previousStepCount = 0;
            Log.d("SPenKeeper", "unregistered SContextListener for pedometer");
        }
    }

    private void showDialog() {
        // The dialog is always rebuilt. The window type depends on the keyguard state at this
        // moment: a keyguard dialog when locked, a system dialog otherwise. A system type is
        // needed because the context is not an activity.
        if (mSPenKeeperDialog != null) {
            mSPenKeeperDialog.dismiss();
            mSPenKeeperDialog = null;
        }
        if (mSPenKeeperDialog == null) {
            mSPenKeeperDialog = new SPenKeeperDialog(mContext);
        }
        KeyguardManager kgm = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        if (kgm != null && kgm.isKeyguardLocked()) {
            mSPenKeeperDialog.getWindow().setType(
                    WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        } else {
            mSPenKeeperDialog.getWindow().setType(
                    WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        }
        // A freshly built dialog is not yet showing, so this branch always runs. Its first play
        // moves mAlertCount from 0 to 1.
        if (!mSPenKeeperDialog.isShowing()) {
            mSPenKeeperDialog.show();
            playSoundOrVibration();
        }
        Log.d("SPenKeeper", "S pen keeper alert dialog displayed.");
        // When locked, pokeWakelock holds a full wake lock with ACQUIRE_CAUSES_WAKEUP for 15000
        // ms, which wakes the screen for that time.
        if (kgm != null && kgm.isKeyguardLocked()) {
            if (mPokeWakeLock == null) {
                PowerManager pm= (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                mPokeWakeLock = pm.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "SPenKeeperMain_pokeWakelock");
                mPokeWakeLock.setReferenceCounted(false);
            }
            pokeWakelock(15000);
            Log.secD("SPenKeeper", "pokeWakelock(15000) !!!");
        }
    }

    /**
     * Reads the ringer mode at call time. Normal mode plays the sound on the notification stream
     * plus one vibration. Vibrate and silent modes run three vibrations on a new looper thread.
     * Any other mode plays nothing. Every branch then updates mAlertCount or calls resetTimer. An
     * exception is only logged, and the count is left unchanged.
     */
    public void playSoundOrVibration() {
        Uri soundUri = Uri.parse("/system/media/audio/ui/Pen_det_alert.ogg");
        AudioManager audioManager = null;
        int ringerMode = AudioManager.RINGER_MODE_NORMAL;

        Ringtone sfx = null;

        byte[] ivt = { 1, 0, 3, 0,
                0x30, 0, 0, 0,
                0, 0, 25, 0, 0x21, 0, (byte) 241, (byte) 224, 2, (byte) 226, 0, 0, (byte) 241,
                (byte) 224, 2, (byte) 226, 0, 0x64, (byte) 241, (byte) 224, 2, (byte) 226, 1, 0x72,
                (byte) 241, (byte) 224, 2, (byte) 226, 1, (byte) 214, (byte) 255, 32, 5, 0, 0, 25,
                0, 0, 1, 32, 4, 0, 0, 0x7f, 0, 0, 0x61, 0 };

        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        sfx = RingtoneManager.getRingtone(mContext, soundUri);

        // Kept in a field because the vibration thread reads it after this method returns.
        mVibrator = (SystemVibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        try {
            if (audioManager != null) {
                ringerMode = audioManager.getRingerMode();
            }
            if (AudioManager.RINGER_MODE_NORMAL == ringerMode) {
                if (sfx != null) {
                    sfx.setStreamType(AudioManager.STREAM_NOTIFICATION);
                    sfx.play();
                    if (mVibrator != null) {
                        mVibrator.vibrateImmVibe(ivt, mVibrator.getMaxMagnitude());
                    }
                    Log.d("SPenKeeper", "playSoundOrVibration() : RINGER_MODE_NORMAL");
                } else {
                    Log.w("SPenKeeper", "playSoundOrVibration() : There are no ringtones");
                }

                if (mAlertCount == 0) {
                    mAlertCount++;
                } else {
                    resetTimer();
                }
            } else if (AudioManager.RINGER_MODE_VIBRATE == ringerMode || AudioManager.RINGER_MODE_SILENT == ringerMode) {
                // Vibrate on a looper thread so the alert timer can quit it later
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("SPenKeeper", "prepare looper");
                        // Looper.loop keeps this thread alive until onFinish or dismissTimer
                        // quits it through mLooper.
                        Looper.prepare();
                        mLooper = Looper.myLooper();

                        if (mVibrator != null) {
                            // Each vibration is followed by a one-second sleep.
                            for (int i = 0; i < 3; i++) {
                                mVibrator.vibrateImmVibe(ivt, mVibrator.getMaxMagnitude());
                                SystemClock.sleep(1000);
                            }
                        }
                        Looper.loop();
                    }
                }).start();
                // The count and timers change here on the calling thread, as in the other modes,
                // so insertion, screen-on and DISMISSED never race with the vibration thread.
                if (mAlertCount == 0) {
                    mAlertCount++;
                } else {
                    resetTimer();
                }
                Log.d("SPenKeeper", "playSoundOrVibration() : RINGER_MODE_VIBRATE or RINGER_MODE_SILENT");
            } else {
                if (mAlertCount == 0) {
                    mAlertCount++;
                } else {
                    resetTimer();
                }
                Log.d("SPenKeeper", "playSoundOrVibration() : unknown mode");
            }
        } catch (Exception e) {
            Log.d("SPenKeeper", "playSoundOrVibration() : Exception = " + e);
        }
    }

    /**
     * Three checks run in order, each only if the earlier ones found nothing: a system setting
     * equal to 1, a fixed subscriber ID, or a factory-mode file without ON. A missing, unreadable
     * or null file reads as OFF, or fails the ON check, and so counts as factory mode.
     */
    private boolean isFactoryMode() {
        boolean factoryMode = false;
        int ret = 0;

        // Case #1
        if (!factoryMode) {
            ret = Settings.System.getInt(mContext.getContentResolver(),
                    "SHOULD_SHUT_DOWN", 0);
            if (ret == 1) {
                Log.d("SPenKeeper", "Factory mode is enabled by Case #1");
                factoryMode = true;
            }
        }

        // Case #2
        if (!factoryMode) {
            // The call is made on the constant string, so a null subscriber ID simply fails the
            // match.
            if ("999999999999999".equals(mTelephonyManager.getSubscriberId())) {
                Log.d("SPenKeeper", "Factory mode is enabled by Case #2");
                factoryMode = true;
            }
        }

        // Case #3
        if (!factoryMode) {
            String fValue;
            try {
                // Reads at most 32 bytes of the file.
                fValue = FileUtils.readTextFile(new File("/efs/FactoryApp/factorymode"), 32, null);
            } catch (IOException e) {
                fValue = "OFF";
                Log.e("SPenKeeper", "cannot open file : /efs/FactoryApp/factorymode");
            }

            if (fValue != null && fValue.contains("ON")) {
                Log.d("SPenKeeper", "Not factory mode");
            } else {
                Log.d("SPenKeeper", "Factory mode is enabled by Case #3");
                factoryMode = true;
            }
        }

        return factoryMode;
    }

    private final SContextListener mSContextListener = new SContextListener() {
        @Override
        public void onSContextChanged(SContextEvent event) {
            SContext scontext = event.scontext;
            // Only events of the registered type 3 are acted on. The pen check covers an insertion
            // that arrives before the listener is removed.
            if(scontext.getType() == 3) {
                Log.d("SPenKeeper", mStepCount + " step count alert!");
                if (!mDialogShowed && !mPenInserted) {
                    showDialog();
                    mIsDialogShowing = true;
                    mDialogShowed = true;
                }
            }
        }
    };

    private void pokeWakelock(int millis) {
        // Synchronized on this, together with handleTimeout, so the sequence number and the
        // pending timeout change together. Any earlier timeout is removed, and the new one fires
        // millis ms later with the current sequence number.
        synchronized (this) {
            Log.secD("SPenKeeper", "pokeWakelock(" + millis + ")");
            mPokeWakeLock.acquire();
            mHandler.removeMessages(MSG_TIMEOUT);
            mWakelockSequence++;
            Message msg = mHandler.obtainMessage(MSG_TIMEOUT, mWakelockSequence, 0);
            mHandler.sendMessageDelayed(msg, millis);
        }
    }

    private void handleTimeout(int seq) {
        synchronized (this) {
            Log.secD("SPenKeeper", "handleTimeout");
            // A timeout whose sequence number is no longer current leaves the wake lock alone.
            if (seq == mWakelockSequence) {
                mPokeWakeLock.release();
            }
        }
    }
    /**
     * A full wake lock with ACQUIRE_CAUSES_WAKEUP, created lazily in showDialog and released only
     * from handleTimeout. It is not reference-counted, so one release ends every poke.
     */
    private PowerManager.WakeLock mPokeWakeLock;
    /**
     * Looper of the latest vibration thread. It is set to null once that looper is quit.
     */
    private Looper mLooper;
    private SystemVibrator mVibrator;
}
