/*
 * Hosts three tabs, online, user and near, on an MFragmentTabHost. The tabs are built from four
 * parallel arrays that initVariables fills and setupTabHost reads by the same index, so
 * initVariables must run before initView. Switching to either of the first two tabs checks the
 * "deviceOper" flag in the "esa" preferences, posts ErrorCodeEvent(2) a second later when it was
 * set and the network is up, and then clears the flag. On start it asks for location, Wi-Fi state
 * and storage permissions. The back key becomes a two-press exit that stops SecondLoginService and
 * closes every activity through ActivityCollector.
 */
package com.tortador.esaversion2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavel.elog.CallerLog;
import com.tortador.esaversion2.base.ActivityCollector;
import com.tortador.esaversion2.base.BaseActivity;
import com.tortador.esaversion2.base.PermissionListener;
import com.tortador.esaversion2.event.ErrorCodeEvent;
import com.tortador.esaversion2.service.SecondLoginService;
import com.tortador.esaversion2.ui.near.NearFragment;
import com.tortador.esaversion2.ui.online.OnlineFragment;
import com.tortador.esaversion2.ui.users.UsersFragment;
import com.tortador.esaversion2.util.NetworkUtils;
import com.tortador.esaversion2.widget.MFragmentTabHost;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends BaseActivity {
    private MFragmentTabHost tabHost;
    private String[] fragmentNames;
    private String[] fragmentTags;
    private int[] fIconSelectors;
    private Class[] fragmentsClass;

    @Override
    public void initView() {
        setContentView(R.layout.activity_main);
        // The tab listener uses mContext to read preferences and check the network.
        mContext = this;
        tabHost = findViewById(R.id.fth_main_activity);
        setupTabHost();
        initPermission();

    }


    private void setupTabHost() {
        tabHost.setup(this, getSupportFragmentManager(), R.id.fl_container);
        tabHost.getTabWidget().setDividerDrawable(null);
        // Each pass inflates one indicator view with the icon and label at index i and adds the
        // fragment class under tag i; the loop counts by fragmentNames, so every array needs at
        // least that many entries.
        for (int i = 0; i < fragmentNames.length; i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.main_tab_item, null, false);
            ImageView mIvTabIcon = view.findViewById(R.id.view_tab_icon);
            mIvTabIcon.setImageResource(fIconSelectors[i]);
            TextView mTvTabTxt = view.findViewById(R.id.tv_tab_txt);
            mTvTabTxt.setText(fragmentNames[i]);
            TabHost.TabSpec spec = tabHost.newTabSpec(fragmentTags[i]);
            spec.setIndicator(view);
            tabHost.addTab(spec, fragmentsClass[i], null);

        }

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                //tabId 是标签的
                CallerLog.log("当前选中fragment =" + tabId);
                // Tags "main" and "mine", i.e. OnlineFragment and UsersFragment; switching to
                // "near" skips both the check and the reset.
                if (fragmentTags[0].equals(tabId) || fragmentTags[1].equals(tabId)) {
                    //如果进入了那两个fragment进行网络判断
                    boolean isOper = mContext.getSharedPreferences("esa", Context.MODE_PRIVATE).getBoolean("deviceOper", false);
                    CallerLog.log("deviceOper=" + isOper);
                    if (isOper && NetworkUtils.isNetworkAvailable(mContext)) {//只有真正去操作了设备才提示更换网络环境
                        // The event is posted 1000 ms later through a new Handler on this thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new ErrorCodeEvent(2));
                            }
                        },1000);

                    }
                    //切换重设信息
                    mContext.getSharedPreferences("esa", Context.MODE_PRIVATE).edit().putBoolean("deviceOper", false).apply();
                }
            }
        });

    }

    @Override
    protected void initVariables() {
        fragmentNames = new String[]{
                getString(R.string.online),
                getString(R.string.user),
                getString(R.string.near)};


        // Tags, names, icons and classes line up by index: "main" to OnlineFragment, "mine" to
        // UsersFragment, "near" to NearFragment.
        fragmentTags = new String[]{"main", "mine", "near"};

        fIconSelectors = new int[]{
                R.drawable.selector_main_tab,
                R.drawable.selector_my_tab,
                R.drawable.selector_near_tab};

        fragmentsClass = new Class[]{OnlineFragment.class, UsersFragment.class, NearFragment.class};
    }

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));

    }

    public void initPermission() {
        String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE//为了文件写入外存
        };
        onRequestPermission(permissions, new PermissionListener() {
            @Override
            public void onGranted() {

            }

            @Override
            public void onDenied(List<String> deniedPermissions) {

            }
        });

    }


    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    private boolean isExit = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // The back key goes to exit() without calling super.onKeyDown, and the method returns
        // false for it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private void exit() {
        // Example: a first press at t=0 shows the toast and sets isExit; a second press before the
        // 2000 ms reset runs stops SecondLoginService and exits; a press after the reset shows the
        // toast again.
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), getString(R.string.back_exit_app), Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 2000);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            //服务关闭
            stopService(new Intent(mContext, SecondLoginService.class));
            //处理器关闭
            mHandler.removeCallbacksAndMessages(null);
            //activity关闭
            ActivityCollector.getInstance().exitApp();
        }
    }
}
