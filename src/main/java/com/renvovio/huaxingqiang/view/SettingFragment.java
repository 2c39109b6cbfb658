/*
 * Settings screen with two actions: opening ChangePasswordActivity, and a distance check that
 * calibrates the selected device's signal strength. The check dialog's confirm button starts a
 * 10-second countdown on timerHandler and turns on RSSI polling in the service, and each
 * onRssiChanged value is collected while checking is true. When the countdown ends, a trimmed
 * average of the samples is stored on the device, saved, and made the selected device, and polling
 * is switched off. resetCheck clears the samples and counters after each run and on cancel.
 */
package com.renvovio.huaxingqiang.view;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renvovio.huaxingqiang.R;
import com.renvovio.huaxingqiang.service.BluetoothLeService;
import com.renvovio.safedoor.util.DeviceStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * SettingFragment 更改密码、校验距离...
 */
public class SettingFragment extends Fragment implements View.OnClickListener, BluetoothLeService.RssiListener {

	private Button changePasswordButton;
	private Button checkDistanceButton;
	private TextView titleView;
	private ImageButton rightButton;

	private TextView timeText;
	private TextView resultText;
	private Button cancelButton;
	private Button confirmButton;
	private View dialogView;

	private DeviceInfo device;

	private int rssiAverage = 0;
	/**
	 * Samples gathered during one countdown; the min, max and total below are computed from them
	 * at the end.
	 */
	private List<Integer> rssiSamples = new ArrayList<Integer>();
	private int rssiMax = 0;
	private int rssiMin = 0;
	private int rssiTotal = 0;
	

	/**
	 * True only while a countdown runs; onRssiChanged ignores values when it is false.
	 */
	private boolean checking = false;
	private ThemedDialog checkDialog;

