package com.raltanex.dfu;

import android.app.Activity;

import com.raltanex.activity.DeviceFirmwareUpdateNewActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The app's Nordic DFU service; its notification opens the firmware screen.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DeviceFirmwareUpdateNewActivity.class;
    }

    @Override
    protected boolean isDebug() {
        return false;
    }
}
