/*
 * Lets the user push WiFi credentials to a nearby device: it shows the phone's current SSID and
 * the password saved for it, opens WiFi settings so the phone can join the device's own network,
 * and every 3 seconds after that fills the device name with the current SSID if it looks like a
 * device hotspot. Sending opens a TCP socket to AppConfig.ipAddress and AppConfig.udpPort and
 * writes one packet holding the server address, login and WiFi credentials. initView must run
 * before initData, which uses mContext and esaSP. A successful send saves the password under the
 * SSID as key, which initData reads back on a later visit.
 */
package com.tortador.esaversion2.ui.near;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavel.elog.CallerLog;
import com.tortador.esaversion2.R;
import com.tortador.esaversion2.base.AppConfig;
import com.tortador.esaversion2.event.DevicePacket;
import com.tortador.esaversion2.util.ByteUtils;
import com.tortador.esaversion2.widget.RichPasswordView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class NearFragment extends Fragment{
    /**
     * Request code passed to requestPermissions for the location permission.
     */
    private static final int FRAGMENT_PERMISSION = 10001;
    private Handler handler = new Handler();
    private Context mContext;
    private SharedPreferences esaSP;
    private WifiManager wifiManager;

    private View vNear;
    private EditText etDeviceName;
    private EditText etWifiName;
    private RichPasswordView etWifiPwd;
    private Button btnSelectWifi;
    private Button btnSend;


    /**
     * Stays 0 until the select-WiFi button is tapped; the polling timer only fills in the device
     * name after that.
     */
    private int mWifiSelectFlag = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused; it is removed from any earlier parent because a
        // view that still has a parent cannot be added to a new container.
        if (vNear == null) {
            vNear = inflater.inflate(R.layout.fragment_near, container, false);
        }

        ViewGroup parent = (ViewGroup) vNear.getParent();
        if (parent != null) {
            parent.removeView(vNear);
        }
        return vNear;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();
    }

    private void initView() {
        mContext = getContext();
        esaSP = mContext.getSharedPreferences("esa", Activity.MODE_PRIVATE);
        TextView tvTitle = vNear.findViewById(R.id.tv_header_title_txt);
        tvTitle.setText(getString(R.string.near_device));


        etDeviceName = vNear.findViewById(R.id.et_device_name);
        etWifiName = vNear.findViewById(R.id.et_wifi_name);
        etWifiPwd = vNear.findViewById(R.id.et_wifi_pwd);
        btnSelectWifi = vNear.findViewById(R.id.btn_select_wifi);
        btnSend = vNear.findViewById(R.id.btn_send);
        btnSelectWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWifiSelectFlag = 1;
                try {
                    Intent i = new Intent();
                    // Chooses the settings activity class by API level; if launching it throws,
                    // the generic WiFi settings action is used instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        i.setClassName("com.android.settings",
                                "com.android.settings.Settings$WifiSettingsActivity");
                    } else {
                        i.setClassName("com.android.settings",
                                "com.android.settings.wifi.WifiSettings");
                    }
                    startActivity(i);
                } catch (Exception e) {
                    Intent intent = new Intent(
                            Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                }

            }
        });
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPublicWifiInfo();
            }
        });

        // The Timer fires immediately and then every 3000 ms on its own thread, so the text update
        // is posted through handler; any exception from it is swallowed.
        Timer myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mWifiSelectFlag != 0) {
                            try {
                                etDeviceName.setText(getDeviceWifiName());
                            } catch (Exception e) {

                            }
                        } // mWifiSelectFlag !=0
                    }
                });
            }
        }, 0, 3000);
    }

    private void setSwipeRefreshLayout() {

    }

    private void initData() {

        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        //判断GPS是否正常启动
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, FRAGMENT_PERMISSION);
        } else {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(getString(R.string.notice));
                builder.setMessage(getString(R.string.open_gps));
                builder.setPositiveButton(getString(R.string.setting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }

        wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        String wifiName = getCurrentWifi();
        // WifiManager reports "<unknown ssid>" when the name is unavailable, so it is shown as an
        // empty field instead.
        if (wifiName.equals("<unknown ssid>")) wifiName = "";
        // Passwords are stored keyed by SSID by sendPublicWifiInfo, so a network used before has
        // its password prefilled.
        String wifiPwd = esaSP.getString(wifiName, "");
        etWifiName.setText(wifiName);
        etWifiPwd.setPass(wifiPwd);
    }

    private String getCurrentWifi() {
        String strSSID = "";
        if (wifiManager == null) {
            strSSID = "";
        } else {

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                strSSID = wifiInfo.getSSID();
                // getSSID wraps names in double quotes when they decode as UTF-8; the quotes are
                // stripped only when both ends have one. Example: "Home" in quotes becomes Home.
                if (strSSID.length() > 2) {
                    if ((strSSID.charAt(0) == '"') && (strSSID.charAt(strSSID.length() - 1) == '"')) {
                        strSSID = strSSID.substring(1, strSSID.length() - 1);
                    }
                }
            } else {
                strSSID = "";
            }
        } // end if  wifiManager
        return strSSID;
    }

    private String getDeviceWifiName() {
        String wifiName = getCurrentWifi();
        // Only names longer than 5 characters starting with CG or RF are kept. Example: CG1234 is
        // kept, while CG12 and Office1 both become empty.
        if (wifiName.length() > 5) {
            if (!wifiName.startsWith("CG") && !wifiName.startsWith("RF")) {
                wifiName="";
            }
        } else {
            wifiName="";
        }
        return wifiName;
    }

    private void sendPublicWifiInfo() {
        // An empty device name means the phone is not on a device hotspot yet, so the user is told
        // to connect first and nothing is sent.
        if (etDeviceName.getText().length() == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showLongTime(mContext.getString(R.string.connect_device_wifi_first));
                }
            });
        } else {
            // Field values are read here on the main thread and captured as finals for the worker
            // thread.
            final String strWifiSsid = etWifiName.getText().toString();
            final String strWifiPwd = etWifiPwd.getPassword();

            // The socket work runs on a new thread because Android forbids network calls on the
            // main thread; results come back to the UI through handler.
            new Thread() {
                @Override
                public void run() {
                    try {
                        Socket client = new Socket();
                        client.connect(new InetSocketAddress(AppConfig.ipAddress, AppConfig.udpPort), 10000);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showLongTime(mContext.getString(R.string.connect_device_success));
                            }
                        });

                        OutputStream clientOut = client.getOutputStream();

                        String ip = mContext.getSharedPreferences("esa", Activity.MODE_PRIVATE).getString("ip", AppConfig.host);
                        int port = mContext.getSharedPreferences("esa", Activity.MODE_PRIVATE).getInt("port", AppConfig.port);
                        String loginName = mContext.getSharedPreferences("esa", Activity.MODE_PRIVATE).getString("loginName", "");
                        String loginPwd = mContext.getSharedPreferences("esa", Activity.MODE_PRIVATE).getString("loginPwd", "");
                        // The payload is 148 = 16 + 4 + 32 × 4 bytes: IP in 16, the port in the 4
                        // left, then login name, login password, SSID and WiFi password in 32
                        // each; only the SSID is written as UTF-8, the rest as GBK.
                        byte[] data = new byte[148];
                        int[] mPos = {0};
                        ByteUtils.writeGbkString(ip, 16, data, mPos);
                        ByteUtils.writeInt(port, data, mPos);
                        ByteUtils.writeGbkString(loginName, 32, data, mPos);
                        ByteUtils.writeGbkString(loginPwd, 32, data, mPos);
                        ByteUtils.writeUtf8String(strWifiSsid, 32, data, mPos);
                        ByteUtils.writeGbkString(strWifiPwd, 32, data, mPos);
                        DevicePacket devicePacket = new DevicePacket(32784, data);
                        clientOut.write(devicePacket.build());
                        clientOut.flush();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showLongTime(mContext.getString(R.string.device_config_view_after));
                            }
                        });

                        // Saved only after the packet was written, so a failed send leaves the
                        // earlier saved password and deviceOper untouched.
                        esaSP.edit()
                                .putString(strWifiSsid, strWifiPwd)
                                .putBoolean("deviceOper", true)
                                .apply();
                    } catch (IOException e) {
                        // Both a failed connect within the 10-second timeout and a failed write
                        // end here with the failure toast.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showLongTime(mContext.getString(R.string.device_connect_fail));
                            }
                        });
                        e.printStackTrace();

                    }

                }
            }.start();
        }
    }

    /**
     * Shows a Toast, so it must run on the UI thread; the callers in this class reach it through
     * handler.post.
     */
    private void showLongTime(String text) {
        CallerLog.log(text);
        Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
    }

}
