/*
 * Lets the user choose which rows of the fields_info table are shown, and in what order, for the
 * function name, user and behavior given by the launching intent. initData reads the rows sorted
 * by priority and then name into one list: a display header (_id -1), the shown fields, a hide
 * header (_id -2), then the hidden fields. DragListAdapter draws the headers with a tag layout and
 * disables them. DragListView reorders that same list in place, and only in forNewResult mode is
 * this activity its delegate, which caps the display section. OK writes the final order back in
 * one transaction.
 */
package com.dalviria.apex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dalviria.util.dbUtil;

import java.util.ArrayList;
import java.util.List;

public class CustomizeFieldsActivity extends Activity implements View.OnClickListener, DragListView.DragListViewDelegate {

    /**
     * user, function_name and behavior together select which fields_info rows are read in
     * initData.
     */
    private String user;
    private int behavior;
    private String function_name;
    private DragListAdapter adapter = null;
    private List<fieldedit> showList = new ArrayList<fieldedit>();
    private List<fieldedit> hideList = new ArrayList<fieldedit>();

    /**
     * Header sentinels; their positions are found by identity through adapter.getPosition, so they
     * split the list into display and hide sections.
     */
    private fieldedit mDisplayField;
    private fieldedit mHideField;
    private List<fieldedit> list;

    /**
     * forNewResult changes the header captions, installs the drag cap and skips the
     * at-least-one-visible check in onClick.
     */
    private boolean forNewResult = false;
    /**
     * Read from the intent with a default of 0; used only by the drag cap.
     */
    private int maxDisplayCount = 0;

    //为显示列表增加拖动最大数量的限制，使用Delegate通知用于判断
    @Override
    public boolean dragListViewCanMoveItem(DragListView dragListView, int sourcePosition, int destinationPositin) {

        // The display header sits at 0, so this index is one more than the number of shown fields.
        int hiddenHeaderPos = adapter.getPosition(mHideField);

        // Only a drop from below the hide header to at or above it is checked. With max 3 and the
        // header at 4, three fields are shown, so the drop is refused; with the header at 3 it is
        // allowed and makes three.
        if(sourcePosition>hiddenHeaderPos&&destinationPositin<=hiddenHeaderPos) {
            //表名是从隐藏段向显示段拖动
            //判断当前显示段中的项目是否超出最大允许限制数
            if(hiddenHeaderPos>maxDisplayCount) {
                //当前显示的字段已经超出最大限制
                new AlertDialog.Builder(this)
                        .setTitle("Warning")
                        .setMessage("the maximums count of display items is "+maxDisplayCount)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                        .show();

                //不允许拖入
                return false;
            }
        }

        return true;
    }

    /**
     * Renders the combined header-and-field list, and keeps headers from being clicked.
     */
    public static class DragListAdapter extends ArrayAdapter<fieldedit>
    {

