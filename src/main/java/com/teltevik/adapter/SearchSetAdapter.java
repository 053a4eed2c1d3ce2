/*
 * Shows search results for Gather items as rows with an image, a name, a description and a join
 * button. A ViewHolder kept in the view's tag lets recycled rows skip inflation and view lookups.
 * The button image follows each item's state flag, and a click calls OnGatherOperationListener to
 * quit when the flag is set or to join when it is clear, passing the button so the caller can
 * update it afterwards.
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
import com.teltevik.domain.Gather;

public class SearchSetAdapter extends BaseListAdapter<Gather> {
	/**
	 * Set only in the constructor; if it is null, clicks on the button are ignored.
	 */
	private OnGatherOperationListener onGatherOperationListener;

	public SearchSetAdapter(OnGatherOperationListener onGatherOperationListener) {
		this.onGatherOperationListener = onGatherOperationListener;
	}

	@Override
	protected View getRealView(final int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();

		ViewHolderhot holder;
		// A view without a holder tag is inflated afresh, so the cast in the else branch always
		// finds one.
		if (convertView == null || convertView.getTag() == null) {
			convertView = getLayoutInflater(context).inflate(
					R.layout.search_set_item_layout, null);
			holder = new ViewHolderhot();
			holder.set_logo = (SimpleDraweeView) convertView.findViewById(R.id.set_logo);
			holder.set_name = (TextView)convertView.findViewById(R.id.set_name);
			holder.set_att_btn = (ImageView)convertView.findViewById(R.id.set_att_btn);
			holder.set_sign = (TextView)convertView.findViewById(R.id.set_sign);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolderhot) convertView.getTag();
		}
		// Both branches set an image, so a recycled row never shows the previous item's state.
		if (getItem(position).isState()) {
			holder.set_att_btn.setImageResource(R.drawable.searchpresondmiss);
		} else {
			holder.set_att_btn
					.setImageResource(R.drawable.searchpresonpress);
		}
		final ViewHolderhot holderhot = holder;
		holder.set_att_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is read at click time, so a change to the item since binding decides
				// the call: true leads to doQuitGather, false to doJoinGather.
				if (getItem(position).isState()) {
					if (onGatherOperationListener != null)
						onGatherOperationListener.doQuitGather(getItem(position),
								holderhot.set_att_btn);
				} else {
					if (onGatherOperationListener != null)
						onGatherOperationListener.doJoinGather(getItem(position),
								holderhot.set_att_btn);
				}

			}
		});

		int w = 50;
		int h = 50;
		// Requests the image decoded at about 50 by 50 and reuses the row's previous controller.
		ImageRequest request = ImageRequestBuilder
				.newBuilderWithSource(Uri.parse(getItem(position).getImageUrl()))
				.setResizeOptions(new ResizeOptions(w, h)).build();
		DraweeController controller = Fresco.newDraweeControllerBuilder()
				.setOldController(holder.set_logo.getController())
				.setImageRequest(request).build();
		holder.set_logo.setController(controller);
		holder.set_name.setText(getItem(position).getName());
		holder.set_sign.setText(getItem(position).getDesc());
		return convertView;
	}

	class ViewHolderhot {
		public SimpleDraweeView set_logo;
		public TextView set_name;
		public ImageView set_att_btn;
		public TextView set_sign;
	}

	/**
	 * Callback for the join button; each method receives the row's Gather and the button's image
	 * view.
	 */
	public interface OnGatherOperationListener{
		void doJoinGather(Gather gather, ImageView imageView);
		void doQuitGather(Gather gather, ImageView imageView);
	}
}
