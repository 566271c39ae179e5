/*
 * Shows a page titled with the remote-control string. Its only action, back, finishes it.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.greendrivenew.R;

/**
 * Remote control page: a title and back, no commands.
 */
public class DeviceRemoteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_remote);

        ((TextView) findViewById(R.id.deviceinfos_title)).setText(R.string.remote_control);
        // Back finishes this page and returns to whichever screen opened it.
        findViewById(R.id.deviceinfos_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
