/*
 * Shows DocumentsFragment inside the container view of the activity_inner_tools layout.
 */
package com.dalviria.apex;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class DocumentsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inner_tools);

        // After recreation the fragment manager restores the fragment already added, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            DocumentsFragment mFragment = new DocumentsFragment();
            fragmentTransaction.add(R.id.container, mFragment);

            fragmentTransaction.commit();
        }
    }
}
