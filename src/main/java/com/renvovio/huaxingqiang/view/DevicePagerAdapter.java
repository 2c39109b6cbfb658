/*
 * Builds the pages of a ViewPager from a list of DeviceInfo entries. An entry whose type is -1
 * becomes a search page. Every other entry becomes a device page that shows its connect switch,
 * online status and current mode. Each page sends taps to one DeviceActionListener and passes the
 * position the page had when it was created; every handler checks the listener for null, so taps
 * before setListener do nothing. Both layouts carry left and right arrow views, which a touch on
 * the page shows or hides and a delayed Runnable hides again.
 */
package com.renvovio.huaxingqiang.view;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.renvovio.huaxingqiang.R;

import java.util.List;

public class DevicePagerAdapter extends PagerAdapter {
    /**
     * Backing list read by getCount and by the arrow logic at touch time, so it must not be null;
     * replaced only through setDevices.
     */
    private List<DeviceInfo> devices;
    private Context context;
    private String logTag = "ViewPagerAdapter >>>";
    /**
     * Single receiver for all page actions; while it is null, every tap and switch change is
     * ignored.
     */
    private DeviceActionListener listener;
    public DevicePagerAdapter(List<DeviceInfo> devices, Context context) {
        this.devices = devices;
        this.context = context;
    }

