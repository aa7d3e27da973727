/*
 * Shows a web page in a WebView under a custom action bar title, taking the page address from the
 * "url" extra and the title from the "title" extra of the launching intent. The Up button closes
 * the screen.
 */
package com.dalviria.apex;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class WebActivity extends AppCompatActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title is set first so getTitle below can copy it into the custom title view.
        setTitle(getIntent().getStringExtra("title"));
        setContentView(R.layout.fragment_web);

        //add CustomTitle View
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        View customTitleView = LayoutInflater.from(this).inflate(R.layout.actionbar_customtitle, null);
        TextView customTitle = (TextView)customTitleView.findViewById(R.id.title);
        customTitle.setText(getTitle());
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(customTitleView, layoutParams);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        String url = getIntent().getStringExtra("url");
        WebView webView = (WebView)findViewById(R.id.wv_content);
        // The transparent background lets the layout behind the page show through; the
        // single-column layout, overview mode and 150 percent text zoom make the page fit the
        // screen width and enlarge its text.
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setTextZoom(150);

        webView.loadUrl(url);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //user taps the app icon or the Up button
            case android.R.id.home:
                //finish the current Activity
                finish();
                break;
        }

        // Every item, home included, is also passed to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

}
