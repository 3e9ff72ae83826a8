package com.selrevia.datsun;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired Bluetooth devices. A tap keeps the device's address under "legroomid" in
 * "myPrefs", where LegroomMainActivity.onResume() reads it, and returns RESULT_OK. Back returns
 * without a device.
 */
public class DeviceListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);

        final ArrayAdapter<String> pairedDevices = new ArrayAdapter<String>(this,
                R.layout.message);
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices())
            pairedDevices.add(device.getName() + "\n" + device.getAddress());

        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevices);
        pairedListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The address is the last 17 characters of the item.
                String info = pairedDevices.getItem(position);
                String address = info.substring(info.length() - 17);
                getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit()
                        .putString("legroomid", address).commit();
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }
}
