/*
 * Lists users as rows with an avatar, a name, a signature and an attention button whose image and
 * click action follow each user's attention flag. The type given to the constructor sets the mode
 * for every row: "att", matched ignoring case, hides the button, and any other value shows it.
 * Clicks are not handled here but passed to the OnPayattentioinListener together with the button,
 * so the caller can run the action and update that image itself.
 */
package com.teltevik.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.teltevik.R;
import com.teltevik.domain.User;

public class PersonListAdapter extends BaseListAdapter<User> {
	/**
	 * May be null, in which case button clicks do nothing.
	 */
	private OnPayattentioinListener onPayattentioinListener;
	private String type;
	public PersonListAdapter(String type,OnPayattentioinListener onPayattentioinListener) {
		this.type=type;
		this.onPayattentioinListener = onPayattentioinListener;
	}
	@Override
	protected View getRealView(final int position, View convertView, ViewGroup parent) {
		final Context context = parent.getContext();
		ViewHolderhot holder ;
		if (convertView == null || convertView.getTag() == null) {
			convertView = getLayoutInflater(context).inflate(
					R.layout.search_person_item_layout, null);
			holder = new ViewHolderhot();
			holder.preson_logo = (SimpleDraweeView) convertView.findViewById(R.id.preson_logo);
			holder.preson_name = (TextView)convertView.findViewById(R.id.preson_name);
			holder.person_att_btn = (ImageView)convertView.findViewById(R.id.person_att_btn);
			holder.person_fans_sign = (TextView)convertView.findViewById(R.id.person_fans_sign);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderhot) convertView.getTag();
		}
		// Type is only set in the constructor, so every row of one adapter takes the same branch.
		if ("att".equalsIgnoreCase(type)){
			holder.person_att_btn.setVisibility(View.GONE);
		}else{
			// A user with the flag set gets searchpresondmiss and others get searchpresonpress.
			// Both branches set an image, so a recycled row never keeps the previous user's icon.
			if (getItem(position).getAttentionFlag()) {
				holder.person_att_btn.setImageResource(R.drawable.searchpresondmiss);
			} else {
				holder.person_att_btn
						.setImageResource(R.drawable.searchpresonpress);
			}
			// Final copy so the anonymous click listener can reach this row's button.
			final ViewHolderhot holderhot = holder;
			holder.person_att_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is read again at click time rather than captured at bind time. If
					// the user's flag has changed since the row was drawn, the click follows the
					// new value: set leads to doCancelattention, clear leads to doPayattention.
					if (getItem(position).getAttentionFlag()) {
						if (onPayattentioinListener != null)
							onPayattentioinListener.doCancelattention(getItem(position),
									holderhot.person_att_btn);
					} else {
						if (onPayattentioinListener != null)
							onPayattentioinListener.doPayattention(getItem(position),
									holderhot.person_att_btn);
					}

				}
			});
		}
		int w = 50;
		int h = 50;
		// Decodes the avatar at about 50 by 50 and reuses the row's old controller when the row is
		// recycled.
		ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(getItem(position).getPicUrl())).setResizeOptions(new ResizeOptions(w, h)).build();
		DraweeController controller = Fresco.newDraweeControllerBuilder()
				.setOldController(holder.preson_logo.getController())
				.setImageRequest(request)
				.build();
		holder.preson_logo.setController(controller);

		holder.preson_name.setText(getItem(position).getCustomerName());
		holder.person_fans_sign.setText(getItem(position).getSignature());
		return convertView;
	}

	class ViewHolderhot {
		public SimpleDraweeView preson_logo;
		public TextView preson_name;
		public ImageView person_att_btn;
		public TextView person_fans_sign;
	}

	/**
	 * Callback for the attention button; each method receives the row's user and the button's
	 * image view, so the implementer can swap the icon once its action is done.
	 */
	public interface OnPayattentioinListener{
		void doPayattention(User user,ImageView imageView);
		void doCancelattention(User user,ImageView imageView);
	}

}
