/*
 * Takes the near tab from the phone's current Wi-Fi to a device set-up. The SSID comes from a
 * shadowed WifiManager and the Wi-Fi password from the "esa" preferences, keyed by the SSID. The
 * send is refused until a device name is typed; after that, the set-up line reaches
 * standIn.deviceReceived, the new password is saved and deviceOper is set. Switching back to the
 * online tab clears deviceOper and makes the app log in to server 2 again and reload the list,
 * which the Replies recorder sees as commands 53 and 20.
 */
package com.tortador.esaversion2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.tortador.esaversion2.util.Md5Utils;
import com.tortador.esaversion2.widget.RichPasswordView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

public class NearTest extends AppTestBase {

    @Test
    public void sendsWifiSetUpToTheDeviceThenLogsInAgain() throws Exception {
        MainActivity main = login("admin", "admin123");
        final SharedPreferences esa = app.getSharedPreferences("esa", 0);
        // Wi-Fi passwords are kept under the network's SSID as key.
        esa.edit().putString("HomeNet", "secret1").apply();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeNet");
        shadowOf((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Location permission is granted before the tab reads the SSID.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Fragment near = showTab(main, 2);
        assertEquals("HomeNet", text(near, R.id.et_wifi_name));
        RichPasswordView password = near.getView().findViewById(R.id.et_wifi_pwd);
        assertEquals("secret1", password.getPassword());

        // With the device name still empty, the send only shows a toast, and nothing reaches the
        // device.
        near.getView().findViewById(R.id.btn_send).performClick();
        // Runs the main looper so the toast posted by the click has been shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(str(R.string.connect_device_wifi_first), ShadowToast.getTextOfLatestToast());
        assertEquals(null, standIn.deviceReceived);

        type(near.getView(), R.id.et_device_name, "CG7-0009");
        password.setPass("secret2");
        near.getView().findViewById(R.id.btn_send).performClick();
        waitForToast(str(R.string.device_config_view_after));
        waitFor("the device to take the set-up", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return standIn.deviceReceived != null;
            }
        });
        // The device gets one line: server 2's address and port, the login name, the MD5 hex of
        // the login password, the SSID and the new Wi-Fi password.
        assertEquals("server=127.0.0.1:" + standIn.server2Port() + " login=admin password="
                + Md5Utils.md5Hex("admin123") + " ssid=HomeNet wifiPassword=secret2", standIn.deviceReceived);
        waitFor("the saved Wi-Fi password", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "secret2".equals(esa.getString("HomeNet", null));
            }
        });
        // deviceOper stays true while the set-up is under way.
        assertTrue(esa.getBoolean("deviceOper", false));

        // Back on the online tab the app logs in to server 2 again and loads the list again.
        final Replies replies = new Replies();
        // Replies is made before the switch so it records the traffic that follows; leaving for
        // the online tab clears deviceOper at once.
        showTab(main, 0);
        assertFalse(esa.getBoolean("deviceOper", true));
        // Moves the main looper on by 1100 ms before waiting for the new login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor("a new login and the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Command 53 must have been seen and a 20 must come after its first sighting, so
                // the list reload follows the new login.
                return replies.commands.indexOf(53) >= 0 && replies.commands.lastIndexOf(20) > replies.commands.indexOf(53);
            }
        });
    }
}
