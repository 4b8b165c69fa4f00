/*
 * Hosts the setup state machine. onCreate reads the pairing extras and, on first creation only,
 * adds a headless StateFragment that attaches the controller through attachFsmController.
 * getStartState picks the first state from the Bluetooth adapter and the pairing flag.
 * switchToFragment then shows each state's screen in fragment_container, copying both pairing
 * extras into the new fragment's arguments.
 */
package com.renralia.wear.companion.setup;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.util.Log;

import com.renralia.companion.R;
import com.renralia.companion.base.BaseActivity;
import com.renralia.wear.companion.fsm.StateController;
import com.renralia.wear.companion.fsm.State;
import com.renralia.wear.companion.fsm.StateFragment;
import com.renralia.wear.companion.fsm.StateHost;
import com.renralia.wear.companion.fsm.TransitionListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SetupActivity extends BaseActivity implements StateHost {

	private static final String TAG = "SetupActivity";
	/**
	 * Null until attachFsmController is called, so getController returns null before that.
	 */
	private StateController mFsmController;

	public static final String PAIR_NEW_DEVICE = "pair_new_device";
	public static final String PAIR_DEVICE_ADDRESS = "pair_device_address";

	private static final String KEY_FRAGMENT = "fragment_main";
	private Fragment mCurrentFragment;

	/**
	 * Copied into the arguments of every fragment that switchToFragment shows.
	 */
	private boolean mPairNewDevice;
	private String mPairDeviceAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This defaults to false, unlike the fragment's default of true. Without the extra, setup
		// goes to ConnectDeviceState. They are read before super.onCreate, where a restored
		// StateFragment already starts the machine.
		mPairNewDevice = getIntent().getBooleanExtra(PAIR_NEW_DEVICE, false);
		mPairDeviceAddress = getIntent().getStringExtra(PAIR_DEVICE_ADDRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);
		FragmentManager fragmentManager = getFragmentManager();
		if (savedInstanceState == null) {
			// After a restore the FragmentManager re-adds the saved StateFragment, so adding one
			// here would leave two. It is added without a container, so the replace in
			// switchToFragment, which targets fragment_container, leaves it in place.
			fragmentManager.beginTransaction().add(new StateFragment(), KEY_FRAGMENT).commit();
		}
	}

	@Override
	public StateController getController() {
		return mFsmController;
	}

	@Override
	public void attachFsmController(StateController controller) {
		mFsmController = controller;
	}

	@Override
	public Class<? extends State> getStartState() {
		// The checks run in order. No adapter gives NoBluetoothState and a disabled adapter gives
		// TurnOnBluetoothState. Only an enabled adapter reaches the pairing flag, where true means
		// ScanDeviceState and false means ConnectDeviceState.
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null) {
			return NoBluetoothState.class;
		} else if (!btAdapter.isEnabled()) {
			return TurnOnBluetoothState.class;
		} else if (mPairNewDevice) {
			return ScanDeviceState.class;
		} else {
			return ConnectDeviceState.class;
		}
	}

	@Override
	public List<TransitionListener> getTransitionListeners() {
		// A new empty list on each call, so no transition listeners are registered.
		return new ArrayList<TransitionListener>();
	}

	@Override
	public void switchToFragment(Class<? extends Fragment> clazz, Bundle b, boolean reload) {
		// With reload false, asking again for the class already shown keeps the existing instance
		// and leaves its arguments unchanged.
		if (!reload && mCurrentFragment != null
				&& clazz.equals(mCurrentFragment.getClass())) {
			return;
		}

		try {
			// Requires a public no-argument constructor; reflective failures are rethrown
			// unchecked.
			mCurrentFragment = clazz.newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}

		// b must be non-null. These two keys overwrite any the caller set and also change the
		// caller's bundle.
		b.putBoolean(PAIR_NEW_DEVICE, mPairNewDevice);
		b.putString(PAIR_DEVICE_ADDRESS, mPairDeviceAddress);
		mCurrentFragment.setArguments(b);

		try {
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.fragment_container, mCurrentFragment, KEY_FRAGMENT);
			transaction.commit();
		} catch (Exception e) {
			// If the transaction throws, the host is finished instead of being left with a stale
			// screen.
			getController().finishHost();
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics calls are paired with the activity's resume and pause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
