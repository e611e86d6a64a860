package com.tortador.esaversion2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.view.View;
import android.widget.EditText;

import com.tortador.esaversion2.base.ActivityCollector;
import com.tortador.esaversion2.base.AppConfig;
import com.tortador.esaversion2.event.CommandEvent;
import com.tortador.esaversion2.event.DevicePacket;
import com.tortador.esaversion2.util.ByteUtils;
import com.tortador.esaversion2.util.Md5Utils;
import com.tortador.esaversion2.widget.MFragmentTabHost;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import esastub.EsaStandIn;

/**
 * Runs the app against the stand-in in stubs/, doing the host's part: it creates and stops the
 * services the app starts and stops, and moves the activities through their lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected EsaStandIn standIn;
    protected Application app;
    protected final Map<String, ServiceController<?>> services = new LinkedHashMap<>();
    protected final Deque<ActivityController<?>> activities = new ArrayDeque<>();

    @Before
    public void startStandIn() throws Exception {
        // Process-wide singletons outlive a test under Robolectric: start each test with new ones.
        clearStatic(EventBus.class, "defaultInstance");
        clearStatic(ActivityCollector.class, "instance");
        standIn = new EsaStandIn(0, 0, 0, Paths.get("stubs/esastub/seed.txt"));
        AppConfig.host = "127.0.0.1";
        AppConfig.port = standIn.server1Port();
        AppConfig.ipAddress = "127.0.0.1";
        AppConfig.udpPort = standIn.devicePort();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopAll() {
        while (!activities.isEmpty()) {
            destroy(activities.pop());
        }
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
        standIn.close();
    }

    /** Sets a static field back to its default, as a new process has it. */
    protected static void clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, field.getType() == int.class ? (Object) 0 : null);
    }

    private static void destroy(ActivityController<?> controller) {
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** The host's part: the services the app started and stopped since the last call. */
    @SuppressWarnings("unchecked")
    protected void syncServices() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            ServiceController<?> stopped = services.remove(intent.getComponent().getClassName());
            if (stopped != null) {
                stopped.destroy();
            }
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** Runs the main looper and the services until the condition holds, for 15 s at most. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            syncServices();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what + "; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    protected void waitForToast(final String text) throws Exception {
        waitFor("toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    protected String str(int id) {
        return app.getString(id);
    }

    /** Starts the activity the app asked for last, stopping the one on top (and ending it if it finished). */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<?> top = activities.peek();
        if (top != null) {
            top.pause().stop();
            if (top.get().isFinishing()) {
                destroy(activities.pop());
            }
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.push(controller);
        return controller.get();
    }

    /** Ends the activity on top, as back does, and brings the one below to the front. */
    protected void closeTop() {
        destroy(activities.pop());
        if (!activities.isEmpty()) {
            activities.peek().restart().resume();
        }
    }

    /** The launcher's screen, as Android starts the app from its manifest. */
    protected LoginActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        app.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return open(LoginActivity.class);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void type(View view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    /** Logs in from the login screen and returns the main screen it opens. */
    protected MainActivity login(String name, String password) throws Exception {
        final LoginActivity login = launch();
        type(login, R.id.et_login_name, name);
        type(login, R.id.et_password, password);
        login.findViewById(R.id.btn_login).performClick();
        waitFor("the login to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        return open(MainActivity.class);
    }

    /** Another phone: a connection of its own to server 2, logged in as the given user. */
    protected Socket otherClient(String name, String password) throws Exception {
        Socket socket = new Socket("127.0.0.1", standIn.server2Port());
        assertEquals(0, request(socket, 53, name, 32, Md5Utils.md5Hex(password), 32));
        return socket;
    }

    /** Sends a request of GBK fields, each with its width, and returns the status of the reply. */
    protected static int request(Socket socket, int cmd, Object... fields) throws Exception {
        int size = 0;
        for (int i = 1; i < fields.length; i += 2) {
            size += (Integer) fields[i];
        }
        byte[] data = new byte[size];
        int[] pos = {0};
        for (int i = 0; i < fields.length; i += 2) {
            ByteUtils.writeGbkString((String) fields[i], (Integer) fields[i + 1], data, pos);
        }
        socket.getOutputStream().write(new DevicePacket(cmd, data).build());
        return ByteUtils.readShortAt(EsaStandIn.readFrame(socket.getInputStream()), 8);
    }

    /** Shows a tab of the main screen (0 online, 1 users, 2 near) and returns its fragment. */
    protected static Fragment showTab(MainActivity main, int index) {
        ((MFragmentTabHost) main.findViewById(R.id.fth_main_activity)).setCurrentTab(index);
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag(new String[]{"main", "mine", "near"}[index]);
    }

    protected static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** Waits until a fragment's view shows the given text. */
    protected void waitForText(final Fragment fragment, final int id, final String expected) throws Exception {
        waitFor(expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(text(fragment, id));
            }
        });
    }

    /** Records the command of every reply the services post, from the moment it is made. */
    public static class Replies {
        public final List<Integer> commands = new CopyOnWriteArrayList<>();

        public Replies() {
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void onReply(CommandEvent event) {
            commands.add(event.getCmd());
        }
    }

    /** A row of a list, laid out as on a phone's screen. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Answers the confirm dialog shown last with its positive button. */
    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a pull on the list does once the gesture is over: the layout's refresh listener runs. */
    protected static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
