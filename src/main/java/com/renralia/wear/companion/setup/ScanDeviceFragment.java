/*
 * Scans for Bluetooth devices during setup and hands the one the user taps to the setup state
 * machine. onStart registers a receiver for found-device, discovery-finished and adapter-state
 * broadcasts, then starts discovery and fills the list adapter with bonded devices and any device
 * remembered in DevicePref. Each found device is added to the adapter, and the list then replaces
 * the title and icon. Tapping a row tries to remove the bond with that device, then posts
 * EVENT_FOUND with it to the controller, while an adapter state change sends EVENT_BLUETOOTH_OFF.
 * onStop undoes onStart by dropping pending posts, cancelling discovery, clearing the adapter and
 * unregistering the receiver.
 */
package com.renralia.wear.companion.setup;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.BounceInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renralia.log.Logger;
import com.renralia.companion.MainActivity;
import com.renralia.companion.R;
import com.renralia.companion.settings.DeviceSettings;
import com.renralia.wear.companion.fsm.StateFragment2;

import java.lang.reflect.Method;
import java.util.Set;

/**
 * Acts as the click listener for the gear and search icons wired up in onCreateView.
 */
public class ScanDeviceFragment extends StateFragment2 implements View.OnClickListener {
  private static final String TAG = "ScanDeviceFragment";

  private static final long DELAY = 200;

  /**
   * Built in onCreateView and read by startDiscovery, onDeviceFound and stopDiscovery, which
   * therefore need the view to exist; onStart runs after onCreateView in the fragment lifecycle.
   */
  private BluetoothDeviceAdapter mDeviceAdapter;

  /**
   * Bound to the looper of the thread that constructs the fragment; onStop removes every runnable
   * posted through it.
   */
  private Handler mHandler = new Handler();

  /**
   * Static, so every instance shares it; the static block fills it once with the three actions the
   * receiver handles, and onStart registers with it.
   */
  private static final IntentFilter BT_EVENT_FILTER = new IntentFilter();
  static {

    BT_EVENT_FILTER.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    BT_EVENT_FILTER.addAction(BluetoothDevice.ACTION_FOUND);
    BT_EVENT_FILTER.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
  }

  private ListView mDeviceList;

  private View mTitle;

  private Button mFirstBt;
  private Button mSecondBt;
  private Button mThirdBt;
  private Button mFourthBt;
  private Button mFifthBt;

  private TextView mFirstTv;
  private TextView mSecondTv;
  private TextView mThirdTv;
  private TextView mFourthTv;
  private TextView mFifthTv;
  private ImageView ivBticon;

  private ObjectAnimator mOutterCircleAnimator;
  private ObjectAnimator mInnerCircleAnimator;
  private ObjectAnimator mMiddleCircleAnimator;

  private boolean mHasShownFirstBt;
  private boolean mHasShownSecondBt;
  private boolean mHasShownThirdBt;
  private boolean mHasShownFourthBt;
  private boolean mHasShownFifthBt;
  private boolean mNeedRepositionBt;
  private boolean mAllAnimationDone;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // getArguments() must be non-null here. When reconnecting rather than pairing anew, and a
    // paired address is stored, EVENT_FOUND goes out at once with no device, and ScanDeviceState
    // routes it to ConnectDeviceState.
    boolean pairNewDevice = getArguments().getBoolean(SetupActivity.PAIR_NEW_DEVICE, true);
    String deviceAddress = DeviceSettings.getPairedDeviceAddress(getActivity());
    if (!pairNewDevice && !TextUtils.isEmpty(deviceAddress)) {
      getController().sendEvent("EVENT_FOUND");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_looking_for_device, container, false);


    // A fresh adapter comes with each view creation, so the listed devices do not survive the view
    // being rebuilt.
    mDeviceAdapter = new BluetoothDeviceAdapter(getActivity());

    mTitle = v.findViewById(R.id.title);
    ivBticon = (ImageView) v.findViewById(R.id.bt_icon);

