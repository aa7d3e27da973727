package zaltavan.usai.com.apexmap.mapkit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.util.TileSystemWebMercator;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import zaltavan.usai.com.apexmap.R;

/**
 * A subclass of osm mapview
 */

public class ApexMapView extends MapView implements ApexMapLegalOverlay.LegalClickListener {

    /**
     * Holds the same object as this; it is what gets passed to overlays and used to reach the
     * controller.
     */
    private ApexMapView self = this;

    public ApexMapView(Context context) {
        super(context);
        initSetting();
    }

    public ApexMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSetting();
    }

    public ApexMapView(Context context, MapTileProviderBase tileProvider) {
        super(context, tileProvider);
        initSetting();
    }

    public ApexMapView(Context context, MapTileProviderBase tileProvider, Handler tileRequestCompleteHandler) {
        super(context, tileProvider, tileRequestCompleteHandler);
        initSetting();
    }

    public ApexMapView(Context context, MapTileProviderBase tileProvider, Handler tileRequestCompleteHandler, AttributeSet attrs) {
        super(context, tileProvider, tileRequestCompleteHandler, attrs);
        initSetting();
    }

    public ApexMapView(Context context, MapTileProviderBase tileProvider, Handler tileRequestCompleteHandler, AttributeSet attrs, boolean hardwareAccelerated) {
        super(context, tileProvider, tileRequestCompleteHandler, attrs, hardwareAccelerated);
        initSetting();
    }

    /**
     * Each call appends another legal overlay and scale bar, so calling it again after
     * construction duplicates them.
     */
    public void initSetting() {
        ApexMapLegalOverlay apexMapLegalOverlay = new ApexMapLegalOverlay(self);
        apexMapLegalOverlay.setListener(this);
        // Added first, so markers are drawn over it.
        getOverlays().add(apexMapLegalOverlay);

        ApexMapTileSource aMapTileSource = ApexMapTileSource.defaultTileSource();
        setTileSource(aMapTileSource);

        boolean setTileScaledToDpi = true;
        // Tiles are scaled by screen density rather than drawn one tile pixel per screen pixel.
        setTilesScaledToDpi(setTileScaledToDpi);

        int mapTileSize = 512;
        // This sets the tile size for the whole osmdroid TileSystem, not just this view, and it
        // matches the 512 px size of the tile source.
        TileSystem.setTileSize(mapTileSize);

        ScaleBarOverlay mScaleBarOverlay = new ScaleBarOverlay(self);
        getOverlays().add(mScaleBarOverlay);


        setUseDataConnection(true);

        int initZoom = 4;
        // This calls this class's int overload, which zooms through the controller; the initial
        // zoom of 4 lies inside the limits set just after.
        setZoomLevel(initZoom);
        double minZoom = 1.2370782837064525;
        double maxZoom = 18;
        setMinZoomLevel(minZoom);
        setMaxZoomLevel(maxZoom);

        MapView.getTileSystem().getMaxLatitude();
        MapView.getTileSystem().getMinLatitude();
        // Web Mercator latitude bounds
        double maxLatitude = TileSystemWebMercator.MaxLatitude;
        double minLatitude = TileSystemWebMercator.MinLatitude;
        // Scrolling stops at the Web Mercator latitude edges, and the 0 allows no extra pixels
        // beyond them.
        setScrollableAreaLimitLatitude(maxLatitude, minLatitude, 0);

        CustomZoomButtonsController zoomController = this.getZoomController();
        // The built-in zoom buttons are never shown, so zooming relies on the multi-touch gestures
        // enabled below.
        zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER);

        setMultiTouchControls(true);
    }

    public void setCenter(double latitude, double longitude) {
        GeoPoint startPoint = new GeoPoint(latitude, longitude);
        // The cast assumes the controller is osmdroid's MapController class.
        MapController mapController = (MapController) self.getController();
        mapController.setCenter(startPoint);
    }

    public void setZoomLevel(int zoomLevel) {
        MapController mapController = (MapController) self.getController();
        mapController.setZoom(zoomLevel);
    }

    /**
     * Returns null and adds nothing when the point is null; otherwise it returns the new marker,
     * already added to the map.
     */
    public Marker addMarker(GeoPoint point, String title, String subDescription) {
        if (point != null) {
            Marker marker = new Marker(self);

            Drawable icon = getResources().getDrawable(R.drawable.map_marker);
            marker.setIcon(icon);

            marker.setPosition(point);
            // An anchor of (0, 0) puts the icon's top-left corner on the point.
            marker.setAnchor(0, 0);
            marker.setTitle(title);
            marker.setSubDescription(subDescription);

            addMarker(marker);

            return marker;
        }
        return null;
    }

    public void addMarker(Marker marker) {
        if (marker != null) {
            getOverlays().add(marker);
            // postInvalidate asks for a redraw from any thread, so the new marker appears on the
            // next frame.
            postInvalidate();
        }
    }

    /**
     * Replaces any info window the marker already had. The attachment is handed back unchanged to
     * clickListener when the bubble is tapped. Returns null for a null marker.
     */
    public ApexMarkerInfoWindow addWindowInfoForMarker(Marker marker, Object attachment, ApexMarkerInfoWindow.ApexMarkerInfoWindowClickListener clickListener) {

        if (marker != null) {
            ApexMarkerInfoWindow apexMarkerInfoWindow = new ApexMarkerInfoWindow(self, attachment);
            apexMarkerInfoWindow.setClickListener(clickListener);
            marker.setInfoWindow(apexMarkerInfoWindow);
            return apexMarkerInfoWindow;
        }
        return null;
    }

    /**
     * Removes the markers only; the legal overlay and the scale bar stay.
     */
    public void removeMarkers() {
        // The walk runs from the end so that a removal never shifts an overlay that is still to be
        // checked.
        for (int i = getOverlays().size() - 1; i >= 0; i--) {
            if (getOverlays().get(i) instanceof Marker) {
                getOverlays().remove(i);
            }
        }
        postInvalidate();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Only open windows matter: when there are none, the event goes to the map as usual.
        ArrayList<InfoWindow> opened = getOpenedInfoWindowsOn();
        if(null == opened || opened.size() <= 0) {
            return super.dispatchTouchEvent(ev);
        } else {
            for (InfoWindow info: opened) {
                // Each open window is closed before its hit test. A tap inside an
                // ApexMarkerInfoWindow then reaches its onTouchEvent, which notifies its listener.
                info.close();
                if (info instanceof ApexMarkerInfoWindow) {
                    ApexMarkerInfoWindow apexMarkerInfoWindow = (ApexMarkerInfoWindow) info;
                    boolean didHitTest = apexMarkerInfoWindow.hitTest(ev);
                    if (didHitTest) {
                        apexMarkerInfoWindow.onTouchEvent(ev);
                    }
                }
            }
            // The event is reported as not consumed, and the map never receives it, so the touch
            // cannot pan or zoom the map.
            return false;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    /** Get opened info windows. */
    public ArrayList<InfoWindow> getOpenedInfoWindowsOn() {
        // Finds windows by scanning child views whose tag is an InfoWindow; the list is empty when
        // none are open.
        final int count = self.getChildCount();
        final ArrayList<InfoWindow> result = new ArrayList<InfoWindow>(count);

        for (int i = 0; i < count; i++) {
            final View child = self.getChildAt(i);
            final Object tag = child.getTag();
            if ((tag != null) && (tag instanceof InfoWindow)) {
                final InfoWindow infoWindow = (InfoWindow) tag;
                result.add(infoWindow);
            }
        }
        return result;
    }

    @Override
    public void legalTextDidClick(ApexMapLegalOverlay legalOverlay) {
        String url = "https://www.openstreetmap.org/copyright";
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Context context = this.getContext();
        context.startActivity(intent);
    }
}
