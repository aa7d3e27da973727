/*
 * Shows bundled HTML text in a transparent WebView under a centered custom action bar title. The
 * Up button closes the screen.
 */
package com.dalviria.apex;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

public class ApexHistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        ActionBar.LayoutParams customNavParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT,Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_customtitle, null);
        TextView menu_title = (TextView) customNav.findViewById(R.id.title);
        menu_title.setText("Apex History");
        setTitle("Apex History");

        ActionBar actionbar = getSupportActionBar();
        actionbar.setCustomView(customNav, customNavParams);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(true);

        String html="";
        WebView webView =(WebView) findViewById(R.id.webView1);
        webView.setBackgroundColor(Color.TRANSPARENT);

        try {
            InputStream is = this.getResources().openRawResource(R.raw.about);
            // The buffer is sized by available() and filled by a single read call, then decoded as
            // UTF-8. Any exception is logged and leaves html empty, so a blank page loads.
            int length = is.available();
            byte[] b = new byte[length];
            length  = is.read(b);
            is.close();
            html = EncodingUtils.getString(b, "UTF-8");
        }catch (Exception e){
            e.printStackTrace();
        }
        webView.getSettings().setDefaultTextEncodingName("UTF-8");

        // The markup is passed base64-encoded, so characters such as '#' or '%' aren't read as URL
        // syntax by loadData. getBytes() uses the platform default charset, which on Android is
        // UTF-8.
        String result = Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);
        webView.loadData(result, "text/html", "base64");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            default:
        }

        return super.onOptionsItemSelected(item);
    }
}
