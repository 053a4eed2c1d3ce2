/*
 * Renders each User as a friend row with avatar, name, signature and an invite button, on top of
 * BaseListAdapter, which calls getRealView once per position. Rows are recycled through a holder
 * stored in the view's tag. The invite button's image follows the user's invited flag. A tap on a
 * user who is not yet invited goes to the OnInviteFriendListener given at construction, along with
 * the button, so the listener can change it.
 */
package com.teltevik.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.teltevik.R;
import com.teltevik.domain.User;

public class FriendListAdapter extends BaseListAdapter<User> {

	/**
	 * May be null; taps are then ignored.
	 */
	private OnInviteFriendListener onInviteFriendListener;

	public FriendListAdapter(OnInviteFriendListener onInviteFriendListener) {
		super();
		this.onInviteFriendListener = onInviteFriendListener;
	}

	@Override
	protected View getRealView(final int pos, View convertView, ViewGroup parent) {
		ViewHolderhot holderhot;
		// A recycled view is reused only when it carries a tag; otherwise a fresh row is inflated
		// and tagged with a new holder.
		if (convertView == null || convertView.getTag() == null) {
			LayoutInflater inflater = getLayoutInflater(parent.getContext());
			convertView = inflater.inflate(R.layout.search_person_item_layout,
					null);
			holderhot = new ViewHolderhot();
			holderhot.preson_logo = (SimpleDraweeView) convertView
					.findViewById(R.id.preson_logo);
			holderhot.preson_name = (TextView) convertView
					.findViewById(R.id.preson_name);
			holderhot.person_att_btn = (ImageView) convertView
					.findViewById(R.id.person_att_btn);
			holderhot.person_fans_sign = (TextView) convertView
					.findViewById(R.id.person_fans_sign);
			convertView.setTag(holderhot);
		} else {
			holderhot = (ViewHolderhot) convertView.getTag();
		}

		// An invited flag of "Y" in any letter case picks one drawable; any other value, null
		// included, picks the other.
		if ("Y".equalsIgnoreCase(getItem(pos).getHasInvited())) {
			holderhot.person_att_btn
					.setImageResource(R.drawable.searchpresondmiss);
		} else {
			holderhot.person_att_btn
					.setImageResource(R.drawable.searchpresonpress);
		}

		final ViewHolderhot finalholderhot = holderhot;

		// The listener is replaced on every bind, so a recycled row reports its current position
		// and not the one it showed before.
		holderhot.person_att_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The flag is read again at tap time, so a user marked invited after the row was
				// bound is not passed to doInvite again.
				if (!"Y".equalsIgnoreCase(getItem(pos).getHasInvited())) {
					if (onInviteFriendListener != null) {
						onInviteFriendListener.doInvite(getItem(pos),
								finalholderhot.person_att_btn);
					}
				}
			}
		});

		int width = 50;
		int height = 50;

		// Fresco ResizeOptions decode the avatar at about 50 by 50 pixels instead of full size.
		ImageRequest imageRequest = ImageRequestBuilder
				.newBuilderWithSource(Uri.parse(getItem(pos).getPicUrl()))// 原图路径
				.setResizeOptions(new ResizeOptions(width, height)).build();

		// Passing the view's old controller lets Fresco reuse it when the row is recycled.
		PipelineDraweeController controller = (PipelineDraweeController) Fresco
				.newDraweeControllerBuilder()
				.setOldController(holderhot.preson_logo.getController())
				.setImageRequest(imageRequest).build();
		holderhot.preson_logo.setController(controller);

		holderhot.preson_name.setText(getItem(pos).getCustomerName());
		holderhot.person_fans_sign.setText(getItem(pos).getSignature());

		return convertView;
	}

	class ViewHolderhot {
		public SimpleDraweeView preson_logo;
		public TextView preson_name;
		public ImageView person_att_btn;
		public TextView person_fans_sign;
	}

	/**
	 * Callback for an invite tap; gets the row's user and its invite button.
	 */
	public static interface OnInviteFriendListener {
		public void doInvite(final User user, final ImageView btnSave);
	}
}
