/*
 * A dashboard cell that shows one set of chart items both as a pie chart and as a two-column
 * legend list. setKPIModel or setChartItems stores the item list and calls refreshUI. refreshUI
 * recomputes each displayed item's share of the displayed total, gives only displayed items to the
 * chart, and has the adapter redraw every item, two per row. A touch on a legend button goes
 * through onTouch into a GestureDetector. A confirmed single tap toggles that item's display flag,
 * and a double tap reports the item's index to the listener. init must run after the layout's
 * children are inflated and before measuring or setting data, because onMeasure and refreshUI use
 * the views it looks up.
 */
package com.dalviria.apex.kpi;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalviria.apex.R;
import com.dalviria.apex.mainframe.KPIFragment;

import java.util.ArrayList;

/**
 * KPICell to show the dashboard item
 * contains a name for the item
 * contains a pie chart view for the kpi data
 * contains a list view which contains several name,color,value items
 */
public class KPICell extends RelativeLayout implements KPIListView.KPIListViewTouchListener, View.OnTouchListener {

    /**
     * KPIListener let other know about KPICell's event
     */
    public interface KPIListener {
        /**
         * Called with true while the legend list is pressed or dragged and with false on release
         * or cancel, as relayed from KPIListView.
         */
        void KPIListTouched(boolean touched);

        void KPIPieChartDidBeginClicked();

        void KPIPieChartDidEndClicked();

        /**
         * Receives this cell when the chart reports that its title area was clicked.
         */
        void KPIPieChartClickedTitle(KPICell cell);

        /**
         * Receives this cell and the slice item the chart reports as clicked; only displayed items
         * are in the chart.
         */
        void KPIPieChartClickedItem(KPICell cell, PieChartView.ChartItem item);

        /**
         * itemIndex is a position in the full chart item list, hidden items included, taken from
         * the tapped legend button's tag.
         */
        void KPICellDidDoubleClickItem(KPICell cell, int itemIndex, KPIFragment.KPIModel model);
    }

    private TextView mMonthTV;
    private TextView mShipTV;
    private TextView mContainerTV;
    private TextView mTeuTV;
    private TextView mSelectionTV;

    private KPIListView mItemListView; // display each kpi item detail
    private PieChartView mChartView; // pie chart view
    private KPIItemAdapter mAdapter;
    /**
     * Held by reference, not copied: taps flip display flags on these same objects and refreshUI
     * writes percentages into them.
     */
    private ArrayList<PieChartView.ChartItem> mChartItems;
    KPIListener mListener;
    /**
     * Set to this in init so anonymous and inner classes can pass the cell to the listener.
     */
    KPICell mCell;
    private GestureDetector mDetector;
    /**
     * The legend button touched most recently; the gesture callbacks read its Integer tag as the
     * item index.
     */
    private KPIItemButton mClickBtn;
    /**
     * Animates 0 to 100, which the update listener maps to chart progress 0 to 1, replayed after
     * each slice click.
     */
    private ValueAnimator mAnimation;
    /**
     * Recorded on every measure pass and returned by getKPIWidth and getKPIHeight.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Kept only so a double tap can hand it back to the listener.
     */
    private KPIFragment.KPIModel mModel;

    public KPICell(Context context) {
        super(context);

    }

    public KPICell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KPICell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Works in two passes: the first sums the values of displayed items, the second sets each
     * displayed item's share. Displayed values 30 and 10 give 0.75 and 0.25; a hidden item keeps
     * whatever percentage it had before.
     */
    private void refreshUI() {
        ArrayList<PieChartView.ChartItem> items = new ArrayList<PieChartView.ChartItem>();
        float total = 0;
        if (this.mChartItems != null) {
            for (int i = 0; i < this.mChartItems.size(); i++) {
                PieChartView.ChartItem item = this.mChartItems.get(i);
                if (item.display) {
                    total += item.value;
                }
            }
        }

        if (this.mChartItems != null) {
            for (int i = 0; i < this.mChartItems.size(); i++) {
                PieChartView.ChartItem item = this.mChartItems.get(i);
                if (item.display) {
                    // A zero total, from nothing displayed or all values zero, gives 0 instead of
                    // the NaN that 0/0 would produce in float.
                    if (total > 0) {
                        item.setPercentage(item.value / total);
                    } else {
                        item.setPercentage(0.0f);
                    }

                    items.add(item);
                }
            }
        }
        // The chart gets only displayed items, but the adapter reads mChartItems directly, so
        // hidden items still appear in the legend, greyed out.
        this.mChartView.setChartItems(items);
        this.mAdapter.notifyDataSetChanged();
    }

    public  int getKPIHeight(){
        return mHeight;
    }

    public  int getKPIWidth(){
        return mWidth;
    }

