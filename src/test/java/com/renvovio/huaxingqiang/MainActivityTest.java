/*
 * Drives MainActivity under Robolectric through its connection broadcasts, tab clicks, the Back
 * key and its location check. After each step it reads the visible state: the tab bar's
 * visibility, the fragment in lt_view, the latest toast or dialog, and the next activity the
 * screen started.
 */
package com.renvovio.huaxingqiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.renvovio.huaxingqiang.view.DeviceFragment;
import com.renvovio.huaxingqiang.view.MainActivity;
import com.renvovio.huaxingqiang.view.SettingFragment;
import com.renvovio.huaxingqiang.view.UserListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's tabs, the tab bar that follows the connection, the location dialog and Back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tabsSwapFragmentsAndTheTabBarFollowsTheConnection() throws Exception {
        // The tab bar starts hidden, as no lock is connected yet.
        MainActivity main = Host.start();
        View tabBar = main.findViewById(R.id.rg_tab);
        assertEquals(View.GONE, tabBar.getVisibility());

        // The connect broadcast alone shows the tab bar. After each click the looper gets time
        // before lt_view is read, because a FragmentManager transaction is committed
        // asynchronously, not inside performClick.
        main.sendBroadcast(new Intent("com.renvovio.huaxingqiang.view.BLUETOOTH_CONNECT"));
        Host.idle(100);
        assertEquals(View.VISIBLE, tabBar.getVisibility());
        main.findViewById(R.id.rb_user).performClick();
        Host.idle(100);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.lt_view) instanceof UserListFragment);
        main.findViewById(R.id.rb_setting).performClick();
        Host.idle(100);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.lt_view) instanceof SettingFragment);

        // Disconnecting hides the tab bar and puts DeviceFragment back in lt_view, even though the
        // settings tab was the one showing.
        main.sendBroadcast(new Intent("com.renvovio.huaxingqiang.view.BLUETOOTH_DISCONNECT"));
        Host.idle(100);
        assertEquals(View.GONE, tabBar.getVisibility());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.lt_view) instanceof DeviceFragment);
    }

    @Test
    public void firstBackOnlyShowsTheExitToast() throws Exception {
        MainActivity main = Host.start();
        // onKeyDown returns false here and the activity keeps running, so the first Back press
        // only shows the exit hint.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(main.getString(R.string.tv_tip_exist_app), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void locationOffOffersItsSettings() throws Exception {
        // The first start runs with location on and shows no dialog. It also gives the test a
        // content resolver with which to switch location off.
        MainActivity first = Host.start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Settings.Secure.putInt(first.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        // A second MainActivity is built after the switch, since its dialog is already present
        // right after setup.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button leads to the system location settings, which are read back as the
        // next activity the screen started.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }
}
