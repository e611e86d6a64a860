/*
 * Shows one user's account details, fetched over the device link, and lets the viewer edit them
 * and change or reset a password. Requests go out as DevicePacket byte arrays posted on EventBus.
 * Replies come back as CommandEvent objects, which onRecMessageEvent dispatches by command number:
 * 100 fills the form, 49 and 97 confirm an edit, and 51 and 52 confirm a password change. The user
 * type picks the command and the byte layout. TYPE_MINE edits the signed-in user and locks group,
 * priority and remark, while any other value takes the paths for editing someone else. initView
 * relies on the priority list and spinner adapter built in initVariables, and loadData asks for
 * the details that setUserDetail later writes into the views.
 */
package com.tortador.esaversion2.ui.users;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

public class UserDetailActivity extends BaseActivity {

    /**
     * Passed as the "userType" extra. TYPE_MINE selects the old-plus-new password form and the
     * short edit packet; TYPE_OTHER selects the reset form and the longer packet that carries
     * login name, priority and remark.
     */
    public static int TYPE_MINE = 1;//当前用户正在修改自己的信息
    public static int TYPE_OTHER = 2;//当前用户正在修改或者查看别人的信息
    /**
     * 公共头部变量
     */
    private Toolbar toolbar;
    private TextView tvRight;
    /**
     * 公共身体变量
     */
    private static int curUserType;
    /**
     * ---------------------用户个人信息详细修改变量----------------
     */
    private ProgressDialog modifyDialog;
    private EditText etGroup;
    private EditText etLoginName;
    private EditText etName;
    private RadioButton rbMan;
    private RadioButton rbWoman;
    private EditText etPhone;
    private EditText etAddress;
    private String group;
    private String loginName;
    private String phone;
    private String address;
    private boolean sex;
    private Button btnRegFinish;
    /**
     * Priority names offered in the spinner, built from the signed-in user's own priority. Indices
     * in this array are spinner positions, and validateRegMess maps the chosen name back to a code
     * with CodeString.getPriorityCode.
     */
    private String[] priorities;
    private int selectedPriority;
    private Spinner spinnerPriority;
    private ArrayAdapter<String> priorityAdapter;
    private int loginPriority;
    private EditText etRemark;
    private String remark;
    //------修改密码变量
    private RichPasswordView etOldPwd;
    private RichPasswordView etNewPwd;
    private static String curLoginName;
    private Dialog resetPwdDialog;
    private Button btnPwdCancel;
    private Button btnPwdSure;
    Handler handler = new Handler();

