/*
 * Hosts an image screen: a tag-overlay background image, a bottom drawer of danmaku comments and a
 * small top-right "show" button. Comments appear in one of two modes. Flying scrolls every item of
 * the data source across a DanmakuView. Sliding hides that view and shows up to three items of one
 * page at a time in fixed text views. Pages are requested from a PPTDanmakLoadListener, which
 * answers by calling setPPTDanmakDataSource. The host activity is expected to forward pause,
 * resume and release to the danmaku view.
 */
package com.teltevik.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.teltevik.R;
import com.teltevik.common.DensityUtil;
import com.teltevik.common.StringUtils;
import com.teltevik.domain.DanmakuItem;
import com.teltevik.domain.TagInfoModel;
import com.teltevik.widget.tagview.TagsView;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.parser.DanmakuFactory;
import master.flame.danmaku.ui.widget.DanmakuView;

public class ImageDetailView extends FrameLayout {

    /**
     * Full-size background whose click toggles the visibility of its tags.
     */
    private TagsView imageViewBackground;

    /**
     * Current tag visibility; starts true and is flipped on every background click.
     */
    private boolean showing = true;

    private SlidingDrawer mDrawer;

    private ImageView handleView;

    private LinearLayout danmuLayout;

    /**
     * Set to null by release(), so later calls to pause, resume and setDatasource become no-ops.
     */
    private DanmakuView mDanmakuView;

    private BaseDanmakuParser mParser;

    private ImageButton btnShow;

    /**
     * Fixed slots for the Sliding mode page; showPPT stores each shown DanmakuItem in its slot's
     * tag.
     */
    private TextView txtDanmak1, txtDanmak2, txtDanmak3;

    private LinearLayout layoutDanmakuPPT;

    public enum DanMakuType {
        Flying, Sliding
    }

    private DanMakuType danMakuType = DanMakuType.Flying;

    /**
     * Owned copy of the Flying items; the parser reads it lazily when the danmaku view prepares.
     */
    private List<DanmakuItem> dataSource = new ArrayList<DanmakuItem>();
    /**
     * Current Sliding page as handed in by the page listener; kept by reference, not copied.
     */
    private List<DanmakuItem> pptItemsDataSource;

    private OnShowImageListener onShowImageListener;

    /**
     * Last page set through setCurrentPage; next and prev read it but never change it, so the
     * listener must update it.
     */
    private int currentPage = 0;
    private PPTDanmakLoadListener pptDanmakLoadListener;

    public ImageDetailView(Context context) {
        super(context);
    }

    public ImageDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ImageDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Pausing is only attempted once the danmaku view has finished preparing.
     */
    public void pause() {
        if (mDanmakuView != null && mDanmakuView.isPrepared()) {
            mDanmakuView.pause();
        }
    }

    /**
     * Resumes only a prepared view that is actually paused.
     */
    public void resume() {
        if (mDanmakuView != null && mDanmakuView.isPrepared() && mDanmakuView.isPaused()) {
            mDanmakuView.resume();
        }
    }

    public void release() {
        if (mDanmakuView != null) {
            mDanmakuView.release();
            mDanmakuView = null;
        }
    }

