/*
 * Shows one air booking entry; it has the same text and icon children as the waybill cell but no
 * stage bar. makeBookingCell inflates and binds the children, then clears them through
 * prepareReuse. Callers fill the cell with chained setters and addAddition, which draws
 * title/value rows from a pool that prepareReuse detaches and rewinds for the next fill.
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

public class ApexResultAirBookingCell extends LinearLayout {

    private TextView titleTv;
    private TextView dateTv;
    private TextView descTv;
    private TextView detailTv;
    private TextView portTv;
    private TrackingImageView statusIv;

    private LinearLayout additionLayout;
    /**
     * Pool of addition rows. It only grows, and the first additionCount entries are the ones
     * attached to additionLayout.
     */
    private ArrayList<ApexResultAdditionView> additionArray = new ArrayList<ApexResultAdditionView>();
    /**
     * Count of pooled rows handed out since the last prepareReuse.
     */
    private int additionCount = 0;

    // ship
    private TextView consigneeTv;

    /**
     * creator
     */
    public ApexResultAirBookingCell(Context context) {
        super(context);
    }

    /**
     * The plain constructors leave every child field null, so cells must come from here. The
     * layout root must be this class for the cast to succeed.
     */
    public static ApexResultAirBookingCell makeBookingCell(Context context) {
        ApexResultAirBookingCell cell = (ApexResultAirBookingCell) (LayoutInflater.from(context)
                .inflate(R.layout.apex_result_air_booking_cell, null));
        cell.titleTv = cell.findViewById(R.id.tv_title);
        cell.dateTv = cell.findViewById(R.id.tv_time);
        cell.descTv = cell.findViewById(R.id.tv_description);
        cell.detailTv = cell.findViewById(R.id.tv_detail);
        cell.portTv = cell.findViewById(R.id.tv_port);
        cell.statusIv = cell.findViewById(R.id.iv_status);

        cell.additionLayout = cell.findViewById(R.id.apex_result_ship_addition_view);

        cell.consigneeTv = cell.findViewById(R.id.tv_consignee);

        // Gives a new cell the same blank state that a recycled one gets.
        cell.prepareReuse();
        return cell;
    }

    public void addAddition(String t, String v) {
        ApexResultAdditionView new_addition = null;
        // Past the end of the pool a new row is created and kept. For example, at count 2 with 2
        // pooled rows, a third row is made.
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
        // The row is attached again here after prepareReuse detached it, so rows show in the order
        // of the calls.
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
    public ApexResultAirBookingCell setConsignee(String s) {
        consigneeTv.setText(s);
        consigneeTv.forceLayout();
        return this;
    }

    public ApexResultAirBookingCell setDescription(String s) {
        descTv.setText(s);
        descTv.forceLayout();
        return this;
    }

    public ApexResultAirBookingCell setDetail(String s) {
        detailTv.setText(s);
        detailTv.forceLayout();
        return this;
    }

    public ApexResultAirBookingCell setIcon(String iconName) {
        if (iconName != null) {
            // Resolves the drawable name against this app's package; an unknown name resolves to
            // 0.
            int resourceId = this.getContext().getResources().getIdentifier(iconName,
                    "drawable", this.getContext().getPackageName());
            statusIv.setImageResource(resourceId);
        } else {
            statusIv.setImageDrawable(null);
        }
        statusIv.forceLayout();
        return this;
    }

    public ApexResultAirBookingCell setPort(String s) {
        portTv.setText(s);
        portTv.forceLayout();
        return this;
    }

    public ApexResultAirBookingCell setTime(String s) {
        dateTv.setText(s);
        dateTv.forceLayout();
        return this;
    }

    public ApexResultAirBookingCell setTitle(String s) {
        titleTv.setText(s);
        titleTv.forceLayout();
        return this;
    }

    public ApexResultAirBookingCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ApexResultAirBookingCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
