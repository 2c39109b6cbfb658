/*
 * Shows the devices in the shared App.devices list one per page in a ViewPager, where the last
 * entry is treated as an "add device" page. The user can rename or delete a device, change its
 * work mode, or toggle whether it may connect. Each edit is written to DeviceStorage, then the
 * pager is rebuilt by passing the list to the adapter again and setting the adapter anew. The
 * fragment registers as the service's connection listener in onCreateView and removes itself in
 * onDestroyView. Service callbacks become Handler messages, so toasts and page updates run through
 * the handlers. Adding a device goes through SearchActivity, and its result reloads the list from
 * storage.
 */
package com.renvovio.huaxingqiang.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.renvovio.huaxingqiang.R;
import com.renvovio.huaxingqiang.service.BluetoothLeService;
import com.renvovio.safedoor.util.DeviceStorage;

public class DeviceFragment
    extends Fragment
    implements View.OnClickListener, DevicePagerAdapter.DeviceActionListener, BluetoothLeService.ConnectionListener {

    private TextView mTitleTextView;
    private ImageButton ib_title_right;
    private Toast mToast;
    private ViewPager mDevicePager;
    /**
     * Index of the page on screen, kept current by onPageSelected; the title's rename button acts
     * on this device.
     */
    private int mCurrentPosition;
    private DevicePagerAdapter mDeviceAdapter;

    /**
     * A single dialog reference is shared by the delete and rename dialogs; each refuses to open
     * while this one is showing.
     */
    private ThemedDialog mDialog;

    /**
     * Static flag that startAddDevice sets before opening the search screen; the next resume
     * clears it.
     */
    public static boolean isSearching = false;

    private String TAG = "DeviceFragment >>>";

    /**
     * Shows the toast text sent as message 1, which onData uses to report the lock result; with no
     * looper given it is bound to the thread that constructs the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    String message = (String) msg.obj;
                    if (!TextUtils.isEmpty(message)) {
                        showToast(message);
                    }
                    break;
                default:
                    break;
            }
        }

    };
    /**
     * check if it is the first onResume invoked,
     * to make sure all devices set its connection state properly
     */
    private boolean isFirstResume = true;

    /**
     * Called from onResume, and does nothing unless the list holds a real device besides the add
     * page. If the service is not connected, a scan restarts after one second. If it is connected,
     * the first such resume marks the entry matching the selected device's address as connected
     * and shows the notification for it.
     */
    private void handlerOnResume() {
        System.out.println(TAG+">>>>>>>>>onResume");
        if (DeviceFragment.isSearching) {
            DeviceFragment.isSearching = false;
        }
        // A size above 1 means at least one real device exists besides the trailing add-device
        // entry.
        if (App.devices.size() > 1) {
            Log.d(TAG, "handlerOnResume: " + App.service.connected);
            if (!App.service.connected) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        App.service.scanDevices(true);
                    }
                }, 1000);
            }else{
                if(isFirstResume) {
                    String address = BluetoothLeService.selectedDevice.getAddress();
                    // The size-1 bound skips the add-device entry. Entries before the match are
                    // marked disconnected, and the loop stops at the match, so entries after it
                    // keep their state.
                    for (int i = 0; i < App.devices.size() - 1; i++) {
                        if (App.devices.get(i).getAddress().equals(address)) {
                            App.devices.get(i).setConnected(true);
                            App.getInstance().showNotification(BluetoothLeService.selectedDevice.getName(),true);
                            break;
                        } else {
                            App.devices.get(i).setConnected(false);
                        }
                    }
                }
                // Cleared only on the connected path, so a first resume while disconnected leaves
                // the state sync for a later resume.
                isFirstResume = false;
            }
        }
    }

    /**
     * Must run after initViews, because it uses the button, pager and adapter created there.
     */
    private void setListeners() {
        ib_title_right.setOnClickListener(this);
        if (App.service != null) {
            App.service.setConnectionListener(this);
        }
        mDevicePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mCurrentPosition = position;
                updateTitle(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The adapter reports prev/next, mode, delete, search and switch actions back to this
        // fragment.
        mDeviceAdapter.setListener(this);
    }

    private void initViews(View rootView) {
        mTitleTextView = rootView.findViewById(R.id.tv_title);
        ib_title_right = rootView.findViewById(R.id.ib_title_right);
        ib_title_right.setBackgroundResource(R.mipmap.bluetooth_edit_name);
        ib_title_right.setContentDescription(getString(R.string.tv_edit));
        mDevicePager = rootView.findViewById(R.id.vp_device);
        // The adapter is built from App.devices; after each later change, the code hands the list
        // to it again through setDevices.
        mDeviceAdapter = new DevicePagerAdapter(App.devices, getActivity());
        mDevicePager.setAdapter(mDeviceAdapter);
        mCurrentPosition = 0;
        updateTitle(0);
    }

    /**
     * Compares by address against the service's selected device. Callers check selectedDevice for
     * null first, because this method dereferences it.
     */
    private boolean isCurrentDevice(int position) {
        return App.devices.get(position).getAddress().equals(BluetoothLeService.selectedDevice.getAddress());
    }

    /**
     * Setting the adapter again makes the pager rebuild its pages from the refreshed list; the
     * given page is then shown and titled.
     */
    private void selectDevice(int position) {
        mDeviceAdapter.setDevices(App.devices);
        mDevicePager.setAdapter(mDeviceAdapter);
        mDevicePager.setCurrentItem(position);
        updateTitle(position);

    }

    /**
     * The last position is the add-device page, so it shows the add text and hides the rename
     * button. With three entries, position 2 is the add page, while positions 0 and 1 show device
     * names and the button.
     */
    private void updateTitle(int position) {
        if (position == App.devices.size() - 1) {
            ib_title_right.setVisibility(View.GONE);
            mTitleTextView.setText(R.string.tv_add_device);
        } else {
            mTitleTextView.setText(App.devices.get(position).getName());
            ib_title_right.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Cancels any earlier toast, so quick messages replace each other instead of queuing.
     */
    private void showToast(String msg) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * set device work mode
     *
     */
    private void setDeviceMode(int position, String workMode) {
        // Changes the entry in the shared list, persists it, then rebuilds the pager and returns
        // to the same page.
        DeviceInfo deviceInfo = App.devices.get(position);
        deviceInfo.setMode(workMode);

        // save to storage
        DeviceStorage.updateDevice(getActivity(), deviceInfo);

        // update adapter
        mDeviceAdapter.setDevices(App.devices);

        // refresh pager
        mDevicePager.setAdapter(mDeviceAdapter);
        // Setting an adapter puts the pager back on its first page, so the edited position is
        // restored here.
        mDevicePager.setCurrentItem(position);

    }

    /**
     * called on clicking the prev device picture
     *
     * @param current
     *            the position of the current device
     */
    @Override
    public void onPrevClick(int current) {
        // Stops at the first page, so the index never goes below 0.
        if (current > 0) {
            mDevicePager.setCurrentItem(current - 1, true);
        }
    }

    /**
     * called on clicking the next device picture
     *
     * @param current
     *            the position of the current device
     */
    @Override
    public void onNextClick(int current) {
        // The last index is the add page, so moving next stops there.
        if (current < App.devices.size() - 1) {
            mDevicePager.setCurrentItem(current + 1, true);
        }
    }

    /**
     * called on clicking the search in the last page
     *
     */
    @Override
    public void onSearchClick() {
        startAddDevice();
    }

    /**
     * called on clicking the delete
     *
     * @param position
     *            the position of the device to be deleted
     */
    @Override
    public void onDeleteClick(int position) {
        showDeleteDialog(position);
    }

    /**
     * called on clicking the open mode
     *
     * @param position
     *            the position of the device
     */
    @Override
    public void onOpenModeClick(int position) {
        System.out.println(TAG+"onOpenClick ");
        setDeviceMode(position, "open");
        // The open command goes to the hardware only when this page's device is the one the
        // service holds; for other devices only the stored mode changes.
        if (BluetoothLeService.selectedDevice != null && isCurrentDevice(position)) {
            App.service.writeOpenFirst();
        }
    }

    /**
     * called on clicking the home mode
     *
     * @param position
     *            the position of the device
     */
    @Override
    public void onHomeModeClick(int position) {
        System.out.println(TAG+"onHomeClick ");
        setDeviceMode(position, "home");
    }

    /**
     * called on clicking the lock mode
     *
     * @param position
     *            the position of the device
     */
    @Override
    public void onLockModeClick(int position) {
        System.out.println(TAG+"onLockClick ");
        setDeviceMode(position, "lock");
        // As with open mode, the confirm command is written only when this page is the selected
        // device.
        if (BluetoothLeService.selectedDevice != null && isCurrentDevice(position)) {
            App.service.writeConfirmCommand();
        }

    }

    /**
     * called on receiving the lock result byte from the device
     */
    @Override
    public void onData(byte data) {
        Message message = Message.obtain();
        message.what = 1;
        // A result byte of 0x00 is reported as lock success and any other value as failure; the
        // text travels through handler to showToast.
        message.obj = getString(data == 0x00 ? R.string.tv_lock_success : R.string.tv_lock_failed);
        handler.sendMessage(message);
    }

    /**
     * called on change the lock state switch button
     *
     * @param position
     *            the position of the device which changes its lock state
     */
    @Override
    public void onConnectSwitchChanged(int position, boolean checked) {
        DeviceInfo info = App.devices.get(position);
        // Connectable is stored as 1 for on and 0 for off.
        int newState = checked ? 1 : 0;
        info.setConnectable(newState);

        // save to storage
        DeviceStorage.updateDevice(getActivity(), info);

        // Turning the switch off for the connected device also drops the live link; turning it on
        // starts no connection here.
        if (!checked && info.isConnected()) {
            App.service.disconnect();
        }
    }

    /**
     * called on connection changed; the value is used as the page to show
     */
    @Override
    public void onConnectionChanged(int position) {
        System.out.println(TAG+"onConChanged");
        Message message = Message.obtain();
        // Sent as message 2 with the page index in arg1, so uiHandler does the pager rebuild.
        message.what = 2;
        message.arg1 = position;
        uiHandler.sendMessage(message);

    }

    /**
     * Bound to the main looper, so the pager is rebuilt on the main thread whichever thread sends
     * the message. Case 1 follows an automatic deletion and titles the first page. Case 2 follows
     * a connection change and shows the page given in arg1.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // onAutoDeleteDevice
                    mDeviceAdapter.setDevices(App.devices);
                    mDevicePager.setAdapter(mDeviceAdapter);
                    updateTitle(0);
                    break;
                case 2:
                    int currentPosition = msg.arg1;
                    mDeviceAdapter.setDevices(App.devices);
                    mDevicePager.setAdapter(mDeviceAdapter);
                    mDevicePager.setCurrentItem(currentPosition);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * called when a device was removed automatically
     *
     */
    @Override
    public void onDeviceDeleted() {
        System.out.println(TAG+"onAutoDeleteDevice");
        Message msg = Message.obtain();
        msg.what = 1;
        uiHandler.sendMessage(msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println(TAG+"onActivityResult");
        // Handles only an OK result, and only when SearchActivity set deviceSaved. The flag is
        // cleared below so the reload is not repeated for a later result.
        if (resultCode == Activity.RESULT_OK) {
            String address = data.getStringExtra("address");
            System.out.println(TAG+"address=" + address);
            if (SearchActivity.deviceSaved) {
                // The list is reloaded from storage, and the add-device entry (address "00", type
                // -1) is appended again so that it stays last.
                App.devices.clear();
                App.devices = DeviceStorage.loadAllDevices(App.getInstance());
                DeviceInfo dev = new DeviceInfo(getString(R.string.tv_add_device), "00", -1);
                App.devices.add(dev);
                System.out.println(TAG+"size=" + App.devices.size());
                // If the returned address is not found, the first page is selected.
                int pos = 0;
                for (int i = 0; i < App.devices.size(); i++) {
                    if (address.equals(App.devices.get(i).getAddress())) {
                        pos = i;
                        break;
                    }
                }
                System.out.println(TAG+">>> onResume add devices.size()=" + App.devices.size());
                SearchActivity.deviceSaved = false;
                selectDevice(pos);
            }

        }
        System.out.println(TAG+"onActivityResult");
    }

    @Override
    public void onClick(View v) {
        // Only the title's rename button is routed to this listener.
        switch (v.getId()) {
            case R.id.ib_title_right:
                showEditNameDialog(mCurrentPosition);
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device, container, false);
        // initViews must run before setListeners, which uses the views it creates.
        initViews(rootView);
        setListeners();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println(TAG+"onResume");
        handlerOnResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (App.service != null) {
            App.service.setConnectionListener(null);
        }
    }

    /**
     * add a new device
     *
     */
    public void startAddDevice() {
        // A list holding only the add-device entry means no real device exists, so the connected
        // flag is cleared before the check below.
        if(App.devices.size() == 1){
            App.service.connected = false;
        }
        // While connected, a new search is refused with a toast. Otherwise a scan starts and
        // SearchActivity opens with request code 0, whose result returns to onActivityResult.
        if (App.service.connected) {
            showToast(getString(R.string.tv_device_connected));
        } else {
            DeviceFragment.isSearching = true;
            App.service.scanDevices(false);
            startActivityForResult(new Intent(getActivity(), SearchActivity.class), 0);
        }
    }

    /**
     * show a delete dialog
     *
     * @param position
     *            the position of the device which needs to be deleted
     */
    public void showDeleteDialog(final int position) {
        // Does nothing while another dialog is showing.
        if (mDialog == null || !mDialog.isShowing()) {
            // Rejects negative positions and the last index, which is the add-device page; with
            // three entries only positions 0 and 1 can be deleted.
            if (position < 0 || position >= App.devices.size() - 1) {
                return;
            }
            mDialog = new ThemedDialog(getActivity(), R.style.MyDialogStyle);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog_delete_device, null);
            Button cancel = view.findViewById(R.id.btn_cancel);
            Button confirm = view.findViewById(R.id.btn_confirm);

            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
            confirm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The entry is removed from storage first and from the shared list afterwards.
                    DeviceInfo deviceInfo = App.devices.get(position);

                    // delete this device from storage
                    DeviceStorage.deleteDevice(getActivity(), deviceInfo.getAddress());

                    // A connected device is disconnected first. A rescan starts only if the size
                    // before removal is above 2, meaning a real device will remain: two devices
                    // plus the add page give size 3, so a scan runs.
                    if (deviceInfo.isConnected()) {
                        App.service.disconnect();
                        if (App.devices.size() > 2) {
                            App.service.scanDevices(true);
                        }
                    }
                    App.devices.remove(position);
                    System.out.println(TAG+">>> deleteDevice()  devices.size=" + App.devices.size());
                    mDeviceAdapter.setDevices(App.devices);
                    // refresh pager
                    mDevicePager.setAdapter(mDeviceAdapter);
                    // After a deletion the pager goes back to its first page and title.
                    mDevicePager.setCurrentItem(0);
                    updateTitle(0);
                    mDialog.dismiss();
                }
            });
            // AlertDialog installs its own layout when first shown, so the custom view is set
            // after show().
            mDialog.show();
            mDialog.setContentView(view);
        }
    }

    /**
     * show a dialog for editing device's name
     *
     * @param position
     *            the position of the device which needs to be named
     */
    public void showEditNameDialog(final int position) {
        // Returns while any dialog is showing, so the rename dialog cannot stack on another.
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        mDialog = new ThemedDialog(getActivity(), R.style.MyDialogStyle);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog_edit_name, null);
        final EditText editText = view.findViewById(R.id.et_et_name);
        Button cancel = view.findViewById(R.id.btn_cancel);
        Button confirm = view.findViewById(R.id.btn_confirm);

        // Trims typed or pasted input back to 16 characters. beforeTextChanged records the old
        // length, onTextChanged records where the edit started, and afterTextChanged removes the
        // overflow from the end of the inserted text. Example: text of 14 with 5 pasted at index
        // 14 gives editEnd 19, charWrong 5, charOffset 3, deleteStart 16 and deleteEnd 19, so the
        // last 3 pasted characters go and 16 remain.
        editText.addTextChangedListener(new TextWatcher() {
            private int beforeLength;
            private int editStart = 0;
            private int editEnd = 0;
            private int maxLen = 16;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                editStart = start;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeLength = s.length();
            }

            @Override
            public void afterTextChanged(Editable s) {
                editEnd = s.length();
                Editable edt = s;
                if (editEnd > maxLen) {
                    showToast(DeviceFragment.this.getString(R.string.tv_limit_name_length));
                    int charOffset = edt.length() - maxLen;
                    int charWrong = editEnd - beforeLength;
                    int deleteStart = charWrong - charOffset + editStart;
                    int deleteEnd = editStart + charWrong;
                    if (deleteStart <= deleteEnd && deleteStart >= 0) {
                        edt = s.delete(deleteStart, deleteEnd);
                    }
                    // After a successful cut the text is back at 16, so the watcher this fires
                    // does not trim again; the cursor is placed at the cut point.
                    editText.setText(edt.toString());
                    editText.setSelection(deleteStart);
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String deviceNewName = editText.getText().toString();
                // Empty names are refused, and the length is checked again because the watcher
                // trims only when its delete range is valid.
                if (TextUtils.isEmpty(deviceNewName)) {
                    showToast(DeviceFragment.this.getString(R.string.tv_name_no_null));
                } else if (deviceNewName.length() > 16) {
                    showToast(DeviceFragment.this.getString(R.string.tv_limit_name_length));
                } else {
                    DeviceInfo deviceInfo = App.devices.get(position);
                    deviceInfo.setName(deviceNewName);
                    DeviceStorage.updateDevice(getActivity(), deviceInfo);

                    // The title and notification are updated in place with the new name and the
                    // current connection state, without resetting the pager adapter.
                    mDeviceAdapter.setDevices(App.devices);
                    updateTitle(position);
                    App.getInstance().showNotification(deviceInfo.getName(),deviceInfo.isConnected());
                    mDialog.dismiss();
                }
            }
        });
        mDialog.show();
        mDialog.setContentView(view);

        // Clearing these flags lets the EditText inside the AlertDialog take focus and receive the
        // soft keyboard; the input mode then asks for the keyboard to be shown.
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

}
