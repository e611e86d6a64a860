/*
 * Drives a two-step login. The user's name and password value are packed into a 64-byte command 50
 * and posted on EventBus as a DevicePacket. The reply gives a server address and port that start
 * SecondLoginService, and a later command 53 reply carries group text and a level, which are saved
 * before MainActivity opens. Form values, the remembered password and server settings live in the
 * "esa" preferences, which initVariables must open before initView reads them. A progress dialog
 * covers the wait and is closed by a reply, a 10-second timer or the request callback.
 */
package com.tortador.esaversion2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavel.elog.CallerLog;
import com.dalvero.library.drawableview.DrawableEditText;
import com.dalvero.library.switchview.SwitchCheckedBox;
import com.tortador.esaversion2.base.AppConfig;
import com.tortador.esaversion2.base.BaseActivity;
import com.tortador.esaversion2.base.NetCallback;
import com.tortador.esaversion2.event.CommandEvent;
import com.tortador.esaversion2.event.ConnectResultEvent;
import com.tortador.esaversion2.event.DevicePacket;
import com.tortador.esaversion2.event.ErrorCodeEvent;
import com.tortador.esaversion2.listener.NoDoubleClickListener;
import com.tortador.esaversion2.service.FirstLoginService;
import com.tortador.esaversion2.service.SecondLoginService;
import com.tortador.esaversion2.util.ByteUtils;
import com.tortador.esaversion2.util.InputValidator;
import com.tortador.esaversion2.util.Md5Utils;
import com.tortador.esaversion2.util.ServiceUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@SuppressWarnings("all")
public class LoginActivity extends BaseActivity {
    /**
     * Main-thread handler that runs the 10-second login timeout and shows the resolve-error toast
     * posted from the worker thread; its pending callbacks are cleared on back press.
     */
    Handler mHandler = new Handler();
    private DrawableEditText etLoginName;
    private DrawableEditText mEtPassword;
    private EditText etIp;
    private EditText etPort;
    private Button btnLogin;
    private SwitchCheckedBox switchPwdRem;
    private TextView tvReg;
    private ProgressDialog logDialog;
    /**
     * Address text read from etIp; when it is not a literal IP, the worker thread in
     * validateServerMess replaces it with the resolved host address.
     */
    private String ip;
    /**
     * Set before the resolve thread starts and cleared in that thread's finally block; volatile so
     * the polling loop in validateServerMess sees the worker's write.
     */
    private volatile boolean ipWait;

    private String loginName;
    /**
     * Password value as sent to the server: either the stored value loaded when "rem" is true, or
     * the md5Hex output of newly typed text; comparing it with the field text tells whether the
     * field still shows the stored value.
     */
    private String loginPwd;
    private ImageView mIvEye;
    private boolean isEyeOpen;
    SharedPreferences esa;
    /**
     * Last 64-byte login command, kept so onConnectSuccessEvent can post it again after the base
     * service reconnects.
     */
    private byte[] loginData;


