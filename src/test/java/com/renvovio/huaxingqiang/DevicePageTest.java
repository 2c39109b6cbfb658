/*
 * Checks MainActivity's device page against a lock the app has already connected, reading both the
 * views and what DeviceStorage persisted. After the stored locks the pager keeps a last page
 * titled for adding a device: the arrow test reaches it from page 0, and the delete test falls
 * back to it. After deleting the only lock, App.devices still holds one entry while storage is
 * empty. The mode buttons must drive the lock as well as save the mode, the connect switch must
 * save 0 and end the link, and rename must reject empty and over-long names.
 */
package com.renvovio.huaxingqiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.renvovio.huaxingqiang.view.App;
import com.renvovio.huaxingqiang.view.DeviceInfo;
import com.renvovio.huaxingqiang.view.MainActivity;
import com.renvovio.safedoor.util.DeviceStorage;

import lock.SecurityDoorLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The device page's arrows, mode buttons, connect switch, rename and delete. */
@RunWith(RobolectricTestRunner.class)
public class DevicePageTest {

    @Test
    public void modeButtonsAreSavedAndDriveTheConnectedLock() throws Exception {
        SecurityDoorLock lock = Host.knownLock("home", -60);
        MainActivity main = Host.startConnected();
        // "open" unlocks at once and shows the success toast; "lock" locks again and is what
        // storage then holds.
        main.findViewById(R.id.rb_open).performClick();
        Host.idle(100);
        assertFalse(lock.isLocked());
        assertEquals(main.getString(R.string.tv_lock_success), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.rb_lock).performClick();
        Host.idle(100);
        assertTrue(lock.isLocked());
        assertEquals("lock", stored(main).getMode());
    }

    @Test
    public void arrowsTurnThePages() throws Exception {
        Host.knownLock("home", -60);
        MainActivity main = Host.startConnected();
        ViewPager pager = main.findViewById(R.id.vp_device);
        ((ViewGroup) pager.getChildAt(0)).findViewById(R.id.iv_right).performClick();
        Host.idle(1000);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(main.getString(R.string.tv_add_device), Host.text(main, R.id.tv_title));
        ((ViewGroup) pager.getChildAt(1)).findViewById(R.id.iv_left).performClick();
        Host.idle(1000);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void theConnectSwitchOffIsSavedAndDisconnects() throws Exception {
        Host.knownLock("home", -60);
        MainActivity main = Host.startConnected();
        // One click turns the switch off, and 3 s gives the service time to see the disconnect.
        main.findViewById(R.id.cb_con_switch).performClick();
        Host.idle(3000);
        assertFalse(App.service.connected);
        assertEquals(0, stored(main).getConnectable());
    }

    @Test
    public void renameChecksTheNameAndSavesIt() throws Exception {
        Host.knownLock("home", -60);
        MainActivity main = Host.startConnected();
        main.findViewById(R.id.ib_title_right).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.et_et_name);
        // Confirming an empty field keeps the dialog open and toasts that a name is required.
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals(main.getString(R.string.tv_name_no_null), ShadowToast.getTextOfLatestToast());
        // The limit applies while typing: the 23-character text is cut to 16 and the toast appears
        // without pressing confirm.
        name.setText("Front door of the house");
        assertEquals(main.getString(R.string.tv_limit_name_length), ShadowToast.getTextOfLatestToast());
        assertEquals(16, name.getText().length());

        name.setText("Front door");
        // A valid name closes the dialog and shows up in both the page title and storage.
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Front door", Host.text(main, R.id.tv_title));
        assertEquals("Front door", stored(main).getName());
    }

    @Test
    public void deleteRemovesTheConnectedLock() throws Exception {
        Host.knownLock("home", -60);
        MainActivity main = Host.startConnected();
        main.findViewById(R.id.iv_blue_delete).performClick();
        // Confirming the deletion disconnects the lock and removes it from memory and storage
        // within 100 ms.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Host.idle(100);
        assertFalse(App.service.connected);
        assertEquals(1, App.devices.size());
        assertTrue(DeviceStorage.loadAllDevices(main).isEmpty());
        assertEquals(main.getString(R.string.tv_add_device), Host.text(main, R.id.tv_title));
    }

    /**
     * Reads the persisted copy, so assertions check what was saved rather than the in-memory list.
     */
    private static DeviceInfo stored(MainActivity main) {
        return DeviceStorage.loadAllDevices(main).get(0);
    }
}
