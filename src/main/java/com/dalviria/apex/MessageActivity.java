/*
 * Lists the current user's push messages from the local push_message table, ordered by descending
 * _id, and keeps the SQLite rows and an in-memory list of row maps in step: each action writes the
 * database first, then edits the cached maps and calls notifyDataSetChanged. Tapping a row marks
 * it read and opens MessageDetailActivity. The menu deletes or marks read all of the user's
 * messages, and a horizontal swipe on a row reveals its delete button. The list is loaded once,
 * when the adapter is constructed in onCreate.
 */
package com.dalviria.apex;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalviria.util.dbUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageActivity extends ListActivity implements View.OnTouchListener {

    /**
     * Cache of the current user's rows as maps keyed by column name; list positions index straight
     * into datalist.
     */
    SearchResult searchresult = new SearchResult();
    BaseAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_list);
        // Constructing the adapter runs the database query and fills searchresult, so the list is
        // loaded once here.
        adapter = new MessageAdapter(searchresult, this);

        // Used only to detect horizontal swipes that reveal a row's delete button.
        getListView().setOnTouchListener(this);
        setListAdapter(adapter);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.message, menu);
        return true;
    }

    ;

    /**
     * Marks the row read in the database and in its cached map before opening the detail screen
     * with the row's s_id, e_id and msgcount.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        SQLiteDatabase db = dbUtil.OpenDB(this, null, false);
        db.execSQL("update push_message set read = 1 where _id=" + (Long) searchresult.datalist.get(position).get("_id"));
        // Stored as 1L because getView casts the value to Long; an Integer here would throw
        // ClassCastException there.
        searchresult.datalist.get(position).put("read", 1L);
        dbUtil.CloseDB(db);
        adapter.notifyDataSetChanged();
        super.onListItemClick(l, v, position, id);

        Intent it = new Intent();
        it.putExtra("s_id", (String) searchresult.datalist.get(position).get("s_id"));
        it.putExtra("e_id", (String) searchresult.datalist.get(position).get("e_id"));
        it.putExtra("msgcount", (Long) searchresult.datalist.get(position).get("msgcount"));
        it.setClass(this, MessageDetailActivity.class);
        startActivity(it);
    }

    ;


    /* (non-Javadoc)
         * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
         */
    ;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_deleteall:
                // Asks for confirmation; only the positive button deletes.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.str_deletemessage));
                builder.setTitle(getString(R.string.str_confirmdelete));
                builder.setPositiveButton(getString(R.string.str_del), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the current user's rows, the ones the list shows, then empties
                        // the cached list and cancels the notification posted under this layout id.
                        SQLiteDatabase db = dbUtil.OpenDB(MessageActivity.this, null, false);
                        db.execSQL("delete from push_message where user = ?", new Object[]{String.valueOf(ApexTrackingApplication.get_user())});
                        dbUtil.CloseDB(db);
                        dialog.dismiss();
                        searchresult.datalist.clear();
                        adapter.notifyDataSetChanged();
                        NotificationManager notification = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        notification.cancel(R.layout.activity_apex);
                        ApexTrackingApplication.ncount = 1;

                    }

                });
                builder.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            case R.id.action_markallread:

                // Marks all of the user's messages read in one statement, then mirrors that on
                // every cached map so rows redraw without requerying.
                SQLiteDatabase db = dbUtil.OpenDB(MessageActivity.this, null, false);
                db.execSQL("update push_message set read = 1 where user = ?", new Object[]{String.valueOf(ApexTrackingApplication.get_user())});
                dbUtil.CloseDB(db);
                for (int i = 0; i < searchresult.datalist.size(); i++)
                    searchresult.datalist.get(i).put("read", 1L);
                adapter.notifyDataSetChanged();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * The constructor's searchresult parameter shadows the field, but onCreate passes that same
     * object, and the other methods read the field.
     */
    private class MessageAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MessageAdapter(SearchResult searchresult, Context context) {
            mInflater = LayoutInflater.from(context);
            SQLiteDatabase db = dbUtil.OpenDB(MessageActivity.this, null, false);
            // Same user filter as the delete and mark-read statements, sorted by _id descending,
            // so larger ids come first.
            Cursor cursor = db.query("push_message", new String[]{"_id", "h_time", "create_time", "read", "s_id", "e_id", "msgcount"}, "user=?", new String[]{String.valueOf(ApexTrackingApplication.get_user())}, null, null, "_id desc", null);
            searchresult.add_records(cursor);
            dbUtil.CloseCursor(cursor);
            dbUtil.CloseDB(db);

        }

        @Override
        public int getCount() {
            return searchresult.datalist.size();
        }

        @Override
        public Object getItem(int position) {
            // Callers in this activity index datalist by position instead of using getItem or
            // getItemId.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated every time and convertView is ignored, so both style
            // branches below start from the layout's defaults.
            convertView = mInflater.inflate(R.layout.message_list_item, null);
            TextView tv_message = (TextView) convertView.findViewById(R.id.tv_message);
            tv_message.setText(getString(R.string.str_notification_text));
            ;

            //To reduce the number of expensive calls to findViewById you can cache the values in the viewholder pattern.
            TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            // create_time is read as epoch milliseconds by DateFormat.format with the pattern from
            // time_format.
            tv_time.setText(android.text.format.DateFormat.format(getString(R.string.time_format), (Long) searchresult.datalist.get(position).get("create_time")));

            // A stored read value of 0 draws the row bold on light gray; any other value draws it
            // plain on white.
            if ((Long) searchresult.datalist.get(position).get("read") == 0) {
                tv_message.getPaint().setFakeBoldText(true);
                tv_time.getPaint().setFakeBoldText(true);
                convertView.setBackgroundColor(Color.LTGRAY);
            } else {
                tv_message.getPaint().setFakeBoldText(false);
                tv_time.getPaint().setFakeBoldText(false);
                convertView.setBackgroundColor(Color.WHITE);
            }
            return convertView;
        }

    }

    private class SearchResult {
        List<Map<String, Object>> datalist = new ArrayList<Map<String, Object>>();

        /**
         * Appends one map per remaining cursor row, in cursor order, without clearing earlier
         * entries; the column indexes match the projection order of the query in MessageAdapter.
         */
        public void add_records(Cursor cursor) {
            while (cursor.moveToNext()) {
                // get the value.
                long id = cursor.getInt(0);
                String dt = cursor.getString(1);
                long create_time = cursor.getLong(2);
                long isread = cursor.getLong(3);
                String s_id = cursor.getString(4);
                String e_id = cursor.getString(5);
                long msgcount = cursor.getInt(6);

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("_id", id);
                map.put("h_time", dt);
                map.put("create_time", create_time);
                map.put("read", isread);
                map.put("s_id", s_id);
                map.put("e_id", e_id);
                map.put("msgcount", msgcount);

                datalist.add(map);
            }

            ;
        }

        ;
    }

    ;


    /**
     * Swipe state shared across touch events: the button currently shown, the down point and row,
     * and the up point and row.
     */
    private Button curDel_btn;
    private int pointX, pointY;
    private int position, newpos;
    private int endX, endY;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Down records the start point and row and hides any delete button shown before; up
        // decides whether the gesture was a swipe.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                System.out.println("====>>>>>>>>>>>>>>ACTION_DOWN" + event.getAction());
                pointX = (int) event.getX();
                pointY = (int) event.getY();
                position = getListView().pointToPosition(pointX, pointY);
                //listview => item 1,2,3...
                //each item contain a button (.visiable = gone)
                //clicked item or an item which button is "visiable" => set the button "gone" (hide)
                if (curDel_btn != null) {
                    curDel_btn.setVisibility(View.GONE);
                }
                break;
            case MotionEvent.ACTION_MOVE:

                break;
            case MotionEvent.ACTION_UP:
                System.out.println("====>>>>>>>>>>>>>>ACTION_UP" + event.getAction());
                endX = (int) event.getX();
                endY = (int) event.getY();
                newpos = getListView().pointToPosition(endX, endY);
                // A swipe needs more than 100 px horizontally, under 100 px vertically, and must
                // start and end on the same valid row; e.g. down at (40,300) and up at (200,330)
                // on one row qualifies.
                if (Math.abs(endX - pointX) > 100 && newpos == position && position != ListView.INVALID_POSITION && Math.abs(endY - pointY) < 100) {
                    int visible_firstPosition = getListView().getFirstVisiblePosition();
                    // getChildAt counts only visible children, so the adapter position is shifted
                    // by the first visible one: position 7 with 5 first visible is child 2.
                    Button btn = (Button) getListView().getChildAt(position - visible_firstPosition).
                            findViewById(R.id.btn_del);
                    btn.setVisibility(View.VISIBLE);
                    curDel_btn = btn;

                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the position field when clicked, deletes that row from the
                            // table, then drops it from the cache so the list shrinks.
                            SQLiteDatabase db = dbUtil.OpenDB(MessageActivity.this, null, false);
                            db.execSQL("delete from push_message where _id=" + (Long) searchresult.datalist.get(position).get("_id"));
                            dbUtil.CloseDB(db);
                            searchresult.datalist.remove(position);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                break;
        }
        // return false here, else the listview will not work
        return false;
    }


}
