/*
 * Displays a block of text passed in the launching intent's "content" extra, under a title from
 * its "function_name" extra; the title is shown both in a custom action bar view and as the
 * activity title, and the up arrow closes the screen.
 */
package com.dalviria.apex;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBar.LayoutParams;
import androidx.appcompat.app.AppCompatActivity;

public class LicenseActivity extends AppCompatActivity {
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license);
		// Layout params that stretch the custom title view over the whole action bar and center
		// it.
		LayoutParams lp;
		lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, Gravity.CENTER);
		View v = LayoutInflater.from(this).inflate(
				R.layout.actionbar_customtitle, null);
		TextView txt = (TextView) v.findViewById(R.id.title);
		String function_name = getIntent().getStringExtra("function_name");
		txt.setText(function_name);
		LicenseActivity.this.setTitle(function_name);
		ActionBar ab = getSupportActionBar();
		ab.setCustomView(v, lp);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(true);

		String content = getIntent().getStringExtra("content");

		TextView tv_content = (TextView) findViewById(R.id.tv_license);
		tv_content.setText(content);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		// Home finishes the activity but still falls through to the superclass, whose result is
		// returned for every item.
		return super.onOptionsItemSelected(item);
	}

}
