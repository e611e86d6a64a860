/*
 * Drives the login screen and the two login services through AppTestBase helpers. A test types
 * into fields and clicks the login button, then checks the "esa" shared preferences, which
 * services are running, and the latest toast. Error toasts are compared with CodePair.describe()
 * for the command and code the server sent, so the expected text follows whatever describe()
 * produces. One test skips the screen, opens its own loopback ServerSocket and points both
 * services at it, so it can feed them frames built with DevicePacket.
 */
package com.tortador.esaversion2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tortador.esaversion2.base.AppConfig;
import com.tortador.esaversion2.event.CodePair;
import com.tortador.esaversion2.event.DevicePacket;
import com.tortador.esaversion2.service.FirstLoginService;
import com.tortador.esaversion2.service.SecondLoginService;
import com.tortador.esaversion2.util.Md5Utils;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    @Test
    public void loginOpensMainScreenAndSavesTheUser() throws Exception {
        // A good login saves the user's group and rank (16, that is 0x10) and hands the session
        // from FirstLoginService over to SecondLoginService.
        login("admin", "admin123");
        SharedPreferences esa = app.getSharedPreferences("esa", 0);
        assertEquals("GroupA", esa.getString("workGroup", null));
        assertEquals(16, esa.getInt("priority", -1));
        assertTrue(services.containsKey(SecondLoginService.class.getName()));
        assertFalse(services.containsKey(FirstLoginService.class.getName()));
    }

    @Test
    public void emptyPasswordIsRefusedAndNothingSent() {
        // The empty password is caught on the screen: a toast appears and no service start is
        // requested.
        LoginActivity login = launch();
        type(login, R.id.et_login_name, "admin");
        type(login, R.id.et_password, "");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(str(R.string.login_pwd_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void wrongPasswordShowsServerOnesErrorAndTheNextTryConnectsAgain() throws Exception {
        final LoginActivity login = launch();
        type(login, R.id.et_login_name, "admin");
        type(login, R.id.et_password, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        // Blocks until server one's refusal, command 50 with code 0x04, has been toasted; the
        // screen stays open for another try.
        waitForToast(new CodePair(50, 0x04).describe());
        assertFalse(login.isFinishing());

        // Server 1 hangs up after its answer: the next try needs a new connection.
        standIn.dropServer1Connections();
        // A pause of over a second comes before the second click on the same button, as in the
        // other tests that click one button twice.
        Thread.sleep(1100);
        type(login, R.id.et_password, "admin123");
        login.findViewById(R.id.btn_login).performClick();
        waitFor("the login to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
    }

    /** Replies that come in one read, or in more than one, are each handled by both services. */
    @Test
    public void repliesThatComeTogetherOrInPiecesAreEachHandled() throws Exception {
        // The services are started directly here, so the saved login name and password are put in
        // place first.
        app.getSharedPreferences("esa", 0).edit().putString("loginName", "admin").putString("loginPwd", "").commit();
        final Replies replies = new Replies();
        // Port 0 lets the system choose a free port, the backlog of 2 holds both services'
        // connections, and only the loopback address is bound.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            // FirstLoginService takes its port from AppConfig.port and SecondLoginService from the
            // intent extras, so both connect to this socket.
            AppConfig.port = server.getLocalPort();
            app.startService(new Intent(app, FirstLoginService.class));
            app.startService(new Intent(app, SecondLoginService.class)
                    .putExtra("ip", "127.0.0.1").putExtra("port", server.getLocalPort()));
            syncServices();
            // The two accepted sockets are not matched to services; each gets the same bytes, so
            // it does not matter which is which.
            try (Socket one = server.accept(); Socket two = server.accept()) {
                ByteArrayOutputStream frames = new ByteArrayOutputStream();
                // A frame is its payload plus 12 bytes, so this writes 1112 bytes for command 50
                // and 16 for command 21, 1128 in one write. The receiver must cut the frames apart
                // however its reads split them.
                frames.write(new DevicePacket(50, new byte[1100]).build());
                frames.write(new DevicePacket(21, new byte[4]).build());
                one.getOutputStream().write(frames.toByteArray());
                two.getOutputStream().write(frames.toByteArray());
                waitFor("two replies on each connection", new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        // Two commands on each of two connections make 4.
                        return replies.commands.size() == 4;
                    }
                });
            }
        }
    }

    @Test
    public void rememberedPasswordFillsInAtTheNextStart() throws Exception {
        LoginActivity first = launch();
        ((CheckBox) first.findViewById(R.id.switch_pwd_rem)).setChecked(true);
        type(first, R.id.et_login_name, "admin");
        type(first, R.id.et_password, "admin123");
        first.findViewById(R.id.btn_login).performClick();
        // Ticking the remember switch before logging in stores rem as true.
        assertTrue(app.getSharedPreferences("esa", 0).getBoolean("rem", false));
        closeTop();

        LoginActivity next = launch();
        assertEquals("admin", ((EditText) next.findViewById(R.id.et_login_name)).getText().toString());
        // The password field comes back holding the MD5 hex of the password, not the typed text.
        assertEquals(Md5Utils.md5Hex("admin123"), ((EditText) next.findViewById(R.id.et_password)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.switch_pwd_rem)).isChecked());
    }
}
