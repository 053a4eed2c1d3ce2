/*
 * Hosts a search screen with a text box and a title drop-down that switches between two result
 * fragments, and each fragment receives the search text through OnSearchTextObserver. onCreate
 * inflates the layout, registers a receiver for the SEARCH_LIST broadcast and then calls initView,
 * which builds the observer list and wires the widgets. Pressing the keyboard search key, tapping
 * the search icon or receiving the broadcast all push the current text to every observer. The
 * title shows the active category while the drop-down's single radio button holds the other one,
 * and choosing that button swaps the two labels and the shown fragment. Person and camera toolbar
 * actions go through a login check first.
 */
package com.teltevik.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltevik.AppContext;
import com.teltevik.R;
import com.teltevik.widget.HomeToolBar;
import com.teltevik.widget.LoadingDialogControl;
import com.teltevik.widget.PublishImageControl;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends FragmentActivity directly and carries its own layout, initView and loading-dialog
 * helpers.
 */
public class SearchActivity extends FragmentActivity implements View.OnClickListener {

    private AutoCompleteTextView autoTextView;
    private ImageView searchBar_del;
    private ImageView searchBarImg;
    private ImageButton btn_back;
	private TextView tv_title;
	private RelativeLayout title;
	/**
	 * Drop-down panel under the title; the title row toggles it, and a tap on the panel itself or
	 * a radio choice hides it.
	 */
	private RelativeLayout xiala_rela;

	//Radiobutton
	private RadioButton rb1;
	
	private RadioGroup group;
	
	private Animation animation;
	private Animation animation2;
	private InputMethodManager imm;//软键盘管理类

    /**
     * replaceFragment depends on the order, with index 0 for SearchSetFragment and index 1 for
     * SearchPersonFragment, and it casts each entry to Fragment, so every observer added here must
     * also be a Fragment.
     */
    private List<OnSearchTextObserver> searchTextObserverList = new ArrayList<>();

    /**
     * Implemented by the result fragments; receives the raw text of autoTextView, which may be
     * empty.
     */
    public interface OnSearchTextObserver {
        void onSearchTextChanged(String text);
    }

    /**
     * Other components can start a fresh search with the current text by sending the SEARCH_LIST
     * action; the receiver is registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.teltevik.action.SEARCH_LIST")) {
                notifySearchTextChanged();
            }
        }
    };

    /**
     * Walks the list in order, so the set fragment is told before the person fragment, and both
     * get the same string.
     */
    private void notifySearchTextChanged() {
        for (int i = 0; i < searchTextObserverList.size(); i++) {
            searchTextObserverList.get(i).onSearchTextChanged(autoTextView.getText().toString());
        }
    }

    protected LayoutInflater mInflater;

    protected int getLayoutId() {
        return R.layout.search_layout;
    }

    @Override
    protected void onDestroy() {

        // Must pair with registerReceiver in onCreate, since Android throws
        // IllegalArgumentException when a receiver that was never registered is unregistered.
        unregisterReceiver(mReceiver);
        mReceiver = null;

        super.onDestroy();
    }

    private HomeToolBar toolBar;
    private PublishImageControl publishImageTool;

    /**
     * Shows observer i in R.id.fragment, using add when the manager reports no fragment list and
     * replace otherwise; nothing happens if the container view is absent.
     */
    private void replaceFragment(int i) {
        if (findViewById(R.id.fragment) != null) {//判断该容器是否存在
            List<Fragment> list = getSupportFragmentManager().getFragments();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (list == null) {//如果为空，则直接加入Fragment
                transaction.add(R.id.fragment, (Fragment) searchTextObserverList.get(i));
            } else {//如果不为空，则替换当前的Fragment
                transaction.replace(R.id.fragment, (Fragment) searchTextObserverList.get(i));
            }
            transaction.commit();
        }
    }

    /**
     * Runs once from onCreate after setContentView, so the findViewById calls in the no-argument
     * initView find the inflated views.
     */
    protected void initView(Bundle savedInstanceState, View view) {

        publishImageTool = new PublishImageControl(this);

        toolBar = new HomeToolBar(this);
        // Clearing first keeps the list at exactly two entries, so indexes 0 and 1 used by
        // replaceFragment stay valid.
        searchTextObserverList.clear();
        searchTextObserverList.add(SearchSetFragment.newInstance());
        searchTextObserverList.add(SearchPersonFragment.newInstance());

        toolBar.setToolBarItemClickListener(new HomeToolBar.OnToolBarItemClickListener() {
            @Override
            public void onSearchClicked(View view) {

            }

            @Override
            public void onPersonClicked(View view) {
                //判断是否已经登陆
                AppContext mAppContext = (AppContext) getApplication();
                // A guest is sent to LoginActivity for a result; a logged-in user opens the
                // backpack screen, and this activity finishes.
                if (!mAppContext.isLogin()) {
                    Intent i = new Intent(SearchActivity.this, LoginActivity.class);
                    startActivityForResult(i, LoginActivity.REQUEST_CODE);
                    overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
                } else {
                    Intent intent = new Intent(SearchActivity.this, PersonBackpackActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
                    finish();
                }
            }

            @Override
            public void onCameraClicked(View view) {
                //判断是否已经登陆
                AppContext mAppContext = (AppContext) getApplication();
                // A logged-in user gets the publish options, and a guest is sent to log in first.
                if (!mAppContext.isLogin()) {
                    Intent i = new Intent(SearchActivity.this, LoginActivity.class);
                    startActivityForResult(i, LoginActivity.REQUEST_CODE);
                    overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_leave_anim);
                } else {
                    publishImageTool.showOptionViews();
                }
            }
        });
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, including the one from LoginActivity, goes to publishImageTool, which
        // picks out the request codes it handles.
        publishImageTool.handleActivityResult(requestCode, resultCode, data);
    }