    /**
     * Builds the three layers in z-order: background, bottom danmaku drawer, then the button on
     * top.
     */
    private void init(Context context) {
        imageViewBackground = new TagsView(getContext());
        imageViewBackground.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                showing = !showing;
                imageViewBackground.showTags(showing);
            }
        });
        addView(imageViewBackground, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        // Inflated without a parent; its height comes from the danmak_height dimension when it is
        // added below, anchored to the bottom.
        danmuLayout = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.image_detail_danmu_layout, null);
        mDrawer = (SlidingDrawer) danmuLayout.findViewById(R.id.drawer);
        handleView = (ImageView) danmuLayout.findViewById(R.id.handle);
        mDanmakuView = (DanmakuView) danmuLayout.findViewById(R.id.sv_danmaku);

        txtDanmak1 = (TextView) danmuLayout.findViewById(R.id.txtDanmaku1);
        txtDanmak2 = (TextView) danmuLayout.findViewById(R.id.txtDanmaku2);
        txtDanmak3 = (TextView) danmuLayout.findViewById(R.id.txtDanmaku3);
        layoutDanmakuPPT = (LinearLayout) danmuLayout.findViewById(R.id.layoutDanmakuPPT);

        // Changes the library's shared default config, so it affects every danmaku view in the
        // process; duplicate merging is off and at most 80 items show at once.
        DanmakuGlobalConfig.DEFAULT.setDanmakuStyle(2, 3f)
                .setDuplicateMergingEnabled(false).setMaximumVisibleSizeInScreen(80);

        if (mDrawer != null) {
            // The handle icon is swapped to draw_right when the drawer opens and draw_left when it
            // closes.
            mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
                @Override
                public void onDrawerOpened() {
                    handleView.setImageResource(R.drawable.draw_right);
                }
            });

            mDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
                @Override
                public void onDrawerClosed() {
                    handleView.setImageResource(R.drawable.draw_left);
                }
            });
        }

        // The drawer starts open, so comments are visible at first.
        mDrawer.open();
        FrameLayout.LayoutParams layoutDanmuParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.danmak_height), Gravity.BOTTOM);
        addView(danmuLayout, layoutDanmuParams);

        // show
        btnShow = new ImageButton(getContext());
        btnShow.setBackgroundResource(R.drawable.btn_show);
        // 28dp square button placed 10dp from the top-right corner; a click only forwards to
        // onShowImageListener, if one is set.
        LayoutParams lpShow = new LayoutParams(DensityUtil.dip2px(getContext(), 28),
                DensityUtil.dip2px(getContext(), 28), Gravity.TOP | Gravity.RIGHT);
        lpShow.topMargin = DensityUtil.dip2px(getContext(), 10);
        lpShow.rightMargin = DensityUtil.dip2px(getContext(), 10);
        addView(btnShow, lpShow);
        btnShow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (onShowImageListener != null) {
                    onShowImageListener.onShow();
                }
            }
        });
    }

    public void setOnShowImageListener(OnShowImageListener onShowImageListener) {
        this.onShowImageListener = onShowImageListener;
    }

    /**
     * Exposes the TagsView's own backImage so callers can load the picture into it.
     */
    public SimpleDraweeView getImageView() {
        return imageViewBackground.backImage;
    }

    public void setTagInfoModel(List<TagInfoModel> tagInfoModels) {
        imageViewBackground.setTagInfoModels(tagInfoModels);
    }

    /**
     * Sets one listener on all three Sliding slots; a null argument is ignored and keeps any
     * earlier listener. The clicked view's tag holds its DanmakuItem, or null for an empty slot.
     */
    public void OnDamakuItemClickListener(OnClickListener onClickListener) {
        if (onClickListener != null) {
            txtDanmak1.setOnClickListener(onClickListener);
            txtDanmak2.setOnClickListener(onClickListener);
            txtDanmak3.setOnClickListener(onClickListener);
        }
    }

    /**
     * Turns dataSource into right-to-left scrolling items spaced 500 ms apart: item 0 at 500 ms,
     * item 2 at 1500 ms. Text size scales with the parser's display density, e.g. 28 * (2.0 - 0.6)
     * = 39.2 at density 2.0. index keeps each item's position in dataSource.
     */
    private BaseDanmakuParser createParser() {
        return new BaseDanmakuParser() {
            @Override
            protected Danmakus parse() {
                Danmakus dm = new Danmakus();
                for (int i = 0; i < dataSource.size(); i++) {
                    BaseDanmaku item = DanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL, getDisplayer());
                    item.time = (i + 1) * 500L;
                    item.text = StringUtils.trimToEmpty(dataSource.get(i).getDanmakItContent());
                    item.textSize = 28 * (mDispDensity - 0.6f);
                    item.textColor = Color.WHITE;
                    item.textShadowColor = Color.BLACK;
                    item.borderColor = Color.BLACK;
                    item.index = i;
                    item.padding = 5;
                    item.paintHeight = 60;
                    item.setTimer(mTimer);
                    dm.addItem(item);
                }
                return dm;
            }
        };
    }

    /**
     * Replaces the Flying items and restarts playback. A null list is ignored, leaving the old
     * items. The view is released and given a fresh parser, and prepared() starts it, because the
     * library calls that back once parsing finishes.
     */
    public void setDatasource(List<DanmakuItem> dataSource) {
        if (dataSource == null) {
            return;
        }
        this.dataSource.clear();
        this.dataSource.addAll(dataSource);
        setDanMakuType(DanMakuType.Flying);
        if (mDanmakuView != null) {
            mDanmakuView.release();
            mParser = createParser();
            mDanmakuView.setCallback(new DrawHandler.Callback() {
                @Override
                public void updateTimer(DanmakuTimer timer) {

                }

                @Override
                public void prepared() {
                    mDanmakuView.start();
                }
            });

            mDanmakuView.prepare(mParser);
            mDanmakuView.enableDanmakuDrawingCache(true);
            // Each tap on the danmaku area toggles it between paused and running.
            mDanmakuView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mDanmakuView.isPaused()) {
                        mDanmakuView.resume();
                    } else {
                        mDanmakuView.pause();
                    }
                }
            });
        }
    }

    /**
     * On a change to Sliding it resets the page to 0 and calls next(), which asks the listener for
     * page 1. The visibility switch below runs even without a change. Flying restarts the danmaku
     * from time 0. Sliding pauses the danmaku and shows the page slots.
     */
    public void setDanMakuType(DanMakuType danMakuType) {
        if (this.danMakuType != danMakuType) {
            this.danMakuType = danMakuType;
            if (this.danMakuType == DanMakuType.Sliding) {
                this.currentPage = 0;
                next();
            }
        }
        if (danMakuType == DanMakuType.Flying) {
            if (layoutDanmakuPPT != null && mDanmakuView != null) {
                layoutDanmakuPPT.setVisibility(View.GONE);
                mDanmakuView.setVisibility(View.VISIBLE);
                mDanmakuView.start(0);
            }
        } else if (danMakuType == DanMakuType.Sliding) {
            if (layoutDanmakuPPT != null && mDanmakuView != null) {
                layoutDanmakuPPT.setVisibility(View.VISIBLE);
                mDanmakuView.setVisibility(View.GONE);
                mDanmakuView.pause();
            }
        }
    }

    public boolean isPaused() {
        return mDanmakuView != null && mDanmakuView.isPaused();
    }

    /**
     * Returns 0 until the drawer layout has been measured and laid out.
     */
    public int getDanmakuHeight() {
        return danmuLayout != null ? danmuLayout.getHeight() : 0;
    }

    public boolean isOpened() {
        return mDrawer != null && mDrawer.isOpened();
    }

    public DanMakuType getDanMakuType() {
        return this.danMakuType;
    }

    public static interface OnShowImageListener {
        public void onShow();
    }

    /**
     * Called with the page the view wants; the implementer is expected to load it, call
     * setCurrentPage and setPPTDanmakDataSource.
     */
    public static interface PPTDanmakLoadListener {
        public void onPPTDanmakLoad(ImageDetailView imageDetailView, int page);
    }

    public void setPptDanmakLoadListener(PPTDanmakLoadListener pptDanmakLoadListener) {
        this.pptDanmakLoadListener = pptDanmakLoadListener;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * Requests currentPage + 1 without changing currentPage.
     */
    public void next() {
        if (pptDanmakLoadListener != null) {
            pptDanmakLoadListener.onPPTDanmakLoad(this, currentPage + 1);
        }
    }

    /**
     * Only pages of 1 or more are requested: from page 2 it asks for page 1, and from page 1 it
     * asks for nothing.
     */
    public void prev() {
        if (pptDanmakLoadListener != null) {
            if (currentPage - 1 > 0) {
                pptDanmakLoadListener.onPPTDanmakLoad(this, currentPage - 1);
            }
        }
    }

    /**
     * Does nothing for a null or empty page, or while currentPage is 0 or less, so slots keep
     * their old content. Otherwise it clears all three slots and then fills one per item, up to
     * three. A 2-item page shows slots 1 and 2 and leaves slot 3 hidden with a null tag.
     */
    private void showPPT() {
        if (pptItemsDataSource == null || pptItemsDataSource.size() <= 0 || currentPage <= 0) {
            return;
        }

        txtDanmak1.setText("");
        txtDanmak1.setVisibility(View.GONE);

        txtDanmak2.setText("");
        txtDanmak2.setVisibility(View.GONE);

        txtDanmak3.setText("");
        txtDanmak3.setVisibility(View.GONE);

        if (pptItemsDataSource.size() > 0) {
            txtDanmak1.setText(StringUtils.trimToEmpty(pptItemsDataSource.get(0).getDanmakItContent()));
            txtDanmak1.setTag(pptItemsDataSource.get(0));
            txtDanmak1.setVisibility(View.VISIBLE);
        } else {
            txtDanmak1.setTag(null);
            txtDanmak1.setVisibility(View.GONE);
        }

        if (pptItemsDataSource.size() > 1) {
            txtDanmak2.setText(StringUtils.trimToEmpty(pptItemsDataSource.get(1).getDanmakItContent()));
            txtDanmak2.setTag(pptItemsDataSource.get(1));
            txtDanmak2.setVisibility(View.VISIBLE);
        } else {
            txtDanmak2.setTag(null);
            txtDanmak2.setVisibility(View.GONE);
        }

        if (pptItemsDataSource.size() > 2) {
            txtDanmak3.setText(StringUtils.trimToEmpty(pptItemsDataSource.get(2).getDanmakItContent()));
            txtDanmak3.setTag(pptItemsDataSource.get(2));
            txtDanmak3.setVisibility(View.VISIBLE);
        } else {
            txtDanmak3.setTag(null);
            txtDanmak3.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the page list by reference and redraws the three slots from it.
     */
    public void setPPTDanmakDataSource(List<DanmakuItem> pptItems) {
        this.pptItemsDataSource = pptItems;
        showPPT();
    }
}