        public DragListAdapter(Context context, List<fieldedit> objects)
        {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A negative _id marks one of the two header rows.
            int index = getItem(position)._id;
            if(index < 0)
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.drag_list_item_tag, null);
            }
            else
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.drag_list_item, null);
            }

            TextView name = (TextView)view.findViewById(R.id.drag_list_item_text);
            name.setText(getItem(position).name);
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabled headers are skipped by DragListView's double-click handler, which checks
            // isEnabled first.
            int index = getItem(position)._id;
            if(index < 0)
                return false;
            return super.isEnabled(position);
        }
    }

    public void initData(){
        SQLiteDatabase db = dbUtil.OpenDB(this,null,false);
        // Sorting by priority brings the shown fields back in the order last saved by onClick;
        // aname breaks ties.
        Cursor result = db.query("fields_info",new String[]{"aname","show","_id"},"function_name=? and user=? and behavior="+behavior, new String[]{String.valueOf(function_name), String.valueOf(user)},null,null, "priority , aname",null );

        while(result.moveToNext())
        {
            // Column 1 is show; any value other than 1 puts the field in the hidden section.
            if(result.getInt(1) == 1)
                showList.add(new fieldedit(result.getString(0),result.getInt(2)));
            else
                hideList.add(new fieldedit(result.getString(0),result.getInt(2)));
        }

        // This list becomes the adapter's backing list, so header positions must match the layout
        // described above.
        list = new ArrayList<fieldedit>();
        if(forNewResult) {
            mDisplayField = new fieldedit("Additional Fields To Display", -1);
        }else{
            mDisplayField = new fieldedit(getString(R.string.str_displayitem), -1);
        }
        list.add(mDisplayField);
        list.addAll(showList);

        if(forNewResult){
            mHideField = new fieldedit("Additional Fields", -2);
        }else{
            mHideField = new fieldedit(getString(R.string.str_hideitem), -2);
        }
        list.add(mHideField);
        list.addAll(hideList);

        dbUtil.CloseCursor(result);
        dbUtil.CloseDB( db);
    }

    @Override
    public void onClick(View v){
        switch(v.getId())
        {
            case R.id.btnok:
                //new alert if there is no field to show
                if(!forNewResult) {
                    // Counts real fields above the hide header, stopping at the first one found,
                    // since one is enough.
                    int s = 0;
                    for (int i = 0; i < adapter.getCount(); ++i) {
                        fieldedit t = adapter.getItem(i);
                        if (t._id == -2)
                            break;
                        if (s > 0)
                            break;
                        if (t._id >= 0)
                            ++s;
                    }
                    // An empty display section shows an error, saves nothing and leaves the
                    // activity open.
                    if (s == 0) {
                        new AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle("Error!")
                                .setMessage("You must set at least 1 field visiable!")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        break;
                    }
                }




                SQLiteDatabase db = dbUtil.OpenDB(this,null,true);
                // The transaction makes all row updates land together before the screen closes.
                db.beginTransaction();
                // show switches to 0 on reaching the hide header and stays 0 for every later row.
                int show = 1;
                for(int i=0; i<adapter.getCount(); ++i)
                {
                    fieldedit t = adapter.getItem(i);
                    if(t._id == -2)
                        show = 0;
                    // Only shown rows get a new priority, equal to their list index. For [display
                    // header, A, B, hide header, C], A gets priority 1, B gets 2, and C only gets
                    // show=0.
                    if(show == 1)
                        db.execSQL("update fields_info set show=" + show +" ,priority=" + i +" where _id=" + t._id + "");
                    else
                        db.execSQL("update fields_info set show=" + show +" where _id=" + t._id + "");
                }


                db.setTransactionSuccessful();
                db.endTransaction();

                dbUtil.CloseDB( db);
                finish();
                break;
            case R.id.btncancel:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        user = ApexTrackingApplication.get_user();

        function_name = getIntent().getStringExtra("function_name");
        // A missing behavior extra becomes -1 in the query filter.
        behavior = getIntent().getIntExtra("behavior", -1);
        forNewResult = getIntent().getBooleanExtra("forNewResult",false);

        maxDisplayCount = getIntent().getIntExtra("maxDisplayCount",0);

        setContentView(R.layout.activity_customize_fields);
        Button b = (Button)findViewById(R.id.btnok);
        b.setOnClickListener(this) ;

        b = (Button)findViewById(R.id.btncancel);
        b.setOnClickListener(this);

        // initData must run before the adapter is built, because it creates list.
        initData();

        DragListView dragList = (DragListView)findViewById(R.id.drag_list);
        // The delegate, and so the display cap, is applied only to drops in forNewResult mode.
        if(forNewResult) {
            dragList.setDelegate(this);
        }

        adapter = new DragListAdapter(this,list);
        dragList.setAdapter(adapter);

        //firstrun
        SharedPreferences mPrefs = getSharedPreferences("Apex", MODE_PRIVATE);
        try {
            mPrefs.getBoolean("FirstRun" + getPackageManager().getPackageInfo("com.dalviria.apex", 0).versionName + "_fields",true);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.customize_fields, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Opens the help screen with caller "fields" in the intent.
        if(id == R.id.action_help){
            Intent in = new Intent();
            in.setClass(this, HelpActivity.class);
            in.putExtra("caller","fields");
            startActivity(in);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One list row: a field name with its fields_info _id, or a header with a negative _id.
     */
    public class fieldedit{
        public String name = null;
        public int _id = -1;
        public fieldedit(String n, int i)
        {
            name = n;
            _id = i;
        }
    }

}