    @Override
    public void initView() {
        setContentView(R.layout.activity_login);
        // SecondLoginService is stopped so each visit to this screen starts from the first-stage
        // service only.
        stopService(new Intent(this, SecondLoginService.class));

        etLoginName = findViewById(R.id.et_login_name);
        // esa is read here, so initVariables must already have assigned it.
        etLoginName.setText(esa.getString("loginName", null));

        etIp = findViewById(R.id.et_ip);
        etIp.setText(esa.getString("baseIp", AppConfig.host));
        // The address and port fields are hidden but still supply values from prefs or AppConfig
        // defaults to startBaseService and validateServerMess.
        etIp.setVisibility(View.GONE);
        etPort = findViewById(R.id.et_port);
        etPort.setText(esa.getString("basePort", AppConfig.port + ""));
        etPort.setVisibility(View.GONE);

        btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                onLoginClick();
            }
        });

        mEtPassword = findViewById(R.id.et_password);
        mEtPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // On any key event while the field still shows the stored password value, the
                // field is cleared so a new password is typed rather than an edit of the stored
                // one; returning false leaves the key to normal handling.
                if (loginPwd != null && loginPwd.equals(mEtPassword.getText().toString())) {
                    mEtPassword.setText("");
                }
                return false;
            }
        });
        switchPwdRem = findViewById(R.id.switch_pwd_rem);
        boolean isRem = esa.getBoolean("rem", false);
        // With "rem" true, loginPwd and the field get the saved value, so an untouched field
        // matches loginPwd and onLoginClick sends it without passing it through md5Hex again.
        if (isRem) {
            //设置为记住密码
            loginPwd = esa.getString("loginPwd", "");
            mEtPassword.setText(loginPwd);
        }
        switchPwdRem.setChecked(isRem);

        mIvEye = findViewById(R.id.iv_eye);
        mIvEye.setImageResource(R.mipmap.icon_eye_close);
        mIvEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEyeClick();
            }
        });
        tvReg = findViewById(R.id.tv_to_reg);
        tvReg.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The base service is started, or its address refreshed, before registration
                // opens.
                startBaseService();
                RegisterActivity.startActivity(mContext);
            }
        });
        ((TextView) findViewById(R.id.tv_header_title_txt)).setText(getString(R.string.user_login));

        // Creating and then dismissing the dialog at once leaves an instance for later show and
        // isShowing calls.
        logDialog = ProgressDialog.show(mContext, getString(R.string.notice), getString(R.string.login_loading));
        logDialog.dismiss();


        // mLoginCallback.finish dismisses the dialog if it is still showing.
        super.setRequestCallback(mLoginCallback);
    }

    @Override
    public void initVariables() {
        esa = getSharedPreferences("esa", Context.MODE_PRIVATE);
    }

    private void onLoginClick() {
        if (validateLogin()) {
            startBaseService();
            loginName = etLoginName.getText().toString();
            // Example: a remembered value left untouched in the field equals loginPwd and is sent
            // as is; any other text, such as a typed "secret", is replaced by
            // Md5Utils.md5Hex("secret").
            if (loginPwd == null || !loginPwd.equals(mEtPassword.getText().toString())) {
                //密码不一样
                loginPwd = Md5Utils.md5Hex(mEtPassword.getText().toString());
            }
            //检查服务器地址是否合法（域名->IP）
            validateServerMess();
            //做一些信息配置
            esa.edit().putString("loginName", loginName).apply();
            esa.edit().putString("loginPwd", loginPwd).apply();
            esa.edit().putString("baseIp", etIp.getText().toString()).apply();
            esa.edit().putString("basePort", etPort.getText().toString()).apply();

            //本质上是发你设置的服务器地址的间接登陆
            logDialog.show();
            // Bytes 0–31 hold the name and bytes 32–63 the password value, each written as GBK
            // into a 32-byte slot; the shared cursor array lets the second write start where the
            // first stopped.
            loginData = new byte[64];
            int[] cursor = new int[]{0};
            ByteUtils.writeGbkString(loginName, 32, loginData, cursor);
            ByteUtils.writeGbkString(loginPwd, 32, loginData, cursor);
            CallerLog.log("发送第一次登录的命令");
            // Command 50 asks the first-stage server for the real server address; its reply
            // arrives in onMessageEvent.
            EventBus.getDefault().post(new DevicePacket(50, loginData));//实现如果10s没有返回给予用户提示
            // If no reply has closed the dialog within 10000 ms, the button is made focusable
            // again and the dialog is closed.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (logDialog.isShowing()) {
                        btnLogin.setFocusable(true);
                        btnLogin.setFocusableInTouchMode(true);
                        logDialog.dismiss();
                    }
                }
            }, 10000);
            // The remember flag is stored only after validation passes; the password value itself
            // was stored above whether or not the switch is on.
            if (switchPwdRem.isChecked()) {
                esa.edit().putBoolean("rem", true).apply();
            } else {
                esa.edit().putBoolean("rem", false).apply();
            }

        }
        // Runs whether or not validation passed.
        btnLogin.setEnabled(true);
    }

    /**
     * Leaves ip as the field text when it is a valid IP; otherwise it resolves the name on a new
     * thread while this thread sleeps in 10 ms steps until ipWait drops. On UnknownHostException,
     * ip keeps the raw text and a toast is posted to the main thread.
     */
    private void validateServerMess() {
        ip = etIp.getText().toString();
        if (!InputValidator.isValidIp(ip)) {
            ipWait = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ip = InetAddress.getByName(ip).getHostAddress();
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, R.string.server_address_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } finally {
                        ipWait = false;
                    }
                }
            }).start();
            while (ipWait) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    private void onEyeClick() {
        isEyeOpen = !isEyeOpen;
        if (isEyeOpen) {
            if (loginPwd != null && loginPwd.equals(mEtPassword.getText().toString())) {
                mEtPassword.setText("");
            }
            //这里看密码时候，其实loginPwd一点都没有变，只不过界面上开始造成一种那个变的效果
            mIvEye.setImageResource(R.mipmap.icon_eye_open);
            mEtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            mIvEye.setImageResource(R.mipmap.icon_eye_close);
            mEtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        mEtPassword.setSelection(mEtPassword.getText().length());

    }

    private void startBaseService() {
        // With an invalid port only a toast is shown and no service is touched.
        if (!InputValidator.isValidPort(etPort.getText().toString())) {
            Toast.makeText(mContext, getString(R.string.wrong_port), Toast.LENGTH_SHORT).show();
        } else {
            //启动前先判断是否已经开启
            if (!ServiceUtils.isServiceRunning(mContext, FirstLoginService.class.getName())) {
                CallerLog.log("************服务没有开启");
                //没有开启
                AppConfig.host = etIp.getText().toString();
                // AppConfig host and port are set before the start, for the service to pick up.
                AppConfig.port = Integer.parseInt(etPort.getText().toString());
                startService(new Intent(mContext, FirstLoginService.class));
            } else {
                CallerLog.log("***************服务已经开启");
                //已经开启并且ip改变也就是错误的
                String host = etIp.getText().toString();
                String port = etPort.getText().toString();
                // Example: AppConfig.port 8080 with the field "9090" differs, so AppConfig is
                // updated and ErrorCodeEvent(1) is posted; the same happens with unchanged values
                // whenever FirstLoginService.isServer1Ok is false.
                if ((!AppConfig.host.equals(host)) || (!port.equals(AppConfig.port + "")) || (!FirstLoginService.isServer1Ok)) {
                    AppConfig.host = etIp.getText().toString();
                    AppConfig.port = Integer.parseInt(etPort.getText().toString());
                    //如果当前地址更改并且和上次不一样
                    EventBus.getDefault().post(new ErrorCodeEvent(1));
                }
            }
        }

    }

    /**
     * Returns true only when both the name and the password field are non-empty; the first empty
     * field found gets a toast.
     */
    private boolean validateLogin() {
        boolean logEnable = false;
        if (TextUtils.isEmpty(etLoginName.getText().toString())) {
            Toast.makeText(this, getString(R.string.login_name_empty), Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mEtPassword.getText().toString())) {
            Toast.makeText(this, getString(R.string.login_pwd_empty), Toast.LENGTH_SHORT).show();
        } else {
            logEnable = true;
        }
        return logEnable;
    }

    //MainThread 是为了loading对话框的问题
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommandEvent event) {
        // Command 50 is the reply to the first login packet and 53 the second-stage reply; any
        // other command is ignored here.
        int cmd = event.getCmd();
        if (cmd == 50) {
            CallerLog.log("接收到第一次登录返回的命令");
            handleLogin1(event);
        } else if (cmd == 53) {
            CallerLog.log("接受到第二次登录返回的命令");
            //如果是第二次进行了回复
            handleLogin2(event);
        }
    }

    private void handleLogin2(CommandEvent event) {
        byte[] buff = event.getData();
        int[] cursor = new int[1];
        // The 36-byte minimum covers the 32-byte group text read next plus a 4-byte level.
        if (buff.length >= (16 + 16 + 4)) {
            cursor[0] = 0;
            String orgInfo = ByteUtils.readGbkString(buff, cursor, 32);
            int level = ByteUtils.readInt(buff, cursor);
            //保存用户信息
            saveUserInfo(orgInfo, level);
            // MainActivity opens before this activity finishes and the base service stops.
            MainActivity.startActivity(mContext);
            finish();
            stopBaseService();
        } else {
            CallerLog.log("第二次登录返回数据 出错了");
        }
        // The dialog is closed and the button made focusable again whether or not the reply was
        // usable.
        logDialog.dismiss();
        btnLogin.setFocusable(true);
        btnLogin.setFocusableInTouchMode(true);

    }

    /**
     * Writes to the same "esa" file that initView reads, adding "workGroup" and "priority" next to
     * the name and password value.
     */
    private void saveUserInfo(String orgInfo, int level) {
        SharedPreferences sp = getSharedPreferences("esa", Context.MODE_PRIVATE);
        sp.edit().putString("loginName", loginName).apply();
        sp.edit().putString("loginPwd", loginPwd).apply();
        sp.edit().putString("workGroup", orgInfo).apply();
        sp.edit().putInt("priority", level).apply();
    }

    private void handleLogin1(CommandEvent event) {
        byte[] buff = event.getData();
        int[] cursor = new int[]{0};
        // 20 bytes = the 16-byte GBK address field plus a 4-byte port.
        if (buff.length >= 20) {
            String ip = ByteUtils.readGbkString(buff, cursor, 16);
            int port = ByteUtils.readInt(buff, cursor);
            SharedPreferences sp = getSharedPreferences("esa", Context.MODE_PRIVATE);
            sp.edit().putString("ip", ip).apply();
            sp.edit().putInt("port", port).apply();
            CallerLog.log(ip + ":" + port);
            //判断真实服务是否开启
            if (!ServiceUtils.isServiceRunning(mContext, SecondLoginService.class.getName())) {
                //没有开启
                CallerLog.log("服务2没有开启 准备开启");
                Intent intent = new Intent(mContext, SecondLoginService.class);
                intent.putExtra("ip", ip);
                intent.putExtra("port", port);
                startService(intent);
            } else {
                // Already running but its first stage not OK: ErrorCodeEvent(2) is posted instead
                // of a new start; with the flag true nothing happens.
                if (!SecondLoginService.isServer2FirOk) {
                    EventBus.getDefault().post(new ErrorCodeEvent(2));
                }
            }
        } else {
            CallerLog.log("第1次登录返回数据 出错了");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        //需要关闭基础服务
        stopBaseService();
        //需要关闭真实服务
        if (ServiceUtils.isServiceRunning(mContext, SecondLoginService.class.getName())) {
            stopService(new Intent(this, SecondLoginService.class));
        }
        // Drops the pending 10-second timeout and any queued toast.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 停掉基础服务
     */
    private void stopBaseService() {
        stopService(new Intent(this, FirstLoginService.class));
    }


    /**
     * 基础服务重新连接成功后重新发送登录命令
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectSuccessEvent(ConnectResultEvent event) {
        // Status 1 means the base service reconnected; the last login packet is posted again as
        // command 50.
        if (event.getStatus() == 1) {
            //基础服务重新连上
            EventBus.getDefault().post(new DevicePacket(50, loginData));
        }
    }


    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));

    }

    private NetCallback mLoginCallback = new NetCallback() {
        @Override
        public void finish() {
            if (logDialog != null && logDialog.isShowing()) {
                logDialog.dismiss();
            }
        }
    };

}
