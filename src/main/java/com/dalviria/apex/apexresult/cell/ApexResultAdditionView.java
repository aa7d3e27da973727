/*
 * A detached row with a title text and a value text, built by makeAdditionView, which inflates a
 * layout whose root must be this class, binds both text views and clears them; setTitle and
 * setValue then write them.
 */
package com.dalviria.apex.apexresult.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalviria.apex.R;

public class ApexResultAdditionView extends RelativeLayout {

	private TextView			titleTv;
	private TextView			valueTv;
	
	/**
	 * creator
	 */
	public ApexResultAdditionView(Context context) {
		super(context);
	}

	/**
	 * Only views made here have titleTv and valueTv set; the constructors leave both null, so
	 * setTitle or setValue on such an instance throws NullPointerException. The null parent means
	 * the caller must attach the row.
	 */
	public static ApexResultAdditionView makeAdditionView(Context context) {
		ApexResultAdditionView cell = (ApexResultAdditionView) (LayoutInflater.from(context)
				.inflate(R.layout.apex_result_addition_view, null));
		cell.titleTv = (TextView) cell.findViewById(R.id.apex_result_addition_title_tv);
		cell.valueTv = (TextView) cell.findViewById(R.id.apex_result_addition_value_tv);
		cell.titleTv.setText("");
		cell.valueTv.setText("");
		return cell;
	}
	
	public void setTitle(String t) {
		titleTv.setText(t);
	}
	
	public void setValue(String v) {
		valueTv.setText(v);
	}
	
	public ApexResultAdditionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ApexResultAdditionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
