/*
 * Shows the user's tracking history as a paged list and opens a detail screen for a tapped entry.
 * loadContent picks an offset and starts a HistoryTask, which requests ten records from that
 * offset and then, on the main thread, either replaces or appends them to the inherited
 * searchresult and refreshes the adapter. The isLoading flag and the mTask reference are set in
 * onPreExecute and cleared on every finishing path, so a second request cannot start while one is
 * running. Reaching footer state 2 requests the next page, and requestData reloads from the first
 * record.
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
import com.dalviria.apex.result.PullRefreshListView;
import com.dalviria.util.Network;
import com.dalviria.util.dbUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment  extends TrackingListFragment {


    /**
     * bdirty starts true and is set false only after a successful option-0 load in HistoryTask.
     */
    public HistoryFragment() {
        bdirty = true;
    }

    /**
     * Holds the running request, or null when none is running; onDetach cancels it.
     */
    private HistoryTask mTask;

    protected View initHeaderView(){
        return LayoutInflater.from(getActivity()).inflate(
                R.layout.invisable_listheader, null);
    }

    @Override
    protected boolean isActive() {
        // Whether the history view is active is read from the shared application object, not from
        // this fragment.
        ApexTrackingApplication application = ApexTrackingApplication.getInstance();
        return application.historyactive;
    }

    @Override
    protected void requestData() {

        // Option 0 reloads from the first record and, on success, also clears bdirty.
        loadContent(0);

    }

    /**
     * The offset and option of the request in progress; HistoryTask reads them after execute, and
     * they change only when a new task is allowed to start.
     */
    private int mOffset = 0;
    private int mOption = 0;

    private void loadContent(int option){

        // A request is already running, so this call is dropped; an active swipe spinner is
        // stopped so it does not stay visible until the running task ends.
        if (isLoading) {
            if (mSwipeRefresh.isRefreshing()) {
                mSwipeRefresh.setRefreshing(false);
            }
            return;
        }

        mOffset = 0;
        // Options 0 and 1 both start at offset 0 and make onPostExecute clear the list before
        // adding records; only option 0 clears bdirty.
        if (option == 0 || option == 1) {
            mOffset = 0;

        } else if (option == 2) {
            // load more: continue after the records already shown
            mOffset = searchresult.get_count();
        }
        mOption = option;


        mTask = new HistoryTask();
        mTask.execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        refresh_footer = View.inflate(mContext, R.layout.refresh_footer,	null);
        mPullRefreshListView.setRefreshFooter(refresh_footer);

        mPullRefreshListView.setOnRefreshListener(new PullRefreshListView.OnRefreshListener() {

            @Override
            public void onHeaderStateChange(int scrollY, int previousState) {

            }

            @Override
            public void shouldPullDownToRefresh(boolean shouldPull) {

            }

            @Override
            public void onFooterStateChange(int footerState, int previousState) {

				// Footer state 2 requests the next page; isLoading is checked here and again
				// inside loadContent.
				if (footerState == 2){
					if (!isLoading) {
						loadContent(2);

					}

				}

            }

        });

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Position 0 is not a data row, so positions are shifted down by one: position 3 reads
        // datalist entry 2.
        int index = position - 1;
        if (index < 0) {
            return;
        }
        // The previously selected cell, if still on screen, gets its normal background back before
        // the new cell is highlighted.
        if (mSelectedIndex >= 0) {
            View selectView = getCellForPosition(mSelectedIndex);
            if (selectView != null) {
                View cellContentView = selectView
                        .findViewById(R.id.cell_content_view);
                if (cellContentView != null) {
                    cellContentView.setBackground(getResources()
                            .getDrawable(R.drawable.list_corner_round_bg));
                }
            }
        }
        mSelectedIndex = index;

        v = getCellForPosition(mSelectedIndex);
        if (v != null) {
            View cellContentView = v.findViewById(R.id.cell_content_view);
            if (cellContentView != null) {
                cellContentView.setBackground(getResources().getDrawable(
                        R.drawable.list_corner_round_selected_bg));
            }
        }

        // The hbol value becomes the tracking criterion and is also stored in local history under
        // h_bol; an empty serial number is replaced by a fixed placeholder before it is passed as
        // _id.
        String container = (String)searchresult.datalist.get(index).get("hbol");
        String _serialNo = (String) searchresult.datalist.get(index).get("serial_no");
        if(TextUtils.isEmpty(_serialNo)) _serialNo = "dumb";

        Intent intent = new Intent();


        intent.setClass(getContext(), NewDetailActivity.class);
        intent.putExtra("action0", "Tracking");
        intent.putExtra("function_name", "Cargo Tracking");
        intent.putExtra("cargo_criterion", container);
        intent.putExtra("actions_count", 1);
        intent.putExtra("_id",_serialNo);
        intent.putExtra("criterion_type",0);
        dbUtil.savehistory("h_bol",container);

        startActivity(intent);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mTask != null) {
            // cancel(false) lets a running request finish in the background but sends its
            // completion to onCancelled, which clears isLoading and mTask.
            mTask.cancel(false);
        }

        dismissProgressDialog();

    }


    private class HistoryTask extends AsyncTask<Void, Void, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;

            showProgressDialog();
        }

        @Override
        protected Object doInBackground(Void... params) {


            Bundle bsearch = new Bundle();

            // Pages are ten records long; for option 2 the offset is the count already shown, so
            // with 20 records shown the request asks for records 20 to 29.
            bsearch.putInt("offset", mOffset);
            bsearch.putInt("limit", 10);

            return Network.request_history(bsearch);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            isLoading = false;
            dismissProgressDialog();
            mTask = null;
        }

        protected void onPostExecute(Object resultObj) {
            JSONObject result = (JSONObject) resultObj;
            super.onPostExecute(result);
            // After state is saved the result is discarded; isLoading and mTask are cleared so that
            // later loadContent calls load again.
            if (isStateSaved()) {
                isLoading = false;
                mTask = null;
                dismissProgressDialog();
                return;
            }
            if (mPullRefreshListView != null) {
                mPullRefreshListView.completeRefresh();
            }
            showProgress(false);
            if(mSwipeRefresh!=null) {
                if (mSwipeRefresh.isRefreshing()) {
                    mSwipeRefresh.setRefreshing(false);
                }
            }
            dismissProgressDialog();
            // A null result means the request failed; missing list state is handled the same way,
            // and isLoading is cleared so the user can retry.
            if (result == null || searchresult == null || adapter == null) {

                showAlert("Can not connect to the server");
                isLoading = false;
                mTask = null;
                return;
            }
            try {

                int code = result.getInt("result");
                // Only result code 2 carries data; any other code shows the server's err_msg.
                if (code == 2) {

                    JSONArray containerList = result.getJSONArray("container_list");
                    int length = containerList.length();

                    // Options 0 and 1 replace the list, while option 2 appends to it.
                    if (mOption == 0 || mOption == 1) {
                        searchresult.clear();
                    }
                    searchresult.add_records(containerList.toString());

                    if (searchresult.datalist.size() == 0) {
                        showRefreshButton(true);

                    } else {
                        showRefreshButton(false);
                    }

                    adapter.notifyDataSetChanged();
                    // A short, non-empty page means the end has been reached: 7 records for a
                    // limit of 10 shows the alert, while 0 records or a full page of 10 do not.
                    if(length < 10 && length!=0)
                    {
                        showAlert("No More Data");
                    }

                    if (mOption == 0) {
                        bdirty = false;
                    }
                } else {

                    String err = result.getString("err_msg");


                    showAlert(err);

                }
            } catch (JSONException e) {
                // A malformed response shows a generic alert, and execution still falls through to
                // clear the loading state.
                e.printStackTrace();
                showAlert("Sorry,there is some wrong");
            }

            // Cleared after success, server error and parse error alike, so the next loadContent
            // can run.
            isLoading = false;
            mTask = null;

        }

    }
}
