/*
 * Shows one air waybill entry. makeAwbInfoCell inflates the layout, binds the child views and
 * clears them through prepareReuse, and callers then fill the cell with the chained setters,
 * setTransportStage and addAddition. Extra title/value rows come from a pool in additionArray,
 * with additionCount marking how many are in use. prepareReuse detaches those rows and resets the
 * count, so the same row objects are handed out again on the next fill.
 */
package com.dalviria.apex.apexresult.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalviria.apex.R;
import com.dalviria.apex.mainframe.TrackingImageView;

import java.util.ArrayList;

/**
 * Air AWB cell with a transport stage bar. Build it with makeAwbInfoCell, because the plain
 * constructors leave every child field null.
 */
public class ApexResultAirAwbInfoCell extends LinearLayout {

    private TextView titleTv;
    private TextView dateTv;
    private TextView descTv;
    private TextView detailTv;
    private TextView portTv;
    private TrackingImageView statusIv;
    private View stageView;

    private LinearLayout additionLayout;
    /**
     * Every addition row created for this cell. Entries are only ever added, and the first
     * additionCount of them are the rows currently shown.
     */
    private ArrayList<ApexResultAdditionView> additionArray = new ArrayList<ApexResultAdditionView>();
    /**
     * Rows in use since the last prepareReuse, which is also the index of the next row to hand
     * out.
     */
    private int additionCount = 0;

    // ship
    private TextView consigneeTv;

    /**
     * creator
     */
    public ApexResultAirAwbInfoCell(Context context) {
        super(context);
    }

    public static ApexResultAirAwbInfoCell makeAwbInfoCell(Context context) {
        // The layout root must be this class or the cast throws ClassCastException. Inflating with
        // a null parent leaves the cell detached for the caller to add.
        ApexResultAirAwbInfoCell cell = (ApexResultAirAwbInfoCell) (LayoutInflater.from(context)
                .inflate(R.layout.apex_result_air_awbinfo_cell, null));
        cell.titleTv = cell.findViewById(R.id.tv_title);
        cell.dateTv = cell.findViewById(R.id.tv_time);
        cell.descTv = cell.findViewById(R.id.tv_description);
        cell.detailTv = cell.findViewById(R.id.tv_detail);
        cell.portTv = cell.findViewById(R.id.tv_port);
        cell.statusIv = cell.findViewById(R.id.iv_status);
        cell.stageView = cell.findViewById(R.id.v_transport_stage);

        cell.additionLayout = cell.findViewById(R.id.apex_result_ship_addition_view);

        cell.consigneeTv = cell.findViewById(R.id.tv_consignee);

        // Clears every child just bound and selects stage 0, so a new cell starts in the same
        // state as a recycled one.
        cell.prepareReuse();
        return cell;
    }

    public void addAddition(String t, String v) {
        ApexResultAdditionView new_addition = null;
        // Reuses a pooled row while one is free. With 3 pooled rows and a count of 1, row 1 is
        // taken and the count becomes 2; a fourth row is made only once the count reaches 3.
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
        // prepareReuse removed this row from additionLayout, so adding it again is allowed. Rows
        // appear in call order.
        additionLayout.addView(new_addition, lp);
    }

    public void prepareReuse() {
        titleTv.setText("");
        dateTv.setText("");
        descTv.setText("");
        detailTv.setText("");
        portTv.setText("");
        statusIv.setImageDrawable(null);
        setTransportStage(0);

        // ship
        consigneeTv.setText("");

        // addition
        additionLayout.removeAllViews();
        additionCount = 0;
        additionLayout.forceLayout();

        this.forceLayout();
    }

    // ship
    public ApexResultAirAwbInfoCell setConsignee(String s) {
        consigneeTv.setText(s);
        consigneeTv.forceLayout();
        return this;
    }

    public ApexResultAirAwbInfoCell setDescription(String s) {
        descTv.setText(s);
        descTv.forceLayout();
        return this;
    }

    public ApexResultAirAwbInfoCell setDetail(String s) {
        detailTv.setText(s);
        detailTv.forceLayout();
        return this;
    }

    public ApexResultAirAwbInfoCell setIcon(String iconName) {
        if (iconName != null) {
            // Looks up a drawable by its resource name in this app's package; a name that matches
            // none gives id 0.
            int resourceId = this.getContext().getResources().getIdentifier(iconName,
                    "drawable", this.getContext().getPackageName());
            statusIv.setImageResource(resourceId);
        } else {
            statusIv.setImageDrawable(null);
        }
        statusIv.forceLayout();
        return this;
    }

    public ApexResultAirAwbInfoCell setPort(String s) {
        portTv.setText(s);
        portTv.forceLayout();
        return this;
    }

    public ApexResultAirAwbInfoCell setTime(String s) {
        dateTv.setText(s);
        dateTv.forceLayout();
        return this;
    }

    public ApexResultAirAwbInfoCell setTitle(String s) {
        titleTv.setText(s);
        titleTv.forceLayout();
        return this;
    }

    /**
     * Stages 0 to 3 each pick their own background. Any other value, such as -1 or 4, falls back
     * to the stage 0 background.
     */
    public void setTransportStage(int stage) {
        switch (stage) {
            case 0:
                stageView.setBackgroundResource(R.drawable.list_corner_transport_stage_bg_0);
                break;
            case 1:
                stageView.setBackgroundResource(R.drawable.list_corner_transport_stage_bg_1);
                break;
            case 2:
                stageView.setBackgroundResource(R.drawable.list_corner_transport_stage_bg_2);
                break;
            case 3:
                stageView.setBackgroundResource(R.drawable.list_corner_transport_stage_bg_3);
                break;
            default:
                stageView.setBackgroundResource(R.drawable.list_corner_transport_stage_bg_0);
                break;
        }
    }

    public ApexResultAirAwbInfoCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ApexResultAirAwbInfoCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
