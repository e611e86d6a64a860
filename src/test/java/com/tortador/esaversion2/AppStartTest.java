/*
 * Robolectric test of start-up as Android performs it. It checks that the application is
 * MyApplication and that the manifest's launcher intent names LoginActivity. It then builds that
 * activity from the intent and checks its title and input views. Finally it shows that an empty
 * login name is refused with a toast before any service is started.
 */
package com.tortador.esaversion2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.dalvero.library.drawableview.DrawableEditText;
import com.dalvero.library.switchview.SwitchCheckedBox;
import com.tortador.esaversion2.base.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, as Android starts it: the launcher from the manifest shows the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsLoginScreen() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, so its views and click
        // listeners are ready to use.
        LoginActivity login = (LoginActivity) Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertEquals(app.getString(R.string.user_login),
                ((TextView) login.findViewById(R.id.tv_header_title_txt)).getText().toString());
        DrawableEditText name = login.findViewById(R.id.et_login_name);
        assertNotNull(login.findViewById(R.id.et_password));
        // The cast fails with ClassCastException if the view exists but is not a SwitchCheckedBox,
        // so this checks its type as well.
        assertNotNull((SwitchCheckedBox) login.findViewById(R.id.switch_pwd_rem));

        // An empty name is refused on the spot and nothing is sent.
        name.setText("");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.login_name_empty), ShadowToast.getTextOfLatestToast());
        // No started-service intent is queued, so the click returned before starting anything that
        // would talk to a server.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
