/*
 * Runs the users tab of a connected main screen against a SecurityDoorLock whose admin password
 * starts at 123456. Each password-checked request the tab makes is compared with the lock's
 * password, and a wrong one is answered with 2. The screen shows that as the password-error toast
 * and asks again through a password dialog, which the password helper fills in. The lock answers a
 * user list with one notification per filled slot, carrying the slot number and its note, so list
 * rows follow the lock's slot order with this phone first.
 */
package com.renvovio.huaxingqiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvovio.huaxingqiang.view.MainActivity;

import lock.SecurityDoorLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The users tab lists the lock's users with the admin password, adds, deletes and renames them. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    @Test
    public void aWrongPasswordAsksAgainThenListsTheUsers() throws Exception {
        SecurityDoorLock lock = Host.knownLock("home", -60);
        lock.addUser("11:22:33:44:55:66", "other");
        // The tab requests the list with the default password, which no longer matches, so the
        // error toast is already showing when usersTab returns.
        lock.setPassword(654321);
        MainActivity main = usersTab();
        assertEquals(main.getString(R.string.tv_psw_err), ShadowToast.getTextOfLatestToast());
        password("654321");

        ListView list = main.findViewById(R.id.lv_user);
        // There are two rows: this phone in slot 0 and "other" in slot 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("other", ((TextView) item(list, 1).findViewById(R.id.tv_user_name)).getText().toString());
    }

    @Test
    public void addUserPutsTheLockInAddModeWithTheRightPasswordOnly() throws Exception {
        SecurityDoorLock lock = Host.knownLock("home", -60);
        MainActivity main = usersTab();
        // The title's right button asks for the password and then sends the lock's add-user
        // command, which a wrong password makes the lock refuse with 2.
        main.findViewById(R.id.ib_title_right).performClick();
        password("111111");
        assertEquals(main.getString(R.string.tv_psw_err), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.ib_title_right).performClick();
        password("123456");
        assertEquals(main.getString(R.string.tv_device_add_mode), ShadowToast.getTextOfLatestToast());
        // The right password sets the lock's add-mode flag, which isAddMode reports even though
        // users are present.
        assertTrue(lock.isAddMode());
    }

    @Test
    public void deletesAnotherUserButNotYourself() throws Exception {
        SecurityDoorLock lock = Host.knownLock("home", -60);
        lock.addUser("11:22:33:44:55:66", "other");
        MainActivity main = usersTab();
        ListView list = main.findViewById(R.id.lv_user);
        // The first row is this phone, and deleting it is refused with a toast.
        item(list, 0).findViewById(R.id.ib_user_delete).performClick();
        assertEquals(main.getString(R.string.tv_tip_canot_delete_self), ShadowToast.getTextOfLatestToast());

        // Deleting slot 1 sends the password and the slot number. The lock clears both the MAC and
        // the note there, and the list reloads to one row.
        item(list, 1).findViewById(R.id.ib_user_delete).performClick();
        password("123456");
        assertEquals(main.getString(R.string.tv_delete_user_successfully), ShadowToast.getTextOfLatestToast());
        assertNull(lock.getMac(1));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void changingANoteChecksItsLength() throws Exception {
        SecurityDoorLock lock = Host.knownLock("home", -60);
        MainActivity main = usersTab();
        item(main.findViewById(R.id.lv_user), 0).findViewById(R.id.ib_user_edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty note is refused. So is "12345678901", at 11 characters one past the 10-byte
        // limit the lock's own change-note command applies.
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals(main.getString(R.string.tv_no_null_name), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_remark)).setText("12345678901");
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals(main.getString(R.string.tv_mark_too_long), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.et_remark)).setText("front");
        // A short note goes through the lock's change-note command and is stored in slot 0, this
        // phone's slot.
        dialog.findViewById(R.id.btn_confirm).performClick();
        Host.idle(100);
        assertEquals(main.getString(R.string.tv_change_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals("front", lock.getNote(0));
    }

    @Test
    public void aListThatCannotBeReloadedIsEmptied() throws Exception {
        SecurityDoorLock lock = Host.knownLock("home", -60);
        lock.addUser("11:22:33:44:55:66", "other");
        MainActivity main = usersTab();
        // The password changes after the list has loaded.
        lock.setPassword(654321);
        ListView list = main.findViewById(R.id.lv_user);
        item(list, 1).findViewById(R.id.ib_user_delete).performClick();
        // The typed password matches the lock, yet a password error follows as the list is
        // reloaded, and cancelling that dialog leaves the list with no rows.
        password("654321");
        assertEquals(main.getString(R.string.tv_psw_err), ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        Host.idle(100);
        assertEquals(0, list.getChildCount());
    }

    private static MainActivity usersTab() throws Exception {
        // The lock is connected first, so the tab bar is showing and the users tab's list request
        // reaches the lock.
        MainActivity main = Host.startConnected();
        main.findViewById(R.id.rb_user).performClick();
        Host.idle(100);
        return main;
    }

    /** Types the admin password into the password dialog and confirms. */
    private static void password(String password) throws Exception {
        // Takes the newest dialog, so this must run while the password dialog is the latest one
        // opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_pwd)).setText(password);
        dialog.findViewById(R.id.btn_confirm).performClick();
        Host.idle(100);
    }

    private static View item(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of reading the ListView's children,
        // which exist only after a layout pass.
        return list.getAdapter().getView(position, null, list);
    }
}
