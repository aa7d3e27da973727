/*
 * Displays one tracking result as a list cell: title, time, description, detail, port, consignee,
 * a status image, a stage background and a variable number of name/value addition rows.
 * makeContainerCell inflates the layout, binds the child views and clears them through
 * prepareReuse. The setters then fill the cell and return it so calls can be chained. Addition
 * rows are pooled in additionArray and reused by position, with additionCount tracking how many
 * are shown since the last prepareReuse.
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

public class ApexResultContainerCell extends LinearLayout{
	private TextView titleTv;
	private TextView dateTv;
	private TextView descTv;
	private TextView detailTv;
	private TextView portTv;
	private TrackingImageView statusIv;
	private View stageView;
	private TextView consigneeTv;
	private LinearLayout additionLayout;
	/**
	 * Pool of every addition row ever created for this cell; it grows but is never trimmed, and
	 * entries below additionCount are the ones currently attached to additionLayout.
	 */
	private ArrayList<ApexResultAdditionView> additionArray = new ArrayList<ApexResultAdditionView>();
	/**
	 * Number of pool entries in use since the last prepareReuse; also the index of the next entry
	 * addAddition will hand out.
	 */
	private int additionCount = 0;
	
	public ApexResultContainerCell(Context context) {
		super(context);
	}
	
	public ApexResultContainerCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ApexResultContainerCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Takes the pooled row at index additionCount, or creates and pools a new one when the pool is
	 * used up. For example, with three pooled rows after prepareReuse, the first three calls reuse
	 * indices 0, 1 and 2, and the fourth creates index 3.
	 */
	public void addAddition(String title, String value){
		ApexResultAdditionView additionView = null;
		if(additionCount >= additionArray.size()){
			additionView = ApexResultAdditionView.makeAdditionView(getContext());
			additionArray.add(additionView);
		}else{
			additionView = additionArray.get(additionCount);
		}
		additionCount ++ ;
		additionView.setTitle(title);
		additionView.setValue(value);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Rows are attached in call order, so they appear in the order addAddition is called;
		// prepareReuse must detach them before they can be added again.
		additionLayout.addView(additionView, param);
	}
	
	/**
	 * The layout's root must be this class for the cast to succeed. The child fields are bound
	 * only here, so a cell built through a constructor has null fields and any setter on it would
	 * throw NullPointerException.
	 */
	public static ApexResultContainerCell makeContainerCell(Context context){
		ApexResultContainerCell cell  = (ApexResultContainerCell)LayoutInflater.from(context).inflate(R.layout.apex_result_container_cell, null);
		cell.titleTv = (TextView)cell.findViewById(R.id.tv_title);
		cell.dateTv = (TextView)cell.findViewById(R.id.tv_time);
		cell.descTv = (TextView)cell.findViewById(R.id.tv_description);
		cell.detailTv = (TextView)cell.findViewById(R.id.tv_detail);
		cell.portTv = (TextView)cell.findViewById(R.id.tv_port);
		cell.statusIv = (TrackingImageView)cell.findViewById(R.id.iv_status);
		cell.stageView = cell.findViewById(R.id.v_transport_stage);
		cell.additionLayout = (LinearLayout)cell.findViewById(R.id.apex_result_ship_addition_view);
		cell.consigneeTv = (TextView)cell.findViewById(R.id.tv_consignee);
		cell.prepareReuse();
		return cell;
	}
	
	/**
	 * Clears every field so a recycled cell shows nothing from its previous row, and sets the
	 * stage to 0. Addition rows are detached but kept in additionArray, and the count resets so
	 * the next addAddition reuses index 0 first.
	 */
	public void prepareReuse(){
		titleTv.setText("");
		dateTv.setText("");
		descTv.setText("");
		detailTv.setText("");
		portTv.setText("");
		statusIv.setImageDrawable(null);
		setTransportStage(0);
		consigneeTv.setText("");
		//addition
		additionLayout.removeAllViews();
		additionCount = 0;
		// Marks the container and the cell for re-measuring, because the number of rows may have
		// changed.
		additionLayout.forceLayout();
		forceLayout();
	}
	
	public ApexResultContainerCell setConsignee(String consignee){
		consigneeTv.setText(consignee);
		consigneeTv.forceLayout();
		return this;
	}
	
	public ApexResultContainerCell setDescription(String description){
		descTv.setText(description);
		descTv.forceLayout();
		return this;
	}
	
	public ApexResultContainerCell setDetail(String detail){
		detailTv.setText(detail);
		detailTv.forceLayout();
		return this;
	}
	
	/**
	 * The icon string is looked up as a drawable resource name in the app's own package; null
	 * clears the image instead.
	 */
	public ApexResultContainerCell setIcon(String icon){
		if(icon != null){
			int statusID = getContext().getResources().getIdentifier(icon, "drawable", getContext().getPackageName());
			statusIv.setImageResource(statusID);
		}else{
			statusIv.setImageDrawable(null);
		}
		statusIv.forceLayout();
		return this;
	}
	
	public ApexResultContainerCell setPort(String port){
		portTv.setText(port);
		portTv.forceLayout();
		return this;
	}
	
	public ApexResultContainerCell setTime(String time){
		dateTv.setText(time);
		dateTv.forceLayout();
		return this;
	}
	
	public ApexResultContainerCell setTitle(String title){
		titleTv.setText(title);
		titleTv.forceLayout();
		return this;
	}
	
	/**
	 * Stages 0 to 3 each select their own background drawable; any other value, negative or
	 * larger, falls back to the stage 0 background.
	 */
	public void setTransportStage(int stage){
		switch(stage){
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
		}
	}
	
}
