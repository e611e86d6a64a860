/*
 * Opens UserDetailActivity for another user from the users list and for the signed-in user. It
 * then edits details, changes passwords through a dialog and dials a phone number. Each check
 * waits for server replies by polling the name field or the latest toast. One step clears the
 * activity's static curLoginName and curUserType before reopening, so the screen must rebuild from
 * its intent extras alone.
 */
package com.tortador.esaversion2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tortador.esaversion2.event.CodePair;
import com.tortador.esaversion2.ui.users.UserDetailActivity;
import com.tortador.esaversion2.widget.RichPasswordView;

import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class UserDetailTest extends AppTestBase {

    /**
     * Waits until the name field shows the expected name, which happens only once the server's
     * details have arrived.
     */
    private UserDetailActivity loaded(final String name) throws Exception {
        final UserDetailActivity detail = open(UserDetailActivity.class);
        waitFor(name + "'s details", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return name.equals(text(detail, R.id.et_name));
            }
        });
        return detail;
    }

    private static String text(UserDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /** Opens the password dialog and submits the two entries. */
    private static void password(UserDetailActivity detail, String first, String second) throws Exception {
        // Pauses over a second before clicking, as other tests do between clicks on one button.
        Thread.sleep(1100);
        // tv_right opens the password dialog, and the latest dialog is taken to be that one.
        detail.findViewById(R.id.tv_right).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RichPasswordView) dialog.findViewById(R.id.et_old_pwd)).setPass(first);
        ((RichPasswordView) dialog.findViewById(R.id.et_new_pwd)).setPass(second);
        dialog.findViewById(R.id.btn_sure).performClick();
    }

    @Test
    public void anotherUserIsShownEditedAndGivenAPassword() throws Exception {
        MainActivity main = login("admin", "admin123");
        final RecyclerView list = showTab(main, 1).getView().findViewById(R.id.rv_users);
        waitFor("the users", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        // Row 1 is the worker account.
        row(list, 1).performClick();
        UserDetailActivity detail = loaded("Tom Terminal");
        assertEquals("worker", text(detail, R.id.et_login_name));
        assertEquals("GroupA", text(detail, R.id.et_group));
        assertEquals("4 Mill Lane", text(detail, R.id.et_address));
        assertEquals("night shift", text(detail, R.id.et_remark));
        // The rank spinner shows the terminal user rank for worker.
        assertEquals(str(R.string.user_prioroty_user_terminal),
                ((Spinner) detail.findViewById(R.id.spinner_priority)).getSelectedItem());

        type(detail, R.id.et_name, "Tom Night");
        // Saves the new name; reopening later shows it came back from the server.
        detail.findViewById(R.id.btn_reg_finish).performClick();
        waitForToast(str(R.string.modify_user_suc));
        UserDetailActivity.startActivity(detail, "worker", UserDetailActivity.TYPE_OTHER);
        // As after Android ended the process in the background: the screen is made from its intent alone.
        clearStatic(UserDetailActivity.class, "curLoginName");
        // Both statics are cleared after the activity is started and before it is opened.
        clearStatic(UserDetailActivity.class, "curUserType");
        detail = loaded("Tom Night");

        // For another user both entries must match, so pw1 and pw2 give the conflict toast;
        // matching entries set the new password.
        password(detail, "pw1", "pw2");
        waitForToast(str(R.string.conflict_pwd));
        password(detail, "pw1", "pw1");
        waitForToast(str(R.string.pass_modify_suc));
        // Logging in as worker with pw1 works, so the new password is in effect; the socket is
        // closed at once.
        otherClient("worker", "pw1").close();

        // A long click on the phone field followed by a confirm starts a dial intent with a tel:
        // URI for the stored number.
        detail.findViewById(R.id.et_phone).performLongClick();
        confirm();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000004", dial.getDataString());
    }

    @Test
    public void ownPasswordNeedsTheOldOneAndOwnDetailsChange() throws Exception {
        UserDetailActivity.startActivity(login("admin", "admin123"), "admin", UserDetailActivity.TYPE_MINE);
        UserDetailActivity mine = loaded("Anna Admin");
        // For one's own account the first entry is the old password: a wrong one gives code 0x04
        // on command 51, and the right one changes it.
        password(mine, "wrong", "admin456");
        waitForToast(new CodePair(51, 0x04).describe());
        password(mine, "admin123", "admin456");
        waitForToast(str(R.string.pass_modify_suc));

        // A new phone number for one's own account saves with its own success toast.
        type(mine, R.id.et_phone, "13911112222");
        mine.findViewById(R.id.btn_reg_finish).performClick();
        waitForToast(str(R.string.modify_mine_suc));
    }
}
