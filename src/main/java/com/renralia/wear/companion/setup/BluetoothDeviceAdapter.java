/*
 * Backs a list of discovered Bluetooth devices, one row per address, each showing an icon chosen
 * by device class and the device name. add merges sightings through two maps keyed by address that
 * hold the stored signal strength and the row object. A device is therefore listed once, and its
 * strength is replaced only when an unknown value becomes known. After each accepted change the
 * list is resorted with the strongest signal first. A selected row can be recorded and its
 * platform device read back.
 */
package com.renralia.wear.companion.setup;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralia.companion.R;

import java.util.Comparator;
import java.util.Map;

public class BluetoothDeviceAdapter extends ArrayAdapter<BluetoothDeviceAdapter.BtDevice> {

    /**
     * Marks a sighting without a signal strength; as the largest short, it sorts ahead of any
     * smaller value.
     */
    public static short UNKNOWN_RSSI = Short.MAX_VALUE;

    /**
     * Maps an address to the signal strength stored for it; an entry here means the address is
     * already listed.
     */
    private final Map<String, Short> mSeenBtAddrs = new ArrayMap<>();
    private final Map<String, BtDevice> mDevices = new ArrayMap<>();    // addr => btdevice
    private BtDevice mSelectedDevice;

    /**
     * Resource id 0 is passed because getView inflates its own row layout.
     */
    public BluetoothDeviceAdapter(Context context) {super(context, 0);}

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled rows reuse the holder kept in their tag, so findViewById isn't repeated on
        // every bind.
        ViewHolder viewHolder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.list_item_bt_device, parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.icon.setBackgroundResource(getItem(position).getIconRes());
        viewHolder.name.setText(getItem(position).name);

        return view;
    }

    /**
     * At least one of device and addr must be non-null, since a missing one is derived from the
     * other.
     */
    public void add(BluetoothDevice device, String name, String addr, short rssi) {
        if (device == null && addr != null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            device = adapter.getRemoteDevice(addr);
        }

        if (name == null) {
            name = device.getName();
        }

        if (addr == null) {
            addr = device.getAddress();
        }

        // Devices whose name can't be found are not listed.
        if (name == null) {
            return;
        }

        Short seenRssi = mSeenBtAddrs.get(addr);
        BtDevice dev = mDevices.get(addr);
        // Accepts a first sighting, or an upgrade from unknown to known strength. For example,
        // stored UNKNOWN_RSSI then -60 updates the row to -60, while stored -60 then -40 is
        // ignored and the row keeps -60.
        if (seenRssi == null || (seenRssi == UNKNOWN_RSSI && rssi != UNKNOWN_RSSI)) {
            mSeenBtAddrs.put(addr, rssi);
            if (dev != null) {
                dev.rssi = rssi;
            } else {
                dev = new BtDevice(name, addr, rssi, device);

                this.add(dev);
                mDevices.put(addr, dev);
            }
            // The comparator subtracts lhs from rhs, so -40 against -70 gives -30 and the -40
            // device comes first. Short values can't overflow the int difference.
            this.sort(BtDevice.RSSI_COMPARATOR);
        }
    }

    /**
     * pos must index an existing row, and the list is redrawn afterwards.
     */
    public void setSelectedDevice(int pos) {
        mSelectedDevice = getItem(pos);
        notifyDataSetChanged();
    }

    public BluetoothDevice getSelectedDevice() {
        return mSelectedDevice != null ? mSelectedDevice.device : null;
    }

    /**
     * Forgets only the address maps. Rows already in the list stay, so a device seen again
     * afterwards is added as another row.
     */
    public void clearCache() {
        mDevices.clear();
        mSeenBtAddrs.clear();
    }

    static final class BtDevice {

        final String name;
        final String addr;
        short rssi;
        final BluetoothDevice device;
        int majorClass;

        /**
         * device must be non-null. Without a Bluetooth class, majorClass stays 0, which falls in
         * none of the ranges below and gets the generic icon.
         */
        BtDevice(String name, String addr, short rssi, BluetoothDevice device) {
            this.name = name;
            this.addr = addr;
            this.rssi = rssi;
            this.device = device;
            if (device.getBluetoothClass() != null) {
                majorClass = device.getBluetoothClass().getMajorDeviceClass();
            }
        }

        /**
         * getMajorDeviceClass returns only the major bits, which equal the UNCATEGORIZED constant
         * of each group, the low end of each range here.
         */
        public static boolean isWatchDevice(int majorClass) {
            return majorClass >= BluetoothClass.Device.WEARABLE_UNCATEGORIZED
                    && majorClass <= BluetoothClass.Device.WEARABLE_GLASSES;
        }

        public static boolean isPhoneDevice(int majorClass) {
            return majorClass >= BluetoothClass.Device.PHONE_UNCATEGORIZED
                    && majorClass <= BluetoothClass.Device.PHONE_ISDN;
        }

        public static boolean isComputerDevice(int majorClass) {
            return majorClass >= BluetoothClass.Device.COMPUTER_UNCATEGORIZED
                    && majorClass <= BluetoothClass.Device.COMPUTER_WEARABLE;
        }

        public int getIconRes() {
            return isWatchDevice(majorClass) ? R.drawable.ic_radar_watch :
                    isPhoneDevice(majorClass) ? R.drawable.ic_radar_phone :
                            isComputerDevice(majorClass) ? R.drawable.ic_radar_pc : R.drawable.ic_radar_other;
        }

        /**
         * Compares by name, not address, so two devices with the same name both count as checked.
         */
        public boolean isChecked(BtDevice selectedDevice) {
            return name != null && selectedDevice != null && name.equals(selectedDevice.name);
        }

        static public Comparator<BtDevice> RSSI_COMPARATOR = new Comparator<BtDevice>() {
            @Override
            public int compare(BtDevice lhs, BtDevice rhs) {
                return rhs.rssi - lhs.rssi;
            }
        };

        @Override
        public String toString() {
            return String.format("device=[%s] addr=[%s] name=[%s] rssi=%s", device, addr, name, rssi);
        }
    }

    static final class ViewHolder {
        ImageView icon;
        TextView  name;

        public ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
        }
    }
}
