/*
 * Shows a paged list of announcement or market news items, chosen by the "module_name" extra.
 * requestdata starts a SearchTask unless one is already running. The task fetches a JSON page in
 * the background, then onPostExecute appends its records to the shared SearchResult, refreshes the
 * adapter and updates the footer. lastid is rewritten as records are parsed and is sent as the
 * cursor for the next page. Tapping a record opens WebActivity with that record's url and title.
 * onDestroy cancels a running task.
 */
package com.dalviria.apex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalviria.util.Network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementActivity extends AppCompatActivity {

    ListView mList;
    View view_page_footer;
    /**
     * Id of the last parsed record, sent as the "id" request parameter so the next reply continues
     * after it. It is empty for the first request.
     */
    String lastid = "";
    /**
     * Page size sent to the server. It is also the last-page threshold: a reply whose total is
     * below it ends paging.
     */
    int limit = 10;
    /**
     * Non-null while a request is running, which makes requestdata refuse a second one. Both
     * onPostExecute and onCancelled reset it to null.
     */
    private SearchTask m_task = null;
    /**
     * Shared with the adapter, which reads its datalist directly. Records are only appended, on
     * the UI thread in onPostExecute.
     */
    SearchResult searchresult = new SearchResult();
    BaseAdapter adapter = null;
    /**
     * "Announcements" selects the announcements endpoint, and any other value selects the news
     * endpoint. The value "Market News" also picks the fallback thumbnail.
     */
    String module_name="";

    public ListView getListView() {
        return mList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_announcements);

        ActionBar.LayoutParams customNavParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_customtitle, null);
        TextView menu_title = (TextView) customNav.findViewById(R.id.title);
        menu_title.setText(getIntent().getStringExtra("module_name"));
        setTitle(getIntent().getStringExtra("module_name"));

        ActionBar actionbar = getSupportActionBar();
        actionbar.setCustomView(customNav, customNavParams);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(true);

        adapter = new AnnouncementAdapter(searchresult, this);

        module_name = getIntent().getStringExtra("module_name");

        setTitle(module_name);
        mList = (ListView) findViewById(android.R.id.list);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                onListItemClick(position);
            }
        });

        // The footer's text_page view shows the loading state and, when tapped, requests the next
        // page.
        view_page_footer = LayoutInflater.from(this).inflate(R.layout.view_page_footer,null);
        getListView().addFooterView(view_page_footer);

        TextView text_page = (TextView) view_page_footer.findViewById(R.id.text_page);
        text_page.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        requestdata();
                    }
                }
        )
        ;
        // The footer is added before the adapter is set, because on older Android versions
        // addFooterView after setAdapter throws.
        this.setListAdapter(adapter);

        // The first page is requested at once with an empty lastid.
        requestdata();
    }

    @Override
    public void onDestroy() {

        if (m_task != null) {
            // cancel(false) lets a running doInBackground finish but replaces onPostExecute with
            // onCancelled, which clears m_task.
            m_task.cancel(false);
        }

        super.onDestroy();
    }

    /**
     * Positions map straight to datalist indexes; the footer sits after the last record and opens
     * nothing here.
     */
    protected void onListItemClick(int position) {
        // With 10 records, the footer sits at position 10, and since 10 >= size the method returns
        // without opening anything.
        if (position >= searchresult.datalist.size())
            return;

        Intent intent = new Intent();
        intent.putExtra("url",searchresult.datalist.get(position).get("url").toString());
        intent.putExtra("title", searchresult.datalist.get(position).get("title").toString());
        intent.setClass(AnnouncementActivity.this, WebActivity.class);
        startActivity(intent);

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

    public void requestdata()
    {
        if(m_task != null)
            return;

        m_task = new SearchTask();
        TextView text_page = (TextView) view_page_footer.findViewById(R.id.text_page);
        // The footer is disabled while loading so repeated taps can't queue requests.
        // onPostExecute re-enables it, or keeps it disabled once paging ends.
        text_page.setText("Loading...");
        text_page.setEnabled(false);
        m_task.execute();

    }

    public void setListAdapter(ListAdapter adapter) {
        synchronized (this) {
            mList.setAdapter(adapter);
        }
    }


    /**
     * getItem returns null and getItemId returns 0, so rows read result.datalist by position, as
     * the activity's click handler also does.
     */
    private class AnnouncementAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private SearchResult result;

        public AnnouncementAdapter(SearchResult _result, Context context) {
            result = _result;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return result.datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View currentview = null;

            // convertView is ignored, so every call inflates a new row and decodes its thumbnail
            // again.
            currentview = mInflater.inflate(R.layout.announcement_cell, null);

            TextView textview = (TextView) currentview.findViewById(R.id.tv_title);
            textview.setText(result.datalist.get(position).get("title").toString());
            textview = (TextView) currentview.findViewById(R.id.tv_content);
            textview.setText(result.datalist.get(position).get("content").toString());

            ImageView imageview = (ImageView) currentview.findViewById(R.id.iv_thumb);

            // An empty image string falls back to a drawable chosen by module name: the market
            // news icon for "Market News", the announcement icon otherwise.
            if(result.datalist.get(position).get("image").toString().length()>0){
                // the thumbnail arrives as a base64-encoded image
                byte[] bs = Base64.decode(result.datalist.get(position).get("image").toString(), Base64.DEFAULT);

                ByteArrayInputStream inputstream = new ByteArrayInputStream(bs, 0, bs.length);

                try {
                    ByteArrayOutputStream outputstream = new ByteArrayOutputStream(bs.length);
                    outputstream.write(bs);
                    // decodeStream returns null for bytes it can't decode, which leaves the
                    // ImageView without an image.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputstream);
                    imageview.setImageBitmap(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else if(module_name.equals("Market News")){
                imageview.setImageResource(R.drawable.rect_market_news);
            }else{
                imageview.setImageResource(R.drawable.mode_announcement);
            }
            return currentview;
        }
    }


    /**
     * Each row is a map with the keys "title", "content", "image", "id" and "url", each holding a
     * String.
     */
    private class SearchResult {

        List<Map<String, Object>> datalist = new ArrayList<Map<String, Object>>();

        SearchResult() {
        }

        /**
         * data is the "records" object, whose entries are keyed "record0" up to "record" + (total
         * - 1). For example, total 3 reads record0, record1 and record2. Each parsed record
         * overwrites lastid, so afterwards it holds the id of the last one. A JSONException stops
         * the loop but keeps the records already added.
         */
        public void add_records(String data,int total) {

            try {
                JSONObject jsonobject = new JSONObject(data);
                for(int i=0;i<total;i++) {
                    JSONObject field = jsonobject.getJSONObject("record" + i);
                    String title = field.getString("title");
                    String content = field.getString("content");
                    String image = field.getString("image");
                    String id = field.getString("id");
                    String url = field.getString("url");
                    lastid = id;
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("title", title);
                    map.put("content", content);
                    map.put("image", image);
                    map.put("id", id);
                    map.put("url", url);
                    datalist.add(map);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Fetches one page. Its fields are written in doInBackground and read in onPostExecute on the
     * UI thread.
     */
    class SearchTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set when the reply's total is below limit, which marks the last page.
         */
        boolean bfinish = false;
        /**
         * -4 means no network, -3 means an empty reply or unparsable JSON, and 2 means success.
         * onPostExecute shows a toast for the negative codes.
         */
        int errorcode;
        /** The page's records and count, added to the list on the UI thread, where the adapter reads it. */
        String records;
        int records_total;

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean success = false;

            // With no network, the task returns false with -4 and sends no request.
            if (!Network.NetworkIsAvailable()) {
                errorcode = -4;
                return success;
            }

            String content = null;

            // The two branches differ only in the module_name parameter and the URL. For the first
            // page, the request sends id "" and limit "10".
            if(module_name.equals("Announcements")) {
                String the_lastid = lastid;
                int the_limit = limit;

                if(Network.NetworkIsAvailable()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("module_name","Announcements");
                    bundle.putString("action_type", "search");
                    bundle.putString("id", the_lastid);
                    bundle.putString("limit", "" + the_limit);
                    String reply = Network.getJson(Network.URL_ANNOUNCEMENTS, bundle);
                    if (reply != null && reply.length() > 0)
                        content = reply;
                }
            }else {
                String the_lastid = lastid;
                int the_limit = limit;

                if (Network.NetworkIsAvailable()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("module_name", "Market News");
                    bundle.putString("action_type", "search");
                    bundle.putString("id", the_lastid+"");
                    bundle.putString("limit", "" + the_limit);
                    String reply = Network.getJson(Network.URL_NEWS, bundle);
                    if (reply != null && reply.length() > 0)
                        content = reply;
                }
            }

            // For example, with limit 10, a total of 4 marks the last page and the footer shows
            // "No more items". A total of 10 keeps "More..." even if the next page turns out
            // empty.
            if (content != null && content.length() > 0) {

                try {
                    JSONObject jsonobject = new JSONObject(content);
                    int total = jsonobject.getInt("total");

                    if (total < limit) {
                        bfinish = true;
                    }

                    // getJSONObject throws when "records" is missing, which lands in the catch and
                    // sets -3.
                    JSONObject field = jsonobject.getJSONObject("records");
                    if (field != null) {
                        records = field.toString();
                        records_total = total;
                    }

                    errorcode = 2;
                    success = true;

                } catch (JSONException e) {
                    e.printStackTrace();
                    errorcode = -3;
                }
            }else{
                errorcode = -3;
            }

            return success;
        }

        @Override
        protected void onCancelled() {
            // Clearing m_task lets a later requestdata start a new task.
            m_task = null;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            Toast toast = null;
            // m_task is cleared before anything else so the footer tap can request again.
            m_task = null;
            switch (errorcode) {
                case -3:
                    toast = Toast.makeText(ApexTrackingApplication.get_instance(), getText(R.string.msg_net_error), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                    break;
                case -4:
                    toast = Toast.makeText(ApexTrackingApplication.get_instance(), getText(R.string.msg_connection_none), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    break;
                case -5:
                    toast = Toast.makeText(ApexTrackingApplication.get_instance(), getText(R.string.msg_net_resulterror), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    break;
                default:
                    break;
            }

            if (success) {

                if (bfinish) {
                    TextView text_page = (TextView) view_page_footer.findViewById(R.id.text_page);
                    text_page.setText("No more items");
                    text_page.setEnabled(false);
                } else {
                    TextView text_page = (TextView) view_page_footer.findViewById(R.id.text_page);
                    text_page.setText("More...");
                    text_page.setEnabled(true);
                }

                // Records are appended after the footer update, on the UI thread, and then the
                // adapter is told to redraw.
                searchresult.add_records(records, records_total);
                adapter.notifyDataSetChanged();

            } else {
                // On failure, the footer is re-enabled as "More..." so a tap retries with the same
                // lastid.
                TextView text_page = (TextView) view_page_footer.findViewById(R.id.text_page);
                text_page.setText("More...");
                text_page.setEnabled(true);
            }

            super.onPostExecute(success);
        }
    }
}
