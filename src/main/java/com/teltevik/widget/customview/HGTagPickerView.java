/*
 * Shows a full-screen overlay inside the host activity's rootView frame, where the user either
 * types a tag or picks one from a list fetched from the server, and reports the choice through
 * HGTagPickerViewListener. Construction inflates the layout, leaves the view hidden and at once
 * sends the tag request; the response fills tags and refreshes TagAdapter, which draws each entry
 * with a ContentItemView. showDlg builds the view, sets the listener and adds it to rootView, and
 * dismiss removes it again. Done, Cancel and a list tap each dismiss first and then call the
 * listener once, with the text or null and the canceled flag.
 */
package com.teltevik.widget.customview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.teltevik.AppContext;
import com.teltevik.Client;
import com.teltevik.R;
import com.teltevik.common.ToastUtils;
import com.teltevik.domain.User;
import com.teltevik.widget.LoadingDialogControl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 标签编辑対话框
 *
 */
public class HGTagPickerView extends FrameLayout implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * 标签编辑の回调
     *
     */
    public interface HGTagPickerViewListener {
        /**
         * content is the trimmed edit text or the tapped list entry; on Cancel it is null and
         * canceled is true.
         */
        public void onTagPickerViewClicked(HGTagPickerView dlg, String content, boolean canceled);
    }

    /**
     * Assigned by showDlg; onClick and onItemClick call it without a null check, so a picker built
     * through the constructor alone needs it set before any tap.
     */
    private HGTagPickerViewListener listener;

    /**
     * Looked up from the activity rather than from this view, so the host layout must contain a
     * FrameLayout with id rootView; show and dismiss add and remove this overlay there.
     */
    private FrameLayout rootView;
    /**
     * 取消
     */
    private TextView btnCancel;
    /**
     * 确定标签
     */
    private TextView btnDone;
    /**
     * 编辑框
     */
    private EditText editText;
    /**
     * 标签列表
     */
    private ListView listView;

    /**
     * 标签
     */
    private List<String> tags = new ArrayList<String>();
    /**
     * 标签列表适配器
     */
    private TagAdapter tagAdapter;

    /**
     * Host activity, used for inflating, for finding rootView, as the HTTP context and for toasts.
     */
    private Activity rootActivity;
    /**是否正在拉标签数据*/
    private boolean isLoading;

    /**
     * Shown while the tag request is in flight and dismissed in both the success and the failure
     * callback.
     */
    private LoadingDialogControl dialogTool;

    /**
     * init runs before loadData so that tagAdapter exists when the response callback calls
     * notifyDataSetChanged; the request starts while the view is still hidden.
     */
    public HGTagPickerView(Activity context) {
        super(context);

        this.rootActivity = context;
        this.dialogTool=new LoadingDialogControl(rootActivity);
        init();
        loadData(); // 加载标签
    }

    /**
     * 功能描述：加载标签列表
     */
    private void loadData() {
        // The flag blocks a second request while one is pending; both callbacks clear it.
        if (!this.isLoading) {
            this.isLoading = true;
            if(!this.dialogTool.isShowing()) {
                this.dialogTool.show();
            }

            // Customer code and token are sent only when logged in with a non-null user; otherwise
            // both are null and the body is the empty postParams wrapped by Client.getJsonObject.
            boolean isLogin = AppContext.getAppContext().isLogin();
            User user = AppContext.getAppContext().getLoginInfo();

            JSONObject postParams = new JSONObject();
            String pcode = (isLogin && user != null) ? user.getCustomerCode() : null;
            String ptoken = (isLogin && user != null) ? user.getLoginToken() : null;
            final JSONObject httpParam = Client.getJsonObject(this.rootActivity, pcode, ptoken, postParams);

            Client.post(this.rootActivity, "http://203.0.113.10:8080/zher-web-api/picture/getPersonLable.do", httpParam.toString(), new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        JSONObject rootJson = new JSONObject(responseInfo.result);
                        LogUtils.i(rootJson.toString());
                        // A "Code" of "0" means Data is an array of objects, each giving one tag
                        // in lableDesc; any other code means Data holds a message that is shown as
                        // a toast.
                        String status = rootJson.getString("Code");
                        if ("0".equals(status))// 返回成功
                        {
                            JSONArray datas = rootJson.getJSONArray("Data");
                            // The list is replaced only when the code is "0"; on an error code it
                            // keeps its earlier entries.
                            tags.clear();
                            for (int i = 0; i < datas.length(); i++) {
                                JSONObject obj = datas.getJSONObject(i);
                                String tagContent = obj.getString("lableDesc");
                                tags.add(tagContent);
                            }
                        } else {
                            LogUtils.i(rootJson.toString());
                            ToastUtils.ToastLong(rootActivity,rootJson.getString("Data"));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Any exception while reading the response, such as a missing key or a
                        // body that is not JSON, ends here with the parse-error toast.
                        ToastUtils.ToastLong(rootActivity,getResources().getString(R.string.error_jsonparse));
                    } finally {
                        // Runs on every success-path outcome, so the flag is reset, the list
                        // redrawn and the indicator closed even after a parse error.
                        isLoading = false;
                        tagAdapter.notifyDataSetChanged();
                        if(dialogTool.isShowing()) {
                            dialogTool.dismiss();
                        }
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    // On a network failure the adapter is not refreshed and tags keep whatever
                    // they held.
                    ToastUtils.ToastLong(rootActivity,getResources().getString(R.string.error_networks_error));
                    isLoading = false;
                    if(dialogTool.isShowing()) {
                        dialogTool.dismiss();
                    }

                }
            });
        }
    }

    /**
     * 功能描述：页面初始化
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(this.rootActivity);
        // Inflated with attachToRoot true, so the layout's views become children of this
        // FrameLayout and findViewById below searches them.
        inflater.inflate(R.layout.tag_picker_view, this, true);
        this.rootView = (FrameLayout) this.rootActivity.findViewById(R.id.rootView);
        this.btnCancel = (TextView) this.findViewById(R.id.btnCancel);
        this.btnDone = (TextView) this.findViewById(R.id.btnDone);
        this.btnCancel.setOnClickListener(this);
        this.btnDone.setOnClickListener(this);
        this.editText = (EditText) this.findViewById(R.id.editText);
        this.listView = (ListView) this.findViewById(R.id.listView);
        this.listView.setOnItemClickListener(this);
        this.tagAdapter=new TagAdapter();
        this.listView.setAdapter(this.tagAdapter);
        // Starts GONE so isShowing is false until show makes it visible.
        this.setVisibility(View.GONE);
        // Fills its parent so the overlay covers all of rootView.
        LayoutParams layoutParams =new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        setLayoutParams(layoutParams);
        // This id is what onBackPressed uses to find a picker in the activity.
        this.setId(R.id.view_tag_picker_dlg);
    }

    public static HGTagPickerView showDlg(Activity activity,
                                          HGTagPickerViewListener listener) {
        // The constructor already starts the tag request, so the list fills in after the overlay
        // appears.
        HGTagPickerView dlg =new HGTagPickerView(activity);
        dlg.listener = listener;
        dlg.show();
        return dlg;
    }

    /**
     * 监听返回键
     */
    public boolean onBackPressed(Activity activity) {
        // Searches the activity, not this instance, so any picker can serve as the back-key hook;
        // true means the key was used to close a showing picker.
        HGTagPickerView dlg=(HGTagPickerView) activity.findViewById(R.id.view_tag_picker_dlg);
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * show and dismiss change visibility and parent together, so a visible picker is also attached
     * to rootView.
     */
    public boolean isShowing() {
        return this.getVisibility() == View.VISIBLE;
    }

    public void show() {
        // Without a parent check a second show would add the same view to rootView twice; here it
        // does nothing.
        if (this.getParent() == null) {
            this.rootView.addView(this);
            this.setVisibility(View.VISIBLE);
        }
    }

    public void dismiss() {
        // Calling dismiss on a picker that is already detached does nothing.
        if (this.getParent() != null) {
            this.setVisibility(View.GONE);
            this.rootView.removeView(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Consumes every touch so taps do not reach the views under the overlay.
        return true;
    }

    @Override
    public void onClick(View v) {
        // Dismisses before calling back, so the listener sees the picker closed on every path.
        this.dismiss();
        if (v.getId() == R.id.btnDone) // 确定，返回输入的标签内容
        {
            // Trimmed text; an empty field gives an empty string, not null.
            String content= this.editText.getText().toString().trim();
            this.listener.onTagPickerViewClicked(this, content, false);
        }
        else if (v.getId() == R.id.btnCancel) // 取消
        {
            this.listener.onTagPickerViewClicked(this, null, true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // position indexes tags directly, the same list getView draws from.
        String tagContent = this.tags.get(position);
        this.dismiss();
        this.listener.onTagPickerViewClicked(this, tagContent, false);
    }

    /**
     * 标签编辑适配器
     */
    class TagAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 when tags is null, so the list then shows no rows.
            return tags == null ? 0 : tags.size();
        }

        @Override
        public Object getItem(int position) {
            // onItemClick reads tags itself, so nothing here uses getItem or getItemId.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContentItemView view=null;
            // Reuses a recycled row when given one; the cast relies on every row coming from this
            // method.
            if (convertView == null) {
                view = new ContentItemView(getContext());
            }
            else {
                view =(ContentItemView) convertView;
            }
            String content=tags.get(position);
            view.setContent(content);
            return view;
        }

    }

    /**
     * 标签编辑内容视图
     */
    class ContentItemView extends FrameLayout {
        /** 标签内容 */
        public TextView contentView;

        /**
         * One list row, wrapping the TextView inflated from view_content_item.
         */
        public ContentItemView(Context context) {
            super(context);
            this.init(context);
        }

        private void init(Context context) {
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.view_content_item, this, true);
            this.contentView = (TextView) this.findViewById(R.id.content);
        }

        /**
         * 设置标签内容
         */
        public void setContent(String content) {
            // Empty or null text is not set, so the TextView keeps the text it already had.
            if (!TextUtils.isEmpty(content)) {
                this.contentView.setText(content);
            }
        }

        /**
         * 设置内容是否选中，如果选中则为黑色
         */
        public void setContentSelected(boolean selected) {
            // Selected text is black from resources; otherwise a fixed gray parsed from a hex
            // string.
            if (selected) {
                this.contentView.setTextColor(getResources().getColor(
                        R.color.black));
            }
            else {
                this.contentView.setTextColor(Color.parseColor("#7a7a7a"));
            }
        }
    }
}
