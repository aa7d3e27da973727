/*
 * Builds a search form whose rows come from the database, keeps what the user enters, and sends
 * the filled-in criteria to the result screen. onCreate reads the user, module name and any saved
 * state, and onResume calls init, which clears the list and inflates one row per listed field: a
 * yes/no spinner, a from/to date pair or a text box with past-search suggestions. Row listeners
 * write into fieldValues so a rebuild, a Reset or a rotation can refill the rows. OK reads the
 * rows themselves, puts non-empty values, the keyword, module name and columns into a bundle, and
 * starts the result activity.
 */
package com.dalviria.apex;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalviria.apex.apexresult.ApexResultActivity;
import com.dalviria.util.dbUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Search form whose rows are built from the fields_info rows for this function and user. fieldValues
 * holds the entered values across rebuilds and rotations: a field name maps to a boolean or text
 * value, and name + "_from" / name + "_to" map to date bounds.
 */
public class SearchListActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Current app user, read in onCreate; together with function_name it selects which fields_info
     * rows init lists, and both are passed to dbUtil.get_fields when OK builds the bundle.
     */
    String user=null;
    String function_name=null;
    /**
     * Whether field rows are shown. It starts false, is restored from saved state and flipped by
     * the expand button; init builds no rows while it is false.
     */
    private boolean mShowTable;
    /**
     * Lets the keyboard listener in onCreate call this activity's onClick from inside an anonymous
     * class.
     */
    private SearchListActivity self = this;
    private Button mTableExpandBtn;
    private EditText mSearchView;
    LinearLayout ll_list;

    /**
     * Replaced in onCreate by the saved map when one exists. Boolean fields hold "true" or
     * "false", and text fields hold whatever was typed, including an empty string once a box is
     * cleared.
     */
    HashMap<String, String> fieldValues=new HashMap<>();

    /**
     * Rebuilds every field row from the database and refills them from fieldValues. Called on every
     * resume, on Reset and on each expand toggle, so all rows are recreated each time.
     */
    void init() {
        ll_list.removeAllViews();

        // Hiding the fields drops every entered value, so showing them again starts from empty
        // rows.
        if(mShowTable == false && fieldValues!=null){
            fieldValues.clear();
            return;
        }

        SQLiteDatabase db = dbUtil.OpenDB(this, null, true);

        // Only fields with behavior 0 and show = 1 are listed, ordered by priority and then by
        // display name. The name column becomes each row's tag and the key used in fieldValues and in
        // the result bundle.
        Cursor c = db.query("fields_info", new String[]{"aname", "field_type", "name", "_id"},
                "function_name=? and user=? and " +
                        "behavior=" + 0 + " and show = 1",
                new String[]{String.valueOf(function_name), String.valueOf(user)},
                null, null, "priority , aname", null);

        while (c.moveToNext()) {
            final String aname = c.getString(0);
            String field_type = c.getString(1);
            final String name = c.getString(2);

            // field_type selects the row layout: "boolean" gets a spinner, "time" a from/to date
            // pair, and any other type, including "int", a text box.
            if(field_type.equals("boolean")) {
                final ConstraintLayout childLayout = (ConstraintLayout)
                        getLayoutInflater().inflate(R.layout.search_item_spinner,null);
                childLayout.setTag("search_item_spinner");

                TextView tv_name = (TextView) childLayout.findViewById(R.id.aname);
                tv_name.setText(aname);
                tv_name.setTag(name);

                Spinner bspinner = (Spinner) childLayout.findViewById(R.id.sp_bool);

                ArrayAdapter<CharSequence> btv_adapter = ArrayAdapter.createFromResource
                        (this, R.array.spinner_bool_val, android.R.layout.simple_spinner_item);
                btv_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                bspinner.setAdapter(btv_adapter);

                // Spinner positions are fixed: 0 means no filter, 1 true and 2 false, the same
                // mapping the listener below and the OK handler use. A saved "true" therefore
                // selects position 1.
                String val = fieldValues.get(name);

                if(val != null) {
                    if(val.equals("true")) {
                        bspinner.setSelection(1);
                    }
                    else if(val.equals("false")) {
                        bspinner.setSelection(2);
                    }
                    else {
                        bspinner.setSelection(0);
                    }
                }

                // Choosing position 0 removes the key, so a rebuild shows no filter either. The
                // OK handler reads the spinner itself.
                bspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if(position == 1) {
                            fieldValues.put(name, "true");
                        }
                        else if( position == 2) {
                            fieldValues.put(name, "false");
                        }
                        else {
                            fieldValues.remove(name);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                ll_list.addView(childLayout);
            }
            else if(field_type.equals("time")) {
                final ConstraintLayout childLayout = (ConstraintLayout)
                        getLayoutInflater().inflate(R.layout.search_item_datepicker,null);
                childLayout.setTag("search_item_datepicker");

                TextView tv_name = (TextView) childLayout.findViewById(R.id.aname);
                tv_name.setText(aname);
                tv_name.setTag(name);

                final EditText edit_from = (EditText) childLayout.findViewById(R.id.et_from);
                final EditText edit_to = (EditText) childLayout.findViewById(R.id.et_to);

                // Each bound has its own key, so a field named due keeps due_from and due_to
                // separately and either bound may stay empty.
                final String saved_from = fieldValues.get(name + "_from");
                final String saved_to = fieldValues.get(name + "_to");

                if(saved_from != null) {
                    edit_from.setText(saved_from);
                }

                if(saved_to != null) {
                    edit_to.setText(saved_to);
                }

                // Taken once when the row is built, so both pickers open on the day of the last
                // rebuild, not on a date already in the box.
                final Calendar myCalendar = Calendar.getInstance();

                final DatePickerDialog.OnDateSetListener from_date = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // DatePicker months start at 0, so monthOfYear 11 with dayOfMonth 9 yields
                        // text beginning 12/9/. The same string goes into the box and into
                        // fieldValues so a rebuild shows it again.
                        edit_from.setText((monthOfYear + 1) + "/" + dayOfMonth + "/" + year);
                        fieldValues.put(name + "_from" , (monthOfYear + 1) + "/" + dayOfMonth + "/" + year);
                    }
                };

                final DatePickerDialog.OnDateSetListener to_date = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        edit_to.setText((monthOfYear + 1) + "/" + dayOfMonth + "/" + year);
                        fieldValues.put(name + "_to" , (monthOfYear + 1) + "/" + dayOfMonth + "/" + year);
                    }
                };

                // Clearing empties the box and removes the key, so neither the rebuilt row nor the
                // bundle carries that bound.
                Button btn_clear_from = (Button) childLayout.findViewById(R.id.btn_clear_from);
                btn_clear_from.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        edit_from.setText("");
                        fieldValues.remove(name + "_from");
                    }
                });

                Button btn_clear_to = (Button) childLayout.findViewById(R.id.btn_clear_to);
                btn_clear_to.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        edit_to.setText("");
                        fieldValues.remove(name + "_to");
                    }
                });

                // Tapping a date box opens a picker starting on myCalendar's day; the picker's
                // listener fills the box.
                edit_from.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new DatePickerDialog(SearchListActivity.this,from_date, myCalendar.get(Calendar.YEAR),
                                myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                    }
                });

                edit_to.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new DatePickerDialog(SearchListActivity.this,to_date, myCalendar.get(Calendar.YEAR),
                                myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                    }
                });

                ll_list.addView(childLayout);
            }
            else {
                final ConstraintLayout childLayout = (ConstraintLayout)
                        getLayoutInflater().inflate(R.layout.search_item_edit,null);
                childLayout.setTag("search_item_edit");

                TextView tv_name = (TextView) childLayout.findViewById(R.id.aname);
                tv_name.setText(aname);
                tv_name.setTag(name);

                AutoCompleteTextView edit_val = (AutoCompleteTextView) childLayout.findViewById(R.id.edit_val);

                // Suggestions are values that OK saved for this field name through
                // dbUtil.savehistory, limited to the app user and ordered newest first by h_time.
                List<String> suggestions = new ArrayList<>();
                SQLiteDatabase _db = dbUtil.OpenDB(ApexTrackingApplication.get_instance().getApplicationContext(), null, false);
                Cursor tmp_c = _db.query("search_history", new String[]{"h_val"},
                        "h_field=? and user=?",
                        new String[]{String.valueOf(name), String.valueOf(ApexTrackingApplication.get_user())},
                        null, null, "h_time desc", null);

                while (tmp_c.moveToNext()) {
                    suggestions.add(tmp_c.getString(0));
                }

                // Cursor and database are closed for each row as soon as the values have been
                // copied into suggestions.
                dbUtil.CloseCursor(tmp_c);
                dbUtil.CloseDB(_db);

                ArrayAdapter adapter;
                adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, suggestions);

                edit_val.setAdapter(adapter);

                String value = fieldValues.get(name);

                // Restoring the text before the watcher is attached keeps the restore itself from
                // writing back into fieldValues.
                if(value != null) {
                    edit_val.setText(value);
                }

                edit_val.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Every edit is stored, even an empty string, so an emptied box stays
                        // empty after a rebuild.
                        String value = editable.toString();
                        if(value.length() >= 0){
                            fieldValues.put(name , value);
                        }
                    }
                });

                // Only the keyboard changes for int fields; the value is still stored and sent as
                // text.
                if(field_type.equals("int"))
                    edit_val.setInputType(InputType.TYPE_CLASS_NUMBER);

                ll_list.addView(childLayout);
            }

        }

        dbUtil.CloseCursor(c);
        dbUtil.CloseDB(db);
    }

    @Override
    public void onClick(View view) {
        // OK reads the current widget values rather than fieldValues, and only non-empty values go
        // into the bundle.
        switch (view.getId()) {
            case R.id.btnok:
                Bundle bundle = new Bundle();

                for (int i = 0; i < ll_list.getChildCount(); i++) {
                    View v = ll_list.getChildAt(i);

                    // init tagged each row with its layout name and its aname label with the field
                    // name; those tags pick which widgets are read and which bundle keys are used.
                    String tag = v.getTag().toString();

                    TextView tv_aname = (TextView) v.findViewById(R.id.aname);
                    String name = tv_aname.getTag().toString();

                    if(tag.equals("search_item_spinner")){
                        Spinner sp_bool = (Spinner) v.findViewById(R.id.sp_bool);

                        // For the ArrayAdapter used here the item id equals the position, so id 1
                        // gives "true", 2 gives "false" and 0 adds nothing.
                        long pos = sp_bool.getSelectedItemId();

                        String val = "";
                        if(pos == 1) val = "true";
                        else if(pos == 2) val = "false";

                        if(!TextUtils.isEmpty(val)) {
                            bundle.putString(name, val);
                        }
                    }
                    else if(tag.equals("search_item_edit")) {
                        AutoCompleteTextView edit_val = (AutoCompleteTextView) v.findViewById(R.id.edit_val);

                        // The text is trimmed, so a box holding only spaces adds nothing to the
                        // bundle and writes no history.
                        String val = edit_val.getText().toString().trim();

                        if(!TextUtils.isEmpty(val)) {
                            bundle.putString(name, val);
                            // Only values that are sent are recorded, and these later fill the
                            // suggestion list for this field.
                            dbUtil.savehistory(name, val);
                        }
                    }
                    else if(tag.equals("search_item_datepicker")) {
                        EditText edit_from = (EditText) v.findViewById(R.id.et_from);
                        EditText edit_to = (EditText) v.findViewById(R.id.et_to);

                        String val_from = edit_from.getText().toString().trim();
                        String val_to = edit_to.getText().toString().trim();

                        if(!TextUtils.isEmpty(val_from)) {
                            bundle.putString(name + "_from", val_from);
                        }
                        if(!TextUtils.isEmpty(val_to)) {
                            bundle.putString(name + "_to", val_to);
                        }
                    }
                }

                // The keyword is added whenever the box returns text, even empty text, and is sent
                // while the rows are hidden too, when the loop above finds no rows.
                CharSequence searchKey = mSearchView.getText();
                if (searchKey != null) {
                    bundle.putString("keyword", searchKey.toString());
                }

                bundle.putString("module_name", function_name);
                // module_name and columns are added on every search, with columns taken from
                // dbUtil.get_fields for this user and function.
                bundle.putString("columns", dbUtil.get_fields(user, function_name));

                ApexResultActivity.startResultActivity(SearchListActivity.this, bundle);

                break;

            case R.id.btn_clear:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Click Reset button to reset")
                        .setTitle("Confirm reset");
                builder.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the map before init makes the rebuilt rows start empty; while
                        // the fields are hidden, init only clears and returns.
                        fieldValues.clear();
                        init();
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();

                break;

            case R.id.btncancel:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_list);

        //add CustomTitle View
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        View customTitleView = LayoutInflater.from(this).inflate(R.layout.actionbar_customtitle, null);
        TextView customTitle = (TextView)customTitleView.findViewById(R.id.title);
        customTitle.setText(getIntent().getStringExtra("title"));
        setTitle(getIntent().getStringExtra("title"));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(customTitleView, layoutParams);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        mShowTable = false;

        user = ApexTrackingApplication.get_user();
        function_name = getIntent().getStringExtra("function_name");

        setTitle(getIntent().getStringExtra("title"));

        ll_list = (LinearLayout) findViewById(R.id.ll_list);

        Button btnok=(Button) findViewById(R.id.btnok);
        btnok.setOnClickListener(this);

        Button btncancel=(Button) findViewById(R.id.btncancel);
        btncancel.setOnClickListener(this);

        Button btn_clear = (Button) findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(this);

        //restore fieldValues
        if (savedInstanceState != null) {
            // Restoring here, before onResume calls init, lets the rebuilt rows refill from the
            // saved values after a rotation.
            fieldValues = (HashMap<String, String>) savedInstanceState.getSerializable("hashMap");
            if (fieldValues == null) {
                fieldValues = new HashMap<>();
            }
            mShowTable = savedInstanceState.getBoolean("show_table");
        }



        mSearchView = findViewById(R.id.search_view);
        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_NULL) {
                    // The search key or Enter in the keyword box runs the same path as tapping OK.
                    self.onClick(btnok);
                    return true;
                }
                return false;
            }
        });

        mTableExpandBtn = findViewById(R.id.search_table_expand_btn);
        mTableExpandBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag holds the current shown state as a Boolean. It is set at the end of
                // onCreate, before the button can be clicked.
                boolean curShown = (boolean)view.getTag();
                mShowTable = !curShown;
                view.setTag(mShowTable);
                if (mShowTable) {
                    mTableExpandBtn.setText("Hide Fields");
                } else {
                    mTableExpandBtn.setText("Show Fields");
                }

                init();
            }
        });

        // Label and tag follow the restored mShowTable, so after a rotation the button matches the
        // rows init builds.
        if (mShowTable)
            mTableExpandBtn.setText("Hide Fields");
        else
            mTableExpandBtn.setText("Show Fields");
        mTableExpandBtn.setTag(mShowTable);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent it = new Intent();

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_help:
                it.setClass(this, HelpActivity.class);
                it.putExtra("caller", "search");
                startActivity(it);
                break;
            case R.id.action_custom_fields:
                it.setClass(this, CustomizeFieldsActivity.class);
                it.putExtra("function_name", function_name);
                // behavior 0 matches the filter init uses, and because onResume rebuilds the rows,
                // changes made there appear on return.
                it.putExtra("behavior", 0);
                startActivity(it);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Rebuilding on every resume picks up field changes made in other screens and refills the
        // rows from fieldValues.
        init();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // These keys match the ones read back in onCreate, where the map is restored from its
        // Serializable form.
        outState.putBoolean("show_table", mShowTable);
        outState.putSerializable("hashMap", fieldValues);
        super.onSaveInstanceState(outState);
    }
}
