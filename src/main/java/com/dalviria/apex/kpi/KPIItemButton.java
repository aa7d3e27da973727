/*
 * One legend entry holding a dot and a text label. Each setter looks up its child by id on first
 * use and caches it, so the entry's layout must already be inflated when setters are called.
 */
package com.dalviria.apex.kpi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalviria.apex.R;

public class KPIItemButton extends RelativeLayout {
    private TextView mTextView;
    private KPIDot mDot;

    public KPIItemButton(Context context) {
        super(context);
    }

    public KPIItemButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KPIItemButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDotColor(int color) {
        if (this.mDot == null) {
            this.mDot = findViewById(R.id.icon_view);
        }

        this.mDot.setDotColor(color);
    }

    public void setTitle(String title) {
        if (this.mTextView == null) {
            this.mTextView = findViewById(R.id.name_tv);
        }

        this.mTextView.setText(title);
    }

    public void setTitleColor(int color) {
        if (this.mTextView == null) {
            this.mTextView = findViewById(R.id.name_tv);
        }

        this.mTextView.setTextColor(color);
    }
}
