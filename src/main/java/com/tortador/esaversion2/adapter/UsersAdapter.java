/*
 * Shows the other users of the group, each with a picture, a name and a priority text, and starts
 * with no rows until updateData supplies a list. Tapping a row opens the user's detail screen as
 * TYPE_OTHER. A long press asks for confirmation. On yes it remembers that user in deletedUser,
 * then posts a command 98 DevicePacket on the default EventBus. Whoever handles the reply reads
 * getDeletedUser to learn which user the request was for.
 */
package com.tortador.esaversion2.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortador.esaversion2.R;
import com.tortador.esaversion2.bean.UserInfo;
import com.tortador.esaversion2.event.DevicePacket;
import com.tortador.esaversion2.ui.users.UserDetailActivity;
import com.tortador.esaversion2.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 组内其他用户列表
 */
public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.ViewHolder> {
    private Context mContext;
    /**
     * Starts as an empty list, so getItemCount returns 0 before the first updateData instead of
     * reading a missing list.
     */
    private List<UserInfo> users = new ArrayList<>();
    /**
     * The user whose deletion was asked last; the reply to 98 removes this one.
     */
    private UserInfo deletedUser;

    public UsersAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Keeps the given list itself rather than a copy, and redraws every row, since no finer change
     * information is given.
     */
    public void updateData(List<UserInfo> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    /**
     * Holds only the latest confirmed user. If a second deletion is confirmed before the first
     * reply arrives, this returns the second user.
     */
    public UserInfo getDeletedUser() {
        return deletedUser;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_user, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final UserInfo user = users.get(position);
        holder.ivUserPic.setImageResource(user.getUserPic());
        holder.tvUserName.setText(user.getUserName());
        holder.tvPriority.setText(user.getPriorityStr());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserDetailActivity.startActivity(mContext, user.getUserName(), UserDetailActivity.TYPE_OTHER);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new AlertDialog.Builder(mContext)
                        .setTitle(mContext.getString(R.string.notice))
                        .setMessage(mContext.getString(R.string.sure_to_delete, user.getUserName()))
                        .setPositiveButton(mContext.getString(R.string.sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Set before the packet is posted, so the user is already recorded
                                // by the time any reply to this request is handled.
                                deletedUser = user;
                                // The name fills a fixed 32-byte GBK field from offset 0. The
                                // built frame has L = 8 + 32 = 40, so 44 bytes in all.
                                byte[] request = new byte[32];
                                ByteUtils.writeGbkString(user.getUserName(), 32, request, new int[]{0});
                                EventBus.getDefault().post(new DevicePacket(98, request));
                            }
                        })
                        .setNegativeButton(mContext.getString(R.string.cancel), null)
                        .show();
                // Consuming the long press keeps the click listener from also opening the detail
                // screen.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Caches the picture, name and priority views of a row, so each bind only sets their contents.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivUserPic;
        TextView tvUserName;
        TextView tvPriority;

        ViewHolder(View itemView) {
            super(itemView);
            ivUserPic = itemView.findViewById(R.id.iv_user_pic);
            tvUserName = itemView.findViewById(R.id.tv_user_name);
            tvPriority = itemView.findViewById(R.id.tv_user_priority);
        }
    }
}
