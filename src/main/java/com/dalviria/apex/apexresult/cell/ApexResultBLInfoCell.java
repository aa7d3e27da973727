/*
 * Shows one bill of lading entry with a transport stage bar. makeBLInfoCell inflates the layout,
 * binds the children and resets them with prepareReuse. Callers then fill the cell with the
 * chained setters, setTransportStage and addAddition. Addition rows are pooled in additionArray
 * and counted by additionCount; prepareReuse detaches them and rewinds the count, so a later fill
 * reuses the same row objects in order.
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

public class ApexResultBLInfoCell extends LinearLayout {

    private TextView titleTv;
    private TextView dateTv;
    private TextView descTv;
    private TextView detailTv;
    private TextView portTv;
    private TrackingImageView statusIv;
    private View stageView;

    private LinearLayout additionLayout;
    /**
     * Every addition row made so far. Nothing is removed from it, and the first additionCount
     * entries are currently shown.
     */
    private ArrayList<ApexResultAdditionView> additionArray = new ArrayList<ApexResultAdditionView>();
    /**
     * Next pool index to hand out, reset to 0 by prepareReuse.
     */
    private int additionCount = 0;

    // ship
    private TextView consigneeTv;

    /**
     * creator
     */
    public ApexResultBLInfoCell(Context context) {
        super(context);
    }

    /**
     * The plain constructors leave the child fields null, so only cells built here can be filled.
     * The cast needs the layout root to be this class, and the null parent leaves the cell
     * unattached.
     */
    public static ApexResultBLInfoCell makeBLInfoCell(Context context) {
        ApexResultBLInfoCell cell = (ApexResultBLInfoCell) (LayoutInflater.from(context)
                .inflate(R.layout.apex_result_blinfo_cell, null));
        cell.titleTv = (TextView) cell.findViewById(R.id.tv_title);
        cell.dateTv = (TextView) cell.findViewById(R.id.tv_time);
        cell.descTv = (TextView) cell.findViewById(R.id.tv_description);
        cell.detailTv = (TextView) cell.findViewById(R.id.tv_detail);
        cell.portTv = (TextView) cell.findViewById(R.id.tv_port);
        cell.statusIv = (TrackingImageView) cell.findViewById(R.id.iv_status);
        cell.stageView = cell.findViewById(R.id.v_transport_stage);

        cell.additionLayout = (LinearLayout) cell.findViewById(R.id.apex_result_ship_addition_view);

        cell.consigneeTv = (TextView) cell.findViewById(R.id.tv_consignee);

        // Clears the children and selects stage 0, so a fresh cell looks like a recycled one.
        cell.prepareReuse();
        return cell;
    }

    public void addAddition(String t, String v) {
        ApexResultAdditionView new_addition = null;
        // Takes the next free pooled row, or makes a new one once all are in use. For example,
        // with 2 pooled rows: count 0 takes row 0, count 1 takes row 1, and count 2 creates row 2.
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
        // The row is re-attached after prepareReuse detached it, so rows follow call order.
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
    public ApexResultBLInfoCell setConsignee(String s) {
        consigneeTv.setText(s);
        consigneeTv.forceLayout();
        return this;
    }

    public ApexResultBLInfoCell setDescription(String s) {
        descTv.setText(s);
        descTv.forceLayout();
        return this;
    }

    public ApexResultBLInfoCell setDetail(String s) {
        detailTv.setText(s);
        detailTv.forceLayout();
        return this;
    }

    public ApexResultBLInfoCell setIcon(String iconName) {
        if (iconName != null) {
            // Finds a drawable by name in this app's package; no match gives id 0.
            int resourceId = this.getContext().getResources().getIdentifier(iconName,
                    "drawable", this.getContext().getPackageName());
            statusIv.setImageResource(resourceId);
        } else {
            statusIv.setImageDrawable(null);
        }
        statusIv.forceLayout();
        return this;
    }

    public ApexResultBLInfoCell setPort(String s) {
        portTv.setText(s);
        portTv.forceLayout();
        return this;
    }

    public ApexResultBLInfoCell setTime(String s) {
        dateTv.setText(s);
        dateTv.forceLayout();
        return this;
    }

    public ApexResultBLInfoCell setTitle(String s) {
        titleTv.setText(s);
        titleTv.forceLayout();
        return this;
    }

    /**
     * Values 0 to 3 select their matching background, and anything else, such as 7, uses the stage
     * 0 one.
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

    public ApexResultBLInfoCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ApexResultBLInfoCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
