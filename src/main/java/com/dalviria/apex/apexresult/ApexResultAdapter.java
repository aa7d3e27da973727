/*
 * Feeds the result list: a BaseAdapter that reads its row count and rows from the presenter passed
 * in as its data source, and turns each model into a cell view. The context and the data source
 * are both held weakly. Once the data source is collected, the adapter reports zero rows and null
 * items; once the context is collected, getView returns null. getView compares the model's numeric
 * type with the ordinals of ApexResultBaseModel.ApexResultType, casts the model and the recycled
 * view to the matching pair of classes, resets the cell and fills it. Any other type gets an empty
 * View.
 */
package com.dalviria.apex.apexresult;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalviria.apex.apexresult.cell.ApexResultAirAwbInfoCell;
import com.dalviria.apex.apexresult.cell.ApexResultAirBookingCell;
import com.dalviria.apex.apexresult.cell.ApexResultBLInfoCell;
import com.dalviria.apex.apexresult.cell.ApexResultBookingCell;
import com.dalviria.apex.apexresult.cell.ApexResultContainerCell;
import com.dalviria.apex.apexresult.cell.ApexResultDocumentCell;
import com.dalviria.apex.apexresult.model.ApexResultAddition;
import com.dalviria.apex.apexresult.model.ApexResultAirAwbInfoModel;
import com.dalviria.apex.apexresult.model.ApexResultAirBookingModel;
import com.dalviria.apex.apexresult.model.ApexResultBLInfoModel;
import com.dalviria.apex.apexresult.model.ApexResultBaseModel;
import com.dalviria.apex.apexresult.model.ApexResultBookingModel;
import com.dalviria.apex.apexresult.model.ApexResultContainerModel;
import com.dalviria.apex.apexresult.model.ApexResultDocumentModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ApexResultAdapter extends BaseAdapter {

    /**
     * Empty marker type. The adapter accepts objects of this type but casts them to
     * ApexResultPresenter, which implements it, to read data.
     */
    public interface ApexResultAdapterDataSource {
    }

    /**
     * Weak, so the adapter does not keep the context alive. It is null when the constructor
     * received a null context.
     */
    private WeakReference<Context> mWeakContext;
    /**
     * Also weak. getCount and getItem re-read it on each call and treat a cleared reference like
     * an absent data source.
     */
    private WeakReference<ApexResultAdapterDataSource> mWeakDataSource;
    /**
     * A null argument leaves the matching field null rather than wrapping null, and each reader
     * checks both the field and the referent.
     */
    public ApexResultAdapter(Context c, ApexResultAdapterDataSource dataSource) {
        if (c == null) {
            mWeakContext = null;
        } else {
            mWeakContext = new WeakReference<Context>(c);
        }
        if (dataSource == null) {
            mWeakDataSource = null;
        } else {
            mWeakDataSource = new WeakReference<ApexResultAdapterDataSource>(dataSource);
        }
    }

    @Override
    public int getCount() {
        ApexResultAdapterDataSource dataSource = mWeakDataSource == null ? null : mWeakDataSource.get();
        int ret = 0;
        if (dataSource != null) {
            // The data source must be an ApexResultPresenter; any other implementation of the
            // interface makes this cast throw ClassCastException.
            ApexResultPresenter p = (ApexResultPresenter)dataSource;
            ret = p.dataCount();
        }
        return ret;
    }

    @Override
    public Object getItem(int position) {
        ApexResultAdapterDataSource dataSource = mWeakDataSource == null ? null : mWeakDataSource.get();
        Object ret = null;
        if (dataSource != null) {
            ApexResultPresenter p = (ApexResultPresenter)dataSource;
            // modelAtIndex gives null for an index at or past the presenter's row count, so this
            // returns null there too.
            ret = p.modelAtIndex(position);
        }
        return ret;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an id follows the row slot rather than the model shown
        // in it.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the model's type field unchanged. BaseAdapter requires it to lie from 0 to
        // getViewTypeCount() minus 1, which is why getViewTypeCount uses the enum's size.
        ApexResultBaseModel m = (ApexResultBaseModel)getItem(position);
        return m.type;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per enum constant. A convertView passed back for a row was built for a row
        // of the same type, and the casts in getView rely on that.
        return ApexResultBaseModel.ApexResultType.values().length;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // Without a live context no cell can be built, and the method returns null.
        Context context = mWeakContext == null ? null : mWeakContext.get();
        View ret = null;
        if (context != null) {
            ApexResultBaseModel m = (ApexResultBaseModel)getItem(position);

            // Each branch follows the same steps: cast the model, reuse the convertView or build a
            // new cell, reset it, apply the fields, then append the model's additions.
            if (m.type == ApexResultBaseModel.ApexResultType.APEX_RESULT_TYPE_BOOKING.ordinal()) {

                ApexResultBookingModel bookingModel = (ApexResultBookingModel)m;

                ApexResultBookingCell bookingCell = null;

                // A non-null convertView came from a row of the same view type, so the cast to
                // ApexResultBookingCell holds.
                if (v == null) {
                    bookingCell = ApexResultBookingCell.makeBookingCell(context);
                } else {
                    bookingCell = (ApexResultBookingCell)v;
                }
                // Called on fresh and recycled cells alike, before any setter or addAddition call,
                // so the reset always comes before this row's values.
                bookingCell.prepareReuse();
                // Booking rows set no transport stage, unlike the AWB, BL and container branches.
                bookingCell.setTitle(bookingModel.title).
                        setDetail(bookingModel.detail).
                        setIcon(bookingModel.getIcon()).
                        setPort(bookingModel.port).
                        setTime(bookingModel.date).
                        setDescription(bookingModel.desc).setConsignee(bookingModel.consignee);

                // A null or empty list adds nothing. Otherwise each addition becomes one name and
                // value pair on the cell, in list order.
                ArrayList<ApexResultAddition> additions = bookingModel.getAddition();
                if (additions != null && additions.size() > 0) {
                    for (ApexResultAddition addition : additions) {
                        bookingCell.addAddition(addition.name, addition.value);
                    }
                }

                ret = bookingCell;

            } else if (m.type == ApexResultBaseModel.ApexResultType.APEX_RESULT_TYPE_AIRBOOKING.ordinal()) {

                // Same steps as the booking branch, but with the air booking model and cell
                // classes.
                ApexResultAirBookingModel bookingModel = (ApexResultAirBookingModel)m;

                ApexResultAirBookingCell bookingCell = null;

                if (v == null) {
                    bookingCell = ApexResultAirBookingCell.makeBookingCell(context);
                } else {
                    bookingCell = (ApexResultAirBookingCell)v;
                }
                bookingCell.prepareReuse();
                bookingCell.setTitle(bookingModel.title).
                        setDetail(bookingModel.detail).
                        setIcon(bookingModel.getIcon()).
                        setPort(bookingModel.port).
                        setTime(bookingModel.date).
                        setDescription(bookingModel.desc).setConsignee(bookingModel.consignee);

                ArrayList<ApexResultAddition> additions = bookingModel.getAddition();
                if (additions != null && additions.size() > 0) {
                    for (ApexResultAddition addition : additions) {
                        bookingCell.addAddition(addition.name, addition.value);
                    }
                }

                ret = bookingCell;

            } else if (m.type == ApexResultBaseModel.ApexResultType.APEX_RESULT_TYPE_AIRAWBINFO.ordinal()) {

                ApexResultAirAwbInfoModel awbModel = (ApexResultAirAwbInfoModel)m;

                ApexResultAirAwbInfoCell awbCell = null;

                if (v == null) {
                    awbCell = ApexResultAirAwbInfoCell.makeAwbInfoCell(context);
                } else {
                    awbCell = (ApexResultAirAwbInfoCell)v;
                }
                awbCell.prepareReuse();
                awbCell.setTitle(awbModel.title).
                        setDetail(awbModel.detail).
                        setIcon(awbModel.getIcon()).
                        setPort(awbModel.port).
                        setTime(awbModel.date).
                        setDescription(awbModel.desc).setConsignee(awbModel.consignee);
                // After the shared fields, the AWB cell also gets the transport stage, as the BL
                // and container cells do.
                awbCell.setTransportStage(awbModel.transport_stage);

                ArrayList<ApexResultAddition> additions = awbModel.getAddition();
                if (additions != null && additions.size() > 0) {
                    for (ApexResultAddition addition : additions) {
                        awbCell.addAddition(addition.name, addition.value);
                    }
                }

                ret = awbCell;

            } else if (m.type == ApexResultBaseModel.ApexResultType.APEX_RESULT_TYPE_BLINFO.ordinal()) {

                ApexResultBLInfoModel blModel = (ApexResultBLInfoModel)m;

                ApexResultBLInfoCell blCell = null;

                if (v == null) {
                    blCell = ApexResultBLInfoCell.makeBLInfoCell(context);
                } else {
                    blCell = (ApexResultBLInfoCell)v;
                }
                blCell.prepareReuse();
                // BL and container models pass their icon field directly, while the booking, air
                // booking and AWB branches call getIcon().
                blCell.setTitle(blModel.title).
                        setDetail(blModel.detail).
                        setIcon(blModel.icon).
                        setPort(blModel.port).
                        setTime(blModel.date).
                        setDescription(blModel.desc).setConsignee(blModel.consignee);
                blCell.setTransportStage(blModel.transport_stage);

                ArrayList<ApexResultAddition> additions = blModel.getAddition();
                if (additions != null && additions.size() > 0) {
                    for (ApexResultAddition addition : additions) {
                        blCell.addAddition(addition.name, addition.value);
                    }
                }

                ret = blCell;

            } else if (m.type == ApexResultBaseModel.ApexResultType.APEX_RESULT_TYPE_CONTAINER.ordinal()) {

                ApexResultContainerModel containerModel = (ApexResultContainerModel)m;

                ApexResultContainerCell containerCell = null;

                if (v == null) {
                    containerCell = ApexResultContainerCell.makeContainerCell(context);
                } else {
                    containerCell = (ApexResultContainerCell)v;
                }

                containerCell.prepareReuse();
                containerCell.setTitle(containerModel.title).
                        setDetail(containerModel.detail).
                        setIcon(containerModel.icon).
                        setPort(containerModel.port).
                        setTime(containerModel.date).
                        setDescription(containerModel.desc).setConsignee(containerModel.consignee);

                containerCell.setTransportStage(containerModel.transport_stage);

                ArrayList<ApexResultAddition> additions = containerModel.getAddition();
                if (additions != null && additions.size() > 0) {
                    for (ApexResultAddition addition : additions) {
                        containerCell.addAddition(addition.name, addition.value);
                    }
                }

                ret = containerCell;

            } else if (m.type == ApexResultBaseModel.ApexResultType.APEX_RESULT_TYPE_DOCUMENT.ordinal()) {

                ApexResultDocumentModel documentModel = (ApexResultDocumentModel)m;

                ApexResultDocumentCell documentCell = null;

                if (v == null) {
                    documentCell = ApexResultDocumentCell.makeDocumentCell(context);
                } else {
                    documentCell = (ApexResultDocumentCell)v;
                }

                documentCell.prepareReuse();
                // Document rows use their own fields (file name, file type, PO and BOL) and get
                // neither the shared setters nor additions.
                documentCell.setFileName(documentModel.fileName).setFileType(documentModel.fileType).
                        setPo(documentModel.po).
                        setBOL(documentModel.bol);

                ret = documentCell;
            }
            else {
                // Any type not matched above gets a freshly built empty View, so such a row shows
                // nothing.
                ret = new View(context);
            }
        }
        return ret;
    }
}
