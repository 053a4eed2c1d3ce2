/*
 * Keeps the same list storage and row binding as GatherPersonListAdapter, but uses a read-only row
 * layout, so each User shows only avatar, name and signature. The backing list is filled through
 * getData, addData, addItem, removeItem and clear. getView then inflates or recycles a row through
 * a holder stored in the view's tag. The constructor takes no listener, and no row action is wired
 * up here.
 */
package com.teltevik.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.teltevik.R;
import com.teltevik.domain.User;

import java.util.ArrayList;
import java.util.List;

public class GatherPersonListReadOnlyAdapter  extends BaseAdapter {

	/**
	 * Filled on the first getLayoutInflater call and reused for every later row.
	 */
	private LayoutInflater mInflater;
    /**
     * Backing list read by getCount and getItem and changed in place by the mutators.
     */
    protected List<User> mDatas = new ArrayList<User>();
    
    /**
     * The inflater is looked up once from the first context passed in.
     */
    protected LayoutInflater getLayoutInflater(Context context) {
        if (mInflater == null) {
        	mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }
        return mInflater;
    }
        
	public GatherPersonListReadOnlyAdapter() {
		super();
	}

	@Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public User getItem(int position) {
    	// A position past the end yields null instead of an exception.
    	return mDatas.size() > position ? mDatas.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, so ids shift when the list changes.
        return position;
    }
    
    /**
     * Returns the live list, so a caller's changes to it reach the adapter directly.
     */
    public List<User> getData() {
        if (mDatas == null) {
        	mDatas = new ArrayList<User>();
        }
        return mDatas;
    }

    /**
     * Null or empty input leaves the list unchanged.
     */
    public void addData(List<User> data) {
        if (mDatas != null && data != null && !data.isEmpty()) {
        	mDatas.addAll(data);
        }
    }

    public void addItem(User obj) {
        if (mDatas != null) {
        	mDatas.add(obj);
        }
    }

    /**
     * List.add throws IndexOutOfBoundsException when pos is negative or above the current size.
     */
    public void addItem(int pos, User obj) {
        if (mDatas != null) {
        	mDatas.add(pos, obj);
        }
    }

    /**
     * Removes only the first element equal to obj, if there is one.
     */
    public void removeItem(Object obj) {
    	mDatas.remove(obj);
    }

    /**
     * None of the mutators call notifyDataSetChanged, so the view redraws only when that is called
     * elsewhere.
     */
    public void clear() {
    	mDatas.clear();
    }
      
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolderhot holderhot;
        // Only a null convertView causes inflation; a recycled view is expected to carry the
        // holder set below.
        if (convertView == null ) {
            LayoutInflater inflater = getLayoutInflater(parent.getContext());
            convertView = inflater.inflate(R.layout.gather_person_item_readonly_layout, null);
            holderhot = new ViewHolderhot();
            holderhot.preson_logo = (SimpleDraweeView)convertView.findViewById(R.id.preson_logo);
            holderhot.preson_name = (TextView)convertView.findViewById(R.id.preson_name);
            holderhot.person_fans_sign = (TextView)convertView.findViewById(R.id.person_fans_sign);
     
            holderhot.btnDel = convertView.findViewById(R.id.btnDel);
            holderhot.btnMask = convertView.findViewById(R.id.btnMask);
            convertView.setTag(holderhot);
        } else {
            holderhot = (ViewHolderhot)convertView.getTag();
        }
        
		int width=50;
		int height=50;
        
        // The avatar is decoded at about 50 by 50 pixels through Fresco ResizeOptions.
        ImageRequest imageRequest = ImageRequestBuilder
				.newBuilderWithSource(Uri.parse(
						getItem(position).getPicUrl()))// 原图路径
				.setResizeOptions(new ResizeOptions(width, height)).build();

		// Passing the old controller lets Fresco reuse it for recycled rows.
		PipelineDraweeController controller = (PipelineDraweeController) Fresco
				.newDraweeControllerBuilder()
				.setOldController(holderhot.preson_logo.getController())
				.setImageRequest(imageRequest).build();
		holderhot.preson_logo.setController(controller);
        
		holderhot.preson_name.setText(getItem(position).getCustomerName());
		holderhot.person_fans_sign.setText(getItem(position).getSignature());
			        
        return convertView;
    }
    
	class ViewHolderhot {
		public SimpleDraweeView preson_logo;
		public TextView preson_name;
		public TextView person_fans_sign;
		public View btnDel;
		public View btnMask;
	}

}
