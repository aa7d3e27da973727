/*
 * Shows the search menu built from the raw search JSON and opens SearchListActivity for the tapped
 * entry. The function_name and screen title it passes are chosen by the exact title text of that
 * entry.
 */
package com.dalviria.apex.mainframe;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.dalviria.apex.R;
import com.dalviria.apex.SearchListActivity;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SearchFragment extends StaticModelistFragment
{
    public SearchFragment(){}



    /**
     * Runs after the fragment's view exists, which setupAdapter and customize_style need for
     * getListView.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupAdapter(R.raw.search);
        customize_style();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The raw resource is parsed again on each tap; the same getData call built the adapter
        // rows, so entries come back in the same order.
        JSONObject json = loadjson(R.raw.search);
        List<Map<String, Object>> list = getData(json);
        // position - 1 skips the invisible header row added by setupAdapter, so position 1 is the
        // first entry.
        Map<String, Object> item = list.get(position - 1);
        Intent intent;
        String title;
        title = "Item clicked: " + id;
        title = (String)item.get("title");
        // Titles must match exactly, and a title not listed here opens nothing. Some function_name
        // values differ from the titles, such as "Ocean B/L info." for "Ocean B/L Info.".
        if (title.equals("Ocean Booking")) {
            intent = new Intent();
            intent.setClass(getActivity(), SearchListActivity.class);
            intent.putExtra("function_name", "Ocean Booking");
            intent.putExtra("title", "Booking Search");
            startActivity(intent);
        } else if (title.equals("Ocean B/L Info.")) {
            intent = new Intent();
            intent.setClass(getActivity(), SearchListActivity.class);
            intent.putExtra("function_name", "Ocean B/L info.");
            intent.putExtra("title", "B/L info. Search");
            startActivity(intent);
        } else if (title.equals("Container Detail")) {
            intent = new Intent();
            intent.setClass(getActivity(), SearchListActivity.class);
            intent.putExtra("function_name", "Container detail");
            intent.putExtra("title", "Container Search");
            startActivity(intent);
        }else if (title.equals("Document")) {
            intent = new Intent();
            intent.setClass(getActivity(), SearchListActivity.class);
            intent.putExtra("function_name", "Download Document");
            intent.putExtra("title", "Document Search");
            startActivity(intent);
        }else if (title.equals("Air Booking")) {
            intent = new Intent();
            intent.setClass(getActivity(), SearchListActivity.class);
            intent.putExtra("function_name", "Air Booking");
            intent.putExtra("title", "Air Booking Search");
            startActivity(intent);
        }else if (title.equals("Air AWB Info.")) {
            intent = new Intent();
            intent.setClass(getActivity(), SearchListActivity.class);
            intent.putExtra("function_name", "Air AWB Info.");
            intent.putExtra("title", "AWB Info. Search");
            startActivity(intent);
        }
    }


}
