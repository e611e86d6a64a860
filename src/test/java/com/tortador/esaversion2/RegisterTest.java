/*
 * Registers a new account from the login screen through server one, and shows that an existing
 * name comes back as an error toast.
 */
package com.tortador.esaversion2;

import android.app.Activity;

import com.tortador.esaversion2.event.CodePair;
import com.tortador.esaversion2.widget.RichPasswordView;

import org.junit.Test;

public class RegisterTest extends AppTestBase {

    /**
     * Opens the register screen from the login screen's link and fills every field, with both
     * password fields the same; the caller submits.
     */
    private RegisterActivity openRegister(String loginName) throws Exception {
        launch().findViewById(R.id.tv_to_reg).performClick();
        RegisterActivity register = open(RegisterActivity.class);
        syncServices();
        type(register, R.id.et_group, "GroupA");
        type(register, R.id.et_login_name, loginName);
        password(register, R.id.et_fir_pwd, "new123");
        password(register, R.id.et_sec_pwd, "new123");
        type(register, R.id.et_phone, "13900000000");
        return register;
    }

    /**
     * Sets the text of the RichPasswordView found by id; UserAddTest uses it as well.
     */
    static void password(Activity activity, int id, String text) {
        ((RichPasswordView) activity.findViewById(id)).setPass(text);
    }

    @Test
    public void registerThroughServerOne() throws Exception {
        openRegister("newcomer").findViewById(R.id.tv_right).performClick();
        waitForToast(str(R.string.add_user_success));
    }

    @Test
    public void registeringAnExistingNameShowsTheError() throws Exception {
        // The name worker is already taken, so the reply is command 0x30 with code 0x02.
        openRegister("worker").findViewById(R.id.tv_right).performClick();
        waitForToast(new CodePair(0x30, 0x02).describe());
    }
}
