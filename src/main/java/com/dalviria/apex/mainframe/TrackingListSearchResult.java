package com.dalviria.apex.mainframe;

import com.dalviria.util.commonUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rows of a tracking list, one map for each element of the server's container_list. JSONObject
 * is not Serializable, so the elements are also kept as text and the rows are built again from it
 * when a saved result is read back.
 */
public class TrackingListSearchResult implements Serializable {

    transient List<Map<String, Object>> datalist = new ArrayList<Map<String, Object>>();
    private ArrayList<String> records = new ArrayList<String>();

    public int get_count() {
        return datalist.size();
    }

    public void clear() {
        datalist.clear();
        records.clear();
    }

    /**
     * Appends the elements of a JSON array; a malformed element stops the loop, keeping the rows
     * already added.
     */
    public void add_records(String data) {
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject field = array.getJSONObject(i);
                datalist.add(row(field));
                records.add(field.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Texts are never null; icon is a drawable or module name turned into a drawable id; locations
     * holds the ports and the vessel for ShipMap.
     */
    private static Map<String, Object> row(JSONObject field) {
        Map<String, Object> map = new HashMap<String, Object>();
        String[] texts = {"title", "date", "description", "po_no", "detail", "port", "transport_stage", "hbol", "serial_no"};
        for (String key : texts) {
            map.put(key, field.optString(key));
        }
        map.put("icon", commonUtil.iconName2Rid(null, field.optString("icon")));
        map.put("locations", field.optJSONObject("locations"));
        map.put("location_eta", field.optBoolean("location_eta"));
        map.put("location_etd", field.optBoolean("location_etd"));
        return map;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        datalist = new ArrayList<Map<String, Object>>();
        try {
            for (String record : records) {
                datalist.add(row(new JSONObject(record)));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
