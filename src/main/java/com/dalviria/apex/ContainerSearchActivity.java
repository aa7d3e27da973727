/*
 * Runs a cargo search screen where the user types a criterion and picks its kind in a segment
 * control placed in the action bar. Submitting, either with the button or with the keyboard's
 * send, done or Enter, saves the criterion to history and opens NewDetailActivity with a single
 * "Tracking" action. Segment 0 is stored under "h_bol" and sent as criterion_type 0; any other
 * segment uses "ctnr" and type 1. mSegmentView is assigned at the end of onCreate, and the
 * listeners read it only later, when the user acts.
 */
package com.dalviria.apex;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalviria.apex.mainframe.NewDetailActivity;
import com.dalviria.util.dbUtil;

public class ContainerSearchActivity extends AppCompatActivity {
    /**
     * Comes from the custom action bar view inflated at the end of onCreate.
     */
    private SegmentView mSegmentView;
	private AutoCompleteTextView searchField;
	private Button searchBtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_search);

        searchBtn = (Button) findViewById(R.id.button2);
		 searchField = (AutoCompleteTextView) findViewById(R.id.atv_criterion2);
        
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String criterion;
				{
                    // The keyboard is hidden before leaving, so it does not stay open over the
                    // next screen.
                    InputMethodManager imm = (InputMethodManager) ContainerSearchActivity.this
                            .getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                    imm.hideStatusIcon(searchField.getWindowToken());
                    // The text is not checked here, so an empty criterion is saved and sent as it
                    // is.
                    criterion = searchField.getText().toString();
                    Intent newIntent = new Intent();
                    newIntent.setClass(ContainerSearchActivity.this, NewDetailActivity.class);
                    newIntent.putExtra("action0", "Tracking");
                    newIntent.putExtra("function_name", "Cargo Tracking");
                    newIntent.putExtra("cargo_criterion", criterion);
                    // One action, matching the single "action0" extra above.
                    newIntent.putExtra("actions_count", 1);
                    newIntent.putExtra("_id", "dumb");
                    String history_field;
                    // Index 0 selects the bill-of-lading history field and type 0; every other
                    // index selects "ctnr" and type 1.
                    if(mSegmentView.getSelect() == 0) {
                        history_field = "h_bol";
                        newIntent.putExtra("criterion_type", 0);
                    }
                    else {
                        history_field = "ctnr";
                        newIntent.putExtra("criterion_type", 1);
                    }
                    // History is written before the next activity starts.
                    dbUtil.savehistory(history_field, criterion);
                    ContainerSearchActivity.this.startActivity(newIntent);
				}
                // After starting the search, focus is cleared and the keyboard hidden again, so
                // this screen is tidy when the user comes back.
                searchField.clearFocus();
				InputMethodManager imm = (InputMethodManager) ContainerSearchActivity.this.getApplicationContext()
                        .getSystemService(INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
				imm.hideStatusIcon(searchField.getWindowToken());
            }
		});

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				String criterion;
				// Enter counts only on key down, so one key press does not submit twice.
				if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event
                        .getAction() == KeyEvent.ACTION_DOWN)) {

                    InputMethodManager imm = (InputMethodManager) ContainerSearchActivity.this
                            .getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                    imm.hideStatusIcon(searchField.getWindowToken());
                    criterion = searchField.getText().toString();
                    Intent newIntent = new Intent();
                    newIntent.setClass(ContainerSearchActivity.this, NewDetailActivity.class);
                    newIntent.putExtra("action0", "Tracking");
                    newIntent.putExtra("function_name", "Cargo Tracking");
                    newIntent.putExtra("cargo_criterion", criterion);
                    newIntent.putExtra("actions_count", 1);
                    newIntent.putExtra("_id", "dumb"); 
                    String history_field;
                    if(mSegmentView.getSelect() == 0) {
                        history_field = "h_bol";
                        newIntent.putExtra("criterion_type", 0);
                    }
                    else {
                        history_field = "ctnr";
                        newIntent.putExtra("criterion_type", 1);
                    }
                    dbUtil.savehistory(history_field, criterion);
                    ContainerSearchActivity.this.startActivity(newIntent);

                }
				
				// Returns false even after submitting, so the event is not marked as consumed.
				return false;
			}
		});
        
        final ActionBar.LayoutParams customTitleParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        final LayoutInflater inflater = LayoutInflater.from(this);
        // Unlike the change-password screen, this custom view holds the segment control rather
        // than a title.
        final View customTitle = inflater.inflate(R.layout.actionbar_segmentview, null);        
        mSegmentView = (SegmentView) customTitle.findViewById(R.id.segmentview);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(customTitle, customTitleParams);
        // setDisplayOptions replaces all the flags, so the calls after it turn the up arrow back
        // on and keep the title hidden.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }
    
    /**
     * The up arrow finishes the activity; the event is still passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
