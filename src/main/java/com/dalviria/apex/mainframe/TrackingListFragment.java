/*
 * Base list fragment that shows tracking records from a TrackingListSearchResult in rounded cells,
 * with a ship map above the list when the instance is a RecentFragment. onCreateView builds the
 * whole layout in code: a map with weight 1 over a table frame with weight 2, which holds a
 * refresh button, an empty text view and a swipe-refresh list, plus a centred spinner over
 * everything. onActivityCreated then binds the adapter to the current search result. Loading is
 * left to subclasses through requestData. The swipe gesture, the refresh button, a local
 * broadcast, checkDirty and a state restore with an empty result all call it. The search result,
 * the dirty flag and the map zoom state go into the saved-state bundle and are read back from it.
 */
package com.dalviria.apex.mainframe;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalviria.apex.R;
import com.dalviria.apex.result.PullRefreshListView;
import com.dalviria.apex.shipmap.ShipMap;
import com.dalviria.util.commonUtil;

public class TrackingListFragment extends ListFragment implements View.OnClickListener, ShipMap.ShipMapListener {

    /**
     * Multiplies by screen density and adds 0.5 before truncating, which rounds positive results
     * to the nearest pixel. For example, 5 dp at density 2.75 gives 13.75 + 0.5 = 14.25, so 14
     * pixels.
     */
    static public int dp2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dp * scale + (float)0.5);
    }

    /**
     * Handles the "com.apex.broadcast.person_mode" local broadcast. It scrolls back to the first
     * row when there is any data, marks the list dirty, and reloads at once only if isActive
     * allows it.
     */
    class TrackingBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (searchresult.get_count() > 0) {
                 mPullRefreshListView.setSelection(0);
            }
            bdirty = true;

            if (isActive()) {
                requestData();
            }
        }
    }

    /**
     * Subclasses can return false to stop the broadcast receiver and the state restore from
     * loading immediately; the dirty flag still records that a reload is due.
     */
    protected boolean isActive() {return true;};

    Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept for showAlert and for the dp conversion in shipMapTryToZoomIn, both of which need a
        // context outside the view-building path.
        mContext = context;
    }

    /**
     * getItem returns null and getItemId returns 0, so rows are identified only by the position
     * stored as each view's tag.
     */
    private class TrackingAdapter extends BaseAdapter {

        private TrackingListSearchResult result;
        private LayoutInflater mInflater;

        public TrackingAdapter(TrackingListSearchResult result, Context context) {
            this.result = result;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return result.get_count();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView when given. The entry's title, date, description, po_no, detail, port
         * and transport_stage values are each turned into text with toString, so a missing or null
         * key throws. The "icon" value must be an Integer drawable resource id.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = mInflater.inflate(R.layout.tracking_list_cell, null);
            }

            View content = view.findViewById(R.id.cell_content_view);

            if (content != null) {
                // mSelectedIndex of -1 matches no row, so every cell gets the plain background.
                if (mSelectedIndex == position) {
                    content.setBackground(getResources().getDrawable(R.drawable.list_corner_round_selected_bg));
                } else {
                    content.setBackground(getResources().getDrawable(R.drawable.list_corner_round_bg));
                }
            }

            TextView tv_title = view.findViewById(R.id.tv_title);
            tv_title.setText(result.datalist.get(position).get("title").toString());

            TextView tv_time = view.findViewById(R.id.tv_time);
            tv_time.setText(result.datalist.get(position).get("date").toString());

            TextView tv_description = view.findViewById(R.id.tv_description);
            tv_description.setText(result.datalist.get(position).get("description").toString());

            TextView tv_po = view.findViewById(R.id.tv_po);
            tv_po.setText("PO#: " + result.datalist.get(position).get("po_no").toString());

            TextView tv_detail = view.findViewById(R.id.tv_detail);
            tv_detail.setText(result.datalist.get(position).get("detail").toString());

            TextView tv_port = view.findViewById(R.id.tv_port);
            tv_port.setText(result.datalist.get(position).get("port").toString());

            TrackingImageView iv_status = view.findViewById(R.id.iv_status);
            iv_status.setImageResource((Integer)result.datalist.get(position).get("icon"));

            // Only RecentFragment shows the selection circle. Other subclasses reset it
            // explicitly, because a recycled view may still carry the circle from an earlier row.
            if (self instanceof  RecentFragment) {
                iv_status.setSelected(mSelectedIndex == position);
            } else {
                iv_status.setSelected(false);
            }

            // The icon's tag holds the row position, so onClick can tell which row's icon was
            // tapped.
            iv_status.setOnClickListener(self);
            iv_status.setTag(position);

            // Transport stage
            View transport_stage = view.findViewById(R.id.v_transport_stage);
            String stage = result.datalist.get(position).get("transport_stage").toString();

            // An empty stage counts as 0. Non-numeric text makes Integer.valueOf throw
            // NumberFormatException, and numbers outside 0 to 3 fall to the stage-0 background.
            if (TextUtils.isEmpty(stage)) {
                stage = "0";
            }

            switch (Integer.valueOf(stage)) {
                case 0:
                    transport_stage.setBackground(this.mInflater.getContext().getResources().getDrawable(R.drawable.list_corner_transport_stage_bg_0));
                    break;
                case 1:
                    transport_stage.setBackground(this.mInflater.getContext().getResources().getDrawable(R.drawable.list_corner_transport_stage_bg_1));
                    break;
                case 2:
                    transport_stage.setBackground(this.mInflater.getContext().getResources().getDrawable(R.drawable.list_corner_transport_stage_bg_2));
                    break;
                case 3:
                    transport_stage.setBackground(this.mInflater.getContext().getResources().getDrawable(R.drawable.list_corner_transport_stage_bg_3));
                    break;
                default:
                    transport_stage.setBackground(this.mInflater.getContext().getResources().getDrawable(R.drawable.list_corner_transport_stage_bg_0));
                    break;
            }

            // getCellForPosition finds the row through this tag, which is the adapter position
            // rather than the list position, so any header row is not counted.
            view.setTag(position);

            return view;
        }
    }

    /**
     * Returns silently before attach, while the fragment is not marked visible to the user, or for
     * a null or empty message.
     */
    public void showAlert(String message) {

        if (mContext == null)
            return;

        if (getUserVisibleHint() == false)
            return;

        if (message == null || message.isEmpty()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(message);
        builder.show();
    }

    //修改某选项后，在该界面激活，需要调用此方法
    public  void checkDirty() {
        // Reloads only when the receiver or a restore set the flag; this class never sets it back
        // to false.
        if (bdirty) {
            requestData();
        }
    }
    boolean bdirty = false;

    /**
     * The adapter reads this same object, so whatever requestData puts into it appears after the
     * adapter is notified.
     */
    TrackingListSearchResult searchresult = new TrackingListSearchResult();

    public TrackingListFragment(){
        super();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mapZoomIn is saved alongside the data so onCreateView can reapply the map's zoom after
        // recreation.
        outState.putSerializable("searchresult", searchresult);
        outState.putBoolean("dirty", bdirty);
        outState.putBoolean("mapZoomIn", mMapZoomIn);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The refresh button is shown only when the restored list is empty. A load is then started
        // if the restored count is zero and the fragment is active.
        if (savedInstanceState != null) {
            // Restore the saved search result.
                searchresult = (TrackingListSearchResult)savedInstanceState.getSerializable("searchresult");
                bdirty = savedInstanceState.getBoolean("dirty");
                if (searchresult.datalist.size() == 0) {
                    showRefreshButton(true);
                } else {
                    showRefreshButton(false);
                }
            if (searchresult.get_count() == 0) {
                if (isActive())
                    requestData();
            }
        }

        // Created after the restore above, so the adapter wraps whichever result object
        // searchresult holds at this point.
        adapter = new TrackingAdapter(searchresult,this.getActivity());

        // The header is added before setListAdapter; any header takes list position 0 and shifts
        // every data row down by one.
        View header = initHeaderView();
        if (header != null)
            getListView().addHeaderView(header);

        setListAdapter(adapter);

        getListView().setDivider(getResources().getDrawable(R.drawable.list_div));
        // The gap between cells is 8.75 dp, converted to pixels for the current screen.
        int pixels = commonUtil.dp2px(getActivity(),8.75f);
        getListView().setDividerHeight(pixels);
        getListView().setBackgroundColor(getResources().getColor(R.color.table_bg));
    }

    /**
     * Resized by shipMapTryToZoomIn to give the map more or less of the screen height.
     */
    private FrameLayout mShipTable;

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
    /**
     * The dialog is created once, cannot be cancelled by the user, and is reused on later calls.
     * Nothing is shown when there is no context yet.
     */
    public void showProgressDialog(){
        if (mProgressDialog == null) {
            if (getContext() == null)
                return;
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");
        }
        mProgressDialog.show();
    }

    private TrackingBroadcastReceiver mReceiver;
    private ShipMap mShipMap;
    private ProgressDialog mProgressDialog;
    private ProgressBar mProgressLayout;
    /**
     * Set by shipMapTryToZoomIn, saved in onSaveInstanceState, and reapplied to the map in
     * onCreateView.
     */
    private boolean mMapZoomIn = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context context = getContext();

        FrameLayout rootLayout = new FrameLayout(context);

        // Registered on each view creation in place of the one an earlier view registered, and
        // unregistered in onDestroy.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getContext());
        // A view may be created more than once during the fragment's life, so the earlier receiver
        // is removed first to avoid two receivers handling each broadcast.
        if (mReceiver != null)
            bm.unregisterReceiver(mReceiver);
        mReceiver = new TrackingBroadcastReceiver();
        IntentFilter filter = new IntentFilter("com.apex.broadcast.person_mode");
        bm.registerReceiver(mReceiver, filter);

        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.parseColor("#EFEFF4"));

        // 地图
        if (self instanceof RecentFragment) {
            // The map has weight 1 against the table's weight 2, so it gets one third of the
            // column height when not zoomed.
            mShipMap = new ShipMap(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1.0f);
            layoutParams.setMargins(dp2px(context, 5), dp2px(context, 2), dp2px(context, 5), dp2px(context, 2));
            linearLayout.addView(mShipMap, layoutParams);
            mShipMap.setBackgroundColor(Color.parseColor("#EFEFF4"));

            // 设置显示参数
            if (mShipMap != null) {
                mShipMap.setShowCurrent(true);
                mShipMap.setShowDestination(true);
                mShipMap.setShowOrigin(true);

                mShipMap.setShowPor(true);
                mShipMap.setShowPoe(true);

                mShipMap.setShowPod(true);
                mShipMap.setShowPol(true);

                // 设置监听
                mShipMap.setShipMapListener(self);
            }
        }

        // ids match ListFragment's internal list container and empty view ids
        mShipTable = new FrameLayout(context);
        mShipTable.setId(0x00ff0003);

        TextView tv = new TextView(context);
        tv.setId(0x00ff0001);
        tv.setGravity(Gravity.CENTER);

        Button btn = new Button(getContext());
        // showRefreshButton finds the button by this id.
        btn.setId(0x00ff0010);
        btn.setBackgroundResource(R.drawable.btn_bg);
        btn.setPadding(15, 0, 15, 0);
        // The button reloads when tapped. It starts invisible and is shown by showRefreshButton
        // when a result comes back empty.
        btn.setText("No Record found.");

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestData();
            }
        });

        btn.setVisibility(View.INVISIBLE);

        FrameLayout.LayoutParams btnlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        btnlp.gravity = Gravity.CENTER;
        mShipTable.addView(btn,btnlp);
        // In a FrameLayout, children added later draw over earlier ones. So the swipe list added
        // next covers the text view, which in turn covers the button.
        mShipTable.addView(tv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mSwipeRefresh = new SwipeRefreshLayout(context);

        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestData();
            }
        });

        mPullRefreshListView = new PullRefreshListView(context);
        // ListFragment looks up its list by android.R.id.list, so this id makes the view the one
        // getListView returns.
        mPullRefreshListView.setId(android.R.id.list);
        mPullRefreshListView.setDrawSelectorOnTop(false);
        mPullRefreshListView.setBackgroundColor(Color.parseColor("#EFEFF4"));
        // A pull-down gesture on this list fires the refresh listener above, which calls
        // requestData.
        mSwipeRefresh.addView(mPullRefreshListView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));

        mShipTable.addView(mSwipeRefresh, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Weight 2 against the map's weight 1 when not zoomed. shipMapTryToZoomIn swaps this for a
        // fixed height and back again.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                2.0f);
        linearLayout.addView(mShipTable, layoutParams);

        rootLayout.addView(linearLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // ProgressBar
        mProgressLayout = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        mProgressLayout.setVisibility(View.GONE);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER;
        rootLayout.addView(mProgressLayout,flp);

        // Only the map's own zoom is restored here; the table keeps the weight-2 layout set above.
        if (savedInstanceState != null) {
            mMapZoomIn = savedInstanceState.getBoolean("mapZoomIn");
        }
        if (mShipMap != null) {
            mShipMap.setZoomIn(mMapZoomIn);
        }

        return rootLayout;
    }

    SwipeRefreshLayout mSwipeRefresh;
    protected PullRefreshListView mPullRefreshListView;
    protected View refresh_footer;

    /**
     * Hook for subclasses to load data; the swipe listener, the refresh button, the broadcast
     * receiver, checkDirty and the restore paths all call it.
     */
    protected void requestData() {
    }

    /**
     * Does nothing once the view is gone, as when a load ends after its page was left.
     */
    protected void showRefreshButton(boolean bshow) {
        if (getView() == null)
            return;
        // Finds the button by the id given in onCreateView.
        Button btn = (Button)getView().findViewById(0x00ff0010);

        if (bshow && btn != null) {
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Returns null for rows that are scrolled off screen, and for every row once the view is gone.
     */
    public View getCellForPosition(int position) {
        // Searches the list's children by the adapter position stored as each row's tag in
        // getView.
        if (getView() == null)
            return null;
        return this.getListView().findViewWithTag(position);
    }

    /**
     * Lets the inner adapter and anonymous classes refer to the fragment and test its subclass
     * with instanceof.
     */
    public TrackingListFragment self = this;
    protected BaseAdapter adapter;
    protected View initHeaderView() {
        return null;
    }

    /**
     * Index of the highlighted row in adapter positions; -1 means none, and getView compares it
     * with each row's position.
     */
    public int mSelectedIndex = -1;

    /**
     * Receives taps on the status icons, whose tag holds the row position; this base class does
     * nothing with them.
     */
    @Override
    public void onClick(View v) {

    }

    public ShipMap  getShipMap() {
        return mShipMap;
    }

    /**
     * When zooming in, the table gets a fixed 96 dp height (288 pixels at density 3) and the map's
     * weight lets it take the remaining space. When zooming out, the 1 to 2 weight split returns.
     */
    @Override
    public void shipMapTryToZoomIn(ShipMap map, boolean zoomIn) {

        if (zoomIn) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp2px(mContext, 96));
            mShipTable.setLayoutParams(layoutParams);
        } else {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    2.0f);
            mShipTable.setLayoutParams(layoutParams);
        }

        // Remembered so a saved state brings the map back at the same zoom.
        mMapZoomIn = zoomIn;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    /**
     * Does nothing before onCreateView has built the spinner.
     */
    public void showProgress(boolean show) {
        if (mProgressLayout == null)
            return;

        if (show) {

            mProgressLayout.setVisibility(View.VISIBLE);
        } else {
            mProgressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // The receiver and map live until the fragment itself is destroyed, not just its view.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this.getContext());
        bm.unregisterReceiver(mReceiver);

        if (mShipMap != null) {
            mShipMap.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Reads the saved result and flag again after the view is restored, without touching the
        // refresh button. If the restored count is zero and the fragment is active, it asks for
        // data.
        if (savedInstanceState != null) {
            // Restore the saved search result.
            searchresult = (TrackingListSearchResult)savedInstanceState.getSerializable("searchresult");
            bdirty = savedInstanceState.getBoolean("dirty");


            if (searchresult.get_count() == 0) {
                if (isActive())
                    requestData();
            }
        }
    }

    boolean isLoading = false;
}
