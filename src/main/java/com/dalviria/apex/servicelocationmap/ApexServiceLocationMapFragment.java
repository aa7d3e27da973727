/*
 * Shows service locations as markers on a map and forwards the tapped marker's LocationDetail to a
 * listener. onCreateView sets up the map at a fixed centre and zoom 3. onViewCreated then queues a
 * background request unless locations were already loaded, and it caches a usable response to
 * service_location.json. The completion callback either adds the markers or shows a network-error
 * toast. onDetach clears mMapView, so a late completion does nothing.
 */
package com.dalviria.apex.servicelocationmap;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dalviria.apex.ApexTrackingApplication;
import com.dalviria.apex.LocationDetail;
import com.dalviria.apex.R;
import com.dalviria.zaltavan.rautils.operationqueue.OperationQueue;
import com.dalviria.zaltavan.rautils.utils.FileManager;
import com.dalviria.util.Network;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

import zaltavan.usai.com.apexmap.mapkit.ApexMapView;
import zaltavan.usai.com.apexmap.mapkit.ApexMarkerInfoWindow;

public class ApexServiceLocationMapFragment extends Fragment {

	ApexMapView mMapView = null;	
    /**
     * Set when a response reports a positive total, so later onViewCreated calls on this instance
     * skip the fetch.
     */
    private boolean hasServiceLocation = false;
    
    public interface ApexServiceLocationMapInfoWindowClickListener{
    	void onInfoWindowClick(LocationDetail location);
    }
    
    private ApexServiceLocationMapInfoWindowClickListener   mClickListener;
    
    /**
     * Expects total as a count and records as an object with entries named record0 up to
     * record(total minus 1). For example, total 3 reads record0, record1 and record2, while a
     * missing or zero total adds nothing.
     */
    final void addLocationMarkers(JSONObject response) {
        int total = response.optInt("total");
        if (total > 0) {
        	hasServiceLocation = true;
        }
        JSONObject records = response.optJSONObject("records");
        if (records != null) {
	        for(int i = 0; i < total; i++){
	        	// A record that is missing a field, has bad JSON or a latitude or longitude that is
	        	// not a number is skipped alone.
	        	try {
					JSONObject record = records.getJSONObject("record"+i);
					if (record != null) {
						String area = record.getString("area");
						String company = record.getString("company");
						String city = record.getString("city");
						String longitude = record.getString("longitude");
						String latitude = record.getString("latitude");
						String address = record.getString("address");
						String telephone = record.getString("telephone");
						String fax = record.getString("fax");
						String contact = record.getString("contact");
						String email =  record.getString("email");
						
						LocationDetail detail = new LocationDetail(company, address, telephone, fax, contact, email);
						
						// Double.valueOf throws NumberFormatException on non-numeric text, which
						// the catch below handles.
						double dlatitude = Double.valueOf(latitude);
						double dlongitude = Double.valueOf(longitude);                
						GeoPoint gPt = new GeoPoint(dlatitude,dlongitude);   
						if (mMapView!=null) {
							Marker marker = mMapView.addMarker(gPt, company, city + "\n" + area);
							// The detail attached here comes back in the callback, which casts it
							// to LocationDetail and passes it on only when a listener is set.
							mMapView.addWindowInfoForMarker(marker, detail, new ApexMarkerInfoWindow.ApexMarkerInfoWindowClickListener() {
								
								@Override
								public void onMarkerInfoWindowDidClick(
										ApexMarkerInfoWindow infoWindow, Object detail) {
									if (mClickListener!=null) {
										LocationDetail loc = (LocationDetail)detail;
										mClickListener.onInfoWindowClick(loc);
									}
								}
							});
						} else {
							// Without a map view no marker can be placed, so the remaining records
							// are not read.
							break;
						}
					}
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
				}
				
	        }
        }        
    }
	 @Override      
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.service_location_map_fragment, null); 
		mMapView = (ApexMapView)view.findViewById(R.id.service_location_map_view);
		mMapView.setCenter(38.520968,-94.270818);
		mMapView.setZoomLevel(3);
		return view;
	 }
	 @Override
	public void onDetach() {
		// Cleared so that the completion callback and addLocationMarkers see the fragment has gone
		// and skip their map work.
		mMapView = null;
		super.onDetach();
	}
	@Override
	 public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		
		super.onResume();
	}
	 @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (!hasServiceLocation) {
			// The background callback does the network work and returns a JSONObject or null, and
			// the completion callback receives that value.
			OperationQueue.sharedQueue().addOperationTask(new OperationQueue.OperationBackgroundCallBack() {
				
				@Override
				public Object operationDoInBackground() {
					String json=null;
					JSONObject jsonObj=null;
					String fn=null;
		    		// With no network json stays null, so null is returned and the completion
		    		// shows the error toast.
		    		if (Network.NetworkIsAvailable()) {
		    			Bundle b = new Bundle();
		    			b.putString("module_name", "Location");
		    			b.putString("action_type", "search");
		    			// Asks for up to 999 Location records in one search request.
		    			b.putString("limit", "999");
		    			json=Network.getJson(Network.URL_LOCATIONS, b);
		    			if (json!=null && json.length() > 0) {
		    				if(!json.isEmpty()){
		    					try {
		    						jsonObj = new JSONObject(json);
		    						String msg=jsonObj.optString("msg");
		    						if(msg!=null){jsonObj.put("err_msg", msg);}
		    					} catch (JSONException e) {
		    						jsonObj=null;
		    						e.printStackTrace();
		    					}
		    				}
		    				fn=FileManager.internalStorageFileDir(ApexTrackingApplication.get_instance().getApplicationContext()) + File.separator + "service_location.json";
		    				// cache the response unless the server reported result -3 or -4
		    				if(jsonObj!=null && jsonObj.optInt("result")!=-3 && jsonObj.optInt("result")!=-4){
		    					FileManager.writeJson(json, fn);
		    				}
		    			}
		    		}
					
					// Parses the raw text again for the returned value. A body that is not valid
					// JSON yields null, which the completion treats as a network error.
					if (json != null && json.length() > 0) {
						JSONObject response = null;
						try {
							response = new JSONObject(json);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						return response;
					} else {
						return null;
					}
				}
			}, new OperationQueue.OperationCompletionCallBack() {
				
				@Override
				public void operationCompletion(Object object) {
					// Checks that the map still exists before touching it. A null result means no
					// network, an empty body or unparseable JSON.
					if (mMapView!=null) {
						if (object!=null) {
							JSONObject obj = (JSONObject)object;
							addLocationMarkers(obj);
						}
						else {
							Toast toast = Toast.makeText(ApexTrackingApplication.get_instance(), getText(R.string.msg_net_error), Toast.LENGTH_LONG);  
							toast.setGravity(Gravity.CENTER, 0, 0);  
							toast.show(); 
						}
					}
				}
			}, null);
		}
	}
	 
	 /**
	  * The listener is read at click time, so it can be set before or after the markers are added.
	  */
	 public void setInfoWindowClickListener(ApexServiceLocationMapInfoWindowClickListener infoWindowClickListener){
		 mClickListener = infoWindowClickListener;
	 }
}
