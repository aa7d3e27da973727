/*
 * Displays one document result as a list cell with four text fields: file name, file type, PO and
 * BOL. makeDocumentCell inflates the layout, binds the four text views and clears them. Callers
 * then fill the fields through setters that return the cell, for example
 * makeDocumentCell(ctx).setFileName(a).setPo(b).
 */
package com.dalviria.apex.apexresult.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalviria.apex.R;

public class ApexResultDocumentCell extends RelativeLayout{
	private TextView fileNameTv;
	private TextView fileTypeTv;
	private TextView filePoTv;
	private TextView fileBOLTv;
	
	public ApexResultDocumentCell(Context context) {
		super(context);
	}
	
	public ApexResultDocumentCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ApexResultDocumentCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * The layout's root must be this class for the cast to succeed; the text fields are bound only
	 * here, so setters on a cell created through a constructor would throw NullPointerException.
	 */
	public static ApexResultDocumentCell makeDocumentCell(Context context){
		ApexResultDocumentCell cell = (ApexResultDocumentCell) LayoutInflater.from(context).inflate(R.layout.apex_result_document_cell, null);
		ImageView fileTypeIv = (ImageView)cell.findViewById(R.id.apex_result_document_icon_view);
		cell.fileNameTv = (TextView)cell.findViewById(R.id.apex_result_document_file_name_tv);
		cell.fileTypeTv = (TextView)cell.findViewById(R.id.apex_result_document_file_type_tv);
		cell.filePoTv = (TextView)cell.findViewById(R.id.apex_result_document_file_po_tv);
		cell.fileBOLTv = (TextView)cell.findViewById(R.id.apex_result_document_file_bol_tv);
		cell.prepareReuse();
		return cell;
	}
	
	/**
	 * Empties all four texts so a recycled cell shows nothing from its previous document before
	 * the new values are set.
	 */
	public void prepareReuse(){
		fileNameTv.setText("");
		fileTypeTv.setText("");
		filePoTv.setText("");
		fileBOLTv.setText("");
		forceLayout();
	}
	
	/**
	 * Each setter replaces one text, marks that view for re-measuring and returns this for
	 * chaining.
	 */
	public ApexResultDocumentCell setBOL(String bol){
		fileBOLTv.setText(bol);
		fileBOLTv.forceLayout();
		return this;
	}
	
	public ApexResultDocumentCell setFileName(String fileName){
		fileNameTv.setText(fileName);
		fileNameTv.forceLayout();
		return this;
	}
	
	public ApexResultDocumentCell setFileType(String fileType){
		fileTypeTv.setText(fileType);
		fileTypeTv.forceLayout();
		return this;
	}
	
	public ApexResultDocumentCell setPo(String po){
		filePoTv.setText(po);
		filePoTv.forceLayout();
		return this;
	}
}
