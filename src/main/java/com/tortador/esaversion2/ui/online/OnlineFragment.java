/*
 * Shows the server's list of online devices and keeps it current. A Timer, started in
 * onActivityCreated, fires every 10 seconds and hands work to the main-thread Handler. That work,
 * like a pull-to-refresh, calls sendDeviceRequest, which posts command 20 on EventBus. Replies
 * come back as CommandEvent. Command 20 replaces the whole list, 33 removes one name and 53 asks
 * again. The device list is shared with the adapter, so each change is followed by
 * notifyDataSetChanged and a title update. EventBus registration, the timer and pending Handler
 * callbacks are all released in onDestroy.
 */
package com.tortador.esaversion2.ui.online;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavel.elog.CallerLog;
import com.tortador.esaversion2.MainActivity;
import com.tortador.esaversion2.R;
import com.tortador.esaversion2.event.CommandEvent;
import com.tortador.esaversion2.event.ConnectErrorEvent;
import com.tortador.esaversion2.event.DevicePacket;
import com.tortador.esaversion2.adapter.OnlineDeviceAdapter;
import com.tortador.esaversion2.base.NetCallback;
import com.tortador.esaversion2.base.OnlineDeviceManager;
import com.tortador.esaversion2.util.ByteUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 在线设备。
 */
public class OnlineFragment extends Fragment {

    private Context mContext;

    private View vMain;

    private RecyclerView rvOnlineDevice;
    private TextView tvTitle;
    private SwipeRefreshLayout srlOnlineDevice;

    private OnlineDeviceAdapter deviceAdapter;
    /**
     * The same list instance is handed to the adapter in initView, so clearing, adding or removing
     * here changes what the RecyclerView shows once it is notified.
     */
    private List<String> devices;

    /**
     * Title without a count; the message handlers append "(n)" to it, e.g. three devices give the
     * base title plus "(3)".
     */
    private String mBaseDeviceTitle;

    private Timer timer;

    /**
     * Created with the fragment, so its runnables run on that thread's Looper, which lets timer
     * ticks and timeouts touch views.
     */
    Handler handler = new Handler();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls, so list state and listeners survive when the
        // view is requested again.
        if (vMain == null) {
            vMain = inflater.inflate(R.layout.fragment_main, container, false);
        }
        // A View can have only one parent, so the kept view is detached from its old container
        // before being returned again.
        ViewGroup parent = (ViewGroup) vMain.getParent();
        if (parent != null) {
            parent.removeView(vMain);
        }
        return vMain;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered only in onDestroy, so replies are handled even
        // while the view is off screen.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();

        //定时获取在线设备。每10秒获取一次。
        // The tab host calls this again each time the tab comes back: stop the timer of the last time.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // TimerTask runs on the Timer's own thread; posting through handler moves the request onto
        // the main thread. A delay of 0 sends the first request at once.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendDeviceRequest(true);
                    }
                });
            }
        }, 0, 10000);
    }


    /**
     * Installs a callback on the host activity that stops the refresh spinner, then posts the
     * request. The cast requires the fragment to be attached to MainActivity.
     */
    private void sendDeviceRequest(boolean noticeServer) {
        ((MainActivity) getActivity()).setRequestCallback(new NetCallback() {
            @Override
            public void finish() {
                if (srlOnlineDevice != null && srlOnlineDevice.isRefreshing()) {
                    srlOnlineDevice.setRefreshing(false);
                }
            }
        });
        // Command 20 with an empty body asks for the device list; the answer arrives in
        // onMessageEvent under the same code.
        EventBus.getDefault().post(new DevicePacket(20, "".getBytes()));
        // Fallback so the spinner stops after 5 seconds even if neither a reply nor the callback
        // arrives.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (srlOnlineDevice.isRefreshing()) {
                    srlOnlineDevice.setRefreshing(false);
                }
            }
        }, 5000);
    }


    private void initView() {
        mContext = getContext();
        tvTitle = vMain.findViewById(R.id.tv_header_title_txt);
        mBaseDeviceTitle = getString(R.string.online_device);
        tvTitle.setText(mBaseDeviceTitle);

        rvOnlineDevice = vMain.findViewById(R.id.rv_online_device);
        devices = new ArrayList<>();
        deviceAdapter = new OnlineDeviceAdapter(mContext, devices);
        rvOnlineDevice.setAdapter(deviceAdapter);
        rvOnlineDevice.setLayoutManager(new LinearLayoutManager(mContext));
        rvOnlineDevice.setItemAnimator(new DefaultItemAnimator());

        srlOnlineDevice = vMain.findViewById(R.id.srl_online_device);
        setSwipeRefreshLayout();
    }


    private void setSwipeRefreshLayout() {
        srlOnlineDevice.setProgressBackgroundColorSchemeResource(android.R.color.white);
        srlOnlineDevice.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        // Converts 24 dp to pixels for the spinner's resting position, e.g. 48 px at a density of
        // 2.0.
        int offSet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        srlOnlineDevice.setProgressViewOffset(false, 0, offSet);
        srlOnlineDevice.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                sendDeviceRequest(true);
            }
        });
    }


    /**
     * 连接服务器失败处理。
     *
     * @param errorEvent 连接服务器失败
     */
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
    public void onMessageEvent(CommandEvent msgEvent) {
        OnlineDeviceManager deviceManager = OnlineDeviceManager.getInstance();
        switch (msgEvent.getCmd()) {
            case 20:
                CallerLog.log("deviceCmd=20");
                String deviceName;
                final byte[] payload = msgEvent.getData();

                // One-element array so the read helper can move the position forward; the loop
                // stops only once it reaches the payload length.
                int[] offset = {0};
                // A command 20 reply is the full list, so old entries are dropped first; a payload
                // under 16 bytes leaves the list empty and the title shows "(0)".
                devices.clear();
                // Each name fills a fixed 16-byte GBK field, so a 48-byte payload holds three
                // names.
                while ((payload.length >= 16) && (offset[0] < payload.length)) {
                    deviceName = ByteUtils.readGbkString(payload, offset, 16);
                    devices.add(deviceName);
                }
                Collections.sort(devices);

                // The sorted list is also pushed to the shared OnlineDeviceManager singleton for
                // other screens.
                deviceManager.updateDevices(devices);
                deviceAdapter.notifyDataSetChanged();
                tvTitle.setText(mBaseDeviceTitle + "(" + devices.size() + ")");
                srlOnlineDevice.setRefreshing(false);
                break;
            case 33:
                byte[] deletedPayload = msgEvent.getData();
                // A removal notice must carry exactly one 16-byte name; any other length is
                // ignored.
                if (deletedPayload.length == 16) {
                    int[] deletedOffset = {0};
                    String deletedName = ByteUtils.readGbkString(deletedPayload, deletedOffset, 16);
                    // Removes the first equal entry only; a name not in the list changes nothing,
                    // but the title is still rewritten.
                    devices.remove(deletedName);
                    deviceAdapter.notifyDataSetChanged();
                    tvTitle.setText(mBaseDeviceTitle + "(" + devices.size() + ")");
                }
                break;

            case 53:
                CallerLog.log("重新登录成功了。发送获取在线设备的命令。。。");
                // After a re-login, the list is requested again straight away instead of waiting
                // for the next timer tick.
                sendDeviceRequest(true);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Stops further timer ticks; removing all Handler callbacks then discards queued requests
        // and spinner timeouts for the destroyed fragment.
        if (timer != null) {
            timer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
    }
}