    private void initView(){
        autoTextView = (AutoCompleteTextView) findViewById(R.id.autoTextView);
        searchBar_del = (ImageView) findViewById(R.id.searchBar_del);
        searchBar_del.setOnClickListener(this);
        searchBarImg = (ImageView) findViewById(R.id.searchBarImg);
        searchBarImg.setOnClickListener(this);
        
        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

		tv_title = (TextView) findViewById(R.id.bct_title);
		
		rb1 = (RadioButton) findViewById(R.id.bcrb1);
		
		title = (RelativeLayout) findViewById(R.id.bc_title);
		xiala_rela = (RelativeLayout) findViewById(R.id.bc_xiala_rela);
		
		animation = AnimationUtils.loadAnimation(this, R.anim.popshow_anim);
		animation2 = AnimationUtils.loadAnimation(this, R.anim.pophidden_anim);
		
		group = (RadioGroup) findViewById(R.id.bc_xiala_group);

        // Swaps the two icons: empty text shows the search icon and any text shows the clear icon;
        // temp holds the text given to onTextChanged, which fires before afterTextChanged.
        autoTextView.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                if(temp.length()==0){
                    searchBar_del.setVisibility(View.GONE);
                    searchBarImg.setVisibility(View.VISIBLE);
                }else{
                    searchBar_del.setVisibility(View.VISIBLE);
                    searchBarImg.setVisibility(View.GONE);
                }
            }
        });
        autoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoTextView.clearFocus();
            }
        });
        // Only IME_ACTION_SEARCH starts a search, but returning true consumes every editor action,
        // so the keyboard's default handling never runs.
        autoTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        notifySearchTextChanged();
                        break;
                }
                return true;
            }
        });
		// Toggles the drop-down, showing it with popshow_anim when hidden and hiding it with
		// pophidden_anim otherwise.
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(xiala_rela.getVisibility()==View.GONE){
					xiala_rela.setVisibility(View.VISIBLE);
					xiala_rela.startAnimation(animation);
				}else{
					xiala_rela.setVisibility(View.GONE);
					xiala_rela.startAnimation(animation2);
				}
			}
		});

		xiala_rela.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(xiala_rela.getVisibility()==View.VISIBLE){
					xiala_rela.setVisibility(View.GONE);
					xiala_rela.startAnimation(animation2);
				}
			}
		});
		
		// 监听group改变事件
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Choosing bcrb1 moves its label into the title, shows fragment 0 for "派对" or
				// fragment 1 for "个人", and puts the old title back on rb1. For example, a title of
				// "个人" with rb1 "派对" becomes a title of "派对", fragment 0 and rb1 "个人".
				switch (checkedId) {
				case R.id.bcrb1:
					String title = tv_title.getText().toString();
					tv_title.setText(rb1.getText());
					if ("派对".equals(rb1.getText().toString())) {
                        replaceFragment(0);
					} else if ("个人".equals(rb1.getText().toString())) {
                        replaceFragment(1);
					}
					// 交换rb1与标题的内容
					rb1.setText(title);
					// Unchecking lets the single button be chosen again, because tapping a radio
					// button that is already checked fires no change.
					rb1.setChecked(false);
					break;
				}
				// These lines run for every checked id, so any selection closes the panel.
				xiala_rela.setVisibility(View.GONE);
				xiala_rela.startAnimation(animation2);
			}
		});
		
		// Checking rb1 here fires the listener once during setup, which swaps the labels and loads
		// the first fragment into the container.
		rb1.setChecked(true);
	}

	@Override
	public void onClick(View v) {
		// The clear icon empties the text, which makes the TextWatcher show the search icon again;
		// the search icon pushes the current text to the observers.
		switch (v.getId()) {

            case R.id.btn_back:
                this.finish();
                break;
            case R.id.searchBar_del:
                autoTextView.setText("");
                break;
            case R.id.searchBarImg:
                notifySearchTextChanged();
                break;
			default:
				break;
		}
	}

    private LoadingDialogControl dialogControl;
    private AppContext appContext;

    public AppContext getAppContext() {
        return appContext;
    }
	
	/**
	 * The order is inflate, setContentView, register the receiver, then initView, which needs the
	 * content view set for its findViewById calls.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dialogControl = new LoadingDialogControl(this);
        appContext = (AppContext) getApplication();

		mInflater = LayoutInflater.from(this);

        View view = inflateView(getLayoutId());

		// A null inflation result stops creation with InvalidParameterException instead of showing
		// an empty screen.
		if (view == null) {
			throw new InvalidParameterException("无效的布局文件");
		}
		
		// 将视图显示到屏幕上面
		setContentView(view);

        IntentFilter mFilter = new IntentFilter("com.teltevik.action.SEARCH_LIST");
        registerReceiver(mReceiver, mFilter);

		initView(savedInstanceState, view);
	}

	protected View inflateView(int resId) {
		// With a null root, the layout's root is inflated without a parent to apply its layout
		// parameters against.
		return mInflater.inflate(resId, null);
	}

	protected boolean isLoadingDialogShowing() {
		return dialogControl.isShowing();
	}

	/**
	 * Checking isShowing first keeps repeated calls from showing the dialog twice;
	 * hideLoadingDialog uses the same check before dismissing.
	 */
	protected void showLoadingDialog() {
		if (!dialogControl.isShowing()) {
			dialogControl.show();
		}
	}

	protected void hideLoadingDialog() {
		if (dialogControl.isShowing()) {
			dialogControl.dismiss();
		}
	}
	
}
