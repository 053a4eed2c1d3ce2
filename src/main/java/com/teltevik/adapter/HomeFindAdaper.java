/*
 * Lays out Gather items two per row. BaseGridAdapter supplies getDataSize and getItem by item
 * index, while getRealView is called once per row. Each row is a HomeGatherWapperView whose left
 * and right HomeGatherView cells are kept in a holder. Both cells are hidden first, then
 * bindGatherView shows and fills each cell whose item exists. Each cell's detail-shown state is
 * written back to its Gather, so it comes back when the row is rebound after recycling.
 */
package com.teltevik.adapter;

import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.teltevik.common.ResizeImageUtils;
import com.teltevik.domain.Gather;
import com.teltevik.widget.HomeGatherView;
import com.teltevik.widget.HomeGatherWapperView;

public class HomeFindAdaper extends BaseGridAdapter<Gather> {
	/**
	 * Set on every bound cell as its image click listener.
	 */
	private HomeGatherView.OnImageViewClickedListener onImageViewClickedListener;

	public HomeFindAdaper(HomeGatherView.OnImageViewClickedListener onImageViewClickedListener) {
		this.onImageViewClickedListener = onImageViewClickedListener;
	}

	@Override
    protected View getRealView(int position, View convertView, ViewGroup parent) {
		HomeFindAdaper.ViewHolder holder;
       // A view without a holder tag is not reused; a new wrapper is built instead.
       if (convertView != null && convertView.getTag() != null) {
            holder = (HomeFindAdaper.ViewHolder)convertView.getTag();
            Log.i("HOME_FINDER", String.format("update init %d %s",position, ((convertView == null ? "null" : convertView.hashCode()))));
        } else {
        	HomeGatherWapperView wapperView = new HomeGatherWapperView(parent.getContext());
        	holder = new HomeFindAdaper.ViewHolder();
        	holder.setLeftHomeGatherView(wapperView.getLeftHomeGatherView());
			holder.setRightHomeGatherView(wapperView.getRightHomeGatherView());
			convertView = wapperView;
            convertView.setTag(holder);
            Log.i("HOME_FINDER", String.format("new init %d %s",position, ((convertView == null ? "null" : convertView.hashCode()))));
        }
       
      final HomeGatherView leftGatherView = holder.getLeftHomeGatherView();
       final HomeGatherView rightGatherView = holder.getRightHomeGatherView();
       // Hiding both cells first stops a recycled row from showing a stale right cell on a last
       // row with one item. INVISIBLE keeps the empty cell's space.
       leftGatherView.setVisibility(View.INVISIBLE);
       rightGatherView.setVisibility(View.INVISIBLE);
       
       int total = getDataSize();
       
       // each row shows two items
       if(position * 2 < total){
       		 bindGatherView(leftGatherView, position * 2);
        }
       
       if (position * 2 + 1 < total) {
       		bindGatherView(rightGatherView, position * 2 + 1);
       }
         
        return convertView;

    }
	
	/**
	 * Fills one cell from the item at index and makes it visible.
	 */
	private void bindGatherView(final HomeGatherView homeGatherView, final int index){
		final Gather gather = getItem(index);
		homeGatherView.setVisibility(View.VISIBLE);
	     // The cell's tag holds this item's image URL.
	     homeGatherView.setTag(gather.getImageUrl());
	     // Stores the cell's toggled state on the item, so setDetailShowed below restores it on
	     // the next bind.
	     homeGatherView.setViewStateChangedListener(new HomeGatherView.ViewStateChangedListener() {  
			 @Override  
			 public void onViewStateChanged(boolean stateChanged) {  
				 getItem(index).setState(stateChanged);
			 }  
		 });
	     // Only the exact type "Official" shows the label; INVISIBLE on other rows keeps the
	     // layout from shifting.
	     if("Official".equals(gather.getType())){
	    	 	homeGatherView.getOfficialLabel().setVisibility(View.VISIBLE);
	     }else{
	    	   homeGatherView.getOfficialLabel().setVisibility(View.INVISIBLE);
	     }
	     homeGatherView.resetView();
	     homeGatherView.setTitle(gather.getName());
	     homeGatherView.setDesc(gather.getDesc());
	     homeGatherView.setDetailShowed(gather.isState());
	     // The main image goes through ResizeImageUtils, unlike the avatars that other adapters
	     // load directly with Fresco.
	     ResizeImageUtils.wapperSetImageURI(homeGatherView.getImageView(), Uri.parse(gather.getImageUrl()));
	     homeGatherView.setPersonCount(String.valueOf(gather.getPersonCount()));
	     homeGatherView.setGather(gather);
	     homeGatherView.setClassificationName(gather.getClassificationName());
	     homeGatherView.setOnImageViewClicked(onImageViewClickedListener);
	}
	
    /**
     * Holds both cells so a recycled row needs no view lookups.
     */
    static class ViewHolder {
    	private HomeGatherView leftHomeGatherView;
    	private HomeGatherView rightHomeGatherView;
    	
		public HomeGatherView getLeftHomeGatherView() {
			return leftHomeGatherView;
		}
		
		public void setLeftHomeGatherView(HomeGatherView leftHomeGatherView) {
			this.leftHomeGatherView = leftHomeGatherView;
		}
		
		public HomeGatherView getRightHomeGatherView() {
			return rightHomeGatherView;
		}
		
		public void setRightHomeGatherView(HomeGatherView rightHomeGatherView) {
			this.rightHomeGatherView = rightHomeGatherView;
		}
    }
}
