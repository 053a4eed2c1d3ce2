/*
 * Lists the User members of a gathering with avatar, name, signature, a delete button and a mask
 * button, as a plain BaseAdapter that holds its own list. Callers fill the list through getData,
 * addData, addItem, removeItem and clear. The list view then calls getView per position, which
 * binds an inflated or recycled row through a holder in the view's tag. A user whose isAga value
 * is exactly "Disabled" gets a gray background and the other mask label. Taps on delete or mask go
 * to the GatherPersonOperationListener with the user and the position.
 */
package com.teltevik.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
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

public class GatherPersonListAdapter  extends BaseAdapter {

	/**
	 * Filled on the first getLayoutInflater call and reused for every later row.
	 */
	private LayoutInflater mInflater;
    /**
     * Backing list read by getCount and getItem; the mutation methods below change it directly.
     */
    protected List<User> mDatas = new ArrayList<User>();
    private GatherPersonOperationListener gatherPersonOperationListener;
    
    /**
     * The inflater is looked up once from the first context passed in; contexts passed on later
     * calls are not used.
     */
    protected LayoutInflater getLayoutInflater(Context context) {
        if (mInflater == null) {
        	mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }
        return mInflater;
    }
        
	public GatherPersonListAdapter(GatherPersonOperationListener gatherPersonOperationListener) {
		super();
		this.gatherPersonOperationListener = gatherPersonOperationListener;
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
        // The row id is just the position, so ids shift when items are inserted or removed.
        return position;
    }
    
    /**
     * Returns the live list, so changes a caller makes to it show up in the adapter.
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
     * No mutator here calls notifyDataSetChanged, so the list view redraws only when that is
     * called elsewhere.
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
            convertView = inflater.inflate(R.layout.gather_person_item_layout, null);
            holderhot = new ViewHolderhot();
            holderhot.preson_logo = (SimpleDraweeView)convertView.findViewById(R.id.preson_logo);
            holderhot.preson_name = (TextView)convertView.findViewById(R.id.preson_name);
            holderhot.person_fans_sign = (TextView)convertView.findViewById(R.id.person_fans_sign);
            holderhot.content1=(RelativeLayout)convertView.findViewById(R.id.content1);
            holderhot.btnDel = convertView.findViewById(R.id.btnDel);
            holderhot.btnMask = convertView.findViewById(R.id.btnMask);
            holderhot.btnMask_text = (TextView)convertView.findViewById(R.id.btnMask_text);
            convertView.setTag(holderhot);
        } else {
            holderhot = (ViewHolderhot)convertView.getTag();
        }
        
		int width=50;
		int height=50;
        
        ImageRequest imageRequest = ImageRequestBuilder
				.newBuilderWithSource(Uri.parse(
						getItem(position).getPicUrl()))// 原图路径
				.setResizeOptions(new ResizeOptions(width, height)).build();

		PipelineDraweeController controller = (PipelineDraweeController) Fresco
				.newDraweeControllerBuilder()
				.setOldController(holderhot.preson_logo.getController())
				.setImageRequest(imageRequest).build();
		holderhot.preson_logo.setController(controller);
        
		holderhot.preson_name.setText(getItem(position).getCustomerName());
		holderhot.person_fans_sign.setText(getItem(position).getSignature());
		 	// The match is exact and case-sensitive, and any other value, null included, gets the
		 	// default background. The mask button's label switches between two fixed texts on the
		 	// same test.
		 	if("Disabled".equals(getItem(position).getIsAga())){
		 		holderhot.content1.setBackgroundResource(R.color.gray);
		 		holderhot.btnMask_text.setText("解禁");
		 	}else{
		 		holderhot.content1.setBackgroundResource(R.color.zher_bg_default);
		 		holderhot.btnMask_text.setText("禁发布");
		 	}
        
        // Both listeners are reset on each bind, so they report the row's current user and
        // position.
        holderhot.btnDel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (gatherPersonOperationListener != null) {
					gatherPersonOperationListener.doDel(getItem(position), position);
				}
			}
		});
        
        holderhot.btnMask.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (gatherPersonOperationListener != null) {
					gatherPersonOperationListener.doMask(getItem(position), position);
				}
			}
		});
        
        return convertView;
    }

    
	class ViewHolderhot {
		public SimpleDraweeView preson_logo;
		public TextView preson_name;
		public TextView person_fans_sign;
		public View btnDel;
		public View btnMask;
		public TextView btnMask_text;
		public RelativeLayout content1;
	}
	
	/**
	 * Callbacks for the row buttons; position is the adapter position at the time the row was
	 * bound.
	 */
	public static interface GatherPersonOperationListener {
		public void doDel(final User person, final int position);
		public void doMask(final User person, final int position);
	}

}
