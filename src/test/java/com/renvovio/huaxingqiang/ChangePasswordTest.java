/*
 * Exercises the password change page against a connected lock whose password starts at 123456,
 * entering each step by setting the text of the password field. A full old, new, new sequence
 * shows the success result, changes the lock to 654321 and closes the page within 2 s. A repeat
 * entry that differs shows a toast and goes back to the new-password step. Reusing the old
 * password, or giving a wrong old one, shows a refusal, and in each failed case the lock keeps
 * 123456.
 */
package com.renvovio.huaxingqiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.renvovio.huaxingqiang.view.ChangePasswordActivity;
import com.renvovio.huaxingqiang.view.MainActivity;

import lock.SecurityDoorLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Old, new and new again in the password field; mismatch and the lock's three results. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    @Test
    public void threeStepsChangeTheAdminPassword() throws Exception {
        SecurityDoorLock lock = Host.knownLock("home", -60);
        ChangePasswordActivity page = open();
        type(page, "123456");
        assertEquals(page.getString(R.string.tv_tip_input_new_pwd), Host.text(page, R.id.tv_tip));
        type(page, "654321");
        assertEquals(page.getString(R.string.tv_tip_input_again), Host.text(page, R.id.tv_tip));
        type(page, "654321");
        assertEquals(page.getString(R.string.tv_pwd_change_successfully), result());
        assertEquals(654321, lock.getPassword());
        Host.idle(2000);
        assertTrue(page.isFinishing());
    }

    @Test
    public void aMismatchAsksForTheNewPasswordAgain() throws Exception {
        SecurityDoorLock lock = Host.knownLock("home", -60);
        ChangePasswordActivity page = open();
        type(page, "123456");
        type(page, "654321");
        type(page, "111111");
        // A mismatch is reported by toast rather than the result dialog, and only the new-password
        // step is asked for again.
        assertEquals(page.getString(R.string.tv_twice_different), ShadowToast.getTextOfLatestToast());
        assertEquals(page.getString(R.string.tv_tip_input_new_pwd), Host.text(page, R.id.tv_tip));
        assertEquals(123456, lock.getPassword());
    }

    @Test
    public void theSamePasswordOrAWrongOldOneIsRefused() throws Exception {
        SecurityDoorLock lock = Host.knownLock("home", -60);
        ChangePasswordActivity page = open();
        // 123456 as old, new and repeated new is refused as unchanged; the page then starts again
        // at the old password, so the next three entries are a fresh attempt with a wrong old
        // password.
        for (int i = 0; i < 3; i++) {
            type(page, "123456");
        }
        assertEquals(page.getString(R.string.tv_pwd_same), result());
        type(page, "000000");
        type(page, "654321");
        type(page, "654321");
        assertEquals(page.getString(R.string.tv_psw_err), result());
        assertEquals(123456, lock.getPassword());
    }

    /**
     * The change page is built from the intent MainActivity started, because Robolectric records
     * started activities without launching them.
     */
    private static ChangePasswordActivity open() throws Exception {
        MainActivity main = Host.startConnected();
        main.findViewById(R.id.rb_setting).performClick();
        Host.idle(100);
        main.findViewById(R.id.btn_change_password).performClick();
        return Robolectric.buildActivity(ChangePasswordActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Setting the text alone submits an entry, with no button press; the 100 ms idle lets the
     * write to the lock and its answer reach the page.
     */
    private static void type(ChangePasswordActivity page, String password) throws Exception {
        ((TextView) page.findViewById(R.id.pe_password)).setText(password);
        Host.idle(100);
    }

    /**
     * Reads the result line of the most recent dialog, the one the page shows when the lock
     * answers.
     */
    private static String result() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_result)).getText().toString();
    }
}
