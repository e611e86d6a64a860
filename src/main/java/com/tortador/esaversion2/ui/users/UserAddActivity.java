/*
 * Form screen that collects a new user's account data and sends it to the server. initVariables
 * reads the logged-in user's priority from the "esa" preferences and builds the list of priority
 * names offered in the spinner. When submit is tapped, validateRegMess checks the inputs and
 * copies them into fields. onAddUserClick then packs those fields into a fixed-layout byte buffer
 * and posts it as a DevicePacket under getCommand(). A reply carrying the same command code counts
 * as success. A progress dialog covers the wait and is closed by the reply, the request callback
 * or a 5-second timeout.
 */
package com.tortador.esaversion2.ui.users;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavel.elog.CallerLog;
import com.tortador.esaversion2.R;
import com.tortador.esaversion2.event.CommandEvent;
import com.tortador.esaversion2.event.ConnectErrorEvent;
import com.tortador.esaversion2.event.DevicePacket;
import com.tortador.esaversion2.event.ValueEvent;
import com.tortador.esaversion2.util.ByteUtils;
import com.tortador.esaversion2.util.Md5Utils;
import com.tortador.esaversion2.base.BaseActivity;
import com.tortador.esaversion2.base.NetCallback;
import com.tortador.esaversion2.bean.CodeString;
import com.tortador.esaversion2.listener.NoDoubleClickListener;
import com.tortador.esaversion2.widget.RichPasswordView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 添加用户界面。
 */
public class UserAddActivity extends BaseActivity {
    private EditText etGroup;
    private EditText etLoginName;
    private RichPasswordView etFirPwd;
    private RichPasswordView etSecPwd;
    private EditText etName;
    private RadioButton rbMan;
    private RadioButton rbWoman;
    private EditText etPhone;
    private EditText etAddress;
    private Spinner spinnerPriority;
    private EditText etRemark;

    private Toolbar toolbar;
    private TextView tvTitle;
    private TextView tvRight;
    /**
     * Created and dismissed once in initView so later clicks can simply show() it again.
     */
    private ProgressDialog regDialog;

    /**
     * The fields below are filled by validateRegMess and then read by onAddUserClick, so
     * validation must run before packing.
     */
    private String group;
    private String loginName;
    private String firPwd;
    private boolean sex;
    private String phone;
    private String address;
    private String remark;
    private String[] priorities;
    private int loginPriority;
    private int selectedPriority;
    private ArrayAdapter<String> priorityAdapter;

    Handler handler = new Handler();

    @Override
    protected void initVariables() {
        SharedPreferences sp = getSharedPreferences("esa", Context.MODE_PRIVATE);
        // Default -1 when no priority was saved; CodeString then decides which names that priority
        // may assign.
        loginPriority = sp.getInt("priority", -1);
        priorities = CodeString.getPriorityNames(loginPriority, false);
        priorityAdapter = new ArrayAdapter<>(UserAddActivity.this, android.R.layout.simple_spinner_dropdown_item, priorities);
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_register);

        mContext = this;
        etGroup = findViewById(R.id.et_group);
        etLoginName = findViewById(R.id.et_login_name);
        //密码框为自定义控件。
        etFirPwd = findViewById(R.id.et_fir_pwd);
        etFirPwd.setHint(getString(R.string.input_password));
        etSecPwd = findViewById(R.id.et_sec_pwd);
        etSecPwd.setHint(getString(R.string.pass_comfirm));
        etName = findViewById(R.id.et_name);
        rbMan = findViewById(R.id.rb_man);
        // Man is preselected; sex is later read from the woman button, so true means woman.
        rbMan.setChecked(true);
        rbWoman = findViewById(R.id.rb_woman);
        etPhone = findViewById(R.id.et_phone);
        etAddress = findViewById(R.id.et_address);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.left_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tvTitle = findViewById(R.id.tv_header_title_txt);
        tvTitle.setText(getString(R.string.add_user));

