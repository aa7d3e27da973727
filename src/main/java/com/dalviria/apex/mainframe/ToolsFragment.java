/*
 * Builds a tools menu from the bundled raw JSON resource and turns each tapped row into a screen,
 * a confirmation dialog or an update check. onActivityCreated fills the list from that resource.
 * onListItemClick parses the same resource again on every tap and picks the action first by the
 * row's "title" and then by its "type". The clear-login path wipes the stored credentials, logs
 * out, and then sends two broadcasts announcing the logged-out state.
 */
package com.dalviria.apex.mainframe;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalviria.apex.AboutActivity;
import com.dalviria.apex.AnnouncementActivity;
import com.dalviria.apex.ApexHistoryActivity;
import com.dalviria.apex.ApexTrackingApplication;
import com.dalviria.apex.InnerMapActivity;
import com.dalviria.apex.R;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ToolsFragment extends StaticModelistFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list is filled from the same raw resource that onListItemClick parses again, so a
        // tap's position is read against these entries.
        setupAdapter(R.raw.tools);

        customize_style();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        JSONObject result = loadjson(R.raw.tools);

        List<Map<String, Object>> data = getData(result);
        // The list position is shifted down by one before indexing, so a tap at position 3 reads
        // data entry 2. The type lookup parses the JSON a second time rather than reusing data.
        String title = (String)data.get(position-1).get("title");
        String type = (String)getData(result).get(position-1).get("type");

        // Title checks come before the type checks, so a row whose title matches here wins over
        // its type. The two announcement branches open the same activity and differ only in the
        // "module_name" extra.
        if (title.equals("Market News")) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), AnnouncementActivity.class);
            intent.putExtra("module_name","Market News");
            startActivity(intent);
        } else if (title.equals("Announcements")) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), AnnouncementActivity.class);
            intent.putExtra("module_name","Announcements");
            startActivity(intent);
        } else if (title.equals("Apex History")) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ApexHistoryActivity.class);
            startActivity(intent);
        } else if (title.equals("Service Location")) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), InnerMapActivity.class);
            startActivity(intent);
        } else if (type.equals("clear_login")) {
            String message = "Are you sure to clear saved login account and password?";

            // The stronger wording is used when the application flag shows a signed-in session,
            // since logging out then ends it too.
            if (ApexTrackingApplication.m_bauthorized)
                message = "Are you sure to logout current account and clear login information?";

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Warning");
            builder.setMessage(message);
            builder.setNegativeButton("No",null);
            builder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 清除保存的用户名密码等
                    SharedPreferences preferences = ApexTrackingApplication.get_instance().getSharedPreferences("Apex", Context.MODE_PRIVATE);
                    // Putting null for a string key removes it from SharedPreferences. commit
                    // writes synchronously, so the cleared values are on disk before logout runs.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("user",null);
                    editor.putString("password",null);
                    editor.putBoolean("autologin",false);
                    editor.commit();
                    // The user and password in memory go too, so no later request carries them.
                    ApexTrackingApplication.logout();

                    // 发送取消推送消息的广播
                    Intent intent = new Intent("com.dalviria.apex.push.cancel");
                    // The push-cancel intent goes out as a global broadcast, while the login state
                    // change goes only to receivers inside the app process through
                    // LocalBroadcastManager.
                    getActivity().sendBroadcast(intent);

                    // 发送修改登录状态的广播
                    intent = new Intent("Login");
                    intent.putExtra("state",false);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            });
            builder.show();

        } else if (type.equals("check_update")) {
            // Only the check_update type reaches here; the title "About" is tested only after
            // every type branch has failed.
            ApexTrackingApplication.get_instance().checkUpdate(false,"check update");
        } else if (title.equals("About")) {
            // Reached only when no earlier title or type matched, so an "About" row with type
            // clear_login or check_update would not open this screen.
            Intent intent = new Intent();
            intent.setClass(getActivity(), AboutActivity.class);
            startActivity(intent);
        }
    }

}
