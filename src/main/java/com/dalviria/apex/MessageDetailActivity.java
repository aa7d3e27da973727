package com.dalviria.apex;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.TextView;

import com.dalviria.util.dbUtil;

/**
 * Shows one push message of the current user, found in push_message by the s_id and e_id extras
 * that MessageActivity passes.
 */
public class MessageDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);

        String s_id = getIntent().getStringExtra("s_id");
        String e_id = getIntent().getStringExtra("e_id");

        SQLiteDatabase db = dbUtil.OpenDB(this, null, false);
        Cursor cursor = db.query("push_message", new String[]{"message", "create_time"},
                "s_id=? and e_id=? and user=?",
                new String[]{String.valueOf(s_id), String.valueOf(e_id), ApexTrackingApplication.get_user()},
                null, null, "_id desc", "1");
        if (cursor.moveToFirst()) {
            ((TextView) findViewById(R.id.tv_message)).setText(cursor.getString(0));
            ((TextView) findViewById(R.id.tv_time)).setText(android.text.format.DateFormat.format(getString(R.string.time_format), cursor.getLong(1)));
        }
        dbUtil.CloseCursor(cursor);
        dbUtil.CloseDB(db);
    }
}
