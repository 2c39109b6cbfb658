/*
 * Runs SearchActivity, opened from the device page or built directly, against a SecurityDoorLock
 * placed in range, and checks how the first-connect check ends. The lock's answer decides each
 * outcome. In add mode with a free slot, the lock stores the phone's MAC and the lock is saved. A
 * phone already among its users is saved too. A lock not in add mode, or with all ten slots taken,
 * refuses with a toast and leaves storage empty. The two helpers at the end set up the page and
 * run one search to completion.
 */
package com.renvovio.huaxingqiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.renvovio.huaxingqiang.service.GattUtils;
import com.renvovio.huaxingqiang.view.App;
import com.renvovio.huaxingqiang.view.DeviceFragment;
import com.renvovio.huaxingqiang.view.DeviceInfo;
import com.renvovio.huaxingqiang.view.MainActivity;
import com.renvovio.huaxingqiang.view.SearchActivity;
import com.renvovio.safedoor.util.DeviceStorage;

import java.util.List;

import lock.SecurityDoorLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Adding a lock from the device page's search button, and the lock's refusals. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void addsALockInAddModeAndShowsItOnTheDevicePage() throws Exception {
        MainActivity main = Host.start();
        // A new lock has no users, which the lock counts as add mode, so the phone lands in slot
        // 0.
        SecurityDoorLock lock = new SecurityDoorLock(Host.LOCK);
        lock.setInRange(-60);

        main.findViewById(R.id.btn_search).performClick();
        // The search page is built from the exact Intent the device page started for result, and
        // its result Intent is later fed back to the main screen.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        SearchActivity search = search(Robolectric.buildActivity(SearchActivity.class, request.intent).setup().get());

        assertTrue(search.isFinishing());
        // The lock stored this phone's MAC in slot 0 and named that slot user1, since a new slot's
        // note is "user" plus slot + 1.
        assertEquals(GattUtils.getMacAddress(main), lock.getMac(0));
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        Host.idle(100);
        // The list holds the new lock first, followed by one more entry, as App.devices does after
        // start-up.
        assertEquals(2, App.devices.size());
        assertEquals(Host.LOCK, App.devices.get(0).getAddress());
        assertEquals("Security door", Host.text(main, R.id.tv_title));
    }

    @Test
    public void aLockNotInAddModeRefusesAndNothingIsSaved() throws Exception {
        // One other user and no add mode, so the lock answers the first-connect check with 0xf4,
        // which ends in the no-permission toast.
        SecurityDoorLock lock = new SecurityDoorLock(Host.LOCK);
        lock.addUser("11:22:33:44:55:66", "other");
        lock.setInRange(-60);
        SearchActivity search = search(searchActivity());
        Host.idle(8000);
        assertEquals(search.getString(R.string.tv_no_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(DeviceStorage.loadAllDevices(search).isEmpty());
    }

    @Test
    public void aLockWithTenUsersRefuses() throws Exception {
        SecurityDoorLock lock = new SecurityDoorLock(Host.LOCK);
        // Ten users fill every slot (MACs ending 60 to 69), so even in add mode the lock finds no
        // free slot and answers 0xf0.
        for (int i = 0; i < 10; i++) {
            lock.addUser("11:22:33:44:55:6" + i, "other");
        }
        lock.enterAddMode();
        lock.setInRange(-60);
        SearchActivity search = search(searchActivity());
        assertEquals(search.getString(R.string.tv_device_too_much), ShadowToast.getTextOfLatestToast());
        assertTrue(DeviceStorage.loadAllDevices(search).isEmpty());
    }

    @Test
    public void aPhoneThatIsAlreadyAUserSavesTheLockUnderItsNumber() throws Exception {
        SecurityDoorLock lock = new SecurityDoorLock(Host.LOCK);
        // This phone sits in slot 1 behind another user, so the lock answers 0xe0 + 1 + 1 = 0xe2,
        // and the page saves the lock with type 2.
        lock.addUser("11:22:33:44:55:66", "other");
        lock.addUser(GattUtils.getMacAddress(RuntimeEnvironment.getApplication()), "me");
        lock.setInRange(-60);
        SearchActivity search = search(searchActivity());

        assertTrue(search.isFinishing());
        List<DeviceInfo> saved = DeviceStorage.loadAllDevices(search);
        assertEquals(1, saved.size());
        assertEquals(2, saved.get(0).getType());
    }

    @Test
    public void nothingFoundOrBluetoothOffToasts() throws Exception {
        // No lock is created here, so the scan sees nothing.
        SearchActivity search = searchActivity();
        search.findViewById(R.id.btn_search).performClick();
        Host.idle(8000);
        assertEquals(search.getString(R.string.tv_unsearched_device), ShadowToast.getTextOfLatestToast());

        // With the adapter off, the page toasts at once, without waiting for a scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        search.findViewById(R.id.btn_search).performClick();
        assertEquals(search.getString(R.string.tv_open_bluetooth), ShadowToast.getTextOfLatestToast());
    }

    /** The search page as the device page opens it, with the service running. */
    private static SearchActivity searchActivity() {
        // State shared with the main screen is reset before the page is built: App.devices is
        // emptied and DeviceFragment.isSearching is set.
        Host.prepareDevice();
        Host.startService(null);
        App.devices.clear();
        DeviceFragment.isSearching = true;
        return Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    /** Presses search and lets the scan, connection and check run. */
    private static SearchActivity search(SearchActivity search) throws Exception {
        search.findViewById(R.id.btn_search).performClick();
        // Polls in 5 ms steps until a LE scan callback is registered or the page has already
        // finished. This way the idle that follows starts with the scan running, because each 500
        // ms advertisement of the lock reaches only callbacks registered at that moment.
        while (shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty() && !search.isFinishing()) {
            Thread.sleep(5);
        }
        Host.idle(2000);
        return search;
    }
}
