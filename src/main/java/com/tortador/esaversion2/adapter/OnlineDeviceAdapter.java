/*
 * Lists online device names, one per row. Tapping a row opens the detail screen for that name. A
 * long press asks for confirmation, and on yes posts a command 33 DevicePacket on the default
 * EventBus, leaving the sending to whichever subscriber handles packets. The adapter holds the
 * caller's list itself rather than a copy, so changes to that list show only after the caller
 * notifies the adapter.
 */
package com.tortador.esaversion2.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortador.esaversion2.R;
import com.tortador.esaversion2.event.DevicePacket;
import com.tortador.esaversion2.ui.online.DeviceDetailActivity;
import com.tortador.esaversion2.util.ByteUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 在线设备列表，一行一个设备名称
 */
public class OnlineDeviceAdapter extends RecyclerView.Adapter<OnlineDeviceAdapter.ViewHolder> {
    private Context mContext;
    private List<String> devices;

    public OnlineDeviceAdapter(Context context, List<String> devices) {
        this.mContext = context;
        this.devices = devices;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_online_device, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Read again on every bind and captured by the listeners below. A recycled holder
        // therefore always acts on the device it currently shows, because both listeners are
        // replaced on each bind.
        final String deviceName = devices.get(position);
        holder.tvDeviceName.setText(deviceName);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceDetailActivity.startActivity(mContext, deviceName);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new AlertDialog.Builder(mContext)
                        .setTitle(mContext.getString(R.string.notice))
                        .setMessage(mContext.getString(R.string.sure_to_delete, deviceName))
                        .setPositiveButton(mContext.getString(R.string.sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The name fills a fixed 16-byte GBK field. The one-element array
                                // is a write cursor that writeGbkString advances, starting at
                                // offset 0.
                                byte[] request = new byte[16];
                                ByteUtils.writeGbkString(deviceName, 16, request, new int[]{0});
                                // DevicePacket.build frames this as length L = 8 + 16 = 24, so 28
                                // bytes in all, including the "$$" header and the checksum.
                                EventBus.getDefault().post(new DevicePacket(33, request));
                            }
                        })
                        .setNegativeButton(mContext.getString(R.string.cancel), null)
                        .show();
                // Returning true consumes the long press, so the row's click listener does not
                // also open the detail screen.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Looks up the name view once per inflated row, so binding does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDeviceName;

        ViewHolder(View itemView) {
            super(itemView);
            tvDeviceName = itemView.findViewById(R.id.tv_device_name);
        }
    }
}
