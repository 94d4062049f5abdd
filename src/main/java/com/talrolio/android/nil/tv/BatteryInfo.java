/*
 * Keeps the level, scale and charging flag from the last battery broadcast in fields that the
 * getters read. The receiver and the sticky intent both go through readBatteryIntent, so both
 * update the same state. The registered flag means a second initBatteryInfo does not register
 * again, and an uninitBatteryInfo without a registration does nothing. After uninit the values
 * keep their last reading.
 */
package com.talrolio.android.nil.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Follows the battery through ACTION_BATTERY_CHANGED between initBatteryInfo and
 * uninitBatteryInfo. The level is reported against its scale, as the system gives them.
 */
public class BatteryInfo {
	Context mContext = null;
	int batteryScale = 0;
	int currentBattery = 0;
	boolean isCharging = false;
	boolean registered = false;

	BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			readBatteryIntent(intent);
		}
	};

	public BatteryInfo(Context con) {
		mContext = con;
	}

	/**
	 * The battery broadcast is sticky, so the last known state is read at once.
	 */
	public void initBatteryInfo() {
		if (registered) {
			return;
		}
		// registerReceiver returns the last sticky ACTION_BATTERY_CHANGED intent, or null when
		// none has been sent yet.
		Intent sticky = mContext.registerReceiver(mBatteryReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		registered = true;
		if (sticky != null) {
			readBatteryIntent(sticky);
		}
	}

	public void uninitBatteryInfo() {
		if (registered) {
			mContext.unregisterReceiver(mBatteryReceiver);
			registered = false;
		}
	}

	void readBatteryIntent(Intent intent) {
		// A missing extra reads as 0, and a missing status counts as not charging. A full battery
		// also reads as not charging, because only BATTERY_STATUS_CHARGING is matched.
		batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
		currentBattery = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
				BatteryManager.BATTERY_STATUS_UNKNOWN);
		isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
	}

	/**
	 * 0 while no battery state is known.
	 */
	public int getBatteryScale() {
		return batteryScale;
	}

	public int getCurrentBattery() {
		return currentBattery;
	}

	/**
	 * The charge in percent, e.g. level 45 of scale 50 gives "90%".
	 */
	public String getBatteryInfoText() {
		// While no scale is known the raw level is shown as it is, so before any reading this
		// gives "0%".
		int percent = currentBattery;
		if (batteryScale > 0) {
			percent = currentBattery * 100 / batteryScale;
		}
		return percent + "%";
	}

	public boolean getIsCharging() {
		return isCharging;
	}
}
