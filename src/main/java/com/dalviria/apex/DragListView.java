/*
 * ListView whose rows can be dragged by their handle image and dropped elsewhere, and whose real
 * rows jump between sections on a double-click within a second. A touch down on the handle copies
 * the row into a bitmap shown in an overlay window. Moves shift the overlay and auto-scroll near
 * the edges. Release removes the overlay, then onDrop reorders the adapter, asking the weakly held
 * delegate first if one is set. The code casts the adapter to
 * CustomizeFieldsActivity.DragListAdapter and treats position 0 as a fixed header.
 */
package com.dalviria.apex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.lang.ref.WeakReference;

public class DragListView extends ListView {
    private int dragSrcPosition; //开始拖动的位置(源位置）
    private int dragPosition; //正在拖动的位置
    private int dragPoint; //手指在条目中的点击位置
    private int dragOffset; //手指离屏幕边缘的距离，或 rawY - y
    /**
     * The drag overlay; it is non-null only while a drag is in progress.
     */
    private ImageView dragImageView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private int scaledTouchSlop;
    /**
     * y thresholds, set at drag start, that trigger auto-scroll during onDrag.
     */
    private int upScrollBounce; //上边界
    private int downScrollBounce; //下边界
    /**
     * The last clicked _id and time, used to detect a double-click.
     */
    private int lastClickId;
    private long lastClickTime;

    /**
     * getDelegate returns null once the weakly referenced delegate has been collected.
     */
    private WeakReference<DragListViewDelegate> mWeakDelegate;

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        scaledTouchSlop = configuration.getScaledTouchSlop();

        lastClickId = -1;

