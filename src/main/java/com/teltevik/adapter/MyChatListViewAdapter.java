/*
 * Binds each User in the list to a chat row: a recycled row is reused when it carries a ViewHolder
 * tag, otherwise a new row is inflated and its child views are cached in that tag. The row then
 * gets the user's name, the user's signature and a small avatar loaded through Fresco.
 */
package com.teltevik.adapter;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.teltevik.R;
import com.teltevik.domain.User;

public class MyChatListViewAdapter extends BaseListAdapter<User> {

	@Override
	protected View getRealView(int position, View convertView, ViewGroup parent) {
		User user = getItem(position);

		ViewHolder holder ;
		// A row is reused only when it carries a holder in its tag. An untagged recycled view is
		// replaced by a fresh inflation, so the cast in the else branch never meets a missing
		// holder.
		if (convertView == null || convertView.getTag() == null) {
			convertView = getLayoutInflater(parent.getContext()).inflate(
					R.layout.person_zone_mychat_item_layout, null);
			holder = new ViewHolder();
			holder.mychat_photo = (SimpleDraweeView) convertView.findViewById(R.id.mychat_photo);
			holder.mychat_nickname_text = (TextView)convertView.findViewById(R.id.mychat_nickname_text);
			holder.mychat_date_text = (TextView)convertView.findViewById(R.id.mychat_date_text);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.mychat_nickname_text.setText(user.getCustomerName());
		// The signature text is shown in the view named for the date.
		holder.mychat_date_text.setText(user.getSignature());
		int w = 50;
		int h = 50;
		// The 50 by 50 resize options ask Fresco to decode the picture at about that size rather
		// than at full resolution.
		ImageRequest request = ImageRequestBuilder
				.newBuilderWithSource(Uri.parse(user.getPicUrl()))
				.setResizeOptions(new ResizeOptions(w, h)).build();
		DraweeController controller = Fresco.newDraweeControllerBuilder()
				.setOldController(holder.mychat_photo.getController())
				.setImageRequest(request).build();
		holder.mychat_photo.setController(controller);
		return convertView;
	}
	static class ViewHolder {
		public SimpleDraweeView mychat_photo;
		public TextView mychat_nickname_text;
		public TextView mychat_date_text;
		public TextView mychat_text;
	}
}
