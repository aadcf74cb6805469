/*
 * Starts SPenKeeperService after boot, but only on devices that report both the hovering UI and
 * sensor hub features and where the CscFeature flag that disables the detachment alert is off.
 * Broadcasts with any other action are ignored.
 */
package com.sec.android.app.SPenKeeper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.secutil.Log;

import com.sec.android.app.CscFeature;

public class SPenKeeperReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (context.getPackageManager().hasSystemFeature(
                "com.sec.feature.hovering_ui") &&
                context.getPackageManager().hasSystemFeature(
                        "com.sec.feature.sensorhub") &&
                !CscFeature.getInstance().getEnableStatus(
                        "CscFeature_Framework_DisablePenDetachmentAlert") &&

                action
                .equals("android.intent.action.BOOT_COMPLETED")) {
            Log.secD("SPenKeeper", "Intent.ACTION_BOOT_COMPLETED received");
            // The received intent is made explicit for the service and keeps its boot action.
            intent.setClass(context, SPenKeeperService.class);
            context.startService(intent);
        }
    }
}