    /**
     * The object is the View that instantiateItem added and returned, so it can be removed
     * directly.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        System.out.println("MainActivityViewpagerAdapter destroyItem>>>");
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    /**
     * Inflates one of two layouts by entry type, wires its controls, adds it to the container and
     * returns the view itself as the page key.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        System.out.println(logTag+" instantiateItem>>>>>>>>>");
        View mainActivityViewPagerItem = null ;
        // Type -1 marks the search entry; any other value, for example 0 or 1, gets the device
        // layout.
        if(devices.get(position).getType()==-1){
            System.out.println(logTag+"instantiateItem add");
            // Inflated with a null parent; the view is attached to the container only at the end
            // of the method.
            mainActivityViewPagerItem = LayoutInflater.from(context).inflate(R.layout.item_add_activity_main_viewpager,null);
            Button btnSearch = mainActivityViewPagerItem.findViewById(R.id.btn_search);

            btnSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSearchClick();
                    }
                }
            });
        }else {
            System.out.println(logTag+" instantiateItem device");
            mainActivityViewPagerItem = LayoutInflater.from(context).inflate(R.layout.item_device_activity_main_viewpager,null);
            CheckBox cbConSwitch = mainActivityViewPagerItem.findViewById(R.id.cb_con_switch);
            ImageView ivDelete = mainActivityViewPagerItem.findViewById(R.id.iv_blue_delete);
            ImageView modeView = mainActivityViewPagerItem.findViewById(R.id.iv_lock);
            RadioButton rbOpen = mainActivityViewPagerItem.findViewById(R.id.rb_open);
            RadioButton rbHome = mainActivityViewPagerItem.findViewById(R.id.rb_home);
            RadioButton rbLock = mainActivityViewPagerItem.findViewById(R.id.rb_lock);
            TextView tvConStatus = mainActivityViewPagerItem.findViewById(R.id.tv_con_status);

            String mode = devices.get(position).getMode();
            boolean isConnected = devices.get(position).isConnected();
            // The switch shows the stored setting (getConnectable()==1), while the status text
            // follows isConnected separately. It is set before its change listener is attached
            // further down, so this initial setChecked does not call onConnectSwitchChanged.
            cbConSwitch.setChecked(devices.get(position).getConnectable()==1);
            tvConStatus.setText(isConnected?R.string.tv_ble_online:R.string.tv_ble_offline);
            // Checks one radio button and picks the mode image from the mode string and the
            // connection state.
            updateModeView(mode,rbOpen, rbHome, rbLock, modeView,isConnected);
            rbOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // position is captured as a final when the page is built; every callback
                        // reports that index, not the page's current one.
                        listener.onOpenModeClick(position);
                    }
                }
            });
            rbHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onHomeModeClick(position);
                    }
                }
            });
            rbLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onLockModeClick(position);
                    }
                }
            });
            cbConSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (listener != null) {
                        listener.onConnectSwitchChanged(position, isChecked);
                    }
                }
            });
            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDeleteClick(position);
                    }
                }
            });
        }
        // Runs for both page types, so both layouts must contain iv_left and iv_right.
        final ImageView leftView  = mainActivityViewPagerItem.findViewById(R.id.iv_left);
        final ImageView rightView = mainActivityViewPagerItem.findViewById(R.id.iv_right);
        // One Handler and Runnable per page; the same Runnable instance is what removeCallbacks
        // cancels when a tap hides the arrows.
        final Handler hideHandler = new Handler();
        final Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                leftView.setVisibility(View.INVISIBLE);
                rightView.setVisibility(View.INVISIBLE);
            }
        };
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPrevClick(position);
                }
            }
        });
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNextClick(position);
                }
            }
        });
        // Tapping the page toggles the paging arrows; shown arrows hide again after 2 s
        mainActivityViewPagerItem.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN toggles, and only when there is more than one page; with a
                // single page the arrows stay as they are.
                if (event.getAction() == MotionEvent.ACTION_DOWN&&devices.size()>1) {
                    // The arrows shown depend on where the page sits. With 3 pages, a tap on
                    // position 0 toggles only the right arrow, on position 2 only the left arrow,
                    // and on position 1 both.
                    if (position == 0) {
                        if(rightView.getVisibility()==View.INVISIBLE){
                            leftView.setVisibility(View.INVISIBLE);
                            rightView.setVisibility(View.VISIBLE);
                        }else {
                            leftView.setVisibility(View.INVISIBLE);
                            rightView.setVisibility(View.INVISIBLE);
                            // Hiding by tap also cancels any pending auto-hide and returns at
                            // once, so no new hide is scheduled.
                            hideHandler.removeCallbacks(hideRunnable);
                            return false;
                        }
                    } else if (position == devices.size() - 1) {
                        if(leftView.getVisibility()==View.INVISIBLE){
                            leftView.setVisibility(View.VISIBLE);
                            rightView.setVisibility(View.INVISIBLE);
                        }else {
                            leftView.setVisibility(View.INVISIBLE);
                            rightView.setVisibility(View.INVISIBLE);
                            hideHandler.removeCallbacks(hideRunnable);
                            return false;
                        }
                    } else {
                        // On a middle page, if either arrow is hidden both are shown; only when
                        // both are visible does the tap hide them.
                        if(leftView.getVisibility()==View.INVISIBLE||rightView.getVisibility()==View.INVISIBLE){
                            leftView.setVisibility(View.VISIBLE);
                            rightView.setVisibility(View.VISIBLE);
                        }else {
                            leftView.setVisibility(View.INVISIBLE);
                            rightView.setVisibility(View.INVISIBLE);
                            hideHandler.removeCallbacks(hideRunnable);
                            return false;
                        }
                    }
                    // Reached only when arrows were just shown; schedules the auto-hide 2000 ms
                    // later.
                    hideHandler.postDelayed(hideRunnable, 2000);
                }
                // The event is never consumed, so the view's own touch handling still runs.
                return false;
            }
        });
        container.addView(mainActivityViewPagerItem);
        return mainActivityViewPagerItem;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Pages are keyed by their own View, so an identity comparison matches a view to its page.
        return view == o;
    }

    /**
     * Maps mode to a checked radio button and an image. "open", "home" and "lock" each select
     * their own pair, and any other string falls back to the open pair. mode must be non-null
     * because equals is called on it; isConnected picks the online or offline image.
     */
    private void updateModeView(String mode, RadioButton rbOpen,RadioButton rbHome,
                                       RadioButton rbLock, ImageView modeView, boolean isConnected){
        if(mode.equals("open")){
            rbOpen.setChecked(true);
            if(isConnected)modeView.setImageResource(R.mipmap.ic_mode_opened_online);
            else modeView.setImageResource(R.mipmap.ic_mode_opened_offline);
        }else if(mode.equals("home")){
            rbHome.setChecked(true);
            if(isConnected)modeView.setImageResource(R.mipmap.ic_mode_home_online);
            else modeView.setImageResource(R.mipmap.ic_mode_home_offline);
        }else if (mode.equals("lock")){
            rbLock.setChecked(true);
            if(isConnected)modeView.setImageResource(R.mipmap.ic_mode_lucked_online);
            else modeView.setImageResource(R.mipmap.ic_mode_lucked_offline);
        }else {
            rbOpen.setChecked(true);
            if(isConnected)modeView.setImageResource(R.mipmap.ic_mode_opened_online);
            else modeView.setImageResource(R.mipmap.ic_mode_opened_offline);
        }
    }
    /**
     * Replaces the list reference and notifies the pager so getCount returns the new size.
     */
    public void setDevices(List<DeviceInfo> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    public void setListener(DeviceActionListener listener) {
        this.listener = listener;
    }
    /**
     * Callbacks for page actions. Each position is the page index captured at instantiation, and
     * onSearchClick comes only from the type -1 page.
     */
    public interface DeviceActionListener{
        void onHomeModeClick(int position);
        void onOpenModeClick(int position);
        void onLockModeClick(int position);
        void onSearchClick();
        void onDeleteClick(int position);
        void onConnectSwitchChanged(int position, boolean isChecked);
        void onNextClick(int position);
        void onPrevClick(int position);
    }
}
