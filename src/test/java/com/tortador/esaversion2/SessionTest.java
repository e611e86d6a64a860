/*
 * Covers the ways a session with server 2 ends or recovers. Another login with the same account
 * closes the main screen and returns to the login screen with an error toast. An error reply to a
 * pending edit is toasted and closes its progress dialog. A connection that drops without
 * answering is opened again and logged in, and the list loads.
 */
package com.tortador.esaversion2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.tortador.esaversion2.event.CodePair;
import com.tortador.esaversion2.service.SecondLoginService;
import com.tortador.esaversion2.ui.users.UserDetailActivity;

import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SessionTest extends AppTestBase {

    @Test
    public void loginElsewhereSendsBackToLoginScreen() throws Exception {
        final MainActivity main = login("admin", "admin123");
        // A second client logging in as admin ends this session; the main screen finishes while
        // that client is still connected.
        try (Socket other = otherClient("admin", "admin123")) {
            waitFor("the main screen to close", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return main.isFinishing();
                }
            });
        }
        open(LoginActivity.class);
        syncServices();
        assertFalse(services.containsKey(SecondLoginService.class.getName()));
        // The toast carries command 53 with code 0x10, and SecondLoginService has been stopped.
        waitForToast(new CodePair(53, 0x10).describe());
    }

    @Test
    public void errorReplyIsToastedAndEndsThePendingOperation() throws Exception {
        MainActivity main = login("admin", "admin123");
        UserDetailActivity.startActivity(main, "worker", UserDetailActivity.TYPE_OTHER);
        final UserDetailActivity detail = open(UserDetailActivity.class);
        waitFor("the user's details", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "worker".equals(((EditText) detail.findViewById(R.id.et_login_name)).getText().toString());
            }
        });
        try (Socket other = otherClient("root", "root123")) {
            // Another client, as root, sends command 98 for worker before the edit is submitted.
            // The save that follows is then answered with error 0x05 on command 97.
            request(other, 98, "worker", 32);
        }
        detail.findViewById(R.id.btn_reg_finish).performClick();
        // The progress dialog shows from the click until the error reply arrives.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitForToast(new CodePair(97, 0x05).describe());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unansweredRequestReconnectsAndLoadsAgain() throws Exception {
        MainActivity main = login("admin", "admin123");
        // Server 2 drops the connection, so the users tab's first request gets no answer.
        standIn.dropServer2Connections();
        Fragment users = showTab(main, 1);
        final RecyclerView list = users.getView().findViewById(R.id.rv_users);
        waitFor("the users after logging in again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both users load only after the app has connected and logged in again.
                return list.getAdapter().getItemCount() == 2;
            }
        });
        assertTrue(((TextView) users.getView().findViewById(R.id.tv_cur_login_name)).getText().length() > 0);
    }
}
