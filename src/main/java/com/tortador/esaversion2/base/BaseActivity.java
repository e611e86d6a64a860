/*
 * Serves as the base screen for the app's activities. On creation it registers the activity with
 * ActivityCollector, locks portrait orientation, and runs initVariables, initView and loadData in
 * that order. It wraps runtime permission requests so that one PermissionListener hears onGranted
 * or onDenied, and it offers a settings dialog when a denied permission can no longer be asked
 * for. While started, it subscribes to the default EventBus and turns CodePair and
 * ConnectErrorEvent into toasts. It also releases the stored NetCallback, and when a CodePair has
 * value 16 it returns to the login screen.
 */
package com.tortador.esaversion2.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.vallavel.elog.CallerLog;
import com.tortador.esaversion2.LoginActivity;
import com.tortador.esaversion2.R;
import com.tortador.esaversion2.event.CodePair;
import com.tortador.esaversion2.event.ConnectErrorEvent;
import com.tortador.esaversion2.service.SecondLoginService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * This is set to the activity itself in onCreate and stays null before that.
     */
    public Context mContext;

    private ActivityCollector mActivityCollector;

    private PermissionListener mListener;

    /**
     * 回调
     */
    private NetCallback mNetCallback;

    /**
     * 初始化变量
     */
    protected void initVariables() {


    }

    /**
     * 加载数据
     */
    protected void loadData() {


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclasses can rely on the collector already listing this activity and on mContext being
        // set before their hooks run.
        mActivityCollector = ActivityCollector.getInstance();
        mActivityCollector.addActivity(this);
        mContext = this;

        //设置竖屏
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 初始化变量
        initVariables();

        //初始化基本控件
        initView();

        // 加载数据
        loadData();
    }


    /**
     * 设置回调
     * @param netCallback
     */
    public void setRequestCallback(NetCallback netCallback){
        CallerLog.log("测试：设置了callback");
        // Only one callback is held, so a second call replaces the first. It is not cleared after
        // use, so each later error event calls it again.
        this.mNetCallback = netCallback;
    }



    /**
     * Permissions are checked against the collector's top activity, not necessarily this one. Only
     * the missing ones are requested. For example, if CAMERA and LOCATION are passed and CAMERA is
     * already granted, only LOCATION is requested. If nothing is missing, onGranted runs at once,
     * before this method returns.
     */
    public void onRequestPermission(String[] permissions, PermissionListener listener) {
        mListener = listener;
        List<String> permissionList = new ArrayList<>();

        for(int i=0; i<permissions.length; i++) {
            if (ActivityCompat.checkSelfPermission(mActivityCollector.getTopActivity(), permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permissions[i]);
            }
        }

        if (!permissionList.isEmpty()) {// 如果集合不为空
            // Request code 1 is the value onRequestPermissionsResult checks, so the two must stay
            // equal.
            ActivityCompat.requestPermissions(mActivityCollector.getTopActivity(), permissionList.toArray(new String[permissionList.size()]), 1);
        } else {
            //告诉调用者权限都开了
            mListener.onGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results with any other request code reach no listener.
        if (requestCode == 1) {
            List<String> deniedPermissions = new ArrayList<>();
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // permissions[i] and grantResults[i] describe the same permission, so this
                        // index pairing collects the names that were refused.
                        deniedPermissions.add(permissions[i]);
                    }
                }
            }
            if (!deniedPermissions.isEmpty()) {
                //告诉调用者没有的全部权限 如果有权限设置选择不再询问 告诉用户怎么打开
                mListener.onDenied(deniedPermissions);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Only the first denied permission is checked. After a denial, no rationale
                    // to show means the user chose not to be asked again, so the settings dialog
                    // is offered.
                    if (!shouldShowRequestPermissionRationale(deniedPermissions.get(0))) {
                        showTipsDialog();
                    }
                }
            } else {
                mListener.onGranted();
            }
        }
    }

    /**
     * 如果权限设置选择不再询问 告诉用户怎么打开
     */
    private void showTipsDialog() {
        // The dialog cannot be dismissed by tapping outside it. The positive button opens this
        // package's app-details settings page, where the user can grant the permission by hand.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.permission_lack))
                .setMessage(getString(R.string.permission_lack_notice))
                .setPositiveButton(R.string.open_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 引导用户到设置中去进行设置
                        Log.e("BaseActivity", "要开启进行权限设置");
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 在子类实现
     */
    public abstract void initView();


    /**
     * 通过EventBus接收错误事件
     * @param codePair
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onErrorEvent(CodePair codePair){
        // This runs on the main thread because of the subscription mode.
        CallerLog.log("errorCode ="  + codePair.getCode());

        // Every code except 50 releases the callback. Code 50 only drives the login-screen toast
        // below.
        if(this.mNetCallback != null && codePair.getCode() != 50/*com_login*/){
            // 有回调
            CallerLog.log("测试：callback不为null 调用了");
            this.mNetCallback.finish();
        }else{
            // 无回调
            CallerLog.log("测试：callback 为空");
        }

        // 在登陆页面只对50错误码toast
        if("LoginActivity".equals(ActivityCollector.getInstance().getTopActivity().getLocalClassName()) ){
            // 当前在登陆页面
            if(codePair.getCode() == 50 /*com_login*/){
                Toast.makeText(mContext, codePair.describe(), Toast.LENGTH_SHORT).show();
            }
        } else{
            // 当前不在登陆页面
            Toast.makeText(mContext, codePair.describe(), Toast.LENGTH_SHORT).show();
        }



        // 退出原因为 16时 退出到登陆页面
        if(codePair.getValue() == 16){
            CallerLog.log("接收到用户在其他地方登陆的命令");
            LoginActivity.startActivity(this);
            stopService(new Intent(this, SecondLoginService.class));
            finish();
        }
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectErrorEvent(ConnectErrorEvent errorEvent){
        // This always shows the failure toast first, then releases the callback if one is set.
        Toast.makeText(mContext, getString(R.string.connect_server_fail), Toast.LENGTH_SHORT).show();

        if(this.mNetCallback != null){
            // 回调不为null 调用完成
            CallerLog.log("测试：callback不为null 调用了");
            this.mNetCallback.finish();
        }else{
            // 回调空
            CallerLog.log("测试：callback 为空");
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means only started activities receive
        // events. The two must stay paired, because EventBus rejects registering the same
        // subscriber twice.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        CallerLog.log("onStop");
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the activity here stops getTopActivity from returning an activity that has been
        // destroyed.
        mActivityCollector.removeActivity(this);
    }
}
