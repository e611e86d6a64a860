/*
 * Adds users from the users tab through UserAddActivity. It checks that a new user shows up in the
 * list, and that each form rule is enforced with its own toast before anything goes to the server.
 */
package com.tortador.esaversion2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.tortador.esaversion2.event.CodePair;
import com.tortador.esaversion2.ui.users.UserAddActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UserAddTest extends AppTestBase {

    /**
     * Types the group and name, sets both password fields, and returns the screen so the caller
     * can click submit.
     */
    private UserAddActivity fill(UserAddActivity add, String group, String name, String first, String second) {
        type(add, R.id.et_group, group);
        type(add, R.id.et_login_name, name);
        RegisterTest.password(add, R.id.et_fir_pwd, first);
        RegisterTest.password(add, R.id.et_sec_pwd, second);
        return add;
    }

    @Test
    public void addedUserJoinsTheList() throws Exception {
        Fragment users = showTab(login("admin", "admin123"), 1);
        users.getView().findViewById(R.id.iv_right).performClick();
        UserAddActivity add = open(UserAddActivity.class);
        fill(add, "GroupA", "newbie", "pw1", "pw1").findViewById(R.id.tv_right).performClick();
        waitForToast(str(R.string.add_user_success));
        // Closing the add screen goes back to the users tab, whose list grows from 2 to 3.
        closeTop();
        final RecyclerView list = users.getView().findViewById(R.id.rv_users);
        waitFor("3 users", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 3;
            }
        });
    }

    @Test
    public void formIsCheckedBeforeSending() throws Exception {
        UserAddActivity.startActivity(login("admin", "admin123"));
        UserAddActivity add = open(UserAddActivity.class);
        Replies replies = new Replies();
        // Each row holds group, name, first password, second password and the expected toast. One
        // rule is broken per row, in the order group, name, password, match.
        String[][] cases = {
                {"", "newbie", "pw", "pw", str(R.string.group_empty)},
                {"GroupA", "", "pw", "pw", str(R.string.login_name_empty)},
                {"GroupA", "newbie", "", "pw", str(R.string.login_pwd_empty)},
                {"GroupA", "newbie", "pw", "pw2", str(R.string.conflict_pwd)},
        };
        for (String[] c : cases) {
            // Pauses over a second before each click on the submit button.
            Thread.sleep(1100);
            fill(add, c[0], c[1], c[2], c[3]).findViewById(R.id.tv_right).performClick();
            // The toast is read at once, because the check runs on the screen without a server
            // round trip.
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
        Thread.sleep(1100);
        fill(add, "GroupA", "worker", "pw", "pw").findViewById(R.id.tv_right).performClick();
        // worker already exists, so the server answers command 96 with code 0x02.
        waitForToast(new CodePair(96, 0x02).describe());
        // That error reply does not appear among the commands Replies recorded.
        assertFalse(replies.commands.contains(96));
    }
}
