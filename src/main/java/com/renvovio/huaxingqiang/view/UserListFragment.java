/*
 * Lists users obtained through App.service in a ListView and sends add, delete, rename and fetch
 * requests through the same service. Results come back on a BluetoothLeService.UserListener built
 * in onCreateView, which turns each result into a Message for a main-looper Handler. That handler
 * is where the shared users list is cleared and appended to and where the adapter is refreshed.
 * onResume clears the list and calls writeGetUser with the last accepted password, and each
 * received user is appended unless its id is already listed. A six-character password dialog gates
 * add, fetch and delete, and onDestroyView unregisters the listener.
 */
package com.renvovio.huaxingqiang.view;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvovio.huaxingqiang.R;
import com.renvovio.huaxingqiang.service.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;

public class  UserListFragment extends Fragment implements View.OnClickListener {
    private ListView userListView;
    private ImageButton addUserButton;
    private TextView titleView;
    private BluetoothLeService.UserListener callback;
    private UserAdapter adapter;
    private View rootView;
    private List<UserInfo> users = new ArrayList<>();
    /**
     * Password used for the automatic writeGetUser calls. It starts at 123456 and is replaced by
     * the value entered in a PASSWORD_CALLBACK dialog. Being static, it is shared by all instances
     * and outlives this fragment within the process.
     */
    private static int defaultPassword =123456;
    private Toast toast;
    private int screenWidth = 0;
    private String tag = UserListFragment.class.getName();
    /**
     * Message codes: 1 toasts msg.obj if it is non-empty, 2 refreshes the adapter, 3 toasts and
     * reopens the password dialog for a fetch, 4 clears users and refreshes, and 5 appends the
     * UserInfo in msg.obj without refreshing. Bound to the main looper, so these list and view
     * changes run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    String str = (String) msg.obj;
                    if(!TextUtils.isEmpty(str)) showToast(str);
                    break;
                case 2:
                    if(adapter!=null) adapter.notifyDataSetChanged();
                    break;
                case 3://密码错误提示，并重新输入密码
                    String str3 = (String) msg.obj;
                    if(!TextUtils.isEmpty(str3)) showToast(str3);
                    showPasswordDialog(PASSWORD_CALLBACK,0);
                    break;
                case 4:
                    users.clear();
                    if(adapter!=null) adapter.notifyDataSetChanged();
                    break;
                case 5:
                    UserInfo user = (UserInfo) msg.obj;
                    if(user!=null) users.add(user);
                    // No refresh here; senders follow a 5 with a 2, as onUserReceived does.
                    break;
            }
        }
    };
    /**
     * Actions for showPasswordDialog: add a user, fetch the list with a newly entered password, or
     * delete a user.
     */
    private static final int PASSWORD_ADD = 0;
    private static final int PASSWORD_CALLBACK = 1;
    private static final int PASSWORD_DELETE = 2;
    private int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }
    /**
     * Each row receives the full screen width in pixels; the row later narrows its name by the
     * avatar width.
     */
    private void initAdapter() {
        screenWidth = getScreenWidth();
        adapter = new UserAdapter(getActivity(),users,screenWidth);
        userListView.setAdapter(adapter);
    }
    /**
     * Needs callback to be built already, which onCreateView does before calling this.
     */
    private void registerCallback() {
        addUserButton.setOnClickListener(this);
        App.service.setUserListener(callback);
    }
    private void initViews(View view) {
        userListView = view.findViewById(R.id.lv_user);
        userListView.setCacheColorHint(Color.TRANSPARENT);
        addUserButton = view.findViewById(R.id.ib_title_right);
        titleView = view.findViewById(R.id.tv_title);
        titleView.setText(R.string.tv_user_list);
        addUserButton.setBackgroundResource(R.mipmap.add_user);
        addUserButton.setContentDescription(getString(R.string.tv_add_user));
    }
    /**
     * userId is used only for PASSWORD_DELETE; the other actions pass 0.
     */
    private void showPasswordDialog(int action,int userId){
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog_input_password,null);
        final ThemedDialog dialog = new ThemedDialog(getActivity(), R.style.MyDialogStyle);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        Button btnConfirm = view.findViewById(R.id.btn_confirm);
        final EditText etPsw = view.findViewById(R.id.et_pwd);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input must be non-empty and exactly six characters; for example "012345" is
                // accepted and parsed to the int 12345.
                if(TextUtils.isEmpty(etPsw.getText().toString())){
                    showToast(getString(R.string.tv_tip_input_psw));
                }else if(etPsw.getText().toString().length()!=6){
                    showToast(getString(R.string.tv_tip_input_right_psw));
                }else {
                    int pwd = Integer.parseInt(etPsw.getText().toString());
                    switch (action){
                        case PASSWORD_ADD:
                            App.service.requestAddUser(pwd);
                            break;
                        case PASSWORD_CALLBACK:
                            // Stored so that later automatic fetches on resume, delete and rename
                            // reuse this password.
                            defaultPassword = pwd;
                            App.service.writeGetUser(defaultPassword);
                            break;
                        case PASSWORD_DELETE:
                            App.service.writeDeleteUser(pwd,userId);
                            break;
                    }
                    // Dismissed only after a valid entry; invalid input toasts and keeps the
                    // dialog open for another try.
                    dialog.dismiss();
                }
            }
        });
        // The content is set after show, and both window flags are cleared so the EditText can
        // take focus; SOFT_INPUT_STATE_VISIBLE then opens the keyboard with the dialog.
        dialog.show();
        dialog.setContentView(view);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    /**
     * Cancels the previous toast so quick successive messages replace one another instead of
     * queuing.
     */
    private void showToast(String str){
        if(toast!=null) toast.cancel();
        toast = Toast.makeText(getActivity(),str,Toast.LENGTH_SHORT);
        toast.show();
    }
    @Override
    public void onClick(View v) {
        // Only the title-bar add button is registered with this listener, in registerCallback.
        switch (v.getId()){
            case R.id.ib_title_right:
                showPasswordDialog(PASSWORD_ADD,0);
                break;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user, container, false);
        // Built per view. Each method only posts Messages, leaving list and view changes to the
        // handler.
        callback = new BluetoothLeService.UserListener() {
            @Override
            public void onAddUserResult(int state) {
                Message msg = Message.obtain();
                msg.what = 1;
                // State 0 toasts the add-mode text and 2 the password error; any other state
                // leaves obj null, which case 1 drops silently.
                switch (state){
                    case 0:
                        msg.obj = getString(R.string.tv_device_add_mode);
                        break;
                    case 2:
                        msg.obj = getString(R.string.tv_psw_err);
                        break;
                }
                handler.sendMessage(msg);
            }

            @Override
            public void onDeleteUserResult(int state) {
                Message msg = Message.obtain();
                msg.what = 1;
                // For states 0 and 1, message 4 is queued before writeGetUser, so the clear is
                // ahead of any message 5 posted afterwards. State 2 only toasts.
                switch (state){
                    case 0://成功删除
                        handler.sendEmptyMessage(4);
                        App.service.writeGetUser(defaultPassword);
                        msg.obj = getString(R.string.tv_delete_user_successfully);
                        break;
                    case 1://用户未找到
                        handler.sendEmptyMessage(4);
                        App.service.writeGetUser(defaultPassword);
                        msg.obj = getString(R.string.tv_user_not_exist);
                        break;
                    case 2://密码错误
                        msg.obj = getString(R.string.tv_psw_err);
                        break;
                }
                handler.sendMessage(msg);
            }

            @Override
            public void onChangeNameResult(int state) {
                // Whatever the state, the list is cleared and fetched again; the toast then
                // reports success for 0 and failure for 1 or 2.
                handler.sendEmptyMessage(4);
                App.service.writeGetUser(defaultPassword);
                Message msg = Message.obtain();
                msg.what=1;
                switch (state){
                    case 0:
                        System.out.println(tag+">>>>>修改备注成功");
                        msg.obj =getString(R.string.tv_change_successfully);
                        break;
                    case 1:
                        System.out.println(tag+">>>>>修改备注失败 不存在该用户，无效");
                        msg.obj =getString(R.string.tv_change_err);
                        break;
                    case 2:
                        System.out.println(tag+">>>>>修改备注失败 其他错误");
                        msg.obj =getString(R.string.tv_change_err);
                        break;
                }
                handler.sendMessage(msg);
            }

            @Override
            public void onPasswordError(int state) {
                Message msg =Message.obtain();
                msg.what =3;
                msg.obj = getString(R.string.tv_psw_err);
                msg.arg1= state;
                handler.sendMessage(msg);
            }

            @Override
            public void onUserReceived(int uid, String note) {
                UserInfo user = new UserInfo(note,uid);
                boolean exist =false;
                for (int i = 0; i < users.size(); i++) {
                    if(users.get(i).getId()==uid) exist=true;
                }
                if(!exist){
                    Message msg =Message.obtain();
                    msg.what = 5;
                    msg.obj=user;
                    handler.sendMessage(msg);
                    handler.sendEmptyMessage(2);
                }
            }
        };
        // Order matters: the views must exist before the adapter is set, and registration uses the
        // callback built above.
        initViews(rootView);
        initAdapter();
        registerCallback();
        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Each return to the fragment clears the list and fetches again with the last accepted
        // password.
        handler.sendEmptyMessage(4);
        App.service.writeGetUser(defaultPassword);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters so that results no longer reach this fragment once its views are gone.
        App.service.setUserListener(null);
    }

    /**
     * Holds the fragment's users list by reference, so handler changes appear after
     * notifyDataSetChanged.
     */
    private class UserAdapter extends BaseAdapter{
        private List<UserInfo> users = new ArrayList<>();
        private Context context;
        private int itemWidth;
        private UserAdapter(Context context, List<UserInfo> users, int itemWidth) {
            this.users = users;
            this.context = context;
            this.itemWidth = itemWidth;
        }
        @Override
        public int getCount() {
            return users.size();
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            // A row is inflated once and reused; on reuse, the holder saved in the view tag is
            // fetched instead of looking the views up again.
            if(convertView ==null){
                convertView = LayoutInflater.from(context).inflate(R.layout.item_fragment_user_listview,null);
                holder.nameView = convertView.findViewById(R.id.tv_user_name);
                holder.deleteButton = convertView.findViewById(R.id.ib_user_delete);
                holder.editButton = convertView.findViewById(R.id.ib_user_edit);
                holder.avatarView = convertView.findViewById(R.id.iv_user_img);
                holder.scrollView = convertView.findViewById(R.id.hsv_user);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameView.setText(users.get(position).getName());
            // The name first gets the full item width; the layout listener in bindItemActions
            // later subtracts the avatar width.
            holder.nameView.setWidth(itemWidth);
            bindItemActions(holder, position);
            return convertView;
        }
        /**
         * Called on every getView, because a recycled row may now show another position and its
         * listeners must point at it.
         */
        private void bindItemActions(final ViewHolder holder, final int position) {
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id is read when the edit button is tapped, for the position this row was
                    // last bound to.
                    final int uid = users.get(position).getId();
                    View editView = LayoutInflater.from(context).inflate(R.layout.alert_dialog_change_user_name,null);
                    final ThemedDialog dialog = new ThemedDialog(context, R.style.MyDialogStyle);
                    Button btnCancel = editView.findViewById(R.id.btn_cancel);
                    Button btnConfirm = editView.findViewById(R.id.btn_confirm);
                    final EditText etRemark = editView.findViewById(R.id.et_remark);
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    btnConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(TextUtils.isEmpty(etRemark.getText().toString())){
                                showToast(getString(R.string.tv_no_null_name));
                            }else if (etRemark.getText().toString().getBytes().length>10){
                                showToast(getString(R.string.tv_mark_too_long));
                            }else {
                                String note = etRemark.getText().toString();
                                // The result comes back through onChangeNameResult, which clears
                                // the list and fetches it again.
                                App.service.writeChangeName(uid,note);
                                dialog.dismiss();
                            }
                        }
                    });
                    dialog.show();
                    dialog.setContentView(editView);
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Compares getCurrentUserId() with the row id plus one. If it returns 3,
                    // tapping delete on the row with id 2 only shows the cannot-delete-self toast.
                    if(BluetoothLeService.ConnectionState.getCurrentUserId()==users.get(position).getId()+1){
                        // Reaches the enclosing fragment's showToast through getFragment().
                        getFragment().showToast(context.getString(R.string.tv_tip_canot_delete_self));
                    }else {
                        showPasswordDialog(PASSWORD_DELETE,users.get(position).getId());
                    }
                }
            });
            // One-shot listener that removes itself on the first layout, when the avatar width is
            // known, then shrinks the name.
            ViewTreeObserver vto = holder.nameView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    holder.nameView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Example: an itemWidth of 1080 and an avatar 120 wide leave the name 960 px
                    // wide.
                    holder.nameView.setWidth(itemWidth-holder.avatarView.getWidth());
                }
            });
            //松手时根据滑动距离展开或收起操作按钮
            holder.scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // On release, the scroll offset is compared with one button's width. With the
                    // edit button 150 wide, a scrollX of 100 snaps back to 0, and a scrollX of 200
                    // scrolls to 300 to show both buttons.
                    int scrollX =holder.scrollView.getScrollX();
                    final int ibEditWidth = holder.editButton.getWidth();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            System.out.println("scrollX="+scrollX+">>ibEditWidth="+ibEditWidth);
                            if (scrollX<ibEditWidth) {
                                holder.scrollView.smoothScrollTo(0, 0);
                            } else {
                                holder.scrollView.smoothScrollTo(ibEditWidth*2, 0);
                            }
                            // Consuming ACTION_UP stops the scroll view's own release handling
                            // from overriding the snap; other actions return false, so dragging
                            // works normally.
                            return true;
                        default:
                            break;
                    }

                    return false;
                }
            });
        }
        /**
         * Row views cached in each row's tag so getView skips repeated lookups.
         */
        private class ViewHolder{
            public TextView nameView;
            public ImageButton editButton;
            public ImageButton deleteButton;
            public ImageView avatarView;
            public HorizontalScrollView scrollView;
        }
        /**
         * Gives access to the enclosing fragment instance from inside the adapter.
         */
        final UserListFragment getFragment() {
            return UserListFragment.this;
        }
    }

}
