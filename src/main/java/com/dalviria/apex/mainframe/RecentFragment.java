/*
 * Loads the recent-container list over the network into the inherited tracking list, keeps one row
 * highlighted, and mirrors that row on the ship map. onActivityCreated calls requestData only when
 * the list is empty, and requestData starts a RecentTask. The task's callbacks set and clear
 * isLoading, refill searchresult, refresh the adapter and select row 0. mTask and isLoading are
 * shared with the task so that only one load runs at a time and onDetach can cancel a running one.
 */
package com.dalviria.apex.mainframe;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.dalviria.apex.ApexTrackingApplication;
import com.dalviria.apex.R;
import com.dalviria.apex.shipmap.ShipMap;
import com.dalviria.util.Network;
import com.dalviria.util.dbUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentFragment extends TrackingListFragment {
    /**
     * Running load, or null; both onPostExecute and onCancelled clear it, so onDetach only cancels
     * a live task.
     */
    private RecentTask mTask;
    private JSONObject mJson;

    public RecentFragment() {
    }

    protected View initHeaderView() {
        return  LayoutInflater.from(getActivity()).
                inflate(R.layout.home_listheader, null);
    }

    /**
     * True only while both application flags are set; RootActivity clears recentactive on logout
     * and sets homeactive when the logged-in home page is shown.
     */
    protected boolean isActive()
    {
        return ApexTrackingApplication.getInstance().homeactive &&
                ApexTrackingApplication.getInstance().recentactive;
    }

    protected void requestData()
    {
        // A request made while one is loading is dropped, and the pull-to-refresh spinner is
        // stopped so the gesture does not leave it spinning.
        if (isLoading) {
            if (mSwipeRefresh.isRefreshing())
                mSwipeRefresh.setRefreshing(false);
            return;
        }

        // Each load needs a new task object, because an AsyncTask instance can be executed only
        // once.
        mTask = new RecentTask();
        mTask.execute();
    }

    private class RecentTask extends AsyncTask<Void, Void, JSONObject>
    {
        @Override
        protected JSONObject doInBackground(Void... params) {
            return Network.request_home();
        }

        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
            showProgressDialog();
        }

        /**
         * Runs on the UI thread; every path ends by clearing isLoading and mTask so the next
         * requestData can start a task.
         */
        protected void onPostExecute(JSONObject json) {
            showProgress(false);
            if (mSwipeRefresh.isRefreshing())
                mSwipeRefresh.setRefreshing(false);
            if (json != null) {
                mJson = json;
                if (mJson != null) {
                    try {
                        // A result of 2 marks success; any other value is shown to the user
                        // through the server's err_msg text.
                        if (json.getInt("result") == 2) {
                            searchresult.clear();
                            JSONArray jarray = json.getJSONArray("container_list");
                            int count = jarray.length();
                            // The rows replace the old ones, which were cleared just above; an
                            // empty container_list calls showRefreshButton(true) instead of hiding
                            // it.
                            searchresult.add_records(jarray.toString());
                            adapter.notifyDataSetChanged();
                            if (count == 0)
                                showRefreshButton(true);
                            else
                                showRefreshButton(false);
                            setSelectedPosition(0);
                        } else {
                            String msg = json.getString("err_msg");
                            showAlert(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showAlert("Sorry,there is some wrong");
                    }
                }
                // Cleared whenever a response arrived, even one carrying an error code, but not
                // when the request returned null.
                bdirty = false;
            }else {
                showAlert("Sorry,there is some wrong");
            }
            isLoading = false;
            dismissProgressDialog();
            mTask = null;
        }

        /**
         * After onDetach cancels the task, this runs instead of onPostExecute, so the loading
         * state must be reset here too.
         */
        protected void onCancelled() {
            super.onCancelled();
            isLoading = false;
            dismissProgressDialog();
            mTask = null;
        }
    }

    /**
     * A saved selection index is reapplied, and data is fetched only while the result list is
     * empty, so a list that already has rows is not reloaded.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            mSelectedIndex = savedInstanceState.getInt("selectIndex");
            setSelectedPosition(mSelectedIndex);
        }

        if (searchresult.get_count() == 0)
            requestData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectIndex", mSelectedIndex);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // skip the list header row
        position--;
        // For example, a tap on list position 3 reads datalist entry 2; a tap on the header gives
        // -1 and is ignored.
        if (position < 0) return;
        setSelectedPosition(position);
        String cri = (String)searchresult.datalist.get(position).get("hbol");

        String serial_no = (String)searchresult.datalist.get(position).get("serial_no");
        // An empty or missing serial number is replaced by the literal "dumb", so the _id extra is
        // never empty.
        if ( TextUtils.isEmpty(serial_no) ) {
            serial_no = "dumb" ;
        }

        Intent intent = new Intent();
        intent.setClass(getContext(), NewDetailActivity.class);
        intent.putExtra("action0", "Tracking");
        intent.putExtra("function_name", "Cargo Tracking");
        intent.putExtra("cargo_criterion", cri);
        intent.putExtra("actions_count", 1);
        intent.putExtra("_id", serial_no);
        intent.putExtra("criterion_type", 0);
        dbUtil.savehistory("h_bol", cri);
        startActivity(intent);
    }

    /**
     * The clicked view carries its row position as an Integer tag; clicking the row that is
     * already selected does nothing.
     */
    public void onClick(View v) {
        Integer position = (Integer)v.getTag();
        if (mSelectedIndex == position)
            return;
        setSelectedPosition(position);
    }

    /**
     * Moves the highlight from mSelectedIndex to index, then points the ship map at that row's
     * locations. When no cell is returned for a position, only the index and the map change.
     */
    private void setSelectedPosition(int index)
    {
        if (mSelectedIndex >= 0)
        {
            View vCell = getCellForPosition(mSelectedIndex);
            if (vCell != null)
            {
                View vContentView = vCell.findViewById(R.id.cell_content_view);
                if (vContentView != null)
                    vContentView.setBackground(getResources().getDrawable(R.drawable.list_corner_round_bg));
                TrackingImageView iv = vCell.findViewById(R.id.iv_status);
                iv.setSelected(false);
            }
        }
        mSelectedIndex = index;
        View vCell = getCellForPosition(mSelectedIndex);
        if (vCell != null)
        {
            View vContentView = vCell.findViewById(R.id.cell_content_view);
            if (vContentView != null)
                vContentView.setBackground(getResources().getDrawable(R.drawable.list_corner_round_selected_bg));
            TrackingImageView iv = vCell.findViewById(R.id.iv_status);
            iv.setSelected(true);
        }

        if (searchresult.datalist.size() == 0) return;
        Map<String, Object> item = searchresult.datalist.get(index);
        if (item != null) {
            JSONObject location = (JSONObject)item.get("locations");
            ShipMap map = getShipMap();
            if (map != null){
                // Annotation field: "pod" when location_eta is true, otherwise "pol" when
                // location_etd is true, otherwise an empty string.
                boolean bShipIn = (Boolean)item.get("location_eta");
                String field = "";
                if (bShipIn)
                    field = "pod";
                else if ((Boolean)item.get("location_etd"))
                    field = "pol";
                map.showShipAnnotation(location, field);
            }
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // cancel(false) does not interrupt doInBackground; it only makes the task finish through
        // onCancelled instead of onPostExecute.
        if (mTask != null)
            mTask.cancel(false);
        dismissProgressDialog();
    }
}
