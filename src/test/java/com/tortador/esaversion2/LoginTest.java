package com.tortador.esaversion2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tortador.esaversion2.event.CodePair;
import com.tortador.esaversion2.service.FirstLoginService;
import com.tortador.esaversion2.service.SecondLoginService;
import com.tortador.esaversion2.util.Md5Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    @Test
    public void loginOpensMainScreenAndSavesTheUser() throws Exception {
        login("admin", "admin123");
        SharedPreferences esa = app.getSharedPreferences("esa", 0);
        assertEquals("GroupA", esa.getString("workGroup", null));
        assertEquals(16, esa.getInt("priority", -1));
        assertTrue(services.containsKey(SecondLoginService.class.getName()));
        assertFalse(services.containsKey(FirstLoginService.class.getName()));
    }

    @Test
    public void emptyPasswordIsRefusedAndNothingSent() {
        LoginActivity login = launch();
        type(login, R.id.et_login_name, "admin");
        type(login, R.id.et_password, "");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(str(R.string.login_pwd_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void wrongPasswordShowsServerOnesError() throws Exception {
        LoginActivity login = launch();
        type(login, R.id.et_login_name, "admin");
        type(login, R.id.et_password, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        waitForToast(new CodePair(50, 0x04).describe());
        assertFalse(login.isFinishing());
    }

    @Test
    public void rememberedPasswordFillsInAtTheNextStart() throws Exception {
        LoginActivity first = launch();
        ((CheckBox) first.findViewById(R.id.switch_pwd_rem)).setChecked(true);
        type(first, R.id.et_login_name, "admin");
        type(first, R.id.et_password, "admin123");
        first.findViewById(R.id.btn_login).performClick();
        assertTrue(app.getSharedPreferences("esa", 0).getBoolean("rem", false));
        closeTop();

        LoginActivity next = launch();
        assertEquals("admin", ((EditText) next.findViewById(R.id.et_login_name)).getText().toString());
        assertEquals(Md5Utils.md5Hex("admin123"), ((EditText) next.findViewById(R.id.et_password)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.switch_pwd_rem)).isChecked());
    }
}
