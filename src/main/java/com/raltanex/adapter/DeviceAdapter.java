/*
 * Shows scanned BLE devices in a RecyclerView, one row per BleDevice with its name, MAC address
 * and RSSI. Callers fill or empty the backing list through addDevice, clearDevices or clearData,
 * and each change calls notifyDataSetChanged so every row is rebound. onBindViewHolder picks the
 * displayed name according to App.AppNameString and attaches a click handler that hands the row's
 * device to the registered OnItemClickListener.
 */
package com.raltanex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.clj.fastble.data.BleDevice;
import com.raltanex.app.App;
import com.greendrivenew.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.MainViewHolder> {

    private Context context;
    private List<BleDevice> list = new ArrayList<>();
    /**
     * May stay null, in which case row clicks do nothing.
     */
    private OnItemClickListener listener;

    public DeviceAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public MainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MainViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_ble_device, parent, false));
    }

    @Override
    public void onBindViewHolder(MainViewHolder holder, int position) {
        BleDevice device = list.get(position);

        // Only the text shown in the row is changed; the BleDevice passed to the listener keeps
        // its own name.
        String deviceName=device.getName();

        // A null name skips every rewrite, and setText(null) then shows an empty name.
        if(deviceName!=null){
            // At most one branch runs; a value matching none of them leaves the name unchanged.
            if(App.AppNameString.equals("norway")){
                deviceName=deviceName.replace("","");
            }else if(App.AppNameString.equals("")){
                deviceName=deviceName.replace("","MAX S2");
            }else if(App.AppNameString.equals("efox")){
                deviceName=deviceName.replace("","");
            }else if(App.AppNameString.equals("zinc")){
                deviceName=deviceName.replace("","ZINC VELOCITY PLUS");
            }
            else if(App.AppNameString.equals("eveons")){
                // For this value a second replace also turns "EScooter" into "G Fusion/Lite".
                deviceName=deviceName.replace("","G Elite").replace("EScooter","G Fusion/Lite");
            }
        }

        holder.tvName.setText(deviceName);
        holder.tvAddress.setText(device.getMac());
        holder.tvStrength.setText(String.valueOf(device.getRssi()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the click happens, so one set after binding still
                // receives clicks.
                if (listener != null)
                    listener.onItemClick(device);
            }
        });
    }

    public void clearDevices() {
        list.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends without checking for duplicates, so the same device can appear twice.
     */
    public void addDevice(BleDevice device) {
        list.add(device);
        notifyDataSetChanged();
    }

    public void clearData()
    {
        list.clear();
        notifyDataSetChanged();
    }

    /**
     * Unlike the single-device overload, this replaces the contents: with 3 rows shown, passing 2
     * devices leaves 2 rows.
     */
    public void addDevice(List<BleDevice> mdevices)
    {
        list.clear();
        list.addAll(mdevices);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class MainViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        TextView tvAddress;
        TextView tvStrength;

        public MainViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvAddress = itemView.findViewById(R.id.tvAddress);
            tvStrength = itemView.findViewById(R.id.tvStrength);
            ButterKnife.bind(this, itemView);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(BleDevice device);
    }

}
