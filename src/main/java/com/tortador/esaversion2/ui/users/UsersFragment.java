/*
 * Lists the other users of the signed-in user's group and links to the add-user screen and to the
 * user's own detail screen. getAllUsers posts command 99 on EventBus and starts the refresh
 * spinner; the CommandEvent reply is parsed into UserInfo entries and handed to UsersAdapter. A
 * reload is also triggered by pull-to-refresh, by command 53 after a re-login, and by ValueEvent 2
 * from UserDetailActivity. Command 98 drops the user that the adapter marked as deleted. initView
 * must run before getAllUsers because it creates the users list and finds the refresh layout that
 * getAllUsers uses.
 */
package com.tortador.esaversion2.ui.users;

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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavel.elog.CallerLog;
import com.tortador.esaversion2.MainActivity;
import com.tortador.esaversion2.R;
import com.tortador.esaversion2.event.CommandEvent;
import com.tortador.esaversion2.event.ConnectErrorEvent;
import com.tortador.esaversion2.event.DevicePacket;
import com.tortador.esaversion2.event.ValueEvent;
import com.tortador.esaversion2.util.ByteUtils;
import com.tortador.esaversion2.adapter.UsersAdapter;
import com.tortador.esaversion2.base.NetCallback;
import com.tortador.esaversion2.bean.UserInfo;
import com.tortador.esaversion2.listener.NoDoubleClickListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UsersFragment extends Fragment {

    private View vMy;
    private TextView tvCurLoginName;
    private int userPriority;
    private Context mContext;
    private SwipeRefreshLayout srlUsers;
    private String curUserLoginName;
    private ImageView ivRight;
    private UsersAdapter usersAdapter;

    /**
     * True for priority codes 32 and 256. The list is then hidden, getAllUsers sends nothing, and
     * the add button is never made visible.
     */
    private boolean priorityForbidden;
    private List<UserInfo> users;
    private RecyclerView rvUsers;
    Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls. A reused view may still be attached to its
        // previous container, so it is detached before being returned.
        if (vMy == null) {
            vMy = inflater.inflate(R.layout.fragment_my, container, false);
        }
        ViewGroup parents = (ViewGroup) vMy.getParent();
        if (parents != null) {
            parents.removeView(vMy);
        }
        return vMy;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        getAllUsers();
        setListener();


    }

    private void setListener() {
        ivRight.setOnClickListener(new NoDoubleClickListener() {


            @Override
            public void onNoDoubleClick(View v) {
                UserAddActivity.startActivity(mContext);

            }
        });
        //设置查看个人信息的监听
        vMy.findViewById(R.id.ll_mine_mess).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Opens the detail screen for the signed-in user in TYPE_MINE mode.
                UserDetailActivity.startActivity(mContext, curUserLoginName, UserDetailActivity.TYPE_MINE);
            }
        });
    }

    /**
     * 获取本组内的其他用户
     */
    private void getAllUsers() {

        ((MainActivity) getActivity()).setRequestCallback(new NetCallback() {
            @Override
            public void finish() {
                // Runs when MainActivity reports a finished request. It is registered anew on
                // every getAllUsers call so that the pull-to-refresh spinner stops once the reply
                // has been handled.
                if ((srlUsers != null)
                        && srlUsers.isRefreshing()) {
                    srlUsers.setRefreshing(false);
                }
            }
        });
        //如果是可以获取的用户
        if (!priorityForbidden) {
            //加载之前先清除本地的
            users.clear();

            //设置可见
            srlUsers.setRefreshing(true);
            // Command 99 carries an empty body. The cached list was cleared just before, so a
            // missing reply leaves it empty.
            EventBus.getDefault().post(new DevicePacket(99, "".getBytes()));
            // If no reply arrives within 5 seconds, only the spinner is stopped; the request is
            // not repeated.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (srlUsers.isRefreshing()) {
                        srlUsers.setRefreshing(false);
                    }
                }
            },5000);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommandEvent messageEvent) {
        switch (messageEvent.getCmd()) {
            case 53:
                CallerLog.log("重新登录成功了。发送获取用户列表。。。");
                getAllUsers();
                break;
            case 99:
                byte[] payload = messageEvent.getData();
                int[] offset = {0};
                users.clear();

                // Each record is 36 bytes: a 32-byte GBK login name and a 4-byte int priority. A
                // 72-byte payload yields two users, and a payload shorter than 36 bytes yields
                // none, which leads to the no-other-user toast.
                while (payload.length >= 36 && offset[0] < payload.length) {
                    String loginName = ByteUtils.readGbkString(payload, offset, 32);
                    int priority = ByteUtils.readInt(payload, offset);
                    users.add(new UserInfo(loginName, priority));
                }
                if (users.size() == 0) {
                    Toast.makeText(mContext, getString(R.string.no_other_user), Toast.LENGTH_SHORT).show();

                }

                usersAdapter.updateData(users);
                srlUsers.setRefreshing(false);
                break;
            case 98:
                //移除控件中的数据
                Toast.makeText(mContext, getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                //获取到要删除的用户里面的实体类
                UserInfo user = usersAdapter.getDeletedUser();
                // Relies on UsersAdapter having remembered which user the delete request was for.
                // That entry is removed from the local list and the adapter is refreshed with it.
                users.remove(user);
                //需要再刷一次
                usersAdapter.updateData(users);
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so replies are received for the
        // fragment's whole lifetime and not only while its view exists.
        EventBus.getDefault().register(this);
    }

    private void initView() {
        mContext = getContext();
        TextView tvTitleMain = vMy.findViewById(R.id.tv_header_title_txt);
        tvTitleMain.setText(getString(R.string.user_manager));
        rvUsers = vMy.findViewById(R.id.rv_users);
        tvCurLoginName = vMy.findViewById(R.id.tv_cur_login_name);
        setDefaultUserMess();
        rvUsers.setLayoutManager(new LinearLayoutManager(mContext));
        // The list and adapter are created anew each time initView runs, which happens on every
        // onActivityCreated.
        users = new ArrayList<UserInfo>();
        usersAdapter = new UsersAdapter(mContext);
        rvUsers.setAdapter(usersAdapter);
        rvUsers.setItemAnimator(new DefaultItemAnimator());
        srlUsers = vMy.findViewById(R.id.srl_users);

        ivRight = vMy.findViewById(R.id.iv_right);
        //选择是否可以添加用户
        if (userPriority == 32 || userPriority == 256) {
            //禁止获取其他用户
            priorityForbidden = true;
            // Codes 32 and 256 may not list other users, so the refresh layout is hidden and no
            // pull-to-refresh listener is installed.
            srlUsers.setVisibility(View.GONE);

        } else {
            priorityForbidden = false;
            setSwipeRefreshLayout();
            ivRight.setVisibility(View.VISIBLE);
            ivRight.setImageResource(R.mipmap.icon_add);
        }
    }


    private void setSwipeRefreshLayout() {
        //Swipe的UI改进
        srlUsers.setProgressBackgroundColorSchemeResource(android.R.color.white);
        // 设置下拉进度的主题颜色
        srlUsers.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light
        );
        // Places the spinner's resting position 24 dp below the top, converted to pixels for the
        // current screen density.
        srlUsers.setProgressViewOffset(false, 0, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        //设置刷新和刷新回调
        srlUsers.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getAllUsers();
            }
        });
    }


    /**
     * Reads the signed-in login name (null if missing) and priority (-1 if missing) from the "esa"
     * preferences. userPriority has to be set here, before initView tests it.
     */
    private void setDefaultUserMess() {
        curUserLoginName = mContext.getSharedPreferences("esa",
                Context.MODE_PRIVATE).getString("loginName", null);
        userPriority = mContext.getSharedPreferences("esa",
                Context.MODE_PRIVATE).getInt("priority", -1);
        tvCurLoginName.setText(curUserLoginName);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ValueEvent valueEvent) {
        // Value 2 is posted by UserDetailActivity after a successful profile change; other values
        // are ignored here.
        if (valueEvent.value == 2) {
            getAllUsers();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectErrorEvent(ConnectErrorEvent connectErrorEvent) {
        Toast.makeText(mContext, getString(R.string.connect_server_fail), Toast.LENGTH_SHORT).show();
        CallerLog.log("服务器连接失败");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Cancels the pending 5-second spinner timeout.
        handler.removeCallbacksAndMessages(null);
    }
}
