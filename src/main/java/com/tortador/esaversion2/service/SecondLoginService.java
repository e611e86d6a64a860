/*
 * Keeps a TCP connection to a second server and drives it with background threads started from
 * onStartCommand: one connects and queues a login packet built from stored credentials, one writes
 * queued messages in order, one reads bytes into a ring buffer and cuts them into frames, one
 * reports requests left unanswered for four seconds, and one queues a heartbeat every thirty
 * seconds. Outgoing packets arrive as DevicePacket events on the main thread and go into the
 * shared sendDatas queue, and parsed frames go back out on EventBus as CommandEvent or CodePair. A
 * timeout posts ErrorCodeEvent status 2, which this class handles itself by closing the socket,
 * clearing the queue and reconnecting. isServiceOpen, cleared in onDestroy, ends the looping
 * threads.
 */
package com.tortador.esaversion2.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.vallavel.elog.CallerLog;
import com.tortador.esaversion2.base.AppConfig;
import com.tortador.esaversion2.bean.Mess;
import com.tortador.esaversion2.event.CodePair;
import com.tortador.esaversion2.event.CommandEvent;
import com.tortador.esaversion2.event.DevicePacket;
import com.tortador.esaversion2.event.ErrorCodeEvent;
import com.tortador.esaversion2.util.ByteUtils;
import com.tortador.esaversion2.util.RingBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SecondLoginService extends Service {

    /**
     * Matches the smallest frame readBuffer accepts: two '$' bytes, a msg_length of at least 8,
     * then a two-byte checksum, so 2 + 8 + 2 = 12 bytes must remain before a position is tested.
     */
    public static final int MSG_LEN_MIN = 12;

    /**
     * Target port and host come from the starting Intent and are read by ConnectRunnable on each
     * connect or reconnect.
     */
    private int port;
    private String ip;
    private InputStream clientInput;
    private OutputStream clientOut;
    // Volatile: the read thread spins on these without a pause, and must see each new value.
    private volatile Socket client;

    // Read by the send thread while the main thread adds: a list safe to share between threads.
    private List<Mess> sendDatas = new CopyOnWriteArrayList<>();

    /**
     * Checked by the heartbeat, timeout, send and read loops on each pass; false lets them fall
     * out of their while loops.
     */
    private volatile boolean isServiceOpen = true;
    /**
     * Keeps EventBus registration and unregistration paired, so a second onCreate or onDestroy
     * does not register or unregister twice.
     */
    private boolean isRegisterEB = false;

    /**
     * Holds bytes read from the socket until readBuffer finds complete frames; buffSize is also
     * the size of each socket read and each peek.
     */
    private RingBuffer loopBuffer;
    private int buffSize = 10*1024;

    /**
     * Stamped only when a command that needs a reply is queued; the timeout thread compares it
     * with responseTime, which any read updates, and with lastRequestTime, which marks a request
     * already reported.
     */
    private long requestTime;
    public long responseTime;
    private long lastRequestTime;
    /**
     * Static and set true only after a successful connect; SendRunnable writes nothing while it is
     * false, and a failed connect or a reset sets it false.
     */
    public static boolean isServer2FirOk = false;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A fresh ring buffer on each start discards any partial frame from an earlier run.
        loopBuffer = new RingBuffer(buffSize);
        ip = intent.getStringExtra("ip");
        port = intent.getIntExtra("port", AppConfig.port);
        // All threads start at once; the read and send loops re-read client on each pass, so they
        // idle until ConnectRunnable has a connected socket and pick up a new socket after a
        // reconnect.
        new Thread(new ConnectRunnable()).start();
        new Thread(new ReadRunnable()).start();
        new Thread(new SendRunnable()).start();
        new Thread(new TimeoutRunnable()).start();
        new Thread(new HeartbeatRunnable()).start();
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (!isRegisterEB) {
            EventBus.getDefault().register(this);
            isRegisterEB = true;
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendMessageEvent(DevicePacket sendEvent) {
        // Commands not listed here are dropped, including the heartbeat 0x90, which
        // HeartbeatRunnable puts on the queue directly; login command 53 is in the timed group, so
        // an unanswered login also triggers a reset.
        switch (sendEvent.getCmd()) {
            case 20:
            case 22:
            case 23:
            case 33:
            case 49:
            case 51:
            case 52:
            case 53:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100: {
                requestTime = System.currentTimeMillis();
            }
            //需要超时检测的请求，继续向下执行加入发送队列

            case 18:
            case 19: {
                sendDatas.add(new Mess(sendEvent.getCmd(), sendEvent.build()));
                CallerLog.log("AppService接收到命令 cmd=" + sendEvent.getCmd());
                break;
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetryConEvent(ErrorCodeEvent retryConEvent) {
        // Only status 2, as posted by TimeoutRunnable, resets the connection; other statuses are
        // ignored here.
        if (retryConEvent.getStatus() == 2) {
            //关闭连接，重新连接
            CallerLog.log("**************关闭服务器连接");
            isServer2FirOk = false;
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Queued commands are dropped on reset; the new connection starts with the login that
            // ConnectRunnable posts.
            sendDatas.clear();
            new Thread(new ConnectRunnable()).start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isServiceOpen = false;
        if (isRegisterEB) {
            EventBus.getDefault().unregister(this);
            isRegisterEB = false;
        }
    }

    class HeartbeatRunnable implements Runnable {
        @Override
        public void run() {
            while (isServiceOpen) {
                //0x90
                DevicePacket devicePacket = new DevicePacket(0x90, "".getBytes());
                // A heartbeat is queued only if none is already waiting, so heartbeats do not pile
                // up while nothing is being sent.
                if (sendDatas.size() > 0) {
                    boolean isAlreadyAdd = false;
                    for (Mess mess : sendDatas) {
                        if (mess.getCmd() == devicePacket.getCmd()) {
                            isAlreadyAdd = true;
                            break;
                        }
                    }
                    if (!isAlreadyAdd) {
                        sendDatas.add(new Mess(devicePacket.getCmd(), devicePacket.build()));
                    }
                } else {
                    sendDatas.add(new Mess(devicePacket.getCmd(), devicePacket.build()));
                }
                CallerLog.log("*****************发送心跳*****************");
                try {
                    // One heartbeat is offered every 30 seconds.
                    Thread.sleep(30*1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class TimeoutRunnable implements Runnable {
        @Override
        public void run() {
            //超时机制
            while (isServiceOpen) {
                // Fires once per request: the request must be new (not equal to lastRequestTime),
                // no data may have arrived since it, and more than 4000 ms must have passed.
                // Example: requestTime 10000 with no reply is reported on the first check after
                // 14000, then lastRequestTime becomes 10000 so it is not reported again. Since
                // both start at 0, nothing fires before the first timed request.
                if (requestTime != lastRequestTime
                        && (responseTime < requestTime)
                        && (System.currentTimeMillis() - requestTime) > 4000) {
                    //超过4秒未取到结果
                    CallerLog.log("注意了！！！！！这是一个很大的错误*** 请求超时了**");
                    EventBus.getDefault().post(new ErrorCodeEvent(2));
                    lastRequestTime = requestTime;
                }
                try {
                    // Checking once a second means a timeout is reported between 4 and 5 seconds
                    // after the request.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class SendRunnable implements Runnable {
        @Override
        public void run() {
            while (isServiceOpen) {
                // With no socket, no connection or an empty queue the thread sleeps a second
                // before looking again.
                if (null != client && sendDatas.size() > 0 && client.isConnected()) {
                    if (isServer2FirOk && sendDatas.size() > 0) {
                        try {
                            clientOut = client.getOutputStream();
                            // The queue is first in, first out; the head is removed only after
                            // write and flush succeed, so on IOException it stays first and is
                            // retried on the next pass.
                            Mess mess = sendDatas.get(0);
                            clientOut.write(mess.getMess());
                            clientOut.flush();
                            CallerLog.log("发送命令 mess=" + mess.getCmd());
                            sendDatas.remove(mess);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    class ConnectRunnable implements Runnable {
        @Override
        public void run() {
            CallerLog.log("尝试进行服务器2的连接 ip=" + ip + ":" + port);
            try {
                // The socket is published before connect returns; the read and send loops also
                // test isConnected, so they do not use it until the connect succeeds.
                client = new Socket();
                client.connect(new InetSocketAddress(ip, port), 10000);
                isServer2FirOk = true;
                CallerLog.log("服务器2连接成功");
                SharedPreferences esaSP = getSharedPreferences("esa", Activity.MODE_PRIVATE);
                String lastLoginName = esaSP.getString("loginName", null);
                String lastLoginPwd = esaSP.getString("loginPwd", null);

                // The login payload is the stored name and password, each in a 32-byte field,
                // filling 32 + 32 = 64 bytes; mPos is the shared write position.
                byte[] data = new byte[64];
                int[] mPos = {0};
                ByteUtils.writeGbkString(lastLoginName, 32, data, mPos);
                ByteUtils.writeGbkString(lastLoginPwd, 32, data, mPos);
                CallerLog.log("服务器连接成功 发送第二次登录的命令");
                // Clearing before posting makes the login the first command sent on the new
                // connection; the post reaches onSendMessageEvent, which stamps requestTime for
                // command 53 and queues it.
                sendDatas.clear();
                EventBus.getDefault().post(new DevicePacket(53, data));


            } catch (IOException e) {
                e.printStackTrace();
                // No retry is scheduled here; the thread ends and a later reconnect happens only
                // through an ErrorCodeEvent with status 2.
                isServer2FirOk = false;
                CallerLog.log("连接服务器2失败.....");
            }
        }
    }

    class ReadRunnable implements Runnable {

        @Override
        public void run() {
            while (isServiceOpen) {
                if (null != client && client.isConnected()) {
                    try {
                        // read blocks until bytes arrive and returns at most buffSize; -1 means
                        // the stream ended and nothing is stored.
                        clientInput = client.getInputStream();
                        byte[] data = new byte[buffSize];
                        int len = clientInput.read(data);
                        if (len != -1) {
                            CallerLog.log("读取到数据");
                            //读取到数据...
                            responseTime = System.currentTimeMillis();
                            loopBuffer.writeRange(data, 0, len);
                            //此处处理粘包数据，完成包长切割
                            readBuffer();

                        }
                    } catch (IOException e) {
                        CallerLog.log("read...io exception....");
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void readBuffer() {
        // Frames are removed from the ring buffer only by skip below, so an incomplete frame stays
        // buffered and is parsed again after the next read appends the rest.
        byte[] rev_msg = loopBuffer.peek(buffSize);

        short cmdType;
        int msg_length;
        for (int i = 0; i <= rev_msg.length - MSG_LEN_MIN; i++) {
            if (rev_msg[i] == '$' && rev_msg[i + 1] == '$') {
                int start = i;
                // msg_length covers the bytes from this length field through the end of the
                // payload, so the whole frame is msg_length + 4 bytes counted from the first '$'.
                msg_length = ByteUtils.readShortAt(rev_msg, start + 2);
                String frameText = "";
                for (int j = i; j < rev_msg.length; j++) {
                    frameText += rev_msg[j] + ",";
                }
                CallerLog.log(frameText);

                CallerLog.log("消息长度=" + msg_length);
                // Waits for the whole frame. Example: msg_length 20 needs 24 bytes from i; with 23
                // available nothing is consumed and the scan goes on.
                if (msg_length >= 8 && rev_msg.length - i >= msg_length + 4) {
                    short check;
                    short checkedData;
                    // The checksum is computed over the msg_length bytes starting at the length
                    // field and compared with the two bytes just after them.
                    check = ByteUtils.computeChecksum(rev_msg, start + 2, msg_length);
                    checkedData = ByteUtils.readShortAt(rev_msg, start + msg_length + 2);
                    CallerLog.log("开始校验 check=" + check + ";checkedData=" + checkedData);
                    if (check == checkedData) {
                        cmdType = ByteUtils.readShortAt(rev_msg, start + 4);
                        short response = ByteUtils.readShortAt(rev_msg, start + 8);
                        CallerLog.log("response=" + response);
                        // On response 0 the payload is the msg_length - 8 bytes from start + 10;
                        // for msg_length 20 that is 12 bytes, start + 10 to start + 21, with the
                        // checksum at start + 22.
                        if (response == 0) {
                            byte[] data = new byte[msg_length - 8];
                            System.arraycopy(rev_msg, start + 10, data, 0, data.length);
                            CallerLog.log("返回数据命令=" + cmdType);
                            EventBus.getDefault().post(new CommandEvent(cmdType, response, data));
                        } else {
                            // A non-zero response for command 20 is still delivered as a
                            // CommandEvent with an empty payload; every other command gets a
                            // CodePair with the code.
                            if (cmdType == 20) {
                                EventBus.getDefault().post(new CommandEvent(cmdType, response, "".getBytes()));
                            } else {
                                EventBus.getDefault().post(new CodePair(cmdType, response));
                            }
                        }
                    }
                    // Consumes everything up to the end of this frame, including any bytes before
                    // the '$' marker, whether or not the checksum matched.
                    loopBuffer.skip((start + msg_length + 4));
                    // Scans what is left, so each frame of this read is handled.
                    rev_msg = loopBuffer.peek(buffSize);
                    // Set to -1 so the loop's i++ restarts the scan at index 0 of the refreshed
                    // bytes.
                    i = -1;
                }
            }
        }
    }
}
