/*
 * Runs a three-step password change for BluetoothLeService.selectedDevice: the user enters the old
 * six-character code, then the new one, then the new one again, while step tracks which prompt is
 * active. When the confirmation matches, both codes are sent as integers through
 * App.service.writeChangePassword. The activity registers itself as the service's PasswordListener
 * to receive the result code. onResult passes that code to a main-looper Handler, which shows a
 * result dialog; only success closes the activity, two seconds later.
 */
package com.renvovio.huaxingqiang.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renvovio.huaxingqiang.R;
import com.renvovio.huaxingqiang.service.BluetoothLeService;
import com.renvovio.huaxingqiang.widget.PasswordEditText;

public class ChangePasswordActivity extends Activity implements View.OnClickListener, BluetoothLeService.PasswordListener {
    private PasswordEditText passwordInput;
    private ImageButton rightButton;
    private TextView titleView;
    private TextView tipView;
    private Toast toast;
    private String oldPassword = "";
    private String newPassword = "";
    private DeviceInfo device;
    /**
     * 0 expects the old password, 1 the new one, 2 the confirmation; handleInput moves between
     * them.
     */
    private int step = 0;
    private static String logTag = "ChangePasswordActivity ";

    /**
     * Bound to the main looper, so showResult runs on the UI thread whichever thread calls
     * onResult; message what 1 carries the result code in arg1.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                showResult(msg.arg1);
            }
            return false;
        }
    });

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        device = BluetoothLeService.selectedDevice;
        initViews();
        bindListeners();

    }

    /**
     * Every case ignores input whose length is not exactly 6 and leaves step unchanged. Cases 0
     * and 1 store the value, clear the field, change the prompt and reach step++. Case 2 returns
     * before step++ because it sets step itself. Example: 123456 moves to step 1, 654321 to step
     * 2, and 654321 again resets to 0 and sends.
     */
    private void handleInput(String password) {
        switch (step) {
            case 0:
                //输入原密码
                if (password.length() != 6) {
                    return;
                }
                this.oldPassword = password;
                passwordInput.setText("");
                tipView.setText(R.string.tv_tip_input_new_pwd);
                break;
            case 1:
                if (password.length() != 6) {
                    return;
                }
                this.newPassword = password;
                passwordInput.setText("");
                tipView.setText(R.string.tv_tip_input_again);
                break;
            case 2:

                if (password.length() != 6) {
                    return;
                }
                // A mismatch returns to step 1 and keeps the old password, so only the new
                // password has to be typed again.
                if (!password.equals(this.newPassword)) {
                    showToast(getString(R.string.tv_twice_different));
                    step = 1;
                    passwordInput.setText("");
                    tipView.setText(R.string.tv_tip_input_new_pwd);
                    return;
                }
                step = 0;
                tipView.setText(getString(R.string.tv_tip_input_old_pwd));
                passwordInput.setText("");
                // Integer.parseInt drops leading zeros, so a code of 012345 is sent as 12345.
                App.service.writeChangePassword(Integer.parseInt(oldPassword), Integer.parseInt(this.newPassword));
                return;
            default:
                return;
        }
        step++;

    }

    /**
     * 0 means success, 1 means the new password equals the old one, and any other value is a
     * general failure; in each case the dialog is dismissed after 2000 ms.
     */
    private void showResult(int res) {
        View view = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_tip, null);
        TextView resultView = view.findViewById(R.id.tv_result);
        ThemedDialog resultDialog = new ThemedDialog(ChangePasswordActivity.this, R.style.MyDialogStyle);
        resultDialog.show();
        resultDialog.setContentView(view);
        switch (res) {
            case 0:
                resultView.setText(R.string.tv_pwd_change_successfully);
                System.out.println(logTag + ">>>>>修改管理密码 修改成功");
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        resultDialog.dismiss();
                        // Only success closes the screen; after a failure the user stays at the
                        // old-password prompt that handleInput already set.
                        finish();
                    }
                }, 2000);


                break;
            case 1:
                resultView.setText(R.string.tv_pwd_same);
                System.out.println(logTag + ">>>>>修改管理密码 前后密码一致 修改失败 ");
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        resultDialog.dismiss();
                    }
                }, 2000);

                break;
            default:
                resultView.setText(R.string.tv_psw_err);
                System.out.println(logTag + ">>>>>修改管理密码 修改失败");
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        resultDialog.dismiss();
                    }
                }, 2000);
                break;
        }
    }

    private void initViews() {
        passwordInput = findViewById(R.id.pe_password);
        rightButton = findViewById(R.id.ib_title_right);
        tipView = findViewById(R.id.tv_tip);
        titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.tv_change_psssword);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends the flow, so a partly entered sequence is never resumed.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the listener so the service stops calling back into this destroyed activity.
        App.service.setPasswordListener(null);
    }

    private void bindListeners() {
        rightButton.setOnClickListener(this);
        App.service.setPasswordListener(this);
        passwordInput.setOnTextChangeListener(new PasswordEditText.TextChangeListener() {

            @Override
            public void onTextChange(String text, boolean finished) {
                if (finished) {
                    handleInput(text);
                }

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_title_right:
                finish();
                break;
        }
    }

    /**
     * Cancels any toast still showing, so repeated mismatches replace the message instead of
     * queueing it.
     */
    private void showToast(String text) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();

    }

    @Override
    public void onResult(int res) {
        Message msg = Message.obtain();
        msg.what = 1;
        msg.arg1 = res;

        handler.sendMessage(msg);

    }

}
