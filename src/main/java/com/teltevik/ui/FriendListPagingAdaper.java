/*
 * Binds User records to FriendListItemView rows for FriendListActivity and reuses row views
 * through a tagged ViewHolder. getView fills each row from its User, loads the avatar through
 * Fresco, and attaches one shared care-change listener. When a row reports a change while not
 * selected, the listener passes that row's User and view to FriendListActivity.inviteFriend, which
 * sends the invite and marks the row.
 */
package com.teltevik.ui;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.teltevik.R;
import com.teltevik.common.PagingBaseAdapter;
import com.teltevik.domain.User;
import com.teltevik.widget.FriendListItemView;

public class FriendListPagingAdaper extends PagingBaseAdapter<User> {
	private FriendListActivity friendListActivity;

	public FriendListPagingAdaper(FriendListActivity friendListActivity) {
		this.friendListActivity = friendListActivity;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public User getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		private FriendListItemView friendListItemView;

		public FriendListItemView getFriendListItemView() {
			return friendListItemView;
		}

		public void setFriendListItemView(FriendListItemView friendListItemView) {
			this.friendListItemView = friendListItemView;
		}
	}

	/**
	 * 未关注时邀请该好友
	 */
	private FriendListItemView.OnCareChangeListener onCareChangeListener = new FriendListItemView.OnCareChangeListener() {
		@Override
		public void onCareChanged(FriendListItemView imageView, int position, boolean isCareSelected) {
			// Only a change reported with isCareSelected false sends an invite; other changes are
			// ignored.
			if (!isCareSelected) {
				User f = getItem(position);
				friendListActivity.inviteFriend(f,imageView);
			}
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		User f = getItem(position);
		ViewHolder holder;// 加载画面UI
		// A recycled view without a ViewHolder tag is inflated anew, as on first use.
		if (convertView == null || convertView.getTag() == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.friend_list_item, null);
			holder = new ViewHolder();
			holder.setFriendListItemView((FriendListItemView) convertView.findViewById(R.id.friendListItemView));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FriendListItemView listItemView = holder.getFriendListItemView();
		listItemView.setTag(f.getPicUrl());
		// Recycled rows still show the previous user's data, so the view is reset and every field
		// rewritten. Calling setCareFriend(false) before the check clears an invited look left
		// from another user.
		listItemView.resetView();
		listItemView.setUsername(f.getCustomerName());
		// This position is what onCareChanged later receives to look up the User.
		listItemView.setPosition(position);
		listItemView.setGender(f.getSex());
		listItemView.setFansCount(String.valueOf(f.getFansCount()));
		listItemView.setSignature(f.getSignature());
		listItemView.setOnCareChangeListener(onCareChangeListener);
		listItemView.setCareFriend(false);
		if ("Y".equalsIgnoreCase(f.getHasInvited())) {
			listItemView.setCareFriend(true);
		}
		// The avatar is requested resized to 50 by 50, and passing the old controller lets Fresco
		// reuse it for the recycled image view.
		int width = 50;
		int height = 50;
		ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(f.getPicUrl()))
				.setResizeOptions(new ResizeOptions(width, height)).build();
		PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
				.setOldController(listItemView.getImageView().getController()).setImageRequest(imageRequest).build();
		listItemView.getImageView().setController(controller);
		return convertView;
	}
}
