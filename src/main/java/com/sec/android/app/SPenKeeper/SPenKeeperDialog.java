/*
 * Builds the alert dialog that SPenKeeperMain raises while the pen is out. It sets its window to
 * show over the lock screen and wake the display, then adds a title, a message and two buttons.
 * The positive button only closes the dialog. The negative one opens the pen settings screen and
 * sends the DISMISSED broadcast, which SPenKeeperMain uses to stop its repeat timer and reset its
 * alert count.
 */
package com.sec.android.app.SPenKeeper;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

class SPenKeeperDialog extends AlertDialog {

    private final Context mContext;
    private TextView mTextView;
    private View mView;

    public SPenKeeperDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These flags let the alert show above the keyguard, switch the screen on and dismiss a
        // non-secure keyguard, so it is seen while the device is locked.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        mView = getLayoutInflater().inflate(R.layout.s_pen_keeper_dialog, null);
        setView(mView);
        setInverseBackgroundForced(true);
        setTitle(R.string.s_pen_keeper_dialog_title);
        mTextView = mView.findViewById(R.id.dialog_text);
        mTextView.setText(mContext.getText(R.string.s_pen_keeper_dialog_text));

        // add a button
        setButton(BUTTON_POSITIVE, mContext
                        .getText(R.string.s_pen_keeper_ok),
                new DialogInterface.OnClickListener() {
                    // AlertDialog closes the dialog after any button click, so this empty listener
                    // still dismisses it, but without the DISMISSED broadcast.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        //add a button
        setButton(BUTTON_NEGATIVE, mContext
                        .getText(R.string.s_pen_keeper_settings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setComponent(new ComponentName(
                                "com.android.settings",
                                "com.android.settings.Settings$PenSettingsMenuActivity"));
                        // mContext comes from the service's application context rather than an
                        // activity, so the new-task flag is required to start an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                        mContext.sendBroadcast(new Intent(
                                "com.sec.android.app.SPenKeeperDialog.DISMISSED"));
                    }
                });
        // Runs last so that the AlertDialog layout is built with the view, title and buttons
        // already set.
        super.onCreate(savedInstanceState);
    }
}
