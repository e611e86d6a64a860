/*
 * Checks the online devices tab after logging in as admin. The header shows the count and the rows
 * show device names. A confirmed long click removes a device and a tap opens its details. A
 * refresh after another client has removed all three devices shows a count of 0.
 */
package com.tortador.esaversion2;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.tortador.esaversion2.ui.online.DeviceDetailActivity;

import java.net.Socket;

import org.junit.Test;

public class OnlineDevicesTest extends AppTestBase {

    /**
     * The header text is the online_device string followed by the count in brackets, so title(3)
     * ends in "(3)".
     */
    private String title(int count) {
        return str(R.string.online_device) + "(" + count + ")";
    }

    private static String rowText(RecyclerView list, int position) {
        return ((TextView) row(list, position)).getText().toString();
    }

    @Test
    public void listsRemovesAndOpensDevices() throws Exception {
        MainActivity main = login("admin", "admin123");
        Fragment online = showTab(main, 0);
        waitForText(online, R.id.tv_header_title_txt, title(3));
        RecyclerView list = online.getView().findViewById(R.id.rv_online_device);
        assertEquals("CG7-0001", rowText(list, 0));
        assertEquals("CG7-0002", rowText(list, 1));
        assertEquals("CG7-0003", rowText(list, 2));

        // A long click followed by a confirm in the dialog drops the third device; the header and
        // the adapter both go down to 2.
        row(list, 2).performLongClick();
        confirm();
        waitForText(online, R.id.tv_header_title_txt, title(2));
        assertEquals(2, list.getAdapter().getItemCount());

        row(list, 0).performClick();
        DeviceDetailActivity detail = open(DeviceDetailActivity.class);
        assertEquals("CG7-0001", ((TextView) detail.findViewById(R.id.tv_device_id)).getText().toString());
    }

    @Test
    public void errorOnRefreshEmptiesTheList() throws Exception {
        MainActivity main = login("admin", "admin123");
        Fragment online = showTab(main, 0);
        waitForText(online, R.id.tv_header_title_txt, title(3));
        // Another client, logged in as branch, sends command 33 for each device, and each request
        // returns 0; the socket is closed when the block ends.
        try (Socket other = otherClient("branch", "branch123")) {
            for (String device : new String[]{"CG7-0001", "CG7-0002", "CG7-0003"}) {
                assertEquals(0, request(other, 33, device, 16));
            }
        }
        pullToRefresh((SwipeRefreshLayout) online.getView().findViewById(R.id.srl_online_device));
        // After the pull to refresh, the header shows a count of 0.
        waitForText(online, R.id.tv_header_title_txt, title(0));
    }
}
