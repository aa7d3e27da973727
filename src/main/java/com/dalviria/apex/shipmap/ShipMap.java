/*
 * Shows a shipment's locations on an ApexMapView, with a resize button in the top-right corner.
 * showShipAnnotation clears the map and, for each location key whose show flag is on, writes a
 * fixed "port" label into that JSON object and passes it to addLocationMarkers. The marker
 * labelled "Vessel" is kept so that, with twinkling on, a Timer posts a message every 100 ms to
 * TimerHandler, which fades that marker's alpha. The resize button only reports the toggled state
 * to the listener through setZoomIn. destroy, which also runs on detach, stops the timer.
 */
package com.dalviria.apex.shipmap;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.dalviria.apex.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

import zaltavan.usai.com.apexmap.mapkit.ApexMapView;
import zaltavan.usai.com.apexmap.mapkit.ApexMarkerInfoWindow;

public class ShipMap extends RelativeLayout {
    private Context mContext;
    ApexMapView mMapView;

    private ImageButton mResizeBtn;

    // which location markers are shown
    private boolean mShowPol = true;
    private boolean mShowPod = true;
    private boolean mShowPor = false;
    private boolean mShowPoe = false;
    private boolean mShowOrigin = false;
    private boolean mShowDestination = false;
    private boolean mShowCurrent = true;
    /**
     * Read only in showShipAnnotation, when a current-position marker was placed; turning it off
     * later does not stop a timer already running.
     */
    private boolean mTwinkleCurrent = true;

    private ShipMapListener mListener;
    /**
     * Set when a marker's description is "Vessel", which only the current-position object
     * receives; cleared at the start of each showShipAnnotation and read on every tick.
     */
    private Marker mCurrentMarker;
    /**
     * Both are non-null only while a blink timer is scheduled; showShipAnnotation creates them
     * together and destroy clears them together.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Handler's no-argument constructor binds it to the Looper of the thread that builds this
     * view, so handleMessage runs there rather than on the Timer's thread.
     */
    TimerHandler mTimerHandler = new TimerHandler(this);

    public interface ShipMapListener {
        void shipMapTryToZoomIn(ShipMap shipMap, boolean zoomIn);
    }

    public ShipMap(Context context) {
        super(context);
        init(context);
    }

