/*
 * Wraps three image buttons that are already in an activity's layout and forwards their clicks to
 * a single listener. The constructor looks the buttons up once, so the activity's content view
 * must be set before a toolbar is created. setToolBarItemClickListener then attaches a click
 * handler to each button that was found. Each handler calls the matching method of whichever
 * listener is stored when the click happens.
 */
package com.teltevik.widget;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

import com.teltevik.R;

public class HomeToolBar {

	private ImageButton btnSearch;
	private ImageButton btnCamera;
	private ImageButton btnPerson;

	public ImageButton getBtnSearch() {
		return btnSearch;
	}

	public void setBtnSearch(ImageButton btnSearch) {
		this.btnSearch = btnSearch;
	}

	public ImageButton getBtnCamera() {
		return btnCamera;
	}

	public void setBtnCamera(ImageButton btnCamera) {
		this.btnCamera = btnCamera;
	}

	public ImageButton getBtnPerson() {
		return btnPerson;
	}

	public void setBtnPerson(ImageButton btnPerson) {
		this.btnPerson = btnPerson;
	}
	
	private Activity mActivity;

	public Activity getmActivity() {
		return mActivity;
	}

	/**
	 * findViewById returns null for any id that is not in the current content view, and that field
	 * then stays null; the null checks in setToolBarItemClickListener skip such buttons.
	 */
	public HomeToolBar(Activity context) {
		this.mActivity = context;
		btnSearch = (ImageButton)context.findViewById(R.id.btnSearch);
		btnCamera = (ImageButton)context.findViewById(R.id.btnCamera);
		btnPerson = (ImageButton)context.findViewById(R.id.btnPerson);
	}

	public void setToolBarItemClickListener(
			OnToolBarItemClickListener toolBarItemClickListener) {
		this.toolBarItemClickListener = toolBarItemClickListener;
		if (btnSearch!=null) {
			btnSearch.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					HomeToolBar.this.toolBarItemClickListener.onSearchClicked(v);
				}
			});
		}
		if (btnCamera != null) {
			btnCamera.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					HomeToolBar.this.toolBarItemClickListener.onCameraClicked(v);
				}
			});
		}
		
		if (btnPerson != null) {
			btnPerson.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					HomeToolBar.this.toolBarItemClickListener.onPersonClicked(v);
				}
			});
		}
	}

	/**
	 * The click handlers read this field on every click, so calling setToolBarItemClickListener
	 * again sends all three buttons to the new listener.
	 */
	private OnToolBarItemClickListener toolBarItemClickListener;

	public interface OnToolBarItemClickListener{
		void onSearchClicked(View v);
		void onCameraClicked(View v);
		void onPersonClicked(View v);
	}
}
