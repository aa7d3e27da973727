/*
 * Shows a set of KPI pie charts in a horizontally wrapping pager, with a monthly shipment,
 * container and TEU summary on every page. loadKPIData runs a KPITask that fetches a JSON object
 * off the main thread and then, on the main thread, rebuilds mKPIArr and mMonthModel and refreshes
 * the pager adapter. The adapter adds a duplicate page at each end so paging wraps around, and the
 * page-change listener maps those duplicates back to real pages. A local broadcast marks the data
 * dirty and reloads it either at once or later through checkDirty. The KPI list, month summary,
 * current page and dirty flag survive recreation through the saved-state bundle.
 */
package com.dalviria.apex.mainframe;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalviria.apex.ApexTrackingApplication;
import com.dalviria.apex.R;
import com.dalviria.apex.apexresult.ApexResultActivity;
import com.dalviria.apex.kpi.KPICell;
import com.dalviria.apex.kpi.KPIViewPager;
import com.dalviria.apex.kpi.PieChartView;
import com.dalviria.util.Network;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class KPIFragment extends Fragment implements KPICell.KPIListener{
    /**
     * Set by the person_mode broadcast and cleared when a load completes; while true, checkDirty
     * triggers a reload.
     */
    boolean bdirty = false;
    /**
     * Monthly summary parsed from the "month" array; a color keeps -1 when the response gives none
     * for that key.
     */
    private static class Month implements Serializable {
        String shipVal;
        int shipColor = -1;
        String containerVal;
        int containerColor = -1;
        String teuVal;
        int teuColor = -1;
    }


    /**
     * Reloads at once only if isActive(); otherwise bdirty stays set so a later checkDirty call
     * can reload.
     */
    class KPIBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.apex.broadcast.person_mode")){
                bdirty = true;
                if (isActive()){
                    loadKPIData();
                }
            }
        }

    }
    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it only receives broadcasts
     * while the view exists.
     */
    private KPIBroadcastReceiver mReceiver;
    public interface KPIPagerScrollListener{
        void KPIPagerDidScrollToPage(int index);
    }
    /**
     * Serializable so the whole list can be stored in the saved-state bundle under "KPIData"; also
     * Parcelable through CREATOR.
     */
    public static class KPIModel implements Serializable, Parcelable {

        public String name;
        public String module_name;
        public ArrayList<PieChartView.ChartItem> items;
        public int total;
        public KPIModel(){

        }

        public static final Creator<KPIModel> CREATOR = new Creator() {
            @Override
            public Object createFromParcel(Parcel source) {
                return new KPIModel(source);
            }

            @Override
            public Object[] newArray(int size) {
                return new KPIModel[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order (name, module_name, total, items) must match the read order in the
            // Parcel constructor, or fields are read into the wrong members.
            dest.writeString(this.name);
            dest.writeString(this.module_name);
            dest.writeInt(this.total);
            dest.writeList(this.items);
        }

        protected KPIModel(Parcel in) {
            this.name = in.readString();
            this.module_name = in.readString();
            this.total = in.readInt();
            this.items = new ArrayList<>();
            // The class loader of ChartItem is passed so readList can rebuild the chart items.
            in.readList(this.items,PieChartView.ChartItem.class.getClassLoader());
        }
    }
    /**
     * True only when the application reports the home screen active and the recent screen not
     * active.
     */
    protected boolean isActive(){
        ApexTrackingApplication app = ApexTrackingApplication.getInstance();
        if (app.homeactive && !ApexTrackingApplication.get_instance().recentactive){
            return  true;
        }
        else return false;
    }

    //KPIListener
    @Override
    public void KPIListTouched(boolean touched) {
        // Disabling pull-to-refresh while a cell's list is touched keeps vertical drags inside the
        // list from starting a refresh.
        mSwipeRefresh.setEnabled(!touched);
    }

    @Override
    public void KPIPieChartDidBeginClicked() {
        // While a pie slice is pressed, both pull-to-refresh and paging are locked so the press
        // gesture is not taken over; KPIPieChartDidEndClicked restores both.
        mSwipeRefresh.setEnabled(false);
        mKPIPager.setScrollEnable(false);
    }

    @Override
    public void KPIPieChartDidEndClicked() {
        mSwipeRefresh.setEnabled(true);
        mKPIPager.setScrollEnable(true);
    }

    @Override
    public void KPIPieChartClickedTitle(KPICell cell) {
    }

    @Override
    public void KPIPieChartClickedItem(KPICell cell, PieChartView.ChartItem item) {
        String ret = null;
        if (item != null){
            // For example, a title "Sea", a value of 12.7 and a percentage of 0.256 give "Sea 12
            // 25.60%"; a null item passes null to setSelection.
            ret = String.format("%s %d %.2f%%", item.title, ((int)item.value), item.getPercentage() * 100);
        }
        cell.setSelection(ret);
    }

    @Override
    public void KPICellDidDoubleClickItem(KPICell cell, int itemIndex, KPIModel model) {

        if (model == null) return;
        // itemIndex is an index into model.items and must be in range.
        PieChartView.ChartItem chartItem = model.items.get(itemIndex);
        String kpiName = model.name;
        String sector = chartItem.title;
        String modulename = model.module_name;
        if (kpiName == null){
            kpiName = "";
        }
        if (sector == null){
            sector = "";
        }
        if (modulename == null){
            modulename = "";
        }
        Bundle b = new Bundle();
        b.putBoolean("is_kpi",true);
        b.putString("name",kpiName);
        b.putString("sector",sector);
        b.putString("module_name",modulename);
        ApexResultActivity.startResultActivity(getActivity(),b);

    }

    // **********************************************************************
//     Life Cycle
// **********************************************************************
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {

        super.onDetach();
        if (mTask != null){
            // cancel(false) does not interrupt a running request; AsyncTask then calls onCancelled
            // instead of onPostExecute, so the result is not applied.
            mTask.cancel(false);
        }
        dismissProgressDialog();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null){
            bdirty = savedInstanceState.getBoolean("dirty");
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_kpi, container, false);
        // self is the listener handed to every cell the adapter creates.
        mContext = getContext();
        self = this;
        if (savedInstanceState != null){
            bdirty = savedInstanceState.getBoolean("dirty");
            currentKPI = savedInstanceState.getInt("currentKPI");
            // Restored data lets the pager show again without a network load; totalKPI is
            // recomputed from the restored list.
            mKPIArr = (ArrayList<KPIModel>) savedInstanceState.getSerializable("KPIData");
            mMonthModel = (Month)savedInstanceState.getSerializable("KPIMonth");
            if (mKPIArr != null){
                totalKPI = mKPIArr.size();
            }
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter intentFilter = new IntentFilter("com.apex.broadcast.person_mode");
        mReceiver = new KPIBroadcastReceiver();
        localBroadcastManager.registerReceiver(mReceiver,intentFilter);

        mLoadIndicator = view.findViewById(R.id.loadKPI_indicator);
        mSwipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.kpi_swipe_refresh);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadKPIData();
            }
        });
        mKPIPager = mSwipeRefresh.findViewById(R.id.kpi_pager);
        mAdapter = new KPIPagerAdapter();
        mKPIPager.setAdapter(mAdapter);
        mKPIPager.setScrollEnable(true);
        mKPIPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // currentKPI keeps the raw adapter position, including the duplicate edge pages 0
                // and totalKPI+1.
                currentKPI = position;

                // map the wrap-around pages back to real page numbers
                if (position == 0){
                    // With 3 KPIs the pages are 0 to 4: page 0 maps to 3, page 4 maps to 1, and
                    // pages 1 to 3 pass unchanged, so the listener gets a 1-based KPI number.
                    position = totalKPI;
                }
                else if (position == (totalKPI + 1)){
                    position = 1;
                }

                if (mScrollListener != null){
                    ((HomeFragment)mScrollListener).KPIPagerDidScrollToPage(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // once idle, jump from the duplicate edge pages to the real ones
                if (state == ViewPager.SCROLL_STATE_IDLE){
                    // Jumping without animation only once scrolling is idle swaps a duplicate edge
                    // page for the real page it copies: the last page (count-1) goes to page 1 and
                    // page 0 goes to count-2.
                    if (currentKPI == (mKPIPager.getAdapter().getCount() - 1)){
                        mKPIPager.setCurrentItem(1,false);
                    }
                    else if (currentKPI == 0){
                        mKPIPager.setCurrentItem(mKPIPager.getAdapter().getCount()-2, false);
                    }
                }
            }
        });
        mSwipeRefresh.setEnabled(true);
        // With data, the saved page is shown; with none, a load starts, so a first creation with
        // the empty initial list always fetches.
        if (mKPIArr != null && mKPIArr.size() > 0){
            mKPIPager.setCurrentItem(currentKPI,false);
        }
        if (mKPIArr == null || mKPIArr.size() == 0){
            loadKPIData();
        }

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Keys here must match those read back in onCreateView and onViewStateRestored.
        if (mKPIArr != null){
            outState.putSerializable("KPIData",mKPIArr);
        }
        if (mMonthModel != null){
            outState.putSerializable("KPIMonth", mMonthModel);
        }
        outState.putInt("currentKPI",currentKPI);
        outState.putBoolean("dirty",bdirty);
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        // Pairs with the registration in onCreateView.
        localBroadcastManager.unregisterReceiver(mReceiver);
        super.onDestroyView();

    }

    /**
     * Lets the host run a reload that the broadcast deferred while the fragment was not active.
     */
    public void checkDirty(){
        if (bdirty){
            loadKPIData();
        }
    }

    // **********************************************************************