    public KPIListener getListener() {
        return mListener;
    }

    /**
     * Wires up the child views, the adapter, the gesture detector and the chart callbacks; it
     * needs the layout children to be present.
     */
    public void init() {
        mCell = this;
        Context context = getContext();

        GestureListener gestureListener = new GestureListener();
        mDetector = new GestureDetector(context, gestureListener);

        mMonthTV = findViewById(R.id.monthTV);

        mShipTV = findViewById(R.id.shipmentTV);
        mContainerTV = findViewById(R.id.containerTV);
        mTeuTV = findViewById(R.id.teuTV);
        mSelectionTV = findViewById(R.id.selectionTV);
        // The month labels start empty until setMonthShipment, setMonthContainer, setMonthTeu and
        // setSelection fill them.
        mShipTV.setText(null);
        mContainerTV.setText(null);
        mTeuTV.setText(null);
        mSelectionTV.setText(null);

        this.mItemListView = findViewById(R.id.item_list);
        this.mAdapter = new KPIItemAdapter(R.layout.kpi_item_cell);
        this.mItemListView.setAdapter(mAdapter);
        // Touches on the list come back through KPIListViewTouched and are forwarded to the
        // listener.
        this.mItemListView.setListener(this);

        this.mChartView = findViewById(R.id.chart_view);
        // Creating the animator only once keeps a repeated init from stacking extra update
        // listeners on it.
        if (this.mAnimation == null) {
            this.mAnimation = ValueAnimator.ofFloat(0.0F, 100.0F);
            this.mAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    mChartView.progress = value / 100.0F;
                    mChartView.postInvalidate();
                }
            });

            this.mAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            mAnimation.setDuration(100);
        }

        // Slices whose angle is below this get no title drawn on the chart.
        mChartView.minTitleAngle = 20f; // assign a minimum angle to show the title
        mChartView.setPieChartItemClickListener(new PieChartView.PieChartItemClickListener() {
            @Override
            public void pieChartDidBeginClicked() {
                if (mListener != null) {
                    mListener.KPIPieChartDidBeginClicked();
                }
            }

            @Override
            public void pieChartDidEndClicked() {
                if (mListener != null) {
                    mListener.KPIPieChartDidEndClicked();
                }
            }

            @Override
            public void pieChartClickedTitle() {
                if (mListener != null) {
                    mListener.KPIPieChartClickedTitle(mCell);
                }
            }

            @Override
            public void pieChartItemClicked(PieChartView ins, PieChartView.ChartItem item) {
                // This path casts the listener to KPIFragment instead of calling through the
                // interface.
                if (mListener != null) {
                    ((KPIFragment) mListener).KPIPieChartClickedItem(mCell, item);
                }

                // Ending first makes a click during a running animation restart from progress 0.
                mAnimation.end();
                mAnimation.start();
            }
        });
    }

    /**
     * Records the measured size and sets every label to 7pt on each pass; the labels must have
     * been found by init.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        this.mWidth = width;
        this.mHeight = height;
        mMonthTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7.0f);
        mShipTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7.0f);
        mContainerTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7.0f);
        mTeuTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7.0f);
        mSelectionTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7.0f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * a simple list adapter for the list view.
     */
    private class KPIItemAdapter extends BaseAdapter {
        /**
         * Each row holds two consecutive items: row n shows item 2n on button_0 and item 2n+1 on
         * button_1.
         */
        int mLayoutId;

        public KPIItemAdapter(int layoutId) {
            this.mLayoutId = layoutId;
        }

        class ViewHolder {
            KPIItemButton button_0;
            KPIItemButton button_1;

            ViewHolder(View view) {
                if (view != null) {
                    this.button_0 = view.findViewById(R.id.item_btn_0);
                    this.button_1 = view.findViewById(R.id.item_btn_1);

                    view.setTag(this);
                }
            }
        }

        /**
         * The row count is the item count divided by two and rounded up, so 5 items give 3 rows
         * and 0 items give 0 rows.
         */
        @Override
        public int getCount() {
            if (mChartItems == null) {
                return 0;
            }

            int count = mChartItems.size() / 2;
            if (mChartItems.size() % 2 != 0) {
                count++;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Returns the left-hand item of the row.
            return mChartItems.get(position * 2);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows keep the listeners, titles and dots of the row they showed before, so
         * these are cleared before the row is filled.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(this.mLayoutId, null);
                holder = new ViewHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.button_0.setOnClickListener(null);
            holder.button_1.setOnClickListener(null);

            holder.button_0.setOnTouchListener(null);
            holder.button_1.setOnTouchListener(null);

            holder.button_0.setTitle(null);
            holder.button_1.setTitle(null);

            // A fully transparent dot hides the marker on a button that ends up with no item.
            holder.button_0.setDotColor(Color.parseColor("#00000000"));
            holder.button_1.setDotColor(Color.parseColor("#00000000"));

            int index_0 = position * 2;
            PieChartView.ChartItem item = mChartItems.get(index_0);
            // A displayed item shows its percentage to two decimals, so shortTitle "A" with
            // percentage 0.25 becomes "A(25.00%)".
            if (item.display) {
                holder.button_0.setTitle(String.format("%s(%.2f%%)", item.shortTitle, item.getPercentage() * 100));
                holder.button_0.setTitleColor(Color.BLACK);
                holder.button_0.setDotColor(item.color);
            } else {
                holder.button_0.setTitle(item.shortTitle);

                holder.button_0.setDotColor(Color.LTGRAY);
                holder.button_0.setTitleColor(Color.LTGRAY);
            }

            // The tag gives the item's index in mChartItems; the gesture listener reads it back
            // from mClickBtn.
            holder.button_0.setTag(index_0);
            holder.button_0.setOnTouchListener(mCell);

            int index_1 = index_0 + 1;
            // Fill the right button only when an item follows. With 5 items, row 2 has index_0 4,
            // and 4 < 4 is false, so button_1 stays blank with no touch listener.
            if (index_0 < mChartItems.size() - 1) {
                item = mChartItems.get(index_1);
                if (item.display) {
                    holder.button_1.setTitle(String.format("%s(%.2f%%)", item.shortTitle, item.getPercentage() * 100));
                    holder.button_1.setDotColor(item.color);
                    holder.button_1.setTitleColor(Color.BLACK);
                } else {
                    holder.button_1.setTitle(item.shortTitle);

                    holder.button_1.setDotColor(Color.LTGRAY);
                    holder.button_1.setTitleColor(Color.LTGRAY);
                }

                holder.button_1.setTag(index_1);
                holder.button_1.setOnTouchListener(mCell);
            }
            return convertView;
        }
    }

    /**
     * Remembers which legend button was touched and feeds the event into the gesture detector. It
     * returns true for every view, so the button's own touch handling never runs.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view instanceof KPIItemButton) {
            this.mClickBtn = (KPIItemButton) view;
            this.mDetector.onTouchEvent(event);
        }
        return true;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        GestureListener() {

        }

        /**
         * The detector calls this for each event of the second tap; only ACTION_UP reports, so the
         * listener gets one call per double tap.
         */
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_UP) {
                if (mListener != null) {
                    ((KPIFragment) mListener).KPICellDidDoubleClickItem(mCell, (Integer) mClickBtn.getTag(), mModel);
                }
            }
            return false;
        }

        /**
         * The detector calls this only after it has ruled out a second tap, so a double tap never
         * also toggles the item.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            if (KPICell.this.mClickBtn != null) {
                int index = (Integer) mClickBtn.getTag();
                PieChartView.ChartItem item = mChartItems.get(index);
                // Toggling display and refreshing drops the slice from the chart, or restores it,
                // and rescales the percentages of the rest.
                item.display = !item.display;
                refreshUI();
            }
            return false;
        }
    }

    /**
     * Stores the caller's list itself, and refreshUI needs init to have run first.
     */
    public void setChartItems(ArrayList<PieChartView.ChartItem> items) {
        this.mChartItems = items;
        refreshUI();
    }

    @Override
    public void KPIListViewTouched(boolean viewTouched) {
        if (mListener != null) {
            ((KPIFragment) mListener).KPIListTouched(viewTouched);
        }
    }

    /**
     * A null model is stored, but the items and title already shown are left unchanged.
     */
    public void setKPIModel(KPIFragment.KPIModel kpiModel) {
        this.mModel = kpiModel;

        if (kpiModel != null) {
            setChartItems(kpiModel.items);

            setNameAndCount(kpiModel.name, kpiModel.total);
        }
    }

    public void setListener(KPIListener listener) {
        this.mListener = listener;
    }

    /**
     * Prefixes the label, so text "12" shows as "Shipment:12".
     */
    public void setMonthShipment(String text, int color) {
        mShipTV.setText("Shipment:" + text);
        mShipTV.setTextColor(color);
    }

    public void setMonthContainer(String text, int color) {
        mContainerTV.setText("Container:" + text);
        mContainerTV.setTextColor(color);
    }

    public void setMonthTeu(String text, int color) {
        mTeuTV.setText("TEU:" + text);
        mTeuTV.setTextColor(color);
    }

    public void setSelection(String text) {
        mSelectionTV.setText(text);
    }

    /**
     * Skipped when init has not yet found the chart view.
     */
    public void setNameAndCount(String name, int count) {
        if (this.mChartView != null) {
            this.mChartView.setNameAndCount(name, count);
        }
    }
}
