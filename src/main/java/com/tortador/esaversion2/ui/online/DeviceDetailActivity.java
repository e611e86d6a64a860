/*
 * Shows one device's settings, lets the user edit and send them back, and streams its test
 * readings into a scrolling log. loadData posts a settings request (command 18) on EventBus.
 * Replies arrive as CommandEvent on the main thread, and onMessageEvent routes them: 18 fills the
 * form through showDeviceDetail, 19 and 22 ask for the settings again, and 21 appends one reading
 * line. Each of the four outgoing packets starts with curDeviceNo written as a 16-byte GBK field,
 * using a one-element int array as a write cursor that the ByteUtils calls share. The open-net
 * packet takes its length from the version text that showDeviceDetail writes, so a settings reply
 * must be shown before that button can send anything.
 */
package com.tortador.esaversion2.ui.online;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavel.elog.CallerLog;
import com.dalvero.library.switchview.SwitchCheckedBox;
import com.tortador.esaversion2.R;
import com.tortador.esaversion2.base.BaseActivity;
import com.tortador.esaversion2.base.NetCallback;
import com.tortador.esaversion2.base.PermissionListener;
import com.tortador.esaversion2.bean.CodeString;
import com.tortador.esaversion2.event.CommandEvent;
import com.tortador.esaversion2.event.ConnectErrorEvent;
import com.tortador.esaversion2.event.DevicePacket;
import com.tortador.esaversion2.listener.NoDoubleClickListener;
import com.tortador.esaversion2.util.ByteUtils;
import com.tortador.esaversion2.util.FieldFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceDetailActivity extends BaseActivity {
    private EditText etDeviceSMode, etDeviceSNRMode, etDeviceRow, etDeviceCol, etDeviceWork, etNetOnOff;
    private Button btnGetDeviceData, btnOpenNet, btnCloseNet;
    private TextView tvDeviceId, tvDeviceData,
            tvSoftVersion, tvWirelessSync,
            tvMasterMode, tvOffsetAuto;
    private EditText etCutoff, etOffsetManu, etSendParam, etExtraNoise, etCenterFreq, etSignalRange, etSignalFocus;
    private Spinner spinnerAutoStudy, spinnerInterference;
    private SwitchCheckedBox scbSendOnOff;
    private Toolbar toolbar;
    /**
     * True only while the device has been told to stream test data. onGetDeviceDataClick flips it
     * and onBackPressed reads it to send the stop command.
     */
    private boolean isDataSwitchOpen = false;
    private String[] autoStudyNames;
    private ArrayAdapter<String> autoStudyAdapter;
    private AlertDialog dialogSaveDeviceData;
    private boolean isDeviceShowing;
    /**
     * Every outgoing packet puts this number first, so it must be set before loadData sends the
     * first request.
     */
    private static String curDeviceNo;

    @Override
    protected void initVariables() {
        // The intent outlives the process, the static field doesn't.
        curDeviceNo = getIntent().getStringExtra("deviceNo");
        // Four entries at positions 0 to 3. The chosen position is sent as a raw byte in
        // onOpenNetClick, and the byte read back in showDeviceDetail selects the entry again.
        // Position 3 is the one that unlocks the row and column fields.
        autoStudyNames = new String[]{CodeString.getAutoStudyText(0), CodeString.getAutoStudyText(1), CodeString.getAutoStudyText(2), CodeString.getAutoStudyText(3)};
        autoStudyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, autoStudyNames);
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_device_detail);
        // mContext must be set here, before any toast and before setSaveDialog at the end of this
        // method builds its dialog from it.
        mContext = this;
        tvDeviceId = findViewById(R.id.tv_device_id);
        // Starts out showing the number from the intent. showDeviceDetail later replaces it with
        // the sensor id read from the reply.
        tvDeviceId.setText(curDeviceNo);
        etDeviceSMode = findViewById(R.id.et_device_s_mode);
        etDeviceSNRMode = findViewById(R.id.et_device_snr_mode);
        etDeviceCol = findViewById(R.id.et_device_jtafCol);
        etDeviceRow = findViewById(R.id.et_device_jtafRow);
        etDeviceWork = findViewById(R.id.et_device_workMode);
        TextView tvHeaderTitle = findViewById(R.id.tv_header_title_txt);

        tvHeaderTitle.setText(R.string.device_detail);
        btnGetDeviceData = findViewById(R.id.btn_get_device_data);
        btnGetDeviceData.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Each accepted click sends either the start or the stop command for the test-data
                // stream, depending on isDataSwitchOpen.
                onGetDeviceDataClick();
            }
        });

        tvDeviceData = findViewById(R.id.tv_device_data);
        // Lets the log view scroll its own text. onDeviceDataTouch stops the parent layout from
        // taking over that scroll.
        tvDeviceData.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvDeviceData.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onDeviceDataLongClick();
                // Returning true consumes the long click, so it is not also handled as a plain
                // click.
                return true;
            }
        });
        tvDeviceData.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onDeviceDataTouch(v, event);
                // Returning false leaves the event unconsumed, so the text view still gets it and
                // scrolls.
                return false;
            }
        });

        etNetOnOff = findViewById(R.id.et_device_net_onoff);
        // Display only. showDeviceDetail fills it with the net on or off text taken from the
        // reply.
        etNetOnOff.setEnabled(false);
        spinnerAutoStudy = findViewById(R.id.spinner_device_autoStudy);
        spinnerAutoStudy.setAdapter(autoStudyAdapter);
        spinnerAutoStudy.setSelection(0);
        spinnerAutoStudy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 3 is the manual option: only then can the user type row and column
                // values. showDeviceDetail applies the same rule when it sets the spinner from a
                // reply.
                if (position == 3) {
                    etDeviceRow.setEnabled(true);
                    etDeviceCol.setEnabled(true);
                } else {
                    etDeviceRow.setEnabled(false);
                    etDeviceCol.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        scbSendOnOff = findViewById(R.id.switch_sendonoff);

        toolbar = findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.mipmap.left_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnOpenNet = findViewById(R.id.btn_device_open_net);
        btnOpenNet.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                try {
                    onOpenNetClick();
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    // A field or the version label holds no number: nothing is sent.
                    e.printStackTrace();
                }
            }
        });
        btnCloseNet = findViewById(R.id.btn_device_close_net);
        btnCloseNet.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                onCloseNetClick();
            }
        });

        tvSoftVersion = findViewById(R.id.tv_soft_v);
        tvWirelessSync = findViewById(R.id.tv_sysc_mode);
        tvMasterMode = findViewById(R.id.tv_master_or_salve);
        tvOffsetAuto = findViewById(R.id.tv_50hz_auto_offset);
        etCutoff = findViewById(R.id.et_cut_off);
        etOffsetManu = findViewById(R.id.et_50hz_manu);
        etSendParam = findViewById(R.id.et_send_param);
        etExtraNoise = findViewById(R.id.et_extra_noise);
        etCenterFreq = findViewById(R.id.et_center_frequency);
        etSignalRange = findViewById(R.id.et_signal_range);
        etSignalFocus = findViewById(R.id.et_signal_focus);
        spinnerInterference = findViewById(R.id.spinner_interference_factor);
        // Positions 0 to 3 are sent as a 4-byte int in onOpenNetClick. showDeviceDetail selects a
        // received value only when it is at most 3.
        String []data = {
                getString(R.string.no_use),
                getString(R.string.factor)+"1",
                getString(R.string.factor)+"2",
                getString(R.string.factor)+"3",
        };
        ArrayAdapter adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, data);
        spinnerInterference.setAdapter(adapter);
        spinnerInterference.setSelection(0);

        super.setRequestCallback(new NetCallback() {
            @Override
            public void finish() {

            }
        });
        // Built once here and shown again on each long click that passes the permission and
        // non-empty checks.
        setSaveDialog();
        findViewById(R.id.tv_clear_device_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvDeviceData.setText("");
            }
        });
    }

    @Override
    protected void loadData() {
        // Asks the device for its settings as soon as the screen loads. The reply, command 18,
        // fills the form.
        getDeviceSettings();
    }

    // 关闭网络
    private void onCloseNetClick() {
        Toast.makeText(mContext, getString(R.string.change_to_netoff), Toast.LENGTH_SHORT).show();
        // The packet is 16 bytes of device number plus one zero byte. Command 22 is sent, and when
        // command 22 comes back, onMessageEvent requests the settings again so the net state shown
        // is refreshed.
        int dataLen=17;
        byte[] bytes = new byte[dataLen];
        // Write cursor shared by the ByteUtils calls, so each write lands right after the previous
        // one.
        final int[] line = {0};
        ByteUtils.writeGbkString(curDeviceNo, 16, bytes,line);
        ByteUtils.writeByte((byte)0,bytes,line);

        EventBus.getDefault().post(new DevicePacket(22, bytes));
    }
    
    /**
     * Maps the software version to how many leading bytes of the open-net buffer are sent. The
     * thresholds are checked from the highest down, so the first match wins: 742 gives 72, 740
     * gives 64, 738 gives 32 and 736 gives 27. Counting 16 bytes for the number, 1 per byte, 2 per
     * short and 4 per int in onOpenNetClick, these lengths end the packet right after the manual
     * offset (27), the extra noise (32), the signal range (64) and the signal focus (72).
     */
    private int getNetConfigLen(int softV) {
        int len = 27;
        if (softV >= 741) {
            len = 72;
        } else if (softV >= 739) {
            len = 64;
        } else if (softV >= 737) {
            len = 32;
        }
        return len;
    }

    // 打开网络
    private void onOpenNetClick() {
        Toast.makeText(mContext, getString(R.string.change_to_neton), Toast.LENGTH_SHORT).show();
        // 256 bytes is more than the 72 that the longest layout fills. Only the first netConfLen
        // bytes are copied out and sent.
        byte[] bytes = new byte[256];
        final int[] line = {0};
        ByteUtils.writeGbkString(curDeviceNo, 16, bytes,line);
        // Every edit field must hold a base-10 integer, or parseInt throws, the click handler
        // catches it and nothing is sent.
        // The byte casts keep only the low 8 bits, so 300 is sent as 44, and the short casts keep
        // the low 16 bits.
        ByteUtils.writeByte((byte) Integer.parseInt(etDeviceSMode.getText().toString(), 10),bytes,line);
        ByteUtils.writeByte( (byte) Integer.parseInt(etDeviceSNRMode.getText().toString(), 10),bytes,line);
        ByteUtils.writeByte( (byte) Integer.parseInt(etDeviceWork.getText().toString(), 10),bytes,line);
        // The switch goes out as a single byte, 1 for on and 0 for off. showDeviceDetail reads it
        // back by comparing with 0x1.
        ByteUtils.writeByte((byte) (scbSendOnOff.isChecked() ? 0x1 : 0x0),bytes,line);
        // This block of seven single bytes matches the bytes showDeviceDetail reads after the id,
        // except for the net on/off byte, which is read but never sent.
        ByteUtils.writeByte((byte) spinnerAutoStudy.getSelectedItemPosition(),bytes,line);
        ByteUtils.writeByte((byte) Integer.parseInt(etDeviceRow.getText().toString(), 10),bytes,line);
        ByteUtils.writeByte((byte) Integer.parseInt(etDeviceCol.getText().toString(), 10),bytes,line);
        ByteUtils.writeShort((short) Integer.parseInt(etCutoff.getText().toString(), 10),bytes,line);
        ByteUtils.writeShort((short) Integer.parseInt(etOffsetManu.getText().toString(), 10),bytes,line);
        ByteUtils.writeByte((byte) Integer.parseInt(etSendParam.getText().toString(), 10),bytes,line);
        ByteUtils.writeInt(Integer.parseInt(etExtraNoise.getText().toString(), 10),bytes,line);

        ByteUtils.writeInt( Integer.parseInt(etCenterFreq.getText().toString(), 10),bytes,line);
        // Six zero ints fill the gap that showDeviceDetail skips over with six discarded reads,
        // keeping the fields after it in the same places on both sides.
        for(int i=0;i<6;i++){
            ByteUtils.writeInt(0,bytes,line);
        }
        ByteUtils.writeInt(Integer.parseInt(etSignalRange.getText().toString(), 10),bytes,line);
        // The interference choice is sent as a 4-byte int rather than a byte, matching the int
        // that showDeviceDetail reads for it.
        ByteUtils.writeInt( spinnerInterference.getSelectedItemPosition(),bytes,line);
        ByteUtils.writeInt(Integer.parseInt(etSignalFocus.getText().toString(), 10),bytes,line);
        // The version comes from the last three characters of the label set in showDeviceDetail,
        // e.g. "…: 739" gives 739. The label must end in three digits, otherwise substring or
        // parseInt throws and nothing is sent.
        int netConfLen = getNetConfigLen(Integer.parseInt(
                tvSoftVersion.getText().toString()
                        .substring(tvSoftVersion.getText().toString().length()-3), 10));
        if (netConfLen <= bytes.length) {
            byte[]  netConfig = new byte[netConfLen];
            System.arraycopy(bytes, 0, netConfig, 0, netConfLen);
            // Command 19. When the reply comes back, onMessageEvent shows a success toast and
            // requests the settings again, so the form shows what the device now holds.
            EventBus.getDefault().post(new DevicePacket(19, netConfig));
        }
    }

    // 滑动数据区域时阻止父布局拦截触摸事件
    private void onDeviceDataTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Releasing the parent on ACTION_UP gives it back normal touch handling for the next
            // gesture.
            v.getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    private void onDeviceDataLongClick() {
        // Permission is requested on every long click. An empty log shows no dialog even when
        // permission is granted, and a denial only shows a toast.
        onRequestPermission(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                },
                new PermissionListener() {
                    @Override
                    public void onGranted() {
                        if (!TextUtils.isEmpty(tvDeviceData.getText().toString())) {
                            dialogSaveDeviceData.show();
                        }
                    }

                    @Override
                    public void onDenied(List<String> deniedPermissions) {
                        Toast.makeText(mContext, getString(R.string.permission_lack), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void onGetDeviceDataClick() {
        // The button label names the next action. The command (23) is sent before the flag flips,
        // so while the flag is false, a click sends 1 and starts the stream of command 21
        // readings.
        if (isDataSwitchOpen) {
            btnGetDeviceData.setText(getString(R.string.start_get_device_test_data));
            setDeviceCheckResultSwitch((byte) 0);
        } else {
            btnGetDeviceData.setText(getString(R.string.stop_get_device_test_data));
            setDeviceCheckResultSwitch((byte) 1);
        }
        isDataSwitchOpen = !isDataSwitchOpen;
    }


    /**
     * onDestroy removes any callbacks or messages queued on this handler.
     */
    Handler handler = new Handler();

    private void setSaveDialog() {
        dialogSaveDeviceData = new AlertDialog.Builder(mContext)
                .setTitle(getString(R.string.save_data))
                .setMessage(getString(R.string.save_to_local_notice))
                .setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The file ends up at the external storage root under
                        // EsaManager/EsaManager.txt.
                        File sdCardDir = Environment.getExternalStorageDirectory();//获取sd目录
                        File saveFile = new File(sdCardDir, "/EsaManager");
                        // FileOutputStream replaces any earlier file, so each save overwrites the
                        // last one. The EsaManager folder is made first when it is absent.
                        saveFile.mkdirs();
                        File file = new File(saveFile, "EsaManager.txt");

                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(file);
                            // The writer uses the platform default charset.
                            Writer out = new OutputStreamWriter(fos);
                            CallerLog.log("打印实时数据=" + tvDeviceData.getText().toString());
                            out.write(tvDeviceData.getText().toString());
                            // The flush is needed because OutputStreamWriter buffers characters.
                            // Only fos is closed in finally, and closing it alone would not push
                            // text still held in the writer.
                            out.flush();

                            Toast.makeText(mContext, getString(R.string.file_save_path) + "\n" + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            // On a write failure no toast is shown; the error only goes to the
                            // stack trace.
                            e.printStackTrace();
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialogSaveDeviceData.dismiss();
                    }
                })
                .create();
    }

    private void getDeviceSettings() {
        // 20 bytes: the 16-byte number followed by the int 1. Command 18 is sent, and its reply
        // goes to showDeviceDetail. loadData calls this, and so do the replies to commands 19 and
        // 22.
        byte[] bytes = new byte[20];
        final int[] line = {0};
        ByteUtils.writeGbkString(curDeviceNo, 16, bytes,line);
        ByteUtils.writeInt( 1,bytes,line);

        EventBus.getDefault().post(new DevicePacket(18, bytes));
    }

    private void setDeviceCheckResultSwitch(byte onOff) {
        // 17 bytes: the 16-byte number followed by the on/off byte. Command 23 is sent. No case in
        // onMessageEvent handles a reply to it; the readings themselves arrive as command 21.
        byte[] bytes = new byte[17];
        final int[] line = {0};
        ByteUtils.writeGbkString(curDeviceNo, 16, bytes,line);
        ByteUtils.writeByte( onOff,bytes,line);

        EventBus.getDefault().post(new DevicePacket(23, bytes));
    }

    /**
     * The number goes in the intent, which the new instance reads in initVariables, also when
     * Android makes the screen again in a new process. Every instance shares the static field.
     */
    public static void startActivity(Context context, String deviceNo) {
        // The intent is started before the static field is set. Both happen in the same call on
        // the caller's thread, and initVariables later sets the field again from the intent extra.
        context.startActivity(new Intent(context, DeviceDetailActivity.class).putExtra("deviceNo", deviceNo));
        curDeviceNo = deviceNo;
        CallerLog.log("传递到设备详情的编号=" + curDeviceNo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommandEvent event) {
        // Runs on the main thread, so the handlers can touch views directly. Any other command
        // number is ignored.
        switch (event.getCmd()) {
            case 18:
                showDeviceDetail(event);
                break;
            case 19:
                Toast.makeText(mContext, getString(R.string.config_success), Toast.LENGTH_SHORT).show();
                getDeviceSettings();
                break;
            case 21:
                showDeviceData(event);
                break;
            case 22:
                getDeviceSettings();
                break;
        }
    }


    private void showDeviceData_CG7_36(byte[] data) {
        // Layout of 36 bytes: the first 16 are skipped because the reader starts at index 16, then
        // four ints fill bytes 16 to 31 and four single bytes fill 32 to 35. Each value is padded
        // to a fixed width by FieldFormatter, and the line ends with "beep" when the last byte is
        // nonzero, then CRLF.
        if(data.length==36) {

            int[] index = new int[]{16};

            int flimeterage = ByteUtils.readInt(data,index);
            int numberplates = ByteUtils.readInt(data,index);
            int cmps = ByteUtils.readInt(data,index);
            int flimeter = ByteUtils.readInt(data,index);

            int test_i = ByteUtils.readByte(data,index);
            int temp_i = ByteUtils.readByte(data,index);
            int cmps_i = ByteUtils.readByte(data,index);
            int pb = ByteUtils.readByte(data,index);

            final String flimeterageStr = FieldFormatter.format(flimeterage, 10);
            final String numberplatesStr = FieldFormatter.format(numberplates, 10);
            final String cmpsStr = FieldFormatter.format(cmps, 5);
            final String dashStr = FieldFormatter.format("-", 1);
            final String flimeterStr = FieldFormatter.format(flimeter, 4);

            final String openStr = FieldFormatter.format("(", 1);
            final String test_iStr = FieldFormatter.format(test_i, 2);
            final String commaStr = FieldFormatter.format(",", 1);
            final String temp_iStr = FieldFormatter.format(temp_i, 1);
            final String closeStr = FieldFormatter.format(")", 2);

            final String cmpsLabelStr = FieldFormatter.format("cmps[", 5);
            final String cmps_iStr = FieldFormatter.format(cmps_i, 1);
            final String end = FieldFormatter.format("]", 2);

            tvDeviceData.append(flimeterageStr);
            tvDeviceData.append(numberplatesStr);
            tvDeviceData.append(cmpsStr);
            tvDeviceData.append(dashStr);
            tvDeviceData.append(flimeterStr);

            tvDeviceData.append(openStr);
            tvDeviceData.append(test_iStr);
            tvDeviceData.append(commaStr);
            tvDeviceData.append(temp_iStr);
            tvDeviceData.append(closeStr);

            tvDeviceData.append(cmpsLabelStr);
            tvDeviceData.append(cmps_iStr);
            tvDeviceData.append(end);

            if (pb != 0) {
                tvDeviceData.append("beep");
            }
            tvDeviceData.append("\r\n");
        }
    }

    private void showDeviceData_CG7_40(byte[] data) {
        // Layout of 40 bytes: 16 skipped, five ints (bytes 16 to 35), then four single bytes (36
        // to 39). The last byte again controls the "beep" suffix.
        if(data.length==40) {

            int[] index = new int[]{16};

            int dat = ByteUtils.readInt(data,index);
            int dcr = ByteUtils.readInt(data,index);
            int dvi = ByteUtils.readInt(data,index);
            int stt = ByteUtils.readInt(data,index);
            int dur = ByteUtils.readInt(data,index);

            int tem_i = ByteUtils.readByte(data,index);
            int temp_i = ByteUtils.readByte(data,index);
            int stt_i = ByteUtils.readByte(data,index);
            int pb = ByteUtils.readByte(data,index);

            final String datStr = FieldFormatter.format(dat, 6);
            final String dcrStr = FieldFormatter.format(dcr, 6);
            final String dviStr = FieldFormatter.format(dvi, 6);
            final String dashStr = FieldFormatter.format("-", 1);
            final String sttStr = FieldFormatter.format(stt, 5);
            final String dashStrRe = FieldFormatter.format("-", 1);
            final String durStr = FieldFormatter.format(dur, 3);

            final String openStr = FieldFormatter.format("(", 1);
            final String temStr = FieldFormatter.format(tem_i, 2);
            final String commaStr = FieldFormatter.format(",", 1);
            final String temp_iStr = FieldFormatter.format(temp_i, 1);
            final String closeStr = FieldFormatter.format(")", 2);
            final String stt_iStr = FieldFormatter.format(stt_i, 1);

            tvDeviceData.append(datStr);
            tvDeviceData.append(dcrStr);
            tvDeviceData.append(dviStr);
            tvDeviceData.append(dashStr);
            tvDeviceData.append(sttStr);
            tvDeviceData.append(dashStrRe);
            tvDeviceData.append(durStr);

            tvDeviceData.append(openStr);
            tvDeviceData.append(temStr);
            tvDeviceData.append(commaStr);
            tvDeviceData.append(temp_iStr);
            tvDeviceData.append(closeStr);
            tvDeviceData.append(stt_iStr);

            if (pb != 0) {
                tvDeviceData.append("beep");
            }
            tvDeviceData.append("\r\n");
        }
    }


    private void showDeviceData_CG7_44(byte[] data) {
        // Layout of 44 bytes: 16 skipped, six ints (bytes 16 to 39), then four single bytes (40 to
        // 43). The total length selects which formatter runs, so the three layouts are told apart
        // only by their size.
        if(data.length==44) {

            int[] index = new int[]{16};
            int dat = ByteUtils.readInt(data,index);
            int dcr = ByteUtils.readInt(data,index);
            int dvi = ByteUtils.readInt(data,index);
            int tem = ByteUtils.readInt(data,index);
            int stt = ByteUtils.readInt(data,index);
            int dur = ByteUtils.readInt(data,index);

            int case_i = ByteUtils.readByte(data,index);
            int stt_i = ByteUtils.readByte(data,index);
            int dur_i = ByteUtils.readByte(data,index);
            int pb = ByteUtils.readByte(data,index);

            final String datStr = FieldFormatter.format(dat, 6);
            final String dcrStr = FieldFormatter.format(dcr, 6);
            final String dviStr = FieldFormatter.format(dvi, 6);
            final String temStr = FieldFormatter.format(tem, 4);
            final String dashStr = FieldFormatter.format("-", 1);
            final String sttStr = FieldFormatter.format(stt, 5);
            final String dashStrRe = FieldFormatter.format("-", 1);
            final String durStr = FieldFormatter.format(dur, 3);

            final String openStr = FieldFormatter.format("(", 1);
            final String case_iStr = FieldFormatter.format(case_i, 2);
            final String commaStr = FieldFormatter.format(",", 1);
            final String stt_iStr = FieldFormatter.format(stt_i, 1);
            final String closeStr = FieldFormatter.format(")", 2);
            final String dur_iStr = FieldFormatter.format(dur_i, 1);

            tvDeviceData.append(datStr);
            tvDeviceData.append(dcrStr);
            tvDeviceData.append(dviStr);
            tvDeviceData.append(temStr);
            tvDeviceData.append(dashStr);
            tvDeviceData.append(sttStr);
            tvDeviceData.append(dashStrRe);

            tvDeviceData.append(durStr);
            tvDeviceData.append(openStr);
            tvDeviceData.append(case_iStr);
            tvDeviceData.append(commaStr);
            tvDeviceData.append(stt_iStr);
            tvDeviceData.append(closeStr);
            tvDeviceData.append(dur_iStr);

            if (pb != 0) {
                tvDeviceData.append("beep");
            }
            tvDeviceData.append("\r\n");
        }
    }
    private void showDeviceData(CommandEvent event) {
        byte[] data = event.getData();

        CallerLog.log("data 长度=" + data.length);

        isDeviceShowing = true;
        // Any length other than 36, 40 or 44 appends nothing, but the scroll step below still
        // runs.
        switch (data.length){
            case 36:
                showDeviceData_CG7_36(data);
                break;
            case 40:
                // are CG7_40
                showDeviceData_CG7_40(data);
                break;
            case 44:
                // are CG7_44
                showDeviceData_CG7_44(data);
                break;
        }


        // Scrolls so the last line sits at the bottom. For example, 30 lines of 40 px give a limit
        // of 1200; in a view 500 px high that scrolls to 700. When the text is shorter than the
        // view, it is not scrolled.
        int limit = tvDeviceData.getLineCount() * tvDeviceData.getLineHeight();
        if (limit > tvDeviceData.getHeight()) {
            tvDeviceData.scrollTo(0, limit - tvDeviceData.getHeight());
        }

    }

    private void showDeviceDetail(CommandEvent event) {
        byte[] message = event.getData();
        final int[] line = {0};
        // 24 bytes is the shortest usable reply: a 16-byte id plus the eight single bytes read
        // below. Anything shorter only shows a failure toast and leaves the form as it was.
        if (message.length < 24) {
            // data length is error
            Toast.makeText(mContext, getString(R.string.get_device_data_fail), Toast.LENGTH_SHORT).show();
        } else {
            String sensorId = ByteUtils.readGbkString(message,line,16);
            String sensorMode = "" + ByteUtils.readByte(message,line);
            String senseMode = "" + ByteUtils.readByte(message,line);
            String workMode = "" + ByteUtils.readByte(message,line);
            boolean sendOn = ByteUtils.readByte(message,line) == 0x1;
            byte autoStudy = ByteUtils.readByte(message,line);
            String jtafMigrantRow = "" + ByteUtils.readByte(message,line);
            String jtafMigrantCol = "" + ByteUtils.readByte(message,line);
            byte netOnOff = ByteUtils.readByte(message,line);

            etDeviceCol.setText(jtafMigrantCol);
            etDeviceRow.setText(jtafMigrantRow);
            etDeviceSMode.setText(sensorMode);
            etDeviceSNRMode.setText(senseMode);
            etDeviceWork.setText(workMode);
            scbSendOnOff.setChecked(sendOn);
            tvDeviceId.setText(sensorId);
            spinnerAutoStudy.setSelection(autoStudy);
            if (autoStudy == 3) {
                // manual setting
                etDeviceRow.setEnabled(true);
                etDeviceCol.setEnabled(true);
            } else {
                // don't manual setting
                etDeviceRow.setEnabled(false);
                etDeviceCol.setEnabled(false);
            }
            if (netOnOff == 0x0) {
                etNetOnOff.setText(getString(R.string.user_netoff));
            } else {
                etNetOnOff.setText(getString(R.string.user_neton));
            }

            // Defaults are written first, so fields that a short reply does not reach show these
            // values rather than the ones from a previous reply.
            etCutoff.setText("1");
            etOffsetManu.setText("0");
            etSendParam.setText("0");
            etExtraNoise.setText("0");
            etCenterFreq.setText("58000");
            etSignalRange.setText("0");
            etSignalFocus.setText("0");

            // Each length check below, 50, 55, 87 and 95, is exactly where that section ends. From
            // 24: 12 skipped plus 4+2+2+4+1+1 reaches 50; 1+4 reaches 55; 4 plus 24 skipped plus 4
            // reaches 87; and 4+4 reaches 95. A section is read only when the whole of it is
            // present.
            if(message.length>=50){
                // These 12 bytes are read only to move the cursor past them; the string is
                // discarded.
                ByteUtils.readGbkString(message,line,12);
                int softVersion = ByteUtils.readInt(message,line);
                // onOpenNetClick reads the last three characters of this text as the version. A
                // reply shorter than 50 bytes leaves the label with its earlier text.
                tvSoftVersion.setText(getString(R.string.soft_version) + ": " + softVersion);
                String cutOff = "" + ByteUtils.readShort(message,line);
                etCutoff.setText(cutOff);
                String offset50 = "" + ByteUtils.readShort(message,line);
                etOffsetManu.setText(offset50);
                int offset50Auto = ByteUtils.readInt(message,line);
                tvOffsetAuto.setText(getString(R.string.offset_of_50Hz_auto) + ": " + offset50Auto);
                byte wirelessSyn50Hz = ByteUtils.readByte(message,line);
                // Only 0, 1 and 2 pick a label (no, 50Hz, 60Hz). Any other value leaves the label
                // unchanged.
                if (wirelessSyn50Hz < 3) {
                    String[] yn = new String[]{getString(R.string.no), "50Hz", "60Hz",};
                    tvWirelessSync.setText(getString(R.string.wireless_sync) + ": " + yn[wirelessSyn50Hz]);
                }

                byte master = ByteUtils.readByte(message,line);
                // 0 shows no and 1 shows yes. Other values leave the label unchanged.
                if (master < 2) {
                    String[] yn = new String[] {getString(R.string.no), getString(R.string.yes)};
                    tvMasterMode.setText(getString(R.string.master_mode) + ": " + yn[master]);
                }
            }

            if (message.length >= 55) {
                // send parameters
                byte sendParam = ByteUtils.readByte(message,line);
                etSendParam.setText(String.valueOf(sendParam));
                // extra noise

                int extraNoise = ByteUtils.readInt(message,line);
                etExtraNoise.setText(String.valueOf(extraNoise));
            }

            if (message.length >= 87) {
                // though some other bytes
                int centreFrequency = ByteUtils.readInt(message,line);
                etCenterFreq.setText(String.valueOf(centreFrequency));
                for(int i=0;i<6;i++){
                    // The six ints skipped here line up with the six zero ints that onOpenNetClick
                    // writes in the same place.
                    ByteUtils.readInt(message,line);
                }
                int signalRange =ByteUtils.readInt(message,line);
                etSignalRange.setText(String.valueOf(signalRange));
            }

            if (message.length >= 95) {
                // disturbance factor
                int disturbanceFactor = ByteUtils.readInt(message,line);
                // Values 0 to 3 match the four spinner entries. A larger value keeps the current
                // selection.
                if (disturbanceFactor <= 3) {
                    spinnerInterference.setSelection(disturbanceFactor);
                }
                // signalFrequencyRange
                int signalFrequencyRange =ByteUtils.readInt(message,line);
                etSignalFocus.setText(String.valueOf(signalFrequencyRange));
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Tells the device to stop streaming test data when leaving by back or the toolbar arrow; the
        // flag is true only while the stream is on.
        if (isDataSwitchOpen) {
            setDeviceCheckResultSwitch((byte) 0);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectErrorEvent(ConnectErrorEvent event) {
        // A failed server connection only shows a toast and logs; no request is retried here.
        Toast.makeText(mContext, getString(R.string.connect_server_fail), Toast.LENGTH_SHORT).show();
        CallerLog.log("服务器连接失败");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the base cleanup and drops anything still queued on the handler, passing null
        // to match every token.
        handler.removeCallbacksAndMessages(null);
    }
}