    mDeviceList = (ListView) v.findViewById(R.id.device_list);
    mDeviceList.setAdapter(mDeviceAdapter);
    mDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
        // The bond with the tapped device is removed first; pairWith removes it again if the
        // device still reports BOND_BONDED, then posts the event.
        unpairDevice(mDeviceAdapter.getItem(position).device);
        pairWith(mDeviceAdapter.getItem(position).device);
      }
    });

    ImageView ivGear = (ImageView) v.findViewById(R.id.gear_icon);
    ivGear.setOnClickListener(this);

    ImageView ivBtSearch = (ImageView) v.findViewById(R.id.iv_bt_search);
    ivBtSearch.setOnClickListener(this);
    return v;
  }

  private void initUi(View v) {
  }

  @Override
  public void onStart() {
    super.onStart();

    // Registered before discovery starts, so ACTION_FOUND broadcasts from this scan reach the
    // receiver.
    getActivity().registerReceiver(mBtActionReceiver, BT_EVENT_FILTER);
    startDiscovery();
  }

  @Override
  public void onStop() {
    // Pending posts go first, so an EVENT_FOUND queued by pairWith is dropped if the fragment
    // stops before it runs. The unregister below pairs with the register in onStart; unregistering
    // a receiver that is not registered throws IllegalArgumentException.
    mHandler.removeCallbacksAndMessages(null);
    stopDiscovery();
    getActivity().unregisterReceiver(mBtActionReceiver);
    super.onStop();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    if (mOutterCircleAnimator != null) {
      mOutterCircleAnimator.cancel();
    }

    if (mInnerCircleAnimator != null) {
      mInnerCircleAnimator.cancel();
    }

    if (mMiddleCircleAnimator != null) {
      mMiddleCircleAnimator.cancel();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mDialog != null) {
      mDialog.dismiss();
    }
  }

  private void startDiscovery() {

    mDeviceAdapter.clearCache();


    // This needs a Bluetooth adapter to exist; SetupActivity.getStartState sends a device without
    // one to NoBluetoothState instead of scanning.
    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    // Discovery is asynchronous: the call returns at once and results arrive later as ACTION_FOUND
    // broadcasts.
    btAdapter.startDiscovery();

    // Bonded devices come from stored bond records, not a scan response, so they are listed with
    // UNKNOWN_RSSI.
    Set<BluetoothDevice> bondeDevices = btAdapter.getBondedDevices();
    for (BluetoothDevice bondedDevice : bondeDevices) {
      onDeviceFound(bondedDevice, bondedDevice.getBluetoothClass(), BluetoothDeviceAdapter.UNKNOWN_RSSI);
    }

    // The device remembered in DevicePref is added with its own name and address and shows the
    // list; the step is skipped when DevicePref returns null.
    BluetoothDevice device = new DevicePref(getActivity()).getDevice();
    if (device != null) {
      mDeviceAdapter.add(device, device.getName(), device.getAddress(),
          BluetoothDeviceAdapter.UNKNOWN_RSSI);
      showDeviceList();
    }
  }

  /**
   * Name and address go to the adapter as null here, unlike the DevicePref entry in
   * startDiscovery; each call refreshes the list.
   */
  private void onDeviceFound(BluetoothDevice device, BluetoothClass btClass, short rssi) {
    mDeviceAdapter.add(device, null, null, rssi);
    showDeviceList();
  }

  private void showBluetoothCircles() {
    final int count = mDeviceAdapter.getCount();
    if (count > 0 && !mHasShownFirstBt) {
      mHasShownFirstBt = true;
      mHandler.postDelayed(new Runnable() {

        @Override
        public void run() {
          mFirstBt.setVisibility(View.VISIBLE);
          mFirstBt.setBackgroundResource(mDeviceAdapter.getItem(0).getIconRes());
          mFirstBt.setAlpha(0);
          mFirstBt.setScaleX(0.1f);
          mFirstBt.setScaleY(0.1f);
          mFirstBt.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(600)
              .setInterpolator(new BounceInterpolator()).start();

          mFirstTv.setVisibility(View.VISIBLE);
          mFirstTv.setText(mDeviceAdapter.getItem(0).name);
          mFirstTv.setAlpha(0);
          mFirstTv.animate().alpha(1f).setDuration(400).start();
        }
      }, DELAY);
    }

    if (count > 1 && !mHasShownSecondBt) {
      mHasShownSecondBt = true;
      mHandler.postDelayed(new Runnable() {

        @Override
        public void run() {
          mSecondBt.setVisibility(View.VISIBLE);
          mSecondBt.setBackgroundResource(mDeviceAdapter.getItem(1).getIconRes());
          mSecondBt.setAlpha(0);
          mSecondBt.setScaleX(0.1f);
          mSecondBt.setScaleY(0.1f);
          mSecondBt.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(600)
              .setInterpolator(new BounceInterpolator()).start();

          mSecondTv.setVisibility(View.VISIBLE);
          mSecondTv.setText(mDeviceAdapter.getItem(1).name);
          mSecondTv.setAlpha(0);
          mSecondTv.animate().alpha(1f).setDuration(400).start();
        }
      }, DELAY * 2);
    }

    if (count > 2 && !mHasShownThirdBt) {
      mHasShownThirdBt = true;
      mHandler.postDelayed(new Runnable() {

        @Override
        public void run() {
          mThirdBt.setVisibility(View.VISIBLE);
          mThirdBt.setBackgroundResource(mDeviceAdapter.getItem(2).getIconRes());
          mThirdBt.setAlpha(0);
          mThirdBt.setScaleX(0.1f);
          mThirdBt.setScaleY(0.1f);
          mThirdBt.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(600)
              .setInterpolator(new BounceInterpolator()).start();

          mThirdTv.setVisibility(View.VISIBLE);
          mThirdTv.setText(mDeviceAdapter.getItem(2).name);
          mThirdTv.setAlpha(0);
          mThirdTv.animate().alpha(1f).setDuration(400).start();
        }
      }, DELAY * 3);
    }

    if (count > 3 && !mHasShownFourthBt) {
      mHasShownFourthBt = true;
      mHandler.postDelayed(new Runnable() {

        @Override
        public void run() {
          mFourthBt.setVisibility(View.VISIBLE);
          mFourthBt.setBackgroundResource(mDeviceAdapter.getItem(3).getIconRes());
          mFourthBt.setAlpha(0);
          mFourthBt.setScaleX(0.1f);
          mFourthBt.setScaleY(0.1f);
          mFourthBt.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(600)
              .setInterpolator(new BounceInterpolator()).start();

          mFourthTv.setVisibility(View.VISIBLE);
          mFourthTv.setText(mDeviceAdapter.getItem(3).name);
          mFourthTv.setAlpha(0);
          mFourthTv.animate().alpha(1f).setDuration(400).start();
        }
      }, DELAY * 4);
    }

    if (count > 4 && !mHasShownFifthBt) {
      mHasShownFifthBt = true;
      mHandler.postDelayed(new Runnable() {

        @Override
        public void run() {
          mFifthBt.setVisibility(View.VISIBLE);
          mFifthBt.setBackgroundResource(mDeviceAdapter.getItem(4).getIconRes());
          mFifthBt.setAlpha(0);
          mFifthBt.setScaleX(0.1f);
          mFifthBt.setScaleY(0.1f);
          mFifthBt.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(600)
              .setInterpolator(new BounceInterpolator()).start();

          mFifthTv.setVisibility(View.VISIBLE);
          mFifthTv.setText(mDeviceAdapter.getItem(4).name);
          mFifthTv.setAlpha(0);
          mFifthTv.animate().alpha(1f).setDuration(400).start();

          if (mNeedRepositionBt) {
            mHandler.postDelayed(new Runnable() {

              @Override
              public void run() {
                repositionDevice();
                mNeedRepositionBt = false;
                mAllAnimationDone = true;
              }
            }, 400);
          }
        }
      }, DELAY * 5);
    }

    if (count > 5) {
      mNeedRepositionBt = true;
      if (mAllAnimationDone) {
        repositionDevice();
        mNeedRepositionBt = false;
      }
    }
  }

  private void repositionDevice() {
    mFirstBt.setBackgroundResource(mDeviceAdapter.getItem(0).getIconRes());
    mFirstTv.setText(mDeviceAdapter.getItem(0).name);

    mSecondBt.setBackgroundResource(mDeviceAdapter.getItem(1).getIconRes());
    mSecondTv.setText(mDeviceAdapter.getItem(1).name);

    mThirdBt.setBackgroundResource(mDeviceAdapter.getItem(2).getIconRes());
    mThirdTv.setText(mDeviceAdapter.getItem(2).name);

    mFourthBt.setBackgroundResource(mDeviceAdapter.getItem(3).getIconRes());
    mFourthTv.setText(mDeviceAdapter.getItem(3).name);

    mFifthBt.setBackgroundResource(mDeviceAdapter.getItem(4).getIconRes());
    mFifthTv.setText(mDeviceAdapter.getItem(4).name);
  }

  /**
   * Nothing in this class hides the list again; stopDiscovery only empties the adapter.
   */
  private void showDeviceList() {
    mDeviceAdapter.notifyDataSetChanged();
    mDeviceList.setVisibility(View.VISIBLE);
    mTitle.setVisibility(View.GONE);
    ivBticon.setVisibility(View.GONE);
  }

  /**
   * Used both by onStop and by the search icon, which calls startDiscovery right after to
   * repopulate.
   */
  private void stopDiscovery() {
    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
    mDeviceAdapter.clear();
  }

  /**
   * A null device does nothing. The event is posted rather than sent directly, so the state change
   * runs after the current click callback returns, and the device goes with it as the event's info
   * object.
   */
  private void pairWith(final BluetoothDevice device) {
    if (device != null) {
      if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
        unpairDevice(device);
      }
      mHandler.post(new Runnable() {

        @Override
        public void run() {
          getController().sendEvent("EVENT_FOUND", device);
        }
      });
    }
  }

  private void unpairDevice(BluetoothDevice device) {
    try {
      // removeBond is not part of the public BluetoothDevice API, so it is looked up and invoked
      // reflectively; any failure is only logged, and the caller goes on to pairWith regardless.
      Method m = device.getClass().getMethod("removeBond", (Class[]) null);
      Object rst = m.invoke(device, (Object[]) null);
      Logger.debug(TAG, "remove the bond " + rst);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  private BluetoothDialog mDialog;

  /**
   * Registered only between onStart and onStop, so broadcasts outside that window never reach it.
   */
  private final BroadcastReceiver mBtActionReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        BluetoothClass btClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
        // Falls back to UNKNOWN_RSSI when the broadcast carries no RSSI extra.
        short rssi =
            intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,
                BluetoothDeviceAdapter.UNKNOWN_RSSI);
        onDeviceFound(device, btClass, rssi);

      } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
        // the end of discovery needs no handling

      } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
        // Any adapter state change sends this event, since the intent's state extras are not read;
        // ScanDeviceState maps it to TurnOnBluetoothState.
        getController().sendEvent("EVENT_BLUETOOTH_OFF");
      }
    }
  };

  private void startAnimation(View animView) {
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.gear_icon:
        // Finishing the hosting activity ends setup from this screen.
        getActivity().finish();
        break;
      case R.id.iv_bt_search:
        // Restarts the scan: stopDiscovery cancels and empties the adapter, and startDiscovery
        // then relists bonded and remembered devices and scans again.
        stopDiscovery();
        startDiscovery();
        break;
      default:
        break;
    }
  }

  private void jumpToMainPage() {
    Intent i = new Intent(getActivity(), MainActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    getActivity().startActivity(i);
    getActivity().finish();
  }

  /**
   * A list dialog with confirm and cancel buttons. Row taps record a selection in the adapter,
   * confirm hands the selected device to the callback, and both buttons close the dialog through
   * cancel().
   */
  private static class BluetoothDialog extends Dialog implements View.OnClickListener,
      AdapterView.OnItemClickListener {

    ListView mListView;

    Callback mCallback;

    public interface Callback {

      public void onConfirm(BluetoothDevice device);

      public void onCancel();
    }

    public BluetoothDialog(Context context) {
      super(context);
      init();
    }

    private void init() {
      // A window feature must be requested before setContentView adds content, so this order is
      // required.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.dialog_bluetooth_device_list);

      mListView = (ListView) findViewById(R.id.list);
      mListView.setOnItemClickListener(this);

      View confirm = findViewById(R.id.btn_confirm);
      confirm.setOnClickListener(this);

      View cancel = findViewById(R.id.btn_cancel);
      cancel.setOnClickListener(this);
    }

    public void setCallback(Callback callback) {
      mCallback = callback;
    }

    public void setAdapter(BluetoothDeviceAdapter adapter) {
      mListView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.btn_confirm:
          // setAdapter must have supplied a BluetoothDeviceAdapter before confirm is pressed,
          // because the list's adapter is cast and dereferenced here.
          BluetoothDeviceAdapter adapter = (BluetoothDeviceAdapter) mListView.getAdapter();
          BluetoothDevice device = adapter.getSelectedDevice();
          if (device != null) {
            if (mCallback != null) {
              mCallback.onConfirm(device);
            }
            // The dialog closes only when a device was selected; otherwise the toast below appears
            // and the dialog stays open.
            cancel();
          } else {
            Toast.makeText(getContext(), R.string.choose_pair_device, Toast.LENGTH_SHORT).show();
          }
          break;
        case R.id.btn_cancel:
          if (mCallback != null) {
            mCallback.onCancel();
          }
          cancel();
          break;
        default:
          break;
      }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      BluetoothDeviceAdapter adapter = (BluetoothDeviceAdapter) mListView.getAdapter();
      // The selection lives in the adapter, and the confirm branch of onClick reads it back
      // through getSelectedDevice.
      adapter.setSelectedDevice(position);
    }
  }
}
