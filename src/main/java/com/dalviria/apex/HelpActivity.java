package com.dalviria.apex;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the help of the screen named by the "caller" extra: "search" for the search form,
 * "fields" for the customize fields screen.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        boolean fields = "fields".equals(getIntent().getStringExtra("caller"));
        setTitle(fields ? "Customize Fields Help" : "Search Help");
        TextView text = findViewById(R.id.help_text);
        text.setText(fields ? R.string.help_fields : R.string.help_search);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
