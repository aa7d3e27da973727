package com.dalviria.apex.mainframe;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dalviria.apex.DetailFragment;

import java.util.Hashtable;
import java.util.Map;

/**
 * Shows the detail of one shipment: one DetailFragment per action ("action0".."action<n-1>"),
 * with action bar tabs when there is more than one. The JSON each fragment loads is kept here
 * and saved with the activity, so a recreated screen shows it without a new request.
 */
public class NewDetailActivity extends AppCompatActivity {
	// save_content is called from the fragments' background tasks.
	private final Map<String, String> mContents = new Hashtable<>();
	private int mTabCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mTabCount = intent.getIntExtra("actions_count", 0);
		setTitle(intent.getStringExtra("cargo_criterion"));

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		if (mTabCount > 1)
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		for (int i = 0; i < mTabCount; i++) {
			String action = intent.getStringExtra("action" + i);
			DetailFragment fragment = (DetailFragment) getSupportFragmentManager()
					.findFragmentByTag(action);
			if (fragment == null) {
				Bundle args = new Bundle();
				args.putString("action_type", action);
				args.putString("function_name", intent.getStringExtra("function_name"));
				args.putString("cargo_criterion", intent.getStringExtra("cargo_criterion"));
				args.putString("_id", intent.getStringExtra("_id"));
				args.putInt("criterion_type", intent.getIntExtra("criterion_type", 0));
				fragment = new DetailFragment();
				fragment.setArguments(args);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
						.add(android.R.id.content, fragment, action);
				// The tabs show the selected action's fragment and hide the others.
				if (mTabCount > 1)
					ft.hide(fragment);
				ft.commit();
			}
			String content = savedInstanceState == null ? null
					: savedInstanceState.getString("content_" + action);
			if (content != null) {
				mContents.put(action, content);
				fragment.set_content(content);
			}
			if (mTabCount > 1)
				actionBar.addTab(actionBar.newTab().setText(action)
						.setTabListener(new DetailTabListener(fragment)));
		}
		if (mTabCount > 1 && savedInstanceState != null)
			actionBar.setSelectedNavigationItem(savedInstanceState.getInt("tab"));
	}

	public int getTabCount() {
		return mTabCount;
	}

	public void save_content(String actionType, String content) {
		mContents.put(actionType, content);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		for (Map.Entry<String, String> entry : mContents.entrySet())
			outState.putString("content_" + entry.getKey(), entry.getValue());
		if (mTabCount > 1)
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private static class DetailTabListener implements ActionBar.TabListener {
		private final Fragment mFragment;

		DetailTabListener(Fragment fragment) {
			mFragment = fragment;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.show(mFragment);
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.hide(mFragment);
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
