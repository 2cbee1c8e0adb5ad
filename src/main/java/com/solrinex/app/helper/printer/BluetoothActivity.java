/*
 * Builds a plain list of the adapter's bonded devices and returns the tapped one's address as a
 * RESULT_OK extra before finishing. The devices list and the shown names are filled in the same
 * loop, so a row's position is also its index in devices.
 */
package com.solrinex.app.helper.printer;

import androidx.appcompat.app.AppCompatActivity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices; the one tapped goes back to the caller as its MAC address.
 */
public class BluetoothActivity extends AppCompatActivity
{
	/**
	 * Key under which the caller reads the chosen address from the result intent.
	 */
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	public ListView deviceList;
	/**
	 * Kept parallel to the list rows, in the order the adapter returned the bonded devices.
	 */
	public List<BluetoothDevice> devices = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		deviceList = new ListView(this);
		setContentView(deviceList);

		List<String> names = new ArrayList<>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Without a Bluetooth adapter the list stays empty, and nothing can be picked.
		if(adapter != null)
		{
			for(BluetoothDevice device : adapter.getBondedDevices())
			{
				devices.add(device);
				// Each row shows the name and the address on two lines.
				names.add(device.getName() + "\n" + device.getAddress());
			}
		}

		deviceList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent data = new Intent();
				// Position indexes devices directly, because the rows were added in the same
				// order.
				data.putExtra(EXTRA_DEVICE_ADDRESS, devices.get(position).getAddress());
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
	}
}
