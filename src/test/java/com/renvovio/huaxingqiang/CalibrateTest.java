/*
 * Drives the distance check from the settings tab against the lock from Host.knownLock, connected
 * at -60, and reads the dialog's result text and the stored distance. Readings of -40, then -90,
 * then -60 save -60, because the highest and lowest are dropped and the rest all read -60. A link
 * dropped at once leaves no samples, fails, and keeps the -80 that knownLock stored. A link
 * dropped halfway still saves what was gathered, and leaving with back does not block a later full
 * check.
 */
package com.renvovio.huaxingqiang;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.renvovio.huaxingqiang.view.MainActivity;
import com.renvovio.safedoor.util.DeviceStorage;

import lock.SecurityDoorLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** 10 s of signal samples; their average without the highest and lowest becomes the lock's distance. */
@RunWith(RobolectricTestRunner.class)
public class CalibrateTest {

    @Test
    public void theAverageWithoutMinAndMaxIsSaved() throws Exception {
        SecurityDoorLock lock = Host.knownLock("home", -60);
        MainActivity main = Host.startConnected();
        Dialog dialog = startCheck(main);
        // The 1 s waits give -40 and -90 one reading each before -60 fills the rest; a second -40
        // reading would move the average off -60.
        lock.setInRange(-40);
        Host.idle(1000);
        lock.setInRange(-90);
        Host.idle(1000);
        lock.setInRange(-60);
        Host.idle(8500);
        assertEquals(main.getString(R.string.tv_check_successfully), result(dialog));
        assertEquals(-60, DeviceStorage.loadAllDevices(main).get(0).getRssi());
    }

    @Test
    public void fewerThanThreeSamplesFail() throws Exception {
        SecurityDoorLock lock = Host.knownLock("home", -60);
        MainActivity main = Host.startConnected();
        Dialog dialog = startCheck(main);
        // No reading arrives before the link drops, so the check fails once its time is up.
        lock.dropLink();
        Host.idle(10500);
        assertEquals(main.getString(R.string.tv_check_failed), result(dialog));
        assertEquals(-80, DeviceStorage.loadAllDevices(main).get(0).getRssi());
    }

    @Test
    public void backStopsTheCheckAndAReopenedDialogChecksAgain() throws Exception {
        Host.knownLock("home", -60);
        MainActivity main = Host.startConnected();
        // Back stops the first dialog's check; the second dialog then runs its own full check.
        startCheck(main).onBackPressed();
        Host.idle(1000);
        Dialog dialog = startCheck(main);
        Host.idle(10500);
        assertEquals(main.getString(R.string.tv_check_successfully), result(dialog));
    }

    @Test
    public void aLinkLostAfterSomeSamplesStillSavesTheirAverage() throws Exception {
        SecurityDoorLock lock = Host.knownLock("home", -60);
        MainActivity main = Host.startConnected();
        startCheck(main);
        Host.idle(5500);
        // Readings from the first 5.5 s are still averaged and saved after the link drops.
        lock.dropLink();
        Host.idle(5000);
        assertEquals(-60, DeviceStorage.loadAllDevices(main).get(0).getRssi());
    }

    /**
     * Opens the settings tab, waits for it to show, then opens and confirms the distance dialog,
     * which starts sampling.
     */
    private static Dialog startCheck(MainActivity main) throws Exception {
        main.findViewById(R.id.rb_setting).performClick();
        Host.idle(100);
        main.findViewById(R.id.btn_checkout_distance).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_confirm).performClick();
        return dialog;
    }

    private static String result(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_check_result)).getText().toString();
    }
}