    @Override
    protected void initVariables() {
        /**
         *---------------------公用初始化---------------
         */
        // The intent outlives the process, the static fields don't.
        curLoginName = getIntent().getStringExtra("loginName");
        curUserType = getIntent().getIntExtra("userType", 0);
        // The signed-in user's priority code, or -1 when none is stored; it limits which priority
        // names the spinner may offer.
        loginPriority = getSharedPreferences("esa", Context.MODE_PRIVATE)
                .getInt("priority", -1);
        priorities = CodeString.getPriorityNames(loginPriority, curUserType == TYPE_MINE);
        priorityAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, priorities);
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_user_modify);
        mContext = this;
        /**
         * ---------------------公共头部--------------------------
         */
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.left_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvTitle = findViewById(R.id.tv_header_title_txt);
        tvTitle.setText(getString(R.string.user_detail));

        /**
         * -----------------修改个人基本信息变量-----------------------
         */
        etGroup = findViewById(R.id.et_group);

        //登录名不可编辑
        etLoginName = findViewById(R.id.et_login_name);
        etLoginName.setEnabled(false);
        etLoginName.setBackgroundResource(R.drawable.shape_forbiden_bg);

        etName = findViewById(R.id.et_name);
        rbMan = findViewById(R.id.rb_man);
        rbMan.setChecked(true);
        rbWoman = findViewById(R.id.rb_woman);
        etPhone = findViewById(R.id.et_phone);
        etPhone.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onPhoneLongClick();
                return false;
            }
        });
        etAddress = findViewById(R.id.et_address);

        btnRegFinish = findViewById(R.id.btn_reg_finish);
        btnRegFinish.setText(getString(R.string.submit_modify));

        btnRegFinish.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                onRegFinishClick();
            }
        });
        tvRight = findViewById(R.id.tv_right);
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText(getString(R.string.reset_pwd));
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTvRightClick();
            }
        });
        spinnerPriority = findViewById(R.id.spinner_priority);
        spinnerPriority.setAdapter(priorityAdapter);

        //和权限对应的选项需要选中
        for (int i = 0; i < priorities.length; i++) {
            if (CodeString.getPriorityName(loginPriority).equals(priorities[i])) {
                spinnerPriority.setSelection(i);
                break;
            }
        }
        //备注设置可见
        etRemark = findViewById(R.id.et_remark);
        etRemark.setVisibility(View.VISIBLE);


        // Called after tvRight has been found, because createResetDialog also sets tvRight's
        // label.
        createResetDialog();
        if (curUserType == TYPE_MINE) {
            etRemark.setBackgroundResource(R.drawable.shape_forbiden_bg);
            spinnerPriority.setEnabled(false);
            etRemark.setEnabled(false);
            etGroup.setEnabled(false);//不可编辑,但是需要提交给服务器

        }

        // ProgressDialog.show both builds and displays the dialog, so it is dismissed right away.
        // The instance is kept so that onRegFinishClick can show it again while a change is being
        // submitted.
        modifyDialog = ProgressDialog
                .show(mContext, getString(R.string.notice),
                        getString(R.string.submit_user_mess_loading));
        modifyDialog.dismiss();

        // When the base class reports that a request has finished, the submit progress dialog is
        // closed if it is still showing.
        super.setRequestCallback(new NetCallback() {
            @Override
            public void finish() {
                if ((modifyDialog != null)
                        && modifyDialog.isShowing()) {
                    modifyDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void loadData() {
        // Command 100 asks for one user's details. Its body is only the login name in a 32-byte
        // GBK field, and the one-element offset array lets ByteUtils advance the write position
        // between calls.
        byte[] request = new byte[32];
        int[] offset = {0};
        ByteUtils.writeGbkString(curLoginName, 32, request, offset);
        EventBus.getDefault().post(new DevicePacket(100, request));
    }


    /**
     * The dialog is rebuilt on every long press so that it quotes the current phone text, and it
     * is shown only when that text is non-empty. Returning false leaves the long press unconsumed.
     */
    private void onPhoneLongClick() {
        createPhoneDialog();
        if (!TextUtils.isEmpty(etPhone.getText())) {
            phoneDialog.show();
        }

    }

    /**
     * Both password fields are cleared before each show so that a previous entry never carries
     * over.
     */
    private void onTvRightClick() {

        etOldPwd.setPass("");
        etNewPwd.setPass("");

        etOldPwd.requestFocus();
        resetPwdDialog.show();
    }

    /**
     * Shows progress, validates, then sends command 49 or 97 depending on the user type; a failed
     * validation closes the dialog at once. In every case a 5-second timer closes the dialog if no
     * reply has done so.
     */
    private void onRegFinishClick() {

        //开始加载
        modifyDialog.show();
        /**
         * 验证注册信息的完整度
         */
        if (validateRegMess()) {
            if (curUserType == TYPE_MINE) {
                // Own-profile layout of 213 bytes: group 32, name 32, sex 1 (1 for woman, 0 for
                // man), phone 20, address 128. Login name and priority are not part of it.
                byte[] request = new byte[213];
                int s = rbWoman.isChecked() ? 1 : 0;
                int[] offset = {0};
                ByteUtils.writeGbkString(group, 32, request, offset);
                ByteUtils.writeGbkString("" + etName.getText().toString(), 32, request, offset);
                ByteUtils.writeByte((byte) s, request, offset);
                ByteUtils.writeGbkString(phone, 20, request, offset);
                ByteUtils.writeGbkString(address, 128, request, offset);

                EventBus.getDefault().post(new DevicePacket(49, request));
            } else {
                // Other-user layout: login name 32, group 32, priority as a 4-byte int, name 32,
                // sex 1, phone 20, address 128. That is 249 fixed bytes, followed by as many bytes
                // as remark.getBytes() returns, so a 10-byte remark gives a 259-byte packet.
                byte[] request = new byte[32 + 32 + 4 + 32 + 1 + 20 + 128 + remark.getBytes().length];
                int s = rbWoman.isChecked() ? 1 : 0;
                int[] offset = {0};
                ByteUtils.writeGbkString(loginName, 32, request, offset);
                ByteUtils.writeGbkString(group, 32, request, offset);
                CallerLog.log("添加用户权限=" + selectedPriority);
                ByteUtils.writeInt(selectedPriority, request, offset);
                ByteUtils.writeGbkString("" + etName.getText().toString(), 32, request, offset);
                ByteUtils.writeByte((byte) s, request, offset);
                ByteUtils.writeGbkString(phone, 20, request, offset);
                ByteUtils.writeGbkString(address, 128, request, offset);
                ByteUtils.writeGbkString(remark, remark.getBytes().length, request, offset);
                //发送给他人
                EventBus.getDefault().post(new DevicePacket(97, request));
            }
        } else {
            modifyDialog.dismiss();
        }
        // The timeout only hides the progress dialog; it neither cancels nor resends the request.
        // onDestroy removes it if the activity goes away first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (modifyDialog.isShowing()) {
                    modifyDialog.dismiss();
                }
            }
        },5000);
    }

    private AlertDialog phoneDialog;

    /**
     * The positive button opens the dialer with a tel: URI holding the number captured when the
     * dialog was built. ACTION_DIAL only fills in the dialer and does not place the call itself.
     */
    private void createPhoneDialog() {
        final String phone = etPhone.getText().toString();
        phoneDialog = new AlertDialog.Builder(mContext)
                .setTitle(getString(R.string.notice)).setMessage(getString(R.string.sure_to_call) + phone + " ？ ")
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        phoneDialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CallerLog.log("要拨打的电话好好");
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                        startActivity(intent);
                    }
                }).create();
    }

    /**
     * Builds the password dialog once from its own layout. For TYPE_MINE the two RichPasswordView
     * fields mean old and new password; for anyone else they mean new password and its
     * confirmation. The hints, dialog title and tvRight label are set to match.
     */
    private void createResetDialog() {
        View reSetView = LayoutInflater.from(mContext).inflate(
                R.layout.dialog_reset_pwd, null, false);
        etOldPwd = reSetView
                .findViewById(R.id.et_old_pwd);
        etNewPwd = reSetView
                .findViewById(R.id.et_new_pwd);
        btnPwdCancel = reSetView.findViewById(R.id.btn_cancel);
        btnPwdCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPwdDialog.dismiss();
            }
        });
        btnPwdSure = reSetView.findViewById(R.id.btn_sure);
        btnPwdSure.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                onPwdSubClick();
            }
        });
        TextView tvTitle = reSetView
                .findViewById(R.id.tv_title);
        if (curUserType == TYPE_MINE) {
            etOldPwd.setHint(getString(R.string.old_password));
            etNewPwd.setHint(getString(R.string.new_password));
            tvRight.setText(getString(R.string.modify_pass));
            tvTitle.setText(getString(R.string.modify_pass));
        } else {
            etOldPwd.setHint(getString(R.string.input_password));
            etNewPwd.setHint(getString(R.string.pass_comfirm));
            tvRight.setText(getString(R.string.reset_pwd));
            tvTitle.setText(getString(R.string.reset_pwd));
        }

        resetPwdDialog = new AlertDialog.Builder(mContext)
                .setView(reSetView).create();
    }

    /**
     * Empty fields stop here with a toast. For TYPE_OTHER both entries must be equal, and command
     * 52 sends that user's login name plus the MD5 hex of the entered password. For the own
     * account, command 51 sends the MD5 hex of the old and the new password in 32-byte fields. The
     * dialog closes after sending, and success is reported only when the reply arrives.
     */
    private void onPwdSubClick() {

        Toast.makeText(mContext, getString(R.string.modigy_pwd_loading), Toast.LENGTH_SHORT).show();
        String oldPwd = etOldPwd.getPassword();
        String newPwd = etNewPwd.getPassword();
        if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) {
            Toast.makeText(mContext, getString(R.string.password_empty), Toast.LENGTH_SHORT)
                    .show();
        } else {
            if (!oldPwd.equals(newPwd) && curUserType == TYPE_OTHER) {
                Toast.makeText(mContext, getString(R.string.conflict_pwd), Toast.LENGTH_SHORT)
                        .show();
            } else {
                byte[] request = null;
                int cmd = 0;
                int[] offset = {0};
                if (curUserType == TYPE_MINE) {
                    request = new byte[32 + 32];
                    //发送给自己的修改密码命令
                    ByteUtils.writeGbkString(Md5Utils.md5Hex(oldPwd), 32, request, offset);
                    ByteUtils.writeGbkString(Md5Utils.md5Hex(newPwd), 32, request, offset);
                    cmd = 51;
                } else {
                    //发送给别人的修改密码命令
                    request = new byte[32 + 32];
                    ByteUtils.writeGbkString(curLoginName, 32, request, offset);
                    ByteUtils.writeGbkString(Md5Utils.md5Hex(oldPwd), 32, request, offset);
                    cmd = 52;
                }
                EventBus.getDefault().post(new DevicePacket(cmd, request));
                resetPwdDialog.dismiss();
            }
        }
    }

    /**
     * 验证注册信息的合法性
     */
    private boolean validateRegMess() {

        // Returns true only if group and login name are both non-empty, and only then copies the
        // other fields into the instance fields that onRegFinishClick encodes. The login name
        // field is disabled, so it is non-empty only after setUserDetail has filled it from the
        // reply to command 100.
        boolean validate = false;
        //先去验证组名和用户名是否为空
        group = etGroup.getText().toString();
        if (TextUtils.isEmpty(group)) {
            Toast.makeText(mContext, getString(R.string.group_empty), Toast.LENGTH_SHORT).show();
        } else {
            loginName = etLoginName.getText().toString();
            if (TextUtils.isEmpty(loginName)) {
                Toast.makeText(mContext, getString(R.string.login_name_empty), Toast.LENGTH_SHORT).show();

            } else {
                phone = etPhone.getText().toString();
                address = etAddress.getText().toString();
                sex = rbWoman.isChecked();
                remark = etRemark.getText().toString();
                selectedPriority = CodeString.getPriorityCode(priorities[spinnerPriority.getSelectedItemPosition()]);
                validate = true;
            }
        }

        return validate;
    }

    /**
     * Replies arrive on the main thread. 49 and 97 close the progress dialog and post
     * ValueEvent(2), which UsersFragment treats as a signal to reload its list. Other command
     * numbers are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecMessageEvent(CommandEvent messageEvent) {
        switch (messageEvent.getCmd()) {
            case 100:
                setUserDetail(messageEvent);
                break;
            case 51:
                Toast.makeText(mContext, getString(R.string.pass_modify_suc), Toast.LENGTH_SHORT).show();

                break;
            case 49:
                Toast.makeText(mContext, getString(R.string.modify_mine_suc), Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new ValueEvent(2));
                modifyDialog.dismiss();
                break;
            case 97:
                Toast.makeText(mContext, getString(R.string.modify_user_suc), Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new ValueEvent(2));
                modifyDialog.dismiss();
                break;
            case 52:
                Toast.makeText(mContext, getString(R.string.pass_modify_suc), Toast.LENGTH_SHORT).show();

                break;

        }
    }


    /**
     * Parses the reply to command 100 as fixed fields: login name 32, group 32, priority as a
     * 4-byte int, name 32, sex 1, phone 20, address 128. Whatever follows those 249 bytes is the
     * remark, so a 260-byte payload carries an 11-byte remark.
     */
    private void setUserDetail(CommandEvent messageEvent) {
        byte[] payload = messageEvent.getData();
        int[] offset = {0};
        String loginName = ByteUtils.readGbkString(payload, offset, 32);
        String groupName = ByteUtils.readGbkString(payload, offset, 32);
        int priority = ByteUtils.readInt(payload, offset);
        String userName = ByteUtils.readGbkString(payload, offset, 32);
        byte sex = ByteUtils.readByte(payload, offset);
        String phone = ByteUtils.readGbkString(payload, offset, 20);
        String address = ByteUtils.readGbkString(payload, offset, 128);
        String remark = ByteUtils.readGbkString(payload, offset, payload.length - offset[0]);

        CallerLog.log("获取到的用户权限=" + priority);

        // When the fetched priority has no entry among the names offered to this viewer, the first
        // entry is selected instead.
        int i = 0;
        for (; i < priorities.length; i++) {
            if (priorities[i].equals(CodeString.getPriorityName(priority))) {
                break;
            }
        }
        //没有对应的选项时选中第一项
        if (i >= priorities.length) {
            i = 0;
        }
        spinnerPriority.setSelection(i);
        CallerLog.log("对应于" + i + "选项");
        //更新上半部分UI
        //loginName永远不可以去该变
        etLoginName.setText(loginName);
        etPhone.setText(phone);
        etAddress.setText(address);
        etRemark.setText(remark);
        etGroup.setText(groupName);
        etName.setText(userName);
        CallerLog.log("获取到的用户性别=" + sex);
        // Only a sex byte of 1 selects woman; any other value selects man, matching the 1/0
        // encoding used on submit.
        if (sex == 1) {
            rbWoman.setChecked(true);
        } else {
            rbMan.setChecked(true);
        }

    }

    /**
     * Launches the screen with login name and user type as extras, and also stores both in the
     * static fields.
     */
    public static void startActivity(Context context, String curLoginName, int curUserType) {
        context.startActivity(new Intent(context, UserDetailActivity.class)
                .putExtra("loginName", curLoginName).putExtra("userType", curUserType));
        UserDetailActivity.curLoginName = curLoginName;
        UserDetailActivity.curUserType = curUserType;
    }

    /**
     * Overrides the base handler to tell the user that the server could not be reached; nothing is
     * retried.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectErrorEvent(ConnectErrorEvent connectErrorEvent) {
        Toast.makeText(mContext, getString(R.string.connect_server_fail), Toast.LENGTH_SHORT).show();
        CallerLog.log("服务器连接失败");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending 5-second timeout so that it cannot run against the dialog after
        // destruction.
        handler.removeCallbacksAndMessages(null);
    }
}
