/*
 * Shows a single ToolsFragment in the layout's container, created with a boolean "Login" argument
 * set to true.
 */
package com.dalviria.apex;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalviria.apex.mainframe.ToolsFragment;

public class InnerToolsActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inner_tools);

		// Only on first creation: after a configuration change the fragment manager restores the
		// fragment already added, and adding again would put a second copy in the container.
		if (savedInstanceState == null) {
			Fragment fragment = new ToolsFragment();
			final Bundle args = new Bundle();
			args.putBoolean("Login", true);
			fragment.setArguments(args);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.container, fragment);
			ft.commit();
		}
	}
}
