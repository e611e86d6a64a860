/*
 * Tests the device detail screen end to end. Each test logs in as admin, opens a seeded device and
 * waits until its settings have been shown. From there the tests check the displayed settings, a
 * change of centre frequency with the net switched on and off, and test data that streams, stops,
 * is saved to a file and is cleared. They also check that leaving by the toolbar arrow stops the
 * stream, and that a settings reply too short to read is refused with a toast.
 */
package com.tortador.esaversion2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tortador.esaversion2.event.CommandEvent;
import com.tortador.esaversion2.ui.online.DeviceDetailActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

public class DeviceDetailTest extends AppTestBase {

    /**
     * The non-empty software version text is the sign that the settings reply has arrived and been
     * bound to the screen.
     */
    private DeviceDetailActivity openDevice(String name) throws Exception {
        MainActivity main = login("admin", "admin123");
        DeviceDetailActivity.startActivity(main, name);
        // As after Android ended the process in the background: the screen is made from its intent alone.
        clearStatic(DeviceDetailActivity.class, "curDeviceNo");
        // open checks that the app last asked for DeviceDetailActivity, and stops the main screen
        // below it.
        final DeviceDetailActivity detail = open(DeviceDetailActivity.class);
        waitFor("the settings", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(detail, R.id.tv_soft_v).length() > 0;
            }
        });
        return detail;
    }

    /**
     * Activity versions of the base class helpers, which work on a fragment's view instead.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void waitForText(final Activity activity, final int id, final String expected) throws Exception {
        waitFor(expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(text(activity, id));
            }
        });
    }

    @Test
    public void showsSettingsAndSwitchesTheNet() throws Exception {
        DeviceDetailActivity detail = openDevice("CG7-0002");
        // The expected texts are the seeded settings of CG7-0002, each formatted as label, colon
        // and value.
        assertEquals(str(R.string.soft_version) + ": 739", text(detail, R.id.tv_soft_v));
        assertEquals(str(R.string.wireless_sync) + ": 50Hz", text(detail, R.id.tv_sysc_mode));
        assertEquals(str(R.string.master_mode) + ": " + str(R.string.yes), text(detail, R.id.tv_master_or_salve));
        assertEquals(str(R.string.offset_of_50Hz_auto) + ": 12", text(detail, R.id.tv_50hz_auto_offset));
        assertEquals("57000", text(detail, R.id.et_center_frequency));
        assertEquals(str(R.string.user_netoff), text(detail, R.id.et_device_net_onoff));

        // A field left empty sends nothing, and the screen stays.
        type(detail, R.id.et_center_frequency, "");
        detail.findViewById(R.id.btn_device_open_net).performClick();
        Thread.sleep(1100);
        // Version 739 takes 64 bytes of the configuration, the centre frequency among them.
        type(detail, R.id.et_center_frequency, "57500");
        detail.findViewById(R.id.btn_device_open_net).performClick();
        // Only the latest toast is compared, so a later toast would hide this one from the wait.
        waitForToast(str(R.string.config_success));
        waitForText(detail, R.id.et_device_net_onoff, str(R.string.user_neton));
        // The typed 57500 is still shown after the configuration round trip.
        assertEquals("57500", text(detail, R.id.et_center_frequency));

        detail.findViewById(R.id.btn_device_close_net).performClick();
        waitForText(detail, R.id.et_device_net_onoff, str(R.string.user_netoff));
    }

    @Test
    public void testDataStreamsStopsAndIsSaved() throws Exception {
        final DeviceDetailActivity detail = openDevice("CG7-0001");
        detail.findViewById(R.id.btn_get_device_data).performClick();
        // The button label flips as soon as it is clicked, before any reply arrives.
        assertEquals(str(R.string.stop_get_device_test_data), text(detail, R.id.btn_get_device_data));
        waitFor("a beep", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(detail, R.id.tv_device_data).contains("beep");
            }
        });
        Thread.sleep(1000);
        // Stops the stream, then sleeps and drains the main looper so that frames already on their
        // way are shown before the text is read.
        detail.findViewById(R.id.btn_get_device_data).performClick();
        assertEquals(str(R.string.start_get_device_test_data), text(detail, R.id.btn_get_device_data));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        String data = text(detail, R.id.tv_device_data);
        // 16-byte name, six ints and four bytes, in the columns of the 44-byte layout.
        for (String line : data.split("\r\n")) {
            assertTrue(line, line.matches(" *\\d{3,6} *\\d{3,6} *\\d{3,6} *\\d{2,4}- *\\d{2,5}- *\\d{1,3}\\( ?\\d{1,2},\\d{1,2} \\)\\d(beep)?"));
        }
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // After another pause the text is unchanged, which shows that no data arrived after the
        // stop.
        assertEquals(data, text(detail, R.id.tv_device_data));

        // Granted before the long press, so saving goes ahead without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.findViewById(R.id.tv_device_data).performLongClick();
        confirm();
        File saved = new File(Environment.getExternalStorageDirectory(), "EsaManager/EsaManager.txt");
        // The saved file holds exactly the text on screen, encoded as UTF-8.
        assertEquals(data, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        detail.findViewById(R.id.tv_clear_device_data).performClick();
        assertEquals("", text(detail, R.id.tv_device_data));
    }

    @Test
    public void leavingByTheArrowWhileStreamingStopsTheStream() throws Exception {
        final DeviceDetailActivity detail = openDevice("CG7-0003");
        // Registered after the screen has opened, so only replies posted from here on are
        // recorded.
        final Replies replies = new Replies();
        detail.findViewById(R.id.btn_get_device_data).performClick();
        waitFor("test data", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return replies.commands.contains(21);
            }
        });
        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        // The navigation arrow is an ImageButton child of the toolbar. Every ImageButton child is
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        waitFor("the stop", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // True only once command 23 has been recorded at least twice. For example, [21,
                // 21, 23] gives 2 > 2, which is false, while [23, 21, 23] gives 2 > 0, which is
                // true.
                return replies.commands.lastIndexOf(23) > replies.commands.indexOf(23);
            }
        });
        int frames = replies.commands.size();
        Thread.sleep(2000);
        // The reply count must not grow over two seconds, so nothing keeps streaming after
        // leaving.
        assertEquals(frames, replies.commands.size());
    }

    @Test
    public void shortSettingsReplyIsRefused() throws Exception {
        openDevice("CG7-0002");
        // Posts a command 18 reply with status 0 but only 20 data bytes directly on the bus, with
        // no server involved.
        EventBus.getDefault().post(new CommandEvent(18, 0, new byte[20]));
        waitForToast(str(R.string.get_device_data_fail));
    }
}
