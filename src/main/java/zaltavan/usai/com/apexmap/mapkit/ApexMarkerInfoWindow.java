/*
 * Shows a marker bubble built from the info_window layout, with a title and an info text view. It
 * carries an attachment that is passed back, untouched, to a click listener. When the bubble
 * opens, it first closes every info window shown on the map, then fills its texts from the
 * overlay's title and sub-description. ApexMapView calls hitTest and then onTouchEvent when a
 * touch falls inside the bubble. Only the two-argument constructor binds the text views; after the
 * layout-id constructor, init does that before onOpen writes to them.
 */
package zaltavan.usai.com.apexmap.mapkit;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

import zaltavan.usai.com.apexmap.R;

/**
 * An apex marker info window
 */

public class ApexMarkerInfoWindow extends MarkerInfoWindow {

    private TextView mTitleTv;
    private TextView mInfoTv;

    private ApexMarkerInfoWindowClickListener mClickListener;

    /**
     * Stays null when the layout-id constructor is used.
     */
    private Object mAttachment;

    private ApexMarkerInfoWindow self = this;

    public ApexMarkerInfoWindow(int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
    }

    public ApexMarkerInfoWindow(MapView mapView, Object attachment) {
        // The base constructor inflates the layout, so getView already holds the views that
        // initBubble looks up.
        this(R.layout.info_window, mapView);
        mAttachment = attachment;
        initBubble();
    }

    private void initBubble() {
        mTitleTv = (TextView) getView().findViewById(R.id.tv_title);
        mInfoTv = (TextView) getView().findViewById(R.id.tv_info);
    }

    /**
     * Returns this window so the call can be chained after the layout-id constructor.
     */
    public ApexMarkerInfoWindow init() {
        initBubble();
        return self;
    }

    /**
     * A null event does nothing. Otherwise the bubble closes before the listener is told, so the
     * listener sees it already closed.
     */
    public void onTouchEvent(MotionEvent ev) {
        if(null != ev) {
            close();
            if (mClickListener != null) {
                mClickListener.onMarkerInfoWindowDidClick(self, self.mAttachment);
            }
        }
    }

    /**
     * Compares the touch position with the bubble view's bounds inside its parent, edges included.
     * For a bubble spanning x 100 to 300 and y 50 to 150, a touch at (120, 80) is a hit.
     */
    public boolean hitTest(MotionEvent event) {
        int markerBubbleLeft = mView.getLeft();
        int markerBubbleTop = mView.getTop();
        int markerBubbleRight = mView.getRight();
        int markerBubbleBottom = mView.getBottom();

        float touchX = event.getX();
        float touchY = event.getY();

        boolean boundaryTestPassed = touchX >= markerBubbleLeft && touchX <= markerBubbleRight && touchY >= markerBubbleTop && touchY <= markerBubbleBottom;
        return boundaryTestPassed;
    }

    public void setClickListener(ApexMarkerInfoWindowClickListener clickListener) {
        mClickListener = clickListener;
    }

    public void onClose() {
        super.onClose();
    }

    @Override
    public void onOpen(Object item) {
        MapView mapView = getMapView();

        /** Close other info windows. */
        final int count = mapView.getChildCount();
        // All windows are gathered first and closed afterwards, so closing one does not disturb
        // the scan of child views.
        final ArrayList<InfoWindow> result = new ArrayList<InfoWindow>(count);

        for (int i = 0; i < count; i++) {
            final View child = mapView.getChildAt(i);
            final Object tag = child.getTag();
            if ((tag != null) && (tag instanceof InfoWindow)) {
                final InfoWindow infoWindow = (InfoWindow) tag;
                result.add(infoWindow);
            }
        }
        for (InfoWindow infoWindow : result) {
            infoWindow.close();
        }

        // With no view, nothing is filled in.
        if (mView == null) {
            Log.w("OsmDroid", "Error trapped, BasicInfoWindow.open, mView is null!");
            return;
        }

        // The cast assumes the opened item is an OverlayWithIW, such as a Marker.
        OverlayWithIW overlayWithIW = (OverlayWithIW) item;


        String title = overlayWithIW.getTitle();
        // A null title or sub-description is shown as empty text.
        String titleRes = title == null ? "" : title;

        String subDescription = overlayWithIW.getSubDescription();
        String subDescriptionRes = subDescription == null ? "" : subDescription;

        mTitleTv.setText(titleRes);

        mInfoTv.setText(subDescriptionRes);
    }

    public interface ApexMarkerInfoWindowClickListener {
        void onMarkerInfoWindowDidClick(ApexMarkerInfoWindow markerInfoWindow, Object attachment);
    }
}
