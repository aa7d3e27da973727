/*
 * Lists files in the "Apex Mobile" folder on external storage whose extension passes the pdf test,
 * with a name and an icon per row. Tapping a row offers to open the file through a view chooser,
 * and each row's share icon offers it through a send chooser.
 */
package com.dalviria.apex;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dalviria.util.commonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalDocumentActivity extends ListActivity {
	/**
	 * Builds one map per matching file with keys "title" (file name), "ext" (lower-cased last
	 * dot-separated part) and "img" (drawable id); returns an empty list if the folder check fails
	 * or the listing is null.
	 */
	private List<Map<String, Object>> getData() {

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (commonUtil.localdirExist()) {
			File f = new File(Environment.getExternalStorageDirectory()
					.getPath() + "/Apex Mobile");

			File[] files = f.listFiles();

			if (files == null) {

				return list;
			}
			for (int i = 0; i < files.length; i++) {
				String filename = files[i].getName();
				// The part after the last dot is the extension, e.g. "report.v2.PDF" gives "pdf";
				// a name with no dot yields the whole name.
				String x[] = filename.split("\\.");
				String ext = x[x.length - 1].toLowerCase();
				// This is a substring test on "pdf", so it holds for "pdf" and also for any part
				// of it such as "p" or "df"; the extension is lower-cased first, so "PDF" counts.
				if ("pdf".contains(ext)) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("title", filename);
					map.put("ext", ext);
					// get ext append img by ext
					if (ext.toLowerCase().equals("pdf")) {
						map.put("img", R.drawable.ic_pdf128);
					} else {
						map.put("img", R.drawable.ic_file128);
					}
					list.add(map);
				}
			}
		}

		return list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_list);
		SimpleAdapter adapter = new DocumentsAdapter(this, getData(),
				R.layout.documents_list_item, new String[] { "title", "img" },
				new int[] { R.id.tv_toolname, R.id.iv_thumb });

		setListAdapter(adapter);
		getListView().setBackgroundColor(Color.WHITE);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// Re-reads the folder to map the clicked position back to a file name, so it assumes the
		// listing order has not changed since the list was built.
		String fname = (String) getData().get(position).get("title");
		File myfile = new File(Environment.getExternalStorageDirectory()
				.getPath() + "/Apex Mobile/" + fname);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The MIME type set below is "application/" plus the lower-cased extension, e.g.
		// application/pdf.
		Uri path = Uri.fromFile(myfile);
		// MIMETYPE
		intent.setDataAndType(path,
				("application/" + getData().get(position).get("ext")));
		startActivity(Intent.createChooser(intent,
				getString(R.string.str_openfile)));
	}

	private class DocumentsAdapter extends SimpleAdapter {
		public DocumentsAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			ImageView iv_share = (ImageView) v.findViewById(R.id.iv_share);
			// The file name travels on the view's tag; getData here is the activity's method and
			// rescans the folder.
			iv_share.setTag((String) getData().get(position).get("title"));
			iv_share.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					String filename = (String) v.getTag();
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath()
							+ "/Apex Mobile/"+ filename)));
					String[] x = filename.split("\\.");
					// Unlike the list, this extension is not lower-cased, so "A.PDF" is shared as
					// application/PDF.
					String ext = x[x.length - 1];

					shareIntent.setType("application/"+ext);
					startActivity(Intent.createChooser(shareIntent,
							getString(R.string.str_sendto)));
				}
			});

			return v;
		}
	}
}
