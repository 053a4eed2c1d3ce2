/*
 * Shows a full-screen grid of label images fetched once from the server, four cells across, and
 * reports the tapped image URL or a cancel to a listener. The constructor inflates the layout and
 * starts the request behind a loading dialog; showDlg then sets the listener and attaches the view
 * to the activity's rootView container. The tags list is shared: the network callback refills it,
 * and the grid adapter reads it on every redraw. All touches are consumed so the views beneath the
 * picker get none.
 */
package com.teltevik.widget.customview;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.common.DensityUtil;
import com.teltevik.common.ResizeImageUtils;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.User;
import com.teltevik.widget.LoadingDialogControl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HGTagDynamicPickerView extends FrameLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Activity container found by id rootView; show() and dismiss() add this view to it and remove
     * it.
     */
    private FrameLayout rootView;

    private TextView btnCancel;
    private Activity rootActivity;
    private GridView gridView;
    private LoadingDialogControl dialogTool;
    /**
     * Screen width from DensityUtil, read once; each grid cell is a square a quarter of this wide.
     * For example, a width of 1080 gives cells of 270 by 270.
     */
    private int fullWidth;
    private DynamicTagAdapter tagAdapter;

    /**
     * Holds the cell's image view and the URL last bound to it, kept as the view's tag for reuse.
     */
    public static class ViewHolder {

        private SimpleDraweeView imageView;
        private String url;

        public SimpleDraweeView getImageView() {
            return imageView;
        }

        public void setImageView(SimpleDraweeView imageView) {
            this.imageView = imageView;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Reads straight from tags, so notifyDataSetChanged must follow every change the callback
     * makes to that list.
     */
    class DynamicTagAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tags == null ? 0 : tags.size();
        }

        @Override
        public Object getItem(int i) {
            return tags.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every id is 0; taps are resolved by position into tags, never by id.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;

            if (view == null || view.getTag() == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.dynamic_label_grid_item, null);
                // The size is applied only when a cell is inflated; reused cells keep the square
                // they already have.
                view.setLayoutParams(new AbsListView.LayoutParams(fullWidth / 4, fullWidth / 4));
                holder = new ViewHolder();
                holder.setImageView((SimpleDraweeView) view.findViewById(R.id.imageView));
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

			holder.setUrl(tags.get(i));

            // Bound on every call, including reused cells, so a recycled cell shows its new
            // position's image.
            ResizeImageUtils.wapperSetImageURI(holder.getImageView(), Uri.parse(tags.get(i)));
            return view;
        }
    }

    /**
     * URLs in server order; the list is cleared only on a successful reply, so a failed load keeps
     * the previous entries.
     */
    private List<String> tags = new ArrayList<String>();

    public interface HGTagDynamicPickerViewListener {
        void onTagDynamicPickerViewClicked(HGTagDynamicPickerView dlg, String content, boolean isCancel);
    }

    private HGTagDynamicPickerViewListener listener;

    /**
     * The request starts here, before showDlg assigns the listener; the reply only fills the grid,
     * and the listener is first used when an item or cancel is tapped.
     */
    public HGTagDynamicPickerView(Activity context) {
        super(context);
        this.rootActivity = context;
        this.dialogTool = new LoadingDialogControl(context);
        this.fullWidth = DensityUtil.getScreenW(context);
        init();
        loadData();
    }

    /**
     * Blocks a second request while one is pending; both callbacks reset it.
     */
    private boolean isLoading;

    private void loadData() {
        if (!isLoading) {
            isLoading = true;

            if (!dialogTool.isShowing()) {
                dialogTool.show();
            }

            boolean isLogin = AppContext.getAppContext().isLogin();
            User user = AppContext.getAppContext().getLoginInfo();

            // The body is empty; the request carries only the customer code and token passed to
            // Client.getJsonObject.
            JSONObject body = new JSONObject();

            String customerCode = isLogin && user != null ? user.getCustomerCode() : null;
            String token = isLogin && user != null ? user.getLoginToken() : null;

            JSONObject params = Client.getJsonObject(rootActivity, customerCode, token, body);
            Client.post(rootActivity,
                    "http://203.0.113.10:8080/zher-web-api/lable/getAutoLable.do",
                    params.toString(),
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {

                            try {
                                JSONObject json = new JSONObject(responseInfo.result);
                                LogUtils.i(json.toString());
                                String code = json.getString("Code");
                                if ("0".equals(code)) {

                                    // Data is an array of objects, and each object's url field
                                    // becomes one grid cell.
                                    JSONArray dataArray = json.getJSONArray("Data");

                                    tags.clear();
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject data = dataArray.getJSONObject(i);

                                        tags.add(data.getString("url"));
                                    }
                                } else {
                                    LogUtils.i(json.toString());
                                    ToastUtils.ToastLong(rootActivity, json.getString("Data"));
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtils.ToastLong(rootActivity, getResources().getString(R.string.error_jsonparse));
                            } finally {
                                // Runs for success, error codes and parse failures alike, so the
                                // grid redraws and the loading dialog closes every time.
                                isLoading = false;

                                tagAdapter.notifyDataSetChanged();

                                if (dialogTool.isShowing()) {
                                    dialogTool.dismiss();
                                }
                            }

                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            ToastUtils.ToastLong(rootActivity, getResources().getString(R.string.error_networks_error));
                            // The grid is not notified here, so it keeps showing whatever tags it
                            // already had.
                            isLoading = false;

                        /**加载动画停止*/
                            if (dialogTool.isShowing()) {
                                dialogTool.dismiss();
                            }
                        }
                    });
        }
    }

    /**
     * Inflates the layout, wires the cancel button and grid to this object, and starts hidden at
     * full size; show() makes it visible once attached.
     */
    private void init() {
        LayoutInflater.from(rootActivity).inflate(R.layout.tag_dynamic_picker_view, this, true);

        rootView = (FrameLayout) rootActivity.findViewById(R.id.rootView);
        btnCancel = (TextView) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);


        gridView = (GridView) findViewById(R.id.gridView);
        gridView.setOnItemClickListener(this);

        tagAdapter = new DynamicTagAdapter();
        gridView.setAdapter(tagAdapter);

        setVisibility(View.GONE);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
        // This fixed id is what onBackPressed searches the activity for.
        setId(R.id.view_tag_dynamic_picker_dlg);
    }

    /**
     * The constructor has already started loading; this method sets the listener and attaches the
     * view.
     */
    public static HGTagDynamicPickerView showDlg(Activity activity, HGTagDynamicPickerViewListener listener) {
        HGTagDynamicPickerView dlg = new HGTagDynamicPickerView(activity);
        dlg.listener = listener;
        dlg.show();
        return dlg;
    }

    /**
     * Looks up the picker by id in the given activity, not this instance, and returns true when a
     * visible one was dismissed so the back press can be consumed.
     */
    public boolean onBackPressed(Activity activity) {
        boolean ret = false;
        HGTagDynamicPickerView dlg = (HGTagDynamicPickerView) activity.findViewById(R.id.view_tag_dynamic_picker_dlg);
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
            ret = true;
        }

        return ret;
    }

    public boolean isShowing() {
        return (getVisibility() == View.VISIBLE);
    }

    /**
     * Attaches only when the view has no parent, so repeated calls do not add it twice.
     */
    public void show() {
        if (getParent() == null) {
            rootView.addView(this);
            setVisibility(View.VISIBLE);
        }
    }

    public void dismiss() {
        if (getParent() != null) {
            setVisibility(View.GONE);
            rootView.removeView(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // consume all touches so they don't reach the views beneath the dialog
        return true;
    }

    /**
     * The position indexes tags directly; the picker is dismissed before the listener receives the
     * URL.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        String content = tags.get(i);
        dismiss();

        listener.onTagDynamicPickerViewClicked(HGTagDynamicPickerView.this, content, false);
    }

    /**
     * Every click this listener receives dismisses the picker, but only the cancel button also
     * reports isCancel true with null content.
     */
    @Override
    public void onClick(View view) {
        dismiss();

        if (view.getId() == R.id.btnCancel) {
            listener.onTagDynamicPickerViewClicked(HGTagDynamicPickerView.this, null, true);
        }
    }
}
