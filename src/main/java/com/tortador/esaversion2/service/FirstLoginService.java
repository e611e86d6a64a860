/*
 * Keeps one TCP connection to AppConfig.host and AppConfig.port and runs three worker threads that
 * onStartCommand starts. The connect thread opens the socket and posts ConnectResultEvent or
 * ConnectErrorEvent, and an ErrorCodeEvent with status 0x01 starts another attempt. A main-thread
 * handler queues DevicePacket bytes in sendDatas, and the write thread sends them oldest first.
 * The read thread appends received bytes to a ring buffer, cuts out checksummed frames and posts
 * one event per frame. onDestroy clears isBaseServiceOpen so both loops stop, then closes the
 * socket.
 */
package com.tortador.esaversion2.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.vallavel.elog.CallerLog;
import com.tortador.esaversion2.base.AppConfig;
import com.tortador.esaversion2.bean.Mess;
import com.tortador.esaversion2.event.CodePair;
import com.tortador.esaversion2.event.CommandEvent;
import com.tortador.esaversion2.event.ConnectErrorEvent;
import com.tortador.esaversion2.event.ConnectResultEvent;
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

public class FirstLoginService extends Service {

    /**
     * Smallest frame: two marker bytes, a length value of at least 8 that counts from the length
     * field up to the checksum, and a two-byte checksum, so 2 + 8 + 2 = 12.
     */
    public static final int MSG_LEN_MIN = 12;//消息最小长度
    private InputStream clientInput;
    private OutputStream clientOut;
    private Socket client;
    /**
     * Static, so it is shared beyond one service instance; it is set true after a connect and
     * false when connecting, reading or writing fails or the stream ends.
     */
    public static boolean isServer1Ok = false;
    // Read by the send thread while the main thread adds: a list safe to share between threads.
    private List<Mess> sendDatas = new CopyOnWriteArrayList<>();
    /**
     * Created before the threads start, so the read thread never sees it null; unread bytes stay
     * in it from one read to the next.
     */
    private RingBuffer loopBuffer;
    /**
     * Volatile because onDestroy writes it on the main thread while the read and write loops poll
     * it from their own threads.
     */
    private volatile boolean isBaseServiceOpen = true;
    /**
     * Keeps EventBus registration to one time, since EventBus rejects registering the same
     * subscriber twice, and lets onDestroy unregister only when registered.
     */
    private boolean isRegisterEB = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        loopBuffer = new RingBuffer(4096);
        new Thread(new ConnectRunnable()).start();
        new Thread(new ReadRunnable()).start();
        new Thread(new WriteRunnable()).start();
        // START_NOT_STICKY: if the system kills the service, it is not recreated until someone
        // starts it again.
        return Service.START_NOT_STICKY;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        if (!isRegisterEB) {
            EventBus.getDefault().register(this);
            isRegisterEB = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before the socket is closed, so the loops exit at their next check instead of
        // starting another pass.
        isBaseServiceOpen = false;
        CallerLog.log("FirstLoginService 销毁了");
        if (isRegisterEB) {
            EventBus.getDefault().unregister(this);
            isRegisterEB = false;
        }
        if (client != null && client.isConnected()) {
            try {
                if (clientInput != null) {
                    clientInput.close();
                }
                if (clientOut != null) {
                    clientOut.close();
                }
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendMessageEvent(DevicePacket msg) {
        CallerLog.log("接收到命令");
        // Only command codes 0x30 and 0x32 are queued; packets with any other code are ignored.
        switch (msg.getCmd()) {
            case 0x30:
            case 0x32:
            {
                // At most one message per command code waits in the queue: if a 0x32 packet is
                // still unsent, another 0x32 is dropped, but a 0x30 is still added.
                if (sendDatas.size() > 0) {
                    boolean isExist = false;
                    for (Mess mess : sendDatas) {
                        if (mess.getCmd() == msg.getCmd()) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        sendDatas.add(new Mess(msg.getCmd(), msg.build()));
                    }
                } else {
                    sendDatas.add(new Mess(msg.getCmd(), msg.build()));
                }
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetryConEvent(ErrorCodeEvent msg) {
        // Status 0x01 starts a fresh connect thread, which replaces client; other statuses are
        // ignored.
        switch (msg.getStatus()) {
            case 0x01: {
                new Thread(new ConnectRunnable()).start();
                break;
            }

        }
    }

    class ReadRunnable implements Runnable {

        @Override
        public void run() {
            while (isBaseServiceOpen) {
                if (client != null && client.isConnected()) {
                    try {
                        clientInput = client.getInputStream();
                        byte[] bytes = new byte[1024];
                        int len;
                        // read blocks until data arrives. End of stream (-1) means the server closed
                        // the connection: the next login connects again.
                        if ((len = clientInput.read(bytes)) == -1) {
                            isServer1Ok = false;
                        } else {
                            CallerLog.log("读取到数据");
                            loopBuffer.writeRange(bytes, 0, len);
                            byte[] datas = loopBuffer.peek(loopBuffer.size());
                            // The bound keeps i+11 inside the array, so the marker and length can
                            // be read. A frame holds two 0x24 bytes, a length L at i+2, a command
                            // at i+4, a status at i+8, L-8 payload bytes from i+10 and a checksum
                            // at i+2+L.
                            for (int i = 0; i <= datas.length - MSG_LEN_MIN /* 消息最小长度*/; i++) {
                                if (datas[i] == 0x24 && datas[i + 1] == 0x24) {
                                    short msgLen = ByteUtils.readShortAt(datas, i + 2);
                                    // Accepts L only if it is at least 8 and all L+4 frame bytes
                                    // from i are buffered; for L = 10, 14 bytes are needed, and
                                    // otherwise scanning moves on to the next byte.
                                    if (msgLen >= MSG_LEN_MIN - 4 && datas.length - i >= msgLen + 4) {
                                        // The checksum covers the L bytes from the length field up
                                        // to the stored checksum.
                                        short check = ByteUtils.computeChecksum(datas, i + 2, msgLen);
                                        short checkedData = ByteUtils.readShortAt(datas, i + msgLen + 2);
                                        CallerLog.log("开始校验 check=" + check + ";checkedData=" + checkedData);
                                        if (check == checkedData) {
                                            short cmd = ByteUtils.readShortAt(datas, i + 4);
                                            short status = ByteUtils.readShortAt(datas, i + 8);
                                            // 状态为 0 时带数据返回，否则只上报错误码
                                            if (status == 0) {
                                                // The payload ends just before the checksum; for L =
                                                // 8 it is empty.
                                                byte[] mess = new byte[msgLen - 8];
                                                System.arraycopy(datas, i + 10, mess, 0, mess.length);
                                                CallerLog.log("返回数据命令=" + cmd);
                                                EventBus.getDefault().post(new CommandEvent(cmd, status, mess));
                                            } else {
                                                EventBus.getDefault().post(new CodePair(cmd, status));
                                            }
                                        }
                                        // Drops the bytes before the marker plus the whole
                                        // frame, even when the checksum failed, and scans what
                                        // is left, so each frame of this read is handled.
                                        loopBuffer.skip(i + msgLen + 4);
                                        datas = loopBuffer.peek(loopBuffer.size());
                                        // -1 because the loop's increment then restarts the scan
                                        // at index 0 of the trimmed data.
                                        i = -1;
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        // Only flags the loss; the loop goes on and reads again on the next pass
                        // while the socket still reports that it is connected.
                        isServer1Ok = false;
                        CallerLog.log("读取流里面的数据  失败");
                        e.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                CallerLog.log("读取数据...");
            }
        }
    }

    class WriteRunnable implements Runnable {

        @Override
        public void run() {
            // Sends one queued message per pass; the one-second pause runs only while there is no
            // connection.
            while (isBaseServiceOpen) {
                if (client != null && client.isConnected()) {
                    if (sendDatas.size() > 0) {
                        try {
                            clientOut = client.getOutputStream();
                            Mess mess = sendDatas.get(0);
                            clientOut.write(mess.getMess());
                            clientOut.flush();
                            // Removed only after write and flush succeed, so after an IOException
                            // the same message stays first and is sent again.
                            sendDatas.remove(0);
                        } catch (IOException e) {
                            isServer1Ok = false;
                            CallerLog.log("发送数据失败");
                            e.printStackTrace();
                        }
                    }
                    continue;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class ConnectRunnable implements Runnable {

        @Override
        public void run() {
            CallerLog.log("尝试进行服务器1的连接");
            try {
                // A new unconnected socket replaces client before connecting, so the read and
                // write loops skip it until connect succeeds.
                client = new Socket();
                // Waits at most 6000 ms; a failure or timeout ends in the catch, and this thread
                // makes no further attempt.
                client.connect(new InetSocketAddress(AppConfig.host, AppConfig.port), 6000);
                isServer1Ok = true;
                CallerLog.log("服务连接成功");
                EventBus.getDefault().post(new ConnectResultEvent(0x01));
            } catch (IOException e) {
                e.printStackTrace();
                CallerLog.log("服务连接失败");
                isServer1Ok = false;
                EventBus.getDefault().post(new ConnectErrorEvent());
            }
        }
    }
}
