/*
 * Lists two document actions, each a title with an image, and opens the matching screen on tap.
 * getData builds the rows afresh on each call. onListItemClick calls it again and reads the title
 * at the tapped position, so dispatch relies on the titles in both methods being the same strings.
 */
package com.dalviria.apex;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentsFragment extends ListFragment {

    /**
     * The row order here fixes the position-to-action mapping used in onListItemClick.
     */
    private List<Map<String, Object>> getData() {
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> map = new HashMap<>();

        map.put("title", "Search document online");
        map.put("img", R.drawable.rect_search_documents);
        list.add(map);

        map = new HashMap<>();
        map.put("title", "View downloaded document");
        map.put("img", R.drawable.rect_view_download_documents);
        list.add(map);

        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Maps the "title" and "img" keys to the tool-name text and thumbnail image in each row.
        setListAdapter(new SimpleAdapter(getActivity(), getData(), R.layout.fragment_tools,
                new String[] {"title", "img"}, new int[] {R.id.tv_toolname, R.id.iv_thumb}));
        getListView().setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        String title = (String) getData().get(position).get("title");
        Intent it = new Intent();

        // The search screen is told what to search and what title to show through intent extras.
        if (title.equals("Search document online")) {
            it.setClass(getActivity(), SearchListActivity.class);
            it.putExtra("function_name", "Download Document");
            it.putExtra("title", "Document Search");
        }
        else if(title.equals("View downloaded document")){
            it.setClass(getActivity(), LocalDocumentActivity.class);
        }
        startActivity(it);
    }
}
