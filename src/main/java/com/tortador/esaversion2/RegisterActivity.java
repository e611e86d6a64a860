/*
 * Opens the same form used to add a user, but its request goes out with command 0x30 instead;
 * startActivity opens it from any Context.
 */
package com.tortador.esaversion2;

import android.content.Context;
import android.content.Intent;

import com.tortador.esaversion2.ui.users.UserAddActivity;

/**
 * 注册：与添加用户同一表单，通过服务器1以 0x30 发送
 */
public class RegisterActivity extends UserAddActivity {

    @Override
    protected int getCommand() {
        return 0x30;
    }

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, RegisterActivity.class));
    }
}