        // Handles the double-click moves between sections.
        setOnItemClickListener(mItemClickListenter);
    }

    public DragListViewDelegate getDelegate()
    {
        WeakReference<DragListViewDelegate> w = mWeakDelegate;
        if(w != null)
            return w.get();
        else
            return null;
    }

    public void onDrag(int y) {
        if(dragImageView != null){
            windowParams.alpha = 0.8f;
            // Keeps the finger at the same spot within the overlay. For y=300, dragPoint=20 and
            // dragOffset=150, the overlay's y is 430.
            windowParams.y = y - dragPoint + dragOffset;
            windowManager.updateViewLayout(dragImageView, windowParams);
        }

        // Over a gap, INVALID_POSITION leaves the last valid target in place.
        int tempPosition = pointToPosition(0, y);
        if(tempPosition != INVALID_POSITION){
            dragPosition = tempPosition;
        }

        int scrollHeight = 0;
        // Each move past a threshold shifts the target row 8 px; a positive value moves it down,
        // revealing earlier rows.
        if(y < upScrollBounce){
            scrollHeight = 8;
        } else if(y > downScrollBounce){
            scrollHeight = -8;
        }

        if(scrollHeight != 0){
            // Converts the adapter position into a child index by subtracting the first visible
            // position.
            setSelectionFromTop(dragPosition, getChildAt(dragPosition
                    - getFirstVisiblePosition()).getTop() + scrollHeight);
        }
    }

    public void onDrop(int y){
        int tempPosition = pointToPosition(0, y);

        if(tempPosition != INVALID_POSITION){
            dragPosition = tempPosition;
        }
        //设置边界
        // Above the second visible row means the first visible row, but never the header at 0.
        if(y < getChildAt(1).getTop()){
            dragPosition = Math.max(1, getFirstVisiblePosition());
        } else if (y > getChildAt(getChildCount() - 1).getBottom()){
            dragPosition = getAdapter().getCount() - 1;
        }

        // Position 0, the display header, is never a drop target.
        if (dragPosition > 0 && dragPosition < getAdapter().getCount()){
            //当区域在合法范围内时，才进行操作
            CustomizeFieldsActivity.DragListAdapter adapter = (CustomizeFieldsActivity.DragListAdapter)getAdapter();
            // dragSrcPosition was recorded on touch down; the object is looked up again by
            // identity for the delegate.
            CustomizeFieldsActivity.fieldedit dragobj = adapter.getItem(dragSrcPosition);
            //如果delegate存在呼叫它
            DragListViewDelegate delegate = getDelegate();
            if(delegate!=null){
                int sourcePosition = adapter.getPosition(dragobj);

                // A refusal leaves the list unchanged.
                if(delegate.dragListViewCanMoveItem(this, sourcePosition, dragPosition)) {
                    adapter.remove(dragobj);
                    adapter.insert(dragobj, dragPosition);
                }

            }else {
                adapter.remove(dragobj);
                adapter.insert(dragobj, dragPosition);
            }
        }
    }

    public void setDelegate(DragListViewDelegate delegate)
    {
        if(delegate!=null)
            mWeakDelegate = new WeakReference<DragListViewDelegate>(delegate);
        else
            mWeakDelegate = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Touch down records the source row and how the finger sits within it, for all later drag
        // maths.
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            int x = (int)ev.getX();
            int y = (int)ev.getY();
            dragSrcPosition = dragPosition = pointToPosition(x, y);

            if(dragPosition == INVALID_POSITION){
                return super.onInterceptTouchEvent(ev);
            }

            ViewGroup itemView = (ViewGroup)getChildAt(dragPosition
                    - getFirstVisiblePosition());
            // dragPoint is the finger's y inside the row.
            dragPoint = y - itemView.getTop();
            // dragOffset is the list's y on screen, rawY - y.
            dragOffset = (int)(ev.getRawY() - y);

            View dragger = itemView.findViewById(R.id.drag_list_item_image);
            // Drags start only on the handle, with 20 px of slack to its left; touches elsewhere
            // stay ordinary clicks.
            if(dragger != null && x > dragger.getLeft() - 20){
                // Scroll zones: the top third, or slop above the touch if that is lower. For
                // height 900, y 100 and slop 16, the up bound is min(84,300)=84 and the down bound
                // is max(116,600)=600.
                upScrollBounce = Math.min(y - scaledTouchSlop, getHeight() / 3);
                downScrollBounce = Math.max(y + scaledTouchSlop, getHeight() * 2 / 3);

                itemView.setDrawingCacheEnabled(true);
                Bitmap bm = Bitmap.createBitmap(itemView.getDrawingCache());
                startDrag(bm, y);
            }
            // Returning false leaves the down event to normal dispatch; later moves reach
            // onTouchEvent while the overlay exists.
            return false;
        }
        //其它类型事件处理行为
        return super.onInterceptTouchEvent(ev);
    }

    public void startDrag(Bitmap bm, int y){
        // Clears any earlier overlay so only one is ever attached.
        stopDrag();

        windowParams = new WindowManager.LayoutParams();
        windowParams.gravity = Gravity.TOP;
        windowParams.x = 0;
        windowParams.y = y - dragPoint + dragOffset;

        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // FLAG_NOT_TOUCHABLE lets touches pass through the overlay to the list beneath.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.windowAnimations = 0;

        ImageView imageView = new ImageView(getContext());
        imageView.setImageBitmap(bm);

        windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(imageView, windowParams);
        dragImageView = imageView;
    }

    public void stopDrag(){
        if(dragImageView != null) {
            windowManager.removeView(dragImageView);
            dragImageView = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Drag handling applies only while an overlay exists and the source row is valid;
        // otherwise the ListView behaves normally.
        if(dragImageView != null && dragPosition != INVALID_POSITION){
            int action = ev.getAction();

            switch (action){
                case MotionEvent.ACTION_UP:
                    int upY = (int) ev.getY();
                    // The overlay is removed before the drop; onDrop works on the list's own rows.
                    stopDrag();
                    onDrop(upY);
                    break;
                case MotionEvent.ACTION_MOVE:
                    int moveY = (int) ev.getY();
                    onDrag(moveY);
                    break;
                // A cancelled gesture removes the overlay without reordering.
                case MotionEvent.ACTION_CANCEL:
                    stopDrag();
                    break;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private AdapterView.OnItemClickListener mItemClickListenter = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListView listView = (ListView)parent;
            CustomizeFieldsActivity.DragListAdapter adapter = (CustomizeFieldsActivity.DragListAdapter)listView.getAdapter();
            if( !adapter.isEnabled(position))
                return;
            CustomizeFieldsActivity.fieldedit model = (CustomizeFieldsActivity.fieldedit)listView.getAdapter().getItem(position);
            // A double-click means the same _id clicked again within 1000 ms. The reset makes a
            // third click start a new pair.
            if(model._id == lastClickId && Math.abs(lastClickTime- System.currentTimeMillis()) < 1000)
            {
                lastClickId = -1;
                lastClickTime = 0;

                //find the hidden header position
                int hiddenHeaderPos = -1;
                // Starting at 1 skips the display header, so the first negative _id found is the
                // hide header.
                for(int i=1; i<adapter.getCount(); ++i){
                    if(adapter.getItem(i)._id < 0 ){
                        hiddenHeaderPos = i;
                        break;
                    }
                }

                // A field above the hide header goes to the end of the hidden section; any other
                // field goes to position 1, the top of the shown section.
                if(position < hiddenHeaderPos ){
                    //当前在上边的列表，发送到最后
                    adapter.remove(model);
                    adapter.insert(model, adapter.getCount());
                }
                else {
                    //放到最开始
                    adapter.remove(model);
                    adapter.insert(model, 1);
                }

            }
            else
            {
                lastClickId = model._id;
                lastClickTime = System.currentTimeMillis();
            }
        }
    };


    //声明一个协议，处理是否允许移动
    public static interface DragListViewDelegate{
        /**
         * Return false to refuse moving the item from sourcePosition to destinationPositin.
         */
        public boolean dragListViewCanMoveItem(DragListView dragListView, int sourcePosition, int destinationPositin);

    }

}
