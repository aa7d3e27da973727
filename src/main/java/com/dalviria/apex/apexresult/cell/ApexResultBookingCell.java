/*
 * Shows one booking entry with text fields, a status icon and extra title/value rows, and no stage
 * bar. makeBookingCell inflates and binds the children, then clears them through prepareReuse.
 * Callers fill the cell with chained setters and addAddition. The rows come from a pool that
 * prepareReuse detaches and rewinds, so one cell can be refilled without creating its rows again.
 */
package com.dalviria.apex.apexresult.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalviria.apex.R;
import com.dalviria.apex.mainframe.TrackingImageView;

import java.util.ArrayList;

public class ApexResultBookingCell extends LinearLayout {

    private TextView titleTv;
    private TextView dateTv;
    private TextView descTv;
    private TextView detailTv;
    private TextView portTv;
    private TrackingImageView statusIv;

    private LinearLayout additionLayout;
    /**
     * Pooled addition rows; entries are only added, and the first additionCount of them are shown.
     */
    private ArrayList<ApexResultAdditionView> additionArray = new ArrayList<ApexResultAdditionView>();
    /**
     * How many pooled rows the current fill uses.
     */
    private int additionCount = 0;

    // ship
    private TextView consigneeTv;

    /**
     * creator
     */
    public ApexResultBookingCell(Context context) {
        super(context);
    }

    /**
     * The constructors leave all child fields null, so cells must come from here. The layout root
     * must be this class or the cast throws ClassCastException.
     */
    public static ApexResultBookingCell makeBookingCell(Context context) {
        ApexResultBookingCell cell = (ApexResultBookingCell) (LayoutInflater.from(context)
                .inflate(R.layout.apex_result_booking_cell, null));
        cell.titleTv = cell.findViewById(R.id.tv_title);
        cell.dateTv = cell.findViewById(R.id.tv_time);
        cell.descTv = cell.findViewById(R.id.tv_description);
        cell.detailTv = cell.findViewById(R.id.tv_detail);
        cell.portTv = cell.findViewById(R.id.tv_port);
        cell.statusIv = cell.findViewById(R.id.iv_status);

        cell.additionLayout = cell.findViewById(R.id.apex_result_ship_addition_view);

        cell.consigneeTv = cell.findViewById(R.id.tv_consignee);

        // Puts a new cell in the same blank state as a recycled one.
        cell.prepareReuse();
        return cell;
    }

    public void addAddition(String t, String v) {
        ApexResultAdditionView new_addition = null;
        // A new row is made only when every pooled row is in use. For example, with count 3 and 3
        // pooled rows, a fourth row is created and the count becomes 4.
        if (additionCount >= additionArray.size()) {
            new_addition = ApexResultAdditionView.makeAdditionView(this.getContext());
            additionArray.add(new_addition);
        } else {
            new_addition = additionArray.get(additionCount);
        }
        additionCount++;

        new_addition.setTitle(t);
        new_addition.setValue(v);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The row is attached again after prepareReuse detached it, and rows appear in call order.
        additionLayout.addView(new_addition, lp);
    }

    public void prepareReuse() {
        titleTv.setText("");
        dateTv.setText("");
        descTv.setText("");
        detailTv.setText("");
        portTv.setText("");
        statusIv.setImageDrawable(null);

        // ship
        consigneeTv.setText("");

        // addition
        additionLayout.removeAllViews();
        additionCount = 0;
        additionLayout.forceLayout();

        this.forceLayout();
    }

    // ship
    public ApexResultBookingCell setConsignee(String s) {
        consigneeTv.setText(s);
        consigneeTv.forceLayout();
        return this;
    }

    public ApexResultBookingCell setDescription(String s) {
        descTv.setText(s);
        descTv.forceLayout();
        return this;
    }

    public ApexResultBookingCell setDetail(String s) {
        detailTv.setText(s);
        detailTv.forceLayout();
        return this;
    }

    public ApexResultBookingCell setIcon(String iconName) {
        if (iconName != null) {
            // Looks the name up as a drawable in this app's package; an unknown name yields id 0.
            int resourceId = this.getContext().getResources().getIdentifier(iconName,
                    "drawable", this.getContext().getPackageName());
            statusIv.setImageResource(resourceId);
        } else {
            statusIv.setImageDrawable(null);
        }
        statusIv.forceLayout();
        return this;
    }

    public ApexResultBookingCell setPort(String s) {
        portTv.setText(s);
        portTv.forceLayout();
        return this;
    }

    public ApexResultBookingCell setTime(String s) {
        dateTv.setText(s);
        dateTv.forceLayout();
        return this;
    }

    public ApexResultBookingCell setTitle(String s) {
        titleTv.setText(s);
        titleTv.forceLayout();
        return this;
    }

    public ApexResultBookingCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ApexResultBookingCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