//     Inner Classes
// **********************************************************************


    public class KPIPagerAdapter extends PagerAdapter{

        /**
         * Cells removed in destroyItem are kept here and reused by instantiateItem instead of
         * inflating new ones.
         */
        ArrayList<KPICell> mReusePool = new ArrayList<KPICell>();
        public KPIPagerAdapter(){
            super();

        }
        @Override
        public int getCount() {
            // Returns 0 for no data, so no wrap pages exist; otherwise two extra pages, for
            // example 3 KPIs give 5 pages.
            if (mKPIArr == null || mKPIArr.size() == 0){
                return 0;
            }
            // one extra page on each side for wrap-around scrolling
            return mKPIArr.size() + 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            KPICell view;
            if (mReusePool.isEmpty()){
                view = (KPICell)LayoutInflater.from(mContext).inflate(R.layout.kpi_cell,null);
                view.init();
            }
            else {
                view = mReusePool.get(0);
                mReusePool.remove(view);
            }

            // Maps a page to a KPI: with 3 KPIs, page 0 shows index 2 (the last), page 4 shows
            // index 0 (the first), and page 2 shows index 1.
            int index = 0;
            if (position == 0){
                index = mKPIArr.size();
                --index;
            }
            else if (position == mKPIArr.size()+1){
                index = 0;
            }
            else {
                index = position - 1;
            }
            KPIModel model = mKPIArr.get(index);
            view.setKPIModel(model);
            // The same month summary is applied to every cell when one has been parsed.
            if (mMonthModel != null){
                view.setMonthShipment(mMonthModel.shipVal, mMonthModel.shipColor);
                view.setMonthContainer(mMonthModel.containerVal, mMonthModel.containerColor);
                view.setMonthTeu(mMonthModel.teuVal, mMonthModel.teuColor);
            }
            container.addView(view);
            view.setListener(self);

            return view;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged destroy and recreate every page,
            // so cells pick up the new models after a reload.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            KPICell view = (KPICell) object;
            // Clearing the listener before pooling keeps a detached cell from calling back into
            // the fragment.
            view.setListener(null);
            container.removeView(view);
            mReusePool.add(view);
        }
    }
    private class KPITask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // loading makes loadKPIData ignore further calls until this task ends.
            loading = true;
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(Object kpiData) {
            super.onPostExecute((JSONObject)kpiData);
            if (mLoadIndicator.getVisibility() == View.VISIBLE){
                mLoadIndicator.setVisibility(View.GONE);
            }
            if (mSwipeRefresh.isRefreshing()){
                mSwipeRefresh.setRefreshing(false);
            }
            dismissProgressDialog();

            // Reads the mData field, which doInBackground set to the same object it returned; when
            // it is null no data changes, but the flags below are still reset.
            if (mData != null){
                JSONArray monthArr = mData.optJSONArray("month");

                if (monthArr != null){

                    Month monthModel = new Month();
                    for (int i = 0; i < monthArr.length(); i++){
                        JSONObject dict = monthArr.optJSONObject(i);
                        if (dict != null){
                            String key = dict.optString("key");
                            String val = dict.optString("val");
                            // optString with a null fallback yields null when "color" is absent;
                            // "0x" is turned into "#" for Color.parseColor, so "0xFF0000" becomes
                            // "#FF0000", and a value parseColor cannot read throws.
                            String col = dict.optString("color", null);

                            // Keys other than Shipment, Container and TEU are ignored.
                            if (key != null){
                                if (key.equals("Shipment")){
                                    monthModel.shipVal = val;
                                    if (col != null){
                                        monthModel.shipColor = Color.parseColor(col.replace("0x", "#"));
                                    }
                                }
                                else if (key.equals("Container")){
                                    monthModel.containerVal = val;
                                    if (col != null){
                                        monthModel.containerColor = Color.parseColor(col.replace("0x", "#"));
                                    }
                                }
                                else if (key.equals("TEU")){
                                    monthModel.teuVal = val;
                                    if (col != null){
                                        monthModel.teuColor = Color.parseColor(col.replace("0x", "#"));
                                    }
                                }
                            }
                        }
                    }
                    // The month model is replaced only when the response has a "month" array; a
                    // key missing from it leaves that value null and its color -1.
                    mMonthModel = monthModel;
                }


                JSONArray KPIArr = mData.optJSONArray("KPI");
                if (KPIArr != null){
                    // The list is cleared and refilled in place; if "KPI" is absent the previous
                    // list stays.
                    if (mKPIArr == null){
                        mKPIArr = new ArrayList<>();
                    }
                    mKPIArr.clear();
                    for (int i = 0; i < KPIArr.length(); i++){
                        JSONObject kpi = KPIArr.optJSONObject(i);
                        if (kpi != null){
                            KPIModel kpiModel = new KPIModel();
                            ArrayList<PieChartView.ChartItem> items = new ArrayList<>();
                            JSONArray arr_val = kpi.optJSONArray("arr_val");
                            if (arr_val != null){
                                for (int j = 0; j < arr_val.length(); j++){
                                    JSONObject obj = arr_val.optJSONObject(j);
                                    if (obj != null){
                                        PieChartView.ChartItem item = new PieChartView.ChartItem();
                                        // A_val is parsed as an integer string, so a missing or
                                        // non-numeric value throws NumberFormatException.
                                        item.value = Integer.valueOf(obj.optString("A_val"));
                                        item.title = obj.optString("full_title");
                                        String col = obj.optString("color", null);
                                        if (col != null){
                                            item.color = Color.parseColor(col.replace("0x","#"));
                                        }
                                        item.display = obj.optBoolean("display");
                                        item.shortTitle = obj.optString("title");
                                        items.add(item);
                                    }
                                }
                            }
                            kpiModel.name = kpi.optString("name");
                            kpiModel.total = kpi.optInt("total");
                            kpiModel.module_name = kpi.optString("module_name");
                            kpiModel.items = items;
                            mKPIArr.add(kpiModel);
                        }
                    }
                    // totalKPI drives the page mapping and the title counter.
                    totalKPI = mKPIArr.size();
                }
                mAdapter.notifyDataSetChanged();
                if (mKPIArr != null && mKPIArr.size() > 0){
                    // Returns to the page shown before the reload, using the raw adapter position
                    // in currentKPI.
                    mKPIPager.setCurrentItem(currentKPI,false);
                }
            }
            loading = false;
            // Clearing bdirty here means any completed load, even one with no data, satisfies a
            // pending person_mode refresh.
            bdirty = false;
            mTask = null;
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancellation, so only the loading state and
            // dialog are reset and bdirty stays as it was.
            super.onCancelled();
            loading = false;
            dismissProgressDialog();
            mTask = null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a background thread; the result is kept in mData and read on the main thread
            // in onPostExecute.
            mData = Network.request_KPI();
            return mData;
        }
    }

    private boolean loading = false;
    /**
     * Starts at 1, the first real page, because page 0 is the wrap-around copy of the last KPI.
     */
    private int currentKPI = 1;
    private int totalKPI = 0;
    private KPIPagerScrollListener mScrollListener;
    Context mContext;
    ProgressBar mLoadIndicator;
    SwipeRefreshLayout mSwipeRefresh;
    KPIViewPager mKPIPager;
    KPIPagerAdapter mAdapter;
    ArrayList<KPIModel> mKPIArr = new ArrayList<>();
    JSONObject mData;
    Month mMonthModel;
    private ProgressDialog mProgressDialog;

    private KPITask mTask;
    private KPIFragment self;
    public void setKPIScrollListener(KPIPagerScrollListener listener){
        mScrollListener = listener;
    }

    /**
     * The dialog is created once, not cancelable by the user, and reused; without a context
     * nothing is shown.
     */
    public void showProgressDialog() {
        if (mProgressDialog == null) {
            if (getContext() == null) {
                return;
            }
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");
        }
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public void showTitle(Context c,boolean show){
        if (c == null){
            return;
        }
        // The context must be a RootActivity; without an action bar the title is left unchanged.
        if (((RootActivity)c).getSupportActionBar() == null){
            return;
        }
            if (show){
                if (totalKPI > 0){
                    int index = mKPIArr.size();
                    // Turns the raw page into a 1-based counter: with 3 KPIs, page 3 and the wrap
                    // page 0 give 0 and so show "3/3", and the wrap page 4 gives 1 and shows
                    // "1/3".
                    if (currentKPI % mKPIArr.size() == 0){
                        index = mKPIArr.size();
                    }else {
                        index = currentKPI % mKPIArr.size();
                    }
                    ((Activity)c).setTitle(index+"/"+totalKPI);
                }
                else {
                    ((Activity)c).setTitle(null);
                }

            }
            else {
                ((Activity)c).setTitle(null);
            }

    }
    private void loadKPIData() {
        // A call while a task is running is dropped rather than queued, so the reload asks from
        // the broadcast, swipe and checkDirty can merge into one.
        if (loading) {
            return;
        }
        mTask = new KPITask();
        mTask.execute();

    }

}
