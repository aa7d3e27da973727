/*
 * Loads paged search results for the result list, turns each JSON item into a typed model and
 * reports progress to a weakly held delegate. The public loadData, refreshData and loadMoreData
 * all go through the private loadData. That method clones the stored params, adds the offset, a
 * limit of 20 and the display columns, and runs the request on the shared OperationQueue. Its
 * completion either replaces the rows or, for load-more, appends to them, then advances the
 * offset. The adapter reads rows back through dataCount and modelAtIndex, while other queued tasks
 * download files and save the current search.
 */
package com.dalviria.apex.apexresult;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalviria.apex.ApexTrackingApplication;
import com.dalviria.apex.apexresult.model.ApexResultAirAwbInfoModel;
import com.dalviria.apex.apexresult.model.ApexResultAirBookingModel;
import com.dalviria.apex.apexresult.model.ApexResultBLInfoModel;
import com.dalviria.apex.apexresult.model.ApexResultBaseModel;
import com.dalviria.apex.apexresult.model.ApexResultBookingModel;
import com.dalviria.apex.apexresult.model.ApexResultContainerModel;
import com.dalviria.apex.apexresult.model.ApexResultDocumentModel;
import com.dalviria.zaltavan.rautils.operationqueue.OperationQueue;
import com.dalviria.zaltavan.rautils.utils.RAUtil;
import com.dalviria.util.Network;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApexResultPresenter implements ApexResultAdapter.ApexResultAdapterDataSource {

    /**
     * onStartLoading comes before each queued request, and onStopLoading comes first in its
     * completion, before the success, no-more-data, download or failure callback.
     */
    public interface ApexResultProtocol {

        void onStartLoading();
        void onStopLoading();
        void onSuccess(String title);
        void onNoMoreData();
        void onDownloadFile(String filePath, Bundle params);
        void onFailed(String message);
    }

    /**
     * Number of items the server has sent so far, sent as the next request's offset; it is reset
     * to 0 before initial loads and refreshes.
     */
    private int offset = 0;
    /**
     * Weak, so a pending request does not keep the delegate alive. Every callback site re-reads it
     * through getDelegate and skips the call when it is gone.
     */
    private WeakReference<ApexResultProtocol> mWeakDelegate;
    /**
     * Rows shown by the adapter. Null until the first successful load or restore, which dataCount
     * and modelAtIndex treat as empty.
     */
    private ArrayList<ApexResultBaseModel> mDataArray;
    /**
     * Action Key
     */
    private static final String Actions_Key = "Actions_Key";
    /**
     * OffSet Key
     */
    private static final String Offset_Key = "Offset_Key";
    /**
     * Data Array Key
     */
    private static final String Data_Array_Key = "Data_Array_Key";

    /**
     * Row Actions Key
     */
    private static final String Row_Actions_Key = "Row_Actions_Key";

    /**
     * Key for the saved display columns.
     */
    private static final String Display_Fields_Key = "Display_Fields_Key";

    /**
     * Key for the saved dirty flag.
     */
    private static final String Dirty_Key = "Dirty_Key";

    /**
     * True when the display columns must be looked up again before the next initial load; public
     * loadData clears it and fetches the columns.
     */
    public boolean dirty = true;

    /**
     * Display columns sent as the request's columns value; loadData turns null into an empty
     * string before a request.
     */
    private String mFields;

    /**
     * Row actions from the last successful response. They are replaced on every success and become
     * null when a response has none.
     */
    private JSONArray rowActions;
    //保存请求的actions
    private JSONArray actions;
    /**
     * Base request params. Each request clones them, so the offset, limit and columns added per
     * request are never written back here.
     */
    private Bundle mParams;

    //menu items
    private ArrayList<ApexResultMenuItem> mMenuItems;

    /**
     * Only LOAD_MORE changes the completion: it keeps the existing rows and appends to them.
     * INITIAL and REFRESH behave the same.
     */
    private enum ApexResultFetchDataType {
        APEX_RESULT_FETCH_DATA_TYPE_INITIAL,
        APEX_RESULT_FETCH_DATA_TYPE_REFRESH,
        APEX_RESULT_FETCH_DATA_TYPE_LOAD_MORE
    }

    public ApexResultPresenter(ApexResultProtocol _delegate, Bundle params) {
        if (_delegate == null) {
            mWeakDelegate = null;
        } else {
            mWeakDelegate = new WeakReference<ApexResultProtocol>(_delegate);
        }
        // A null Bundle becomes an empty one, so later code reads mParams without null checks.
        mParams = params == null ? new Bundle() : params;

        // Params that already carry "columns" start clean with those columns, so no field lookup
        // runs before the first load.
        if (mParams.containsKey("columns")) {
            dirty = false;
            mFields = mParams.getString("columns");
        } else {
            dirty = true;
        }
    }

    private ApexResultProtocol getDelegate() {
        return mWeakDelegate == null ? null : mWeakDelegate.get();
    }

    /**
     * The caller must set offset first. The background task reads the field when it runs, not when
     * it is queued.
     */
    private void loadData(ApexResultFetchDataType option) {
        if (getDelegate() != null) {
            getDelegate().onStartLoading();
        }
        // Columns are sent as empty text when no display fields are known.
        if (mFields == null) {
            mFields = "";
        }

        //set limit 20
        OperationQueue.sharedQueue().addOperationTask(new OperationQueue.OperationBackgroundCallBack() {
            @Override
            public Object operationDoInBackground() {
                // Cloned so the per-request keys below do not pile up in mParams across calls.
                Bundle sp = (Bundle)mParams.clone();
                sp.putInt("offset", offset);
                sp.putInt("limit", 20);
                sp.putString("columns", mFields);
                return Network.fetchResult(sp);
            }
        }, new OperationQueue.OperationCompletionCallBack() {
            @Override
            public void operationCompletion(Object obj) {
                JSONObject json = (JSONObject) obj;
                // A null response or a missing result field counts as 0 and goes to the failure
                // branch; only result 2 is treated as success.
                int res = json == null ? 0 : json.optInt("result", 0);

                if (getDelegate() != null) {
                    getDelegate().onStopLoading();
                }
                if (res == 2) {
                    ArrayList<ApexResultBaseModel> dataArray = new ArrayList<ApexResultBaseModel>();
                    // Load-more starts from the rows already held. Initial and refresh start
                    // empty, so old rows are dropped on success.
                    if (option == ApexResultFetchDataType.APEX_RESULT_FETCH_DATA_TYPE_LOAD_MORE && mDataArray != null && mDataArray.size() > 0) {
                        dataArray.addAll(mDataArray);
                    }

                    int count = 0;
                    JSONArray items = json.optJSONArray("items");
                    if (items != null) {
                        count = items.length();
                        // Items that are not objects, or whose type makeModel does not map, are
                        // skipped but still counted in count.
                        for (int i = 0; i < count; i ++) {
                            JSONObject c = items.optJSONObject(i);
                            if (c != null) {
                                ApexResultBaseModel model = makeModel(c);
                                if (model != null) {
                                    dataArray.add(model);
                                }
                            }
                        }
                    }
                    // The next offset counts every item the server sent, skipped ones included;
                    // for example 20 sent before plus a page of 20 where 2 could not be parsed
                    // gives 40, though 38 rows are held.
                    offset += count;

                    // optString gives an empty string when the response has no title.
                    String title = json.optString("title");

                    //incase extra actions and row Actions.
                    rowActions = json.optJSONArray("row_actions");
                    // Replaced on each success, and null if the response omits them.
                    actions = json.optJSONArray("actions");

                    //incase menu items here.
                    JSONArray menuItems = json.optJSONArray("menu");
                    // Menu items are replaced only when the response has a menu array, so a
                    // response without one keeps the previous items.
                    if (menuItems != null) {
                        ArrayList<ApexResultMenuItem> items_ = new ArrayList<ApexResultMenuItem>();
                        int menuCount = menuItems.length();
                        for (int i = 0; i < menuCount; i ++) {
                            JSONObject o = menuItems.optJSONObject(i);
                            if (o != null) {
                                ApexResultMenuItem item = new ApexResultMenuItem();
                                item.setValuesForKeysWithJSON(o);
                                items_.add(item);
                            }
                        }
                        mMenuItems = items_;
                    }

                    // The new list is assigned only after it is fully built.
                    mDataArray = dataArray;
                    if (getDelegate() != null) {
                        getDelegate().onSuccess(title);
                        // A page shorter than the limit of 20 marks the end. A full page of 20
                        // does not, so one more load-more may return 0 items before onNoMoreData
                        // fires.
                        if (count < 20) {
                            getDelegate().onNoMoreData();
                        }
                    }
                } else {
                    // When the response has no err_msg, the generic message is used.
                    String errMsg = json == null ? "Sorry, something is wrong." : json.optString("err_msg", "Sorry, something is wrong.");
                    if (getDelegate() != null) {
                        getDelegate().onFailed(errMsg);
                    }
                }
            }
        }, null);
    }

    /**
     * Maps the item's numeric type to a model class by ordinal: 0 booking, 1 BL info, 2 container,
     * 3 document, 4 air booking, 5 air AWB. A missing type reads as -1 and, like any value out of
     * the enum's range or not mapped here, yields null.
     */
    private ApexResultBaseModel makeModel(JSONObject json) {
        if (json != null) {
            int type = json.optInt("type", -1);
            if (type >= 0 && type < ApexResultBaseModel.ApexResultType.values().length) {
                int ty = ApexResultBaseModel.ApexResultType.values()[type].ordinal();
                if (ty == 0) {
                    ApexResultBookingModel m = new ApexResultBookingModel();
                    // The model then fills its own fields from the JSON.
                    m.setValuesForKeysWithJSON(json);
                    return m;
                } else if (ty == 1) {
                    ApexResultBLInfoModel m = new ApexResultBLInfoModel();
                    m.setValuesForKeysWithJSON(json);
                    return m;
                } else if (ty == 2) {
                    ApexResultContainerModel m = new ApexResultContainerModel();
                    m.setValuesForKeysWithJSON(json);
                    return m;
                } else if (ty == 3) {
                    ApexResultDocumentModel m = new ApexResultDocumentModel();
                    m.setValuesForKeysWithJSON(json);
                    return m;
                } else if (ty == 4) {
                    ApexResultAirBookingModel m = new ApexResultAirBookingModel();
                    m.setValuesForKeysWithJSON(json);
                    return m;
                } else if (ty == 5) {
                    ApexResultAirAwbInfoModel m = new ApexResultAirAwbInfoModel();
                    m.setValuesForKeysWithJSON(json);
                    return m;
                }
            }
        }
        return null;
    }

    public int dataCount() {
        // Counts rows held, not the offset, so skipped items make this smaller than offset.
        return mDataArray == null ? 0 : mDataArray.size();
    }

    /**
     * Downloads into the app's external cache directory on the shared queue, then hands the file
     * path and the same params to the delegate.
     */
    public void downloadFile(final String url, final Bundle params) {
        if (getDelegate() != null) {
            getDelegate().onStartLoading();
        }

        OperationQueue.sharedQueue().addOperationTask(new OperationQueue.OperationBackgroundCallBack() {
            @Override
            public Object operationDoInBackground() {
                String path = ApexTrackingApplication.getInstance().getExternalCacheDir().getAbsolutePath();
                // params is the caller's bundle, not a copy, so the extra params added by
                // prepare_addtional_params also land in the caller's bundle.
                Network.prepare_addtional_params(params);
                // Fully qualified because the imported Network class is a different one.
                return com.dalviria.zaltavan.rautils.utils.Network.downloadFile(params, url, path);
            }
        }, new OperationQueue.OperationCompletionCallBack() {
            @Override
            public void operationCompletion(Object obj) {
                // Once the delegate is gone nothing is reported, not even onStopLoading.
                if (getDelegate() != null) {
                    getDelegate().onStopLoading();
                    File file = (File)obj;
                    // A null result is the only failure signal here, and it gets the generic
                    // message.
                    if (file == null) {
                        getDelegate().onFailed("Sorry, something is wrong.");
                    } else {
                        getDelegate().onDownloadFile(file.getAbsolutePath(), params);
                    }
                }
            }
        }, null);
    }

    public ApexResultBaseModel modelAtIndex(int index) {
        // An index at or past the end, or any index while no rows exist, gives null.
        return index < (mDataArray == null ? 0 : mDataArray.size()) ? mDataArray.get(index) : null;
    }

    /**
     * Keys absent from the bundle leave offset 0, dirty false and mFields null, while the rows,
     * rowActions and actions keep their current values.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.offset = savedInstanceState.getInt(ApexResultPresenter.Offset_Key);
            String str = savedInstanceState.getString(ApexResultPresenter.Data_Array_Key);
            if (str != null) {
                try {
                    // Rows are rebuilt through makeModel, so a saved model whose JSON has no valid
                    // type is dropped. A parse error leaves the previous rows in place.
                    JSONArray array = new JSONArray(str);
                    ArrayList<ApexResultBaseModel> dataArray = new ArrayList<ApexResultBaseModel>();
                    for (int i = 0; i < array.length(); i ++) {
                        JSONObject json = array.optJSONObject(i);
                        if (json != null) {
                            ApexResultBaseModel model = makeModel(json);
                            if (model != null) {
                                dataArray.add(model);
                            }
                        }
                    }
                    this.mDataArray = dataArray;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                String str_ = savedInstanceState.getString(Row_Actions_Key);
                if (str_ != null) {
                    rowActions = new JSONArray(str_);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                String str_ = savedInstanceState.getString(Actions_Key);
                if (str_ != null) {
                    actions = new JSONArray(str_);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mFields = savedInstanceState.getString(ApexResultPresenter.Display_Fields_Key);

            dirty = savedInstanceState.getBoolean(Dirty_Key);
        }
    }

    /**
     * Menu items are not saved here, so they are not restored with the other state.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putInt(ApexResultPresenter.Offset_Key, this.offset);

            JSONArray array = null;
            String str = null;
            if (mDataArray != null) {
                array = new JSONArray();
                for (ApexResultBaseModel model : mDataArray) {
                    // Each model serialises itself, and restore feeds this JSON back through
                    // makeModel.
                    JSONObject json = model.toJson();
                    array.put(json);
                }
                str = array.toString();
            }
            if (str != null) {
                outState.putString(ApexResultPresenter.Data_Array_Key, str);
            }

            if (rowActions != null) {
                outState.putString(Row_Actions_Key, rowActions.toString());
            }

            if (actions != null) {
                outState.putString(Actions_Key, actions.toString());
            }

            // Always written, unlike the other keys, which are written only when non-null.
            outState.putBoolean(Dirty_Key, dirty);

            if (mFields != null) {
                outState.putString(ApexResultPresenter.Display_Fields_Key, mFields);
            }
        }
    }

    /**
     * Starts again from offset 0 but keeps the current columns, even when dirty is set.
     */
    public void refreshData() {
        offset = 0;
        loadData(ApexResultFetchDataType.APEX_RESULT_FETCH_DATA_TYPE_REFRESH);
    }

    public Bundle getParams() {
        return mParams;
    }

    public JSONArray getRowActions() {
        return rowActions;
    }

    public JSONArray getActions() {
        return actions;
    }

    public ArrayList<ApexResultMenuItem> getMenuItems() {
        return mMenuItems;
    }

    /**
     * Sends the current params as a JSON string, with columns overridden by mFields, to be saved
     * under the given name for the module named in params.
     */
    public void saveSearchParametersWithName(String intentStr, final String name) {
        if (getDelegate() != null) {
            getDelegate().onStartLoading();
        }

        // The JSON copy of mParams is built on the calling thread, before the task is queued.
        JSONObject json = RAUtil.Bundle2Json(mParams);
        if (mFields != null) {
            try {
                json.put("columns", mFields);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final String paramStr = json.toString();
        final String module_name = mParams.getString("module_name");
        OperationQueue.sharedQueue().addOperationTask(new OperationQueue.OperationBackgroundCallBack() {
            @Override
            public Object operationDoInBackground() {
                return Network.saveSearchParametersForModuleWithName(intentStr, paramStr, module_name, name);
            }
        }, new OperationQueue.OperationCompletionCallBack() {
            @Override
            public void operationCompletion(Object obj) {
                // On result 2 only onStopLoading is reported. Any other outcome, a null response
                // included, ends in onFailed.
                if (getDelegate() != null) {
                    getDelegate().onStopLoading();
                    JSONObject json = (JSONObject)obj;
                    int res = 0;
                    String errMsg = "Sorry, something is wrong.";
                    if (json != null) {
                        res = json.optInt("result", 0);
                        if (res != 2) {
                            errMsg = json.optString("err_msg");
                            // A blank err_msg falls back to the generic message.
                            if (TextUtils.isEmpty(errMsg)) {
                                errMsg = "Sorry, something is wrong.";
                            }
                        }
                    }
                    if (res != 2) {
                        getDelegate().onFailed(errMsg);
                    }
                }
            }
        }, null);
    }

    /**
     * When dirty, the columns are fetched on the calling thread rather than on the queue. The flag
     * is cleared first, so later calls do not fetch again until dirty is set back to true.
     */
    public void loadData() {
        if (dirty) {
            dirty = false;
            mFields = Network.getDisplayFieldsForFunction(mParams.getString("module_name"));
        }
        offset = 0;
        loadData(ApexResultFetchDataType.APEX_RESULT_FETCH_DATA_TYPE_INITIAL);
    }

    /**
     * Keeps the current offset, so the request asks for rows after the ones already sent.
     */
    public void loadMoreData() {
        loadData(ApexResultFetchDataType.APEX_RESULT_FETCH_DATA_TYPE_LOAD_MORE);
    }
}
