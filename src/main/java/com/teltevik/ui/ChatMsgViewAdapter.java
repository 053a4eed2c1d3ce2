/*
 * Shows a chat thread, inflating one of two row layouts for each message depending on whether it
 * was received. Each row's views are cached in a ViewHolder tag. Declaring two view types makes
 * the list recycle left rows only into left rows and right rows only into right rows. That is why
 * getView can reuse a convertView's holder without checking which layout it came from.
 */
package com.teltevik.ui;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.teltevik.R;
import com.teltevik.domain.ChatMsgEntity;

import java.util.List;

/**
 * 私信聊天记录: 对方的消息在左边, 自己的消息在右边
 */
public class ChatMsgViewAdapter extends BaseAdapter {
	private static final int TYPE_COME = 0; // 收到的消息
	private static final int TYPE_TO = 1; // 自己发的消息

	private List<ChatMsgEntity> data;
	private LayoutInflater mInflater;

	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> data) {
		// The list is stored, not copied, so callers change it and then call notifyDataSetChanged.
		this.data = data;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// This must match the layout choice in getView, or a recycled row would show on the wrong
		// side.
		return data.get(position).getMsgType() ? TYPE_COME : TYPE_TO;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMsgEntity entity = data.get(position);
		ViewHolder holder;
		if (convertView == null) {
			if (entity.getMsgType()) {
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, parent, false);
			} else {
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, parent, false);
			}
			holder = new ViewHolder();
			holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
			holder.ivUserhead = (SimpleDraweeView) convertView.findViewById(R.id.iv_userhead);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvSendTime.setText(entity.getDate());
		holder.tvContent.setText(entity.getMessage());
		if (entity.getPicUrl() != null) {
			holder.ivUserhead.setImageURI(Uri.parse(entity.getPicUrl()));
		}
		return convertView;
	}

	static class ViewHolder {
		public TextView tvSendTime;
		public TextView tvContent;
		public SimpleDraweeView ivUserhead;
	}
}
