package com.dalviria.apex.mainframe;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.dalviria.apex.ChangePasswordActivity;
import com.dalviria.apex.DocumentsActivity;
import com.dalviria.apex.MessageActivity;
import com.dalviria.apex.R;
import com.dalviria.apex.saved.SavedSearchActivity;

import java.util.List;
import java.util.Map;

/**
 * The logged-in user's own screens, built from the raw my JSON resource; each row opens one screen.
 */
public class MyFragment extends StaticModelistFragment {

    public MyFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupAdapter(R.raw.my);
        customize_style();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The header row takes position 0, so data rows start at position 1.
        List<Map<String, Object>> data = getData(loadjson(R.raw.my));
        String title = (String) data.get(position - 1).get("title");
        Intent intent = new Intent();
        if (title.equals("Saved Searches")) {
            intent.setClass(getActivity(), SavedSearchActivity.class);
        } else if (title.equals("Messages")) {
            intent.setClass(getActivity(), MessageActivity.class);
        } else if (title.equals("Documents")) {
            intent.setClass(getActivity(), DocumentsActivity.class);
        } else if (title.equals("Change Password")) {
            intent.setClass(getActivity(), ChangePasswordActivity.class);
        } else {
            return;
        }
        startActivity(intent);
    }
}
