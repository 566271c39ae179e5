/*
 * Shows every named command from AppCMD in a plain list. A tap converts the chosen command's bytes
 * to hex text, encrypts it with AESUtils and hands it to the running DevicePanelActivity to write.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltanex.app.AppCMD;
import com.raltanex.bean.CMDBean;
import com.raltanex.bluetooth.AESUtils;
import com.raltanex.util.DigitalTrans;
import com.greendrivenew.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The debug console's advanced page: lists AppCMD's named commands; a tap sends that command's
 * frame encrypted, as the console's send button does.
 */
public class DeviceControlAdvanceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_control_advance);

        ((TextView) findViewById(R.id.deviceinfos_title)).setText(R.string.advance_commands);
        // Back only finishes this page and leaves the panel's Bluetooth link as it is.
        findViewById(R.id.deviceinfos_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Final so the click listener can map a row position back to its name. Rows appear in
        // AppCMD.getList order.
        final List<String> names = new ArrayList<String>();
        for (CMDBean bean : AppCMD.getList()) {
            names.add(bean.getName());
        }
        ListView listView = (ListView) findViewById(R.id.advance_listview);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bean is looked up again by the row's name rather than kept from the list.
                CMDBean bean = AppCMD.getCMDBeanByName(names.get(position));
                try {
                    // A failed encryption, or getDevicePanelActivity returning null, throws into
                    // the catch. The catch only prints the trace, so the tap sends nothing and
                    // shows nothing.
                    String txd_encrypted = AESUtils.encrypt(DigitalTrans.bytes2HexString(bean.getCmd()));
                    DevicePanelActivity.getDevicePanelActivity().writeHex(txd_encrypted);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