	/**
	 *  倒计时方法
	 *
	 */
	private Handler timerHandler = new Handler() {

		// Each message 0 stands for one second: it decrements countdown and either schedules the
		// next tick or, on reaching zero, finishes the check.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				countdown--;
				if (countdown == 0) {
					timeText.setText("");
					checking = false;
					// One pass sums the samples and tracks the lowest and highest, seeding both
					// from the first sample.
					for (int i = 0; i < rssiSamples.size(); i++) {
						rssiTotal += rssiSamples.get(i);
						if(0 == i){
							rssiMin = rssiSamples.get(i);
							rssiMax = rssiSamples.get(i);
						} else {
							rssiMax = Math.max(rssiMax, rssiSamples.get(i));
							rssiMin = Math.min(rssiMin, rssiSamples.get(i));
						}
					}
					
					// The run fails with no samples (total 0) or with two or fewer, since dropping
					// the min and max would leave nothing to average.
					if (rssiTotal == 0 || rssiSamples.size() <= 2) {
						resultText.setText(R.string.tv_check_failed);
						resetCheck();
					} else {
						// The single highest and lowest samples are dropped and the rest are
						// averaged with integer division. For -60, -70, -65 and -80 the total is
						// -275; removing -80 and -60 leaves -135, and dividing by 2 gives -67,
						// truncated toward zero.
						rssiAverage = (rssiTotal - rssiMin - rssiMax) / (rssiSamples.size() - 2);
						device.setRssi(rssiAverage);
						// The calibrated object becomes the service's selected device and is saved
						// to storage.
						BluetoothLeService.selectedDevice = device;
						System.out.println("CheckDistanceActivity 校验成功>>>> rssiAverage=" + rssiAverage+">>rssiMax="+rssiMax+
								">>rssiMin="+rssiMin+">>id="+msg.arg1);
						
						DeviceStorage.updateDevice(App.getInstance(), device);
						
						resultText.setText(R.string.tv_check_successfully);
						resetCheck();
					}
					
					// Polling stops whether the check passed or failed.
					if (App.service != null) {
						App.service.setRssiPolling(false);
					}
				} else {
					timeText.setText("" + countdown);
					// The handler reposts itself, so the first tick sent by the confirm button
					// drives the whole run: ten ticks, about ten seconds.
					this.sendEmptyMessageDelayed(0, 1000);
				}
				break;

			default:
				break;
			}
		}
	};
	private int countdown =10;
	
	/**
	 *  打开校验对话框的方法
	 *
	 */
	private void showCheckDialog() {
		// A fresh dialog and views are built on each open; the result text then decides what
		// confirm does.
		dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog_check_distance, null);
		resultText = dialogView.findViewById(R.id.tv_check_result);
		cancelButton = dialogView.findViewById(R.id.btn_cancel);
		confirmButton = dialogView.findViewById(R.id.btn_confirm);
		timeText = dialogView.findViewById(R.id.tv_time);
		checkDialog = new ThemedDialog(getActivity(), R.style.MyDialogStyle);
		checkDialog.setCanceledOnTouchOutside(false);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkDialog.dismiss();
				// Removing the pending tick stops the countdown. dismiss() does not fire the
				// cancel listener, so this button does its own cleanup.
				timerHandler.removeMessages(0);
				resetCheck();

				if (App.service != null) {
					App.service.setRssiPolling(false);
				}
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// After a successful run, confirm just closes the dialog; otherwise it starts a
				// new run unless one is already in progress.
				if (resultText.getText().equals(getString(R.string.tv_check_successfully))) {
					if (App.service != null) {
						App.service.setRssiPolling(false);
					}
					checkDialog.dismiss();
				} else if (checking == false) {
					countdown = 10;
					checking = true;
					resultText.setText(R.string.tv_checking);
					// The first tick, which the handler then keeps reposting.
					message = new Message();
					message.what = 0;
					timeText.setText("" + countdown);
					timerHandler.sendMessageDelayed(message, 1000);

					if (App.service != null) {
						App.service.setRssiPolling(true);
					}
				}
			}
		});
		// Runs when the dialog is cancelled, for example with the back key, and stops the timer
		// and polling the same way the cancel button does.
		checkDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				timerHandler.removeMessages(0);
				resetCheck();
				if (App.service != null) {
					App.service.setRssiPolling(false);
				}

			}
		});
		checkDialog.show();
		// AlertDialog installs its own layout on first show, so the custom view is set afterwards.
		checkDialog.setContentView(dialogView);
	}

	private Message message;

	/**
	 *  重置校验的方法
	 *
	 */
	private void resetCheck() {
		// Called at setup, on cancel and after each result, so sums and samples from an earlier
		// run never carry over.
		rssiTotal = 0;
		rssiMin = 0;
		rssiMax = 0;
		rssiAverage = 0;
		checking = false;
		rssiSamples.clear();
		
		countdown = 10;
	}

	/**
	 *  设置布局监听的方法
	 *
	 */
	private void setListeners() {
		changePasswordButton.setOnClickListener(this);
		checkDistanceButton.setOnClickListener(this);
		// Registers for RSSI values; onDestroyView removes the listener.
		App.service.setRssiListener(this);
	}

	/**
	 *  初始化布局的方法
	 *
	 */
	private void initViews(View rootView) {
		changePasswordButton = rootView.findViewById(R.id.btn_change_password);
		checkDistanceButton = rootView.findViewById(R.id.btn_checkout_distance);
		titleView = rootView.findViewById(R.id.tv_title);
		rightButton = rootView.findViewById(R.id.ib_title_right);
		rightButton.setVisibility(View.GONE);
		titleView.setText(R.string.tv_setting);
	}

	/* (non-Javadoc)
	 * @see com.renvovio.huaxingqiang.service.BluetoothLeService.RssiListener#onRssiChanged(int)
	 */
	@Override
	public void onRssiChanged(int rssi) {
		// Samples are kept only while a countdown is running.
		if (checking) {
			rssiSamples.add(rssi);
		}

	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btn_change_password:
			intent = new Intent(getActivity(), ChangePasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_checkout_distance:
			showCheckDialog();
			break;
		default:
			break;
		}

	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
		initViews(rootView);
		// The selected device is captured when the view is created, and the check writes its
		// result into this object.
		device = BluetoothLeService.selectedDevice;
		setListeners();
		resetCheck();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		App.service.setRssiListener(null);
	}

}
