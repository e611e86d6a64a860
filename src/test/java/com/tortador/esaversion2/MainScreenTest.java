/*
 * Logs in to reach MainActivity, then checks which fragment each of the three tabs shows and how
 * the back key exits. The exit check moves the main looper's clock forward to let the two-second
 * window lapse, and reads Robolectric's shadows to see the process kill.
 */
package com.tortador.esaversion2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;

import com.tortador.esaversion2.service.SecondLoginService;
import com.tortador.esaversion2.ui.near.NearFragment;
import com.tortador.esaversion2.ui.online.OnlineFragment;
import com.tortador.esaversion2.ui.users.UsersFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

    @Test
    public void threeTabsShowTheirFragments() throws Exception {
        MainActivity main = login("admin", "admin123");
        assertTrue(showTab(main, 0) instanceof OnlineFragment);
        assertTrue(showTab(main, 1) instanceof UsersFragment);
        assertTrue(showTab(main, 2) instanceof NearFragment);
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        MainActivity main = login("admin", "admin123");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(str(R.string.back_exit_app), ShadowToast.getTextOfLatestToast());
        // 2100 ms runs past the two-second window, so the next press counts as a first press again
        // and only shows the toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(main.isFinishing());

        // This press falls inside the window: the app stops SecondLoginService, finishes, and
        // kills its own process.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        syncServices();
        assertFalse(services.containsKey(SecondLoginService.class.getName()));
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
