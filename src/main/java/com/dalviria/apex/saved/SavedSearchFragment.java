/*
 * Shows the current user's saved searches from the history table as a swipeable list, newest
 * first, and lets the user delete one by swiping or rerun one by tapping it. The adapter's
 * constructor runs the query and fills the shared SearchResult. Its datalist then backs the
 * adapter, the delete handler and the click handler, so a position means the same row in all
 * three. Deleting removes the database row and the list entry together. Tapping turns the stored
 * criterion JSON into a Bundle and hands it to ApexResultActivity.
 */
package com.dalviria.apex.saved;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalviria.apex.ApexTrackingApplication;
import com.dalviria.apex.R;
import com.dalviria.apex.apexresult.ApexResultActivity;
import com.dalviria.apex.swipemenulistview.BaseSwipListAdapter;
import com.dalviria.apex.swipemenulistview.SwipeMenu;
import com.dalviria.apex.swipemenulistview.SwipeMenuCreator;
import com.dalviria.apex.swipemenulistview.SwipeMenuItem;
import com.dalviria.apex.swipemenulistview.SwipeMenuListView;
import com.dalviria.util.commonUtil;
import com.dalviria.util.dbUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedSearchFragment extends AMListFragment {
	/**
	 * Holds one map per saved search, keyed by column name. Values are Long for _id and
	 * create_time and String otherwise, and the casts in getView, the delete handler and
	 * onListItemClick depend on that.
	 */
	class SearchResult{
		List<Map<String, Object>> datalist = new ArrayList<Map<String, Object>>();
		/**
		 * Column order must match the projection in the HistoryAdapter query: 0 _id, 1
		 * create_time, 2 criterion, 3 params, 4 module_name, 5 name. Replaces the rows held
		 * before, so a rebuilt view lists each saved search once.
		 */
		public void add_records(Cursor cursor) {
			datalist.clear();
			while(cursor.moveToNext()){
				long _id=cursor.getInt(0);
    			long create_time=cursor.getLong(1);
    			String criterion=cursor.getString(2); 
    			String params=cursor.getString(3);
    			String module_name=cursor.getString(4);
    			String name = cursor.getString(5);
    			Map<String, Object> d=new HashMap<String, Object>();
    			d.put("_id", _id);
    			d.put("create_time", create_time);
    			d.put("criterion", criterion);
    			d.put("params", params);
    			d.put("module_name", module_name);
    			d.put("name", name);
    			datalist.add(d);
			}
		}	
	}
	/**
	 * Loads its rows in the constructor, so the list only reloads when a new adapter is built. The
	 * constructor fills the object passed in, while the other methods read the fragment's
	 * searchresult field; onActivityCreated passes that same object.
	 */
	private class HistoryAdapter extends BaseSwipListAdapter{
		private LayoutInflater mInflater;
		public HistoryAdapter(SearchResult searchresult, Context ctx){
    		mInflater=LayoutInflater.from(ctx);
    		SQLiteDatabase db = dbUtil.OpenDB(getActivity(),null, false);
    		// Selects only rows whose user column matches the logged-in user, highest _id first.
    		// The cursor and database are closed right after add_records has copied every row out.
    		Cursor cur=db.query("history",
    				new String[] {"_id", "create_time", "criterion", "params", "module_name", "name" },
    				"user=?",
    				new String[] {String.valueOf(ApexTrackingApplication.get_user())},
    				null,null,
    				"_id desc",
    				null
    			);
    		searchresult.add_records(cur);
    		dbUtil.CloseCursor(cur);
    		dbUtil.CloseDB(db);    		
    	}
		@Override
		public boolean getSwipEnableByPosition(int position) {
			// Every row can be swiped to reveal the Delete item.
			return true;
		}
		@Override
		public int getCount() {
			return searchresult.datalist.size();
		}
		@Override
		public Object getItem(int position) {
			return searchresult.datalist.get(position);
		}
		@Override
		public long getItemId(int position) {
			// The id is the list position, not the database _id; code that needs the row's key
			// reads it from datalist.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
            // A recycled row already carries its Holder as a tag, set in the Holder constructor,
            // so only freshly inflated rows pay for findViewById.
            if (convertView == null) {
                /*使用saved_cell作为Layout*/
                convertView = mInflater.inflate(R.layout.saved_cell, null);
                /*减少findView的次数*/
                holder = new Holder(convertView);
            } else {
                holder = (Holder) convertView.getTag();
            }
            /*设置TextView显示：*/
	        String name = (String)searchresult.datalist.get(position).get("name");
	        // A null or empty name shows as an empty title instead of failing in setText.
	        name = TextUtils.isEmpty(name) ? "" : name;
	        String module_name = (String)searchresult.datalist.get(position).get("module_name");
            // The row icon's resource id is looked up from the module name through commonUtil.
            int nID = commonUtil.iconName2Rid(getActivity(),module_name);
	        holder.message.setText(name);
            // create_time is passed as epoch milliseconds and rendered with the time_format string
            // resource as the pattern.
            holder.time.setText(DateFormat.format(getString(R.string.time_format), (Long)searchresult.datalist.get(position).get("create_time")));
            /*设置ImageView显示的图片*/
            holder.icon.setImageResource(nID);
            return convertView;
		}
		
		class Holder {
            TextView message;
            TextView time;
            ImageView icon;
            Holder(View view) {
                message = (TextView) view.findViewById(R.id.tv_title);
                time = (TextView) view.findViewById(R.id.tv_detail);
                icon = (ImageView) view.findViewById(R.id.iv_thumb);
                // Stores this holder on the row so getView can fetch it when the row is reused.
                view.setTag(this);
            }
        }
	}
	SearchResult searchresult=new SearchResult();
	BaseAdapter adapter=null;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {    
    	super.onActivityCreated(savedInstanceState);  
        
        // Building the adapter runs the history query here, on the calling thread, before the list
        // is attached.
        adapter = new HistoryAdapter(searchresult,getActivity());  
		setListAdapter(adapter); 
		// Builds one red Delete item, 90 dp wide, which the click handler sees as index 0.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						mContext);
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				deleteItem.setWidth(dp2px(90));
				deleteItem.setTitle("Delete");
				deleteItem.setTitleSize(18);
				deleteItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(deleteItem);
			}
		};
		mSwipeMenuListView.setMenuCreator(creator);

		mSwipeMenuListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(int position,
							SwipeMenu menu, int index) {
						// index is the item's place within the swipe menu, and the creator above
						// adds only the Delete item.
						switch (index) {
						case 0:
							SQLiteDatabase db = dbUtil.OpenDB(getActivity(),null, false);
							// The _id is read before the entry is removed below. Deleting the row
							// first and the entry second keeps the table and the list in step, and
							// notifyDataSetChanged redraws with the shifted positions.
							db.execSQL("delete from history where _id="
								+ (Long) searchresult.datalist.get(position).get("_id"));
							dbUtil.CloseDB(db);
							searchresult.datalist.remove(position);
							adapter.notifyDataSetChanged();
							break;
						case 1:
							break;
						}
						return false;
					}
				});       
		mSwipeMenuListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
					@Override
					public void onSwipeStart(int position) {
					}
					@Override
					public void onSwipeEnd(int position) {
					}
				});
		mSwipeMenuListView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
					@Override
					public void onMenuOpen(int position) {
					}
					@Override
					public void onMenuClose(int position) {
					}
				});
    }
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// If Intent.parseUri rejects params, or criterion is not a JSON object, the click ends
		// with a stack trace and nothing is launched.
		String params=(String)searchresult.datalist.get(position).get("params");
		String criterion=(String)searchresult.datalist.get(position).get("criterion");
		try {
			Intent.parseUri(params, 0);
			Bundle b = new Bundle();
			JSONObject criterion_object= new JSONObject(criterion);
			// Each criterion key becomes a string extra, because getString turns numbers and
			// booleans into text; for example {"page":2} gives page = "2".
			Iterator keys=criterion_object.keys();
			while(keys.hasNext()){
				String key=(String)keys.next();
				b.putString(key, criterion_object.getString(key));
			}
			// columns is put after the criterion keys, so it replaces any criterion key of the
			// same name.
			b.putString("columns",
					dbUtil.get_fields(ApexTrackingApplication.get_user(),(String)searchresult.datalist.get(position).get("module_name")));
			ApexResultActivity.startResultActivity(getActivity(),b);
		} catch (java.net.URISyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}  
	
}
