package com.dalviria.apex.saved;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Hosts SavedSearchFragment, the list of the user's saved searches opened from the My page.
 */
public class SavedSearchActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after re-creation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            // The fragment fills the activity's content view. No layout file is set.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SavedSearchFragment())
                    .commit();
        }
    }
}
