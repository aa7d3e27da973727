/*
 * Builds a static menu list from a JSON raw resource. loadjson reads and parses the resource,
 * getData turns each modelist entry into a row map, and setupAdapter binds those maps to the cell
 * layout and adds an invisible header row. Because of that header, list positions seen by
 * subclasses are one higher than row indexes. customize_style sets the divider and background and
 * needs the list view to exist.
 */
package com.dalviria.apex.mainframe;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.SimpleAdapter;

import androidx.fragment.app.ListFragment;

import com.dalviria.apex.R;
import com.dalviria.util.commonUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaticModelistFragment extends ListFragment
{
    /**
     * Set by setupAdapter and null until it runs.
     */
    SimpleAdapter adapter;

    public StaticModelistFragment()
    {
    }

    protected void customize_style()
    {
        getListView().setDivider(getResources().getDrawable(R.drawable.list_div));
        // Divider height is 8.75dp converted to pixels and rounded, for example 26 px at 3x
        // density.
        int pixels = commonUtil.dp2px(getActivity(), 8.75f);
        getListView().setDividerHeight(pixels);
        getListView().setBackgroundColor(getResources().getColor(R.color.table_bg));

    }

    /**
     * Each row map holds title, detail, img (a resource id looked up from the icon name) and type.
     * The top-level title and icon must be present even though their values are overwritten for
     * each entry. A JSONException stops parsing and returns the rows built so far, so if the third
     * entry lacks detail, two rows come back.
     */
    protected List<Map<String, Object>> getData(JSONObject tabitem)
    {
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            String modename = tabitem.getString("title");
            String iconurl = tabitem.getString("icon");
            JSONArray jarray = tabitem.getJSONArray("modelist");
            for (int i = 0; i < jarray.length(); i++) {
                JSONObject item = jarray.getJSONObject(i);
                Map map = new HashMap();
                modename = item.getString("name");
                String modedetail = item.getString("detail");
                iconurl = item.getString("icon");
                String apiname = item.getString("type");
                int iconId = commonUtil.iconName2Rid(getContext(), iconurl);
                map.put("title", modename);
                map.put("detail", modedetail);
                map.put("img", Integer.valueOf(iconId));
                map.put("type", apiname);
                list.add(map);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reads the whole resource, decodes it as UTF-8 and parses it; any failure is printed and null
     * is returned.
     */
    protected JSONObject loadjson(int resid)
    {
        try
        {
            InputStream in = this.getResources().openRawResource(resid);
            int length = in.available();
            byte[] buffer = new byte[length];
            in.read(buffer);
            in.close();

            String res = EncodingUtils.getString(buffer, "UTF-8");
            return new JSONObject(res);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    protected void setupAdapter(int res)
    {
        JSONObject json = loadjson(res);
        List<Map<String, Object>> data = getData(json);
        adapter = new SimpleAdapter( getActivity(), data, R.layout.static_modelist_cell,
                new String[]{"title", "img", "detail"},
                new int[]{R.id.tv_title, R.id.iv_thumb, R.id.tv_detail} );

        View vHeader = null;
        vHeader = LayoutInflater.from(getActivity()).
                inflate(R.layout.invisable_listheader, null);
        if (vHeader != null )
        {
            // The header is added before setListAdapter, which is the order older ListView
            // versions require for header views.
            getListView().addHeaderView(vHeader);
        }

        setListAdapter(adapter);
    }

}