        tvRight = findViewById(R.id.tv_right);
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText(getString(R.string.submit_));
        // NoDoubleClickListener keeps a quick double tap from sending the same request twice.
        tvRight.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                onAddUserClick();
            }
        });

        spinnerPriority = findViewById(R.id.spinner_priority);
        spinnerPriority.setAdapter(priorityAdapter);
        spinnerPriority.setSelection(0);

        etRemark = findViewById(R.id.et_remark);
        etRemark.setVisibility(View.VISIBLE);

        // ProgressDialog.show builds the dialog; the dismiss right after keeps it hidden until the
        // first submit.
        regDialog = ProgressDialog.show(mContext, getString(R.string.notice), getString(R.string.add_user_loading));
        regDialog.dismiss();
        // Passed to BaseActivity, which calls finish() when the request ends; the null and
        // isShowing checks allow it to run at any time.
        super.setRequestCallback(new NetCallback() {
            @Override
            public void finish() {
                if (regDialog != null && regDialog.isShowing()) {
                    regDialog.dismiss();
                }
            }
        });
    }

    private void onAddUserClick() {
        // Shown before validation, so each failure path must dismiss it again.
        regDialog.show();
        if (this.validateRegMess()) {
            CallerLog.log("验证通过");
            // Fixed part: login name 32, password 32, group 32, priority int 4, name 32, gender 1,
            // phone 20, address 128, giving 281 bytes. The remark is appended at its own byte
            // length from getBytes().
            byte[] byteRegInfo = new byte[281 + remark.getBytes().length];
            int gender = sex ? 1 : 0;
            // Shared write position; each write call continues where the previous one ended, so
            // the write order below is the wire layout.
            int[] offset = {0};

            ByteUtils.writeGbkString(loginName, 32, byteRegInfo, offset);
            // The password is packed after Md5Utils.md5Hex, in a 32-byte field.
            ByteUtils.writeGbkString(Md5Utils.md5Hex(firPwd), 32, byteRegInfo, offset);
            ByteUtils.writeGbkString(group, 32, byteRegInfo, offset);
            CallerLog.log("添加用户权限=" + selectedPriority);
            ByteUtils.writeInt(selectedPriority, byteRegInfo, offset);
            ByteUtils.writeGbkString("" + etName.getText().toString(), 32, byteRegInfo, offset);
            ByteUtils.writeByte((byte) gender, byteRegInfo, offset);
            ByteUtils.writeGbkString(phone, 20, byteRegInfo, offset);
            ByteUtils.writeGbkString(address, 128, byteRegInfo, offset);
            ByteUtils.writeGbkString(remark, remark.getBytes().length, byteRegInfo, offset);
            EventBus.getDefault().post(new DevicePacket(getCommand(), byteRegInfo));
        } else {
            CallerLog.log("验证失败");
            regDialog.dismiss();
        }

        // Timeout closes the dialog after 5 seconds if no reply or callback has done so; it is
        // also scheduled after a failed validation, when it finds the dialog already closed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (regDialog.isShowing()) {
                    regDialog.dismiss();
                }
            }
        }, 5000);
    }

    /**
     * Returns false at the first failed check and shows a toast naming it. Group, login name and
     * both password entries are required, and the two passwords must match. Phone, address, name
     * and remark may be empty.
     */
    private boolean validateRegMess() {
        group = etGroup.getText().toString();
        if (TextUtils.isEmpty(group)) {
            Toast.makeText(mContext, getString(R.string.group_empty), Toast.LENGTH_SHORT).show();
            return false;
        }

        loginName = etLoginName.getText().toString();
        if (TextUtils.isEmpty(loginName)) {
            Toast.makeText(mContext, getString(R.string.login_name_empty), Toast.LENGTH_SHORT).show();
            return false;
        }

        firPwd = etFirPwd.getPassword();
        String secPwd = etSecPwd.getPassword();
        if (TextUtils.isEmpty(firPwd) || TextUtils.isEmpty(secPwd)) {
            Toast.makeText(mContext, getString(R.string.login_pwd_empty), Toast.LENGTH_SHORT).show();
            return false;
        } else if (!firPwd.equals(secPwd)) {
            Toast.makeText(mContext, getString(R.string.conflict_pwd), Toast.LENGTH_SHORT).show();
            return false;
        }

        phone = etPhone.getText().toString();
        address = etAddress.getText().toString();

        sex = rbWoman.isChecked();
        remark = etRemark.getText().toString();
        int selectedPos = spinnerPriority.getSelectedItemPosition();
        // The spinner shows names, so the chosen name is mapped back to its numeric priority code
        // for the request.
        selectedPriority = CodeString.getPriorityCode(priorities[selectedPos]);

        return true;
    }

    /**
     * 96 adds a user through server 2.
     */
    protected int getCommand() {
        return 96;
    }

    /**
     * Convenience launcher so callers need only a Context.
     */
    public static void startActivity(Context ctx) {
        Intent intent = new Intent(ctx, UserAddActivity.class);
        ctx.startActivity(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops EventBus delivery once the screen is hidden, so replies arriving later are not
        // handled here.
        EventBus.getDefault().unregister(this);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectErrorEvent(ConnectErrorEvent errorEvent) {
        Toast.makeText(mContext, getString(R.string.connect_server_fail), Toast.LENGTH_SHORT).show();
        CallerLog.log("服务器连接失败");
    }

    /**
     * 接收到来自服务器的消息。
     *
     * @param msgEvent 服务器消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecMessageEvent(CommandEvent msgEvent) {
        // A reply under the same code as the request means the user was added. ValueEvent(2) is
        // posted so other subscribers can react, such as refreshing a user list.
        if (msgEvent.getCmd() == getCommand()) {
            regDialog.dismiss();
            Toast.makeText(mContext, getString(R.string.add_user_success), Toast.LENGTH_SHORT).show();
            EventBus.getDefault().post(new ValueEvent(2));
        }
    }
}
