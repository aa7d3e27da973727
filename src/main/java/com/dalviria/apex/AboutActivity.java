/*
 * Shows an about screen with a centered custom action bar title, the version name of the
 * com.dalviria.apex package, and a tappable entry that opens bundled license text. Tapping the
 * entry reads the raw license resource into a string and passes it to LicenseActivity. The version
 * is looked up through the package manager of the application instance. If that lookup fails, the
 * error is only logged and the version view keeps its layout text. The Up button finishes the
 * activity.
 */
package com.dalviria.apex;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // The custom title view fills the whole action bar and is centered both horizontally and
        // vertically.
        ActionBar.LayoutParams customNavParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT,Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_customtitle, null);
        TextView menu_title = (TextView) customNav.findViewById(R.id.title);
        menu_title.setText("About");
        setTitle("About");

        ActionBar actionbar = getSupportActionBar();
        actionbar.setCustomView(customNav, customNavParams);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(true);


        TextView about_ver_value_tv = (TextView) this.findViewById(R.id.about_ver_value_tv);
        TextView tv_androidpdfviewer = (TextView) this.findViewById(R.id.tv_androidpdfviewer);
        String androidversion = null;

        tv_androidpdfviewer.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The resource is read on the UI thread at click time, one line at a time, with
                // "\n" added after each line, so the text always ends with a newline. A read error
                // is logged and whatever was read before it is still sent on.
                InputStream is = getResources().openRawResource(R.raw.license_androidpdfviewer);
                StringBuffer contents = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String text = null;
                try {
                    while ((text = reader.readLine()) != null){
                        contents.append(text).append("\n");
                    }
                }catch (IOException e) {
                    e.printStackTrace();
                }finally{
                    // Closing happens in finally so the stream is released even after a read
                    // error.
                    try {
                        if(is != null){
                            is.close();
                        }
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                Intent intent = new Intent();
                intent.setClass(AboutActivity.this, LicenseActivity.class);
                // The two extras carry the heading and the full license text to LicenseActivity
                // under these keys.
                intent.putExtra("function_name", "barteksc/AndroidPdfViewer");
                intent.putExtra("content", contents.toString());

                AboutActivity.this.startActivity(intent);

            };
        }) ;

        try {
            String pkName = "com.dalviria.apex";
            // The lookup uses a fixed package name, not getPackageName(). NameNotFoundException is
            // only logged and leaves the version text view unchanged.
            androidversion = ApexTrackingApplication.get_instance().getPackageManager().getPackageInfo(pkName, 0).versionName;
            about_ver_value_tv.setText(androidversion);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            // The action bar Up arrow arrives as android.R.id.home and closes this screen. Every
            // item, including this one, is still passed to the superclass.
            case android.R.id.home:
                finish();
                break;
            default:
        }

        return super.onOptionsItemSelected(item);
    }
}