    public ShipMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShipMap(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * optString yields an empty string for a missing key, so an object without both lat and lon
     * adds nothing. Non-numeric coordinates make Double.valueOf throw NumberFormatException to the
     * caller. Each marker gets its own info window.
     */
    private void addLocationMarkers(JSONObject object, int iconResource) {
        if (object != null) {
            final String port = object.optString("port");
            final String name = object.optString("name");
            final String addr = object.optString("addr");
            String lon = object.optString("lon");
            String lat = object.optString("lat");

            if (lon != null && lon.length() > 0 && lat != null && lat.length() > 0) {
                String description = port == null ? "" : port;
                String address = addr == null ? "" : addr;

                GeoPoint gp = new GeoPoint(Double.valueOf(lat).doubleValue(),Double.valueOf(lon).doubleValue());
                Marker marker = new Marker(this.mMapView);
                marker.setIcon(getResources().getDrawable(iconResource, null));
                marker.setPosition(gp);
                marker.setAnchor(Marker.ANCHOR_LEFT, Marker.ANCHOR_TOP);
                marker.setTitle(name);
                // For example, port "Port Of Load" and addr "Berth 4" give "Port Of Load Berth 4";
                // an empty address leaves a trailing space.
                marker.setSubDescription(description + " " + address);

                ApexMarkerInfoWindow infoWindow = new ApexMarkerInfoWindow(R.layout.info_window, mMapView);
                infoWindow.init();
                marker.setInfoWindow(infoWindow);
                mMapView.addMarker(marker);

                if(description.equals("Vessel")) mCurrentMarker = marker;
            }
        }
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: at density 2.0, 30 dp gives 60.5,
     * then 60; at 1.5, 10 dp gives 15.5, then 15.
     */
    public static int dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Called by every constructor. The map view fills this layout, and the button is added after
     * it so that it draws above the map.
     */
    private void init(final Context context) {
        mContext = context;
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        getResources().getConfiguration().locale.getCountry();

        View view = LayoutInflater.from(context).inflate(R.layout.service_location_map_fragment, null);
        mMapView = (ApexMapView) view.findViewById(R.id.service_location_map_view);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        view.setBackgroundColor(Color.parseColor("#EFEFF4"));
        addView(view, layoutParams);

        mResizeBtn = new ImageButton(mContext);
        mResizeBtn.setImageResource(R.drawable.resize_max);
        mResizeBtn.setBackgroundResource(R.drawable.clear_background);
        // The tag holds the zoom state as a Boolean and starts false; onClick unboxes it, so it
        // must stay a non-null Boolean.
        mResizeBtn.setTag(false);
        LayoutParams params = new LayoutParams(dp2px(mContext, 30), dp2px(mContext, 30));
        params.addRule(ALIGN_PARENT_TOP);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.setMargins(0, dp2px(mContext, 10), dp2px(mContext, 10), 0);
        addView(mResizeBtn, params);

        mResizeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton btn = (ImageButton) v;
                boolean inMax = !(boolean) btn.getTag();
                setZoomIn(inMax);
            }
        });
    }

    /**
     * A null object or a missing coordinate leaves the map centre unchanged.
     */
    private void moveToLocation(JSONObject object) {
        if (object == null)
            return;

        String longitude = object.optString("lon");
        String latitude = object.optString("lat");

        if (longitude != null && longitude.length() > 0 && latitude != null && latitude.length() > 0) {
            mMapView.setCenter(Double.valueOf(latitude), Double.valueOf(longitude));
        }
    }

    public void destroy(){
        if(mTimer != null) mTimer.cancel();
        if(mTimerTask != null) mTimerTask.cancel();
        // Cleared so that a later showShipAnnotation schedules a new timer.
        mTimer = null;
        mTimerTask = null;
    }

    public ShipMapListener getShipMapListener() {
        return mListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        destroy();
    }

    public void setShipMapListener(ShipMapListener listener) {
        mListener = listener;
    }

    /**
     * Like the other show setters, this only changes the flag; markers already on the map stay
     * until the next showShipAnnotation rebuilds them.
     */
    public void setShowCurrent(boolean showCurrent) {
        mShowCurrent = showCurrent;
    }

    public void setShowDestination(boolean showDestination) {
        mShowDestination = showDestination;
    }

    public void setShowOrigin(boolean showOrigin) {
        mShowOrigin = showOrigin;
    }

    public void setShowPod(boolean showPod) {
        mShowPod = showPod;
    }

    public void setShowPoe(boolean showPoe) {
        mShowPoe = showPoe;
    }

    public void setShowPol(boolean showPol) {
        mShowPol = showPol;
    }

    public void setShowPor(boolean showPor) {
        mShowPor = showPor;
    }

    public void setTwinkleCurrent(boolean twinkleCurrent) {
        mTwinkleCurrent = twinkleCurrent;
    }

    /**
     * Stores the state in the tag and shows resize_min for true or resize_max for false before
     * notifying. This view does not resize itself, so with no listener only the icon changes.
     */
    public void setZoomIn(boolean zoomIn) {
        mResizeBtn.setTag(zoomIn);
        if (zoomIn) {
            mResizeBtn.setImageResource(R.drawable.resize_min);
        } else {
            mResizeBtn.setImageResource(R.drawable.resize_max);
        }
        if (mListener != null) {
            mListener.shipMapTryToZoomIn(this, zoomIn);
        }
    }

    public boolean showCurrent() {
        return mShowCurrent;
    }

    public boolean showDestination() {
        return mShowDestination;
    }

    public boolean showOrigin() {
        return mShowOrigin;
    }

    public boolean showPod() {
        return mShowPod;
    }

    public boolean showPoe() {
        return mShowPoe;
    }

    public boolean showPol() {
        return mShowPol;
    }

    public boolean showPor() {
        return mShowPor;
    }

    /**
     * Holds the map through a WeakReference, so a queued message does not by itself keep a
     * detached ShipMap reachable.
     */
    static final class TimerHandler extends Handler {
        WeakReference<ShipMap> weakMap;
        double angle = 0;


        TimerHandler(ShipMap map) {
            if (map != null)
                weakMap = new WeakReference<>(map);
        }

        @Override
        public void handleMessage(Message msg) {
            // The angle grows by 0.1 per 100 ms tick and alpha is the absolute cosine: angle 0
            // gives 1, about 1.57 gives nearly 0, and then alpha rises again, so the marker fades
            // out and back in.
            angle += 0.1;
            if(angle == 3.1) angle = 0;
            double alpha = Math.abs(Math.cos(angle));

            ShipMap map = weakMap.get();
            if(map.mCurrentMarker != null){
                map.mCurrentMarker.setAlpha((float)alpha);
                map.mMapView.postInvalidate();
            }
        }
    }

    /**
     * Each shown sub-object is changed in place, with its "port" overwritten by a fixed label. A
     * null json returns before anything is cleared. path matters only when no current position is
     * shown.
     */
    public void showShipAnnotation(JSONObject json, String path) {
        if(json == null) return;

        // Cleared before removal so that the timer never fades a marker that is gone; it is set
        // again only if a Vessel marker is added below.
        mCurrentMarker = null;
        mMapView.removeMarkers();

        JSONObject pol = json.optJSONObject("pol");
        if (showPol() && pol != null) {
            try {
                pol.put("port", "Port Of Load");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            addLocationMarkers(pol, R.drawable.new_location_pol);
        }

        JSONObject pod = json.optJSONObject("pod");
        if (showPod() && pod != null) {
            try {
                pod.put("port", "Port Of Discharge");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            addLocationMarkers(pod, R.drawable.new_location_pod);
        }

        JSONObject poe = json.optJSONObject("poe");
        if (showPoe() && poe != null) {
            try {
                poe.put("port", "Place Of Deliver");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            addLocationMarkers(poe, R.drawable.new_location_poe);
        }

        JSONObject por = json.optJSONObject("por");
        if (showPor() && por != null) {
            try {
                por.put("port", "Place Of Receipt");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            addLocationMarkers(por, R.drawable.new_location_por);
        }

        JSONObject origin = json.optJSONObject("origin");
        if (showOrigin() && origin != null) {
            try {
                origin.put("port", "Origin");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            addLocationMarkers(origin, R.drawable.new_location_origin);
        }

        JSONObject destination = json.optJSONObject("destination");
        if (showDestination() && destination != null) {
            try {
                destination.put("port", "Destination");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            addLocationMarkers(destination, R.drawable.new_location_destination);
        }

        JSONObject current = json.optJSONObject("current");
        if (showCurrent() && current != null) {
            try {
                current.put("port", "Vessel");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            addLocationMarkers(current, R.drawable.ic_marker);
        }

        // Centres on the current position when it is shown, otherwise on pol or pod as named by
        // path; any other path leaves the centre unchanged. path must be non-null when this branch
        // is skipped.
        if (current != null && showCurrent()) {
            moveToLocation(current);

            if(mTwinkleCurrent && mCurrentMarker != null){
                // Schedules a timer only if none is running; a later call keeps the existing
                // timer, which then fades whatever mCurrentMarker now holds. The first tick comes
                // after 100 ms, then one every 100 ms.
                if(mTimer == null || mTimerTask == null){
                    mTimer = new Timer();
                    mTimerTask = new TimerTask() {
                        public void run() {
                            Message message = new Message();
                            mTimerHandler.sendMessage(message);
                        }
                    };

                    mTimer.schedule(mTimerTask, 100, 100);
                }
            }
        } else if(path.equals("pol") && pol != null && showPol()) {
            moveToLocation(pol);
        } else if(path.equals("pod") && pod != null && showPod()) {
            moveToLocation(pod);
        }
    }
}
