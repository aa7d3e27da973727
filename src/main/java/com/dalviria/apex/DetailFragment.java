/*
 * Shows one search result as a vertical list of collapsible groups built from a JSON document,
 * fetched by a background task or reused from saved or supplied text. requestdata either passes
 * fragment_content straight to init or starts a SearchTask whose onPostExecute calls init. init
 * keeps the parsed JSON in mContent, inflates a header and a body view per group, and records
 * header-to-body id pairs in control for onClick to toggle. One GestureDetector, fed by the touch
 * listeners that first store touchedView, copiedKey and copiedVal, turns single taps into toggles
 * and double taps into clipboard copies. For the "Tracing" and "Tracking" action types a ShipMap
 * shows the selected tracking cell's location and resizes the list on zoom.
 */
package com.dalviria.apex;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.dalviria.apex.mainframe.NewDetailActivity;
import com.dalviria.apex.pdf.PDFPreviewActivity;
import com.dalviria.apex.shipmap.ShipMap;
import com.dalviria.zaltavan.rautils.utils.RAUtil;
import com.dalviria.util.Network;
import com.dalviria.util.commonUtil;
import com.dalviria.util.dbUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order matters: onAttach sets mContext, onCreate builds the dialog and gesture detector
 * from it, and onCreateView restores state and calls requestdata, which needs ll_root and
 * mStatusView already found.
 */
public class DetailFragment extends Fragment implements View.OnClickListener,
		ShipMap.ShipMapListener {
	/**
	 * Parsed document set by init, with groups under "group0" to "group<count-1>"; communication
	 * edits are written back into it and it is what onSaveInstanceState stores.
	 */
	public JSONObject mContent;
	LinearLayout ll_root;
	Context mContext;
	ProgressDialog progressDialog;
	private RelativeLayout mDetailContainer;
	String mimeType = "text/html";
	private GestureDetector detector;
	/**
	 * copiedKey and copiedVal are set by a mapping value's touch listener, and touchedView by a
	 * group header's, just before the event reaches the detector; GestureListener reads and clears
	 * them.
	 */
	private String copiedKey;
	private String copiedVal;
	private View touchedView;
	private View mStatusView;
	/**
	 * Non-null only while a SearchTask is running; requestdata returns early while it is set, and
	 * onPostExecute or onCancelled clear it.
	 */
	private SearchTask m_task = null;
	/**
	 * Maps each group header's generated view id to its body view's id, so onClick can find the
	 * body to show or hide.
	 */
	SparseIntArray control = new SparseIntArray();
	/**
	 * Raw JSON text of the detail; when non-null, requestdata builds the views from it without
	 * going to the network.
	 */
	String fragment_content = null;

	private ShipMap mTrackingMap;
	private boolean mMapZoomIn = false;

	/**
	 * Index of the communication group whose contact button started the contact picker, or -1;
	 * read by onActivityResult to know which cc field to extend.
	 */
	private int mSelectContactPosition = -1;
	/**
	 * Tracking selection as group index and cell index, -1 when none; saved and restored so the
	 * same cell is selected again after recreation.
	 */
	private int mSelectTrackingPosition = -1;
	private int mSelectTrackingChild = -1;
	private View mSelectedTrackingCell = null;

	/**
	 * Turns gestures on group headers and mapping values into actions, using the view and strings
	 * stored by the touch listeners just before each event.
	 */
	private class GestureListener extends
			GestureDetector.SimpleOnGestureListener {
		/**
		 * Only header touch listeners set touchedView, so a confirmed single tap toggles a group's
		 * body; a tap on a mapping value leaves it null and does nothing.
		 */
		public boolean onSingleTapConfirmed(MotionEvent event) {
			if (touchedView != null)
				onClick(touchedView);
			touchedView = null;
			return false;
		}

		/**
		 * Acts once per double tap, on the second finger-up: with no header touched it copies the
		 * last touched mapping value, and on a header tagged "tracking" it copies that header's
		 * group name.
		 */
		public boolean onDoubleTapEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (touchedView == null) {
					ClipboardManager clipboard = (ClipboardManager) getActivity()
							.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(copiedVal);
					Toast.makeText(mContext, "Copied " + copiedKey,
							Toast.LENGTH_LONG).show();
				} else if (((String) touchedView.getTag()).equals("tracking")) {
					TextView textView = touchedView
							.findViewById(R.id.tv_group);
					if (textView != null) {
						String copied = textView.getText()
								.toString();
						ClipboardManager clipboard = (ClipboardManager) getActivity()
								.getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(copied);
						Toast.makeText(mContext, "Copied " + copied,
								Toast.LENGTH_LONG).show();
					}

				}
			}
			// Cleared after every double-tap event so a later gesture cannot reuse a value from an
			// earlier touch.
			copiedKey = null;
			copiedVal = null;
			touchedView = null;
			return false;
		}
	}

	/**
	 * Does nothing for null or empty text; otherwise shows a plain dialog with the message.
	 */
	public void showAlert(String alertText) {
		if (alertText != null && !alertText.isEmpty()) {
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mContext);
			builder.setMessage(alertText);
			builder.show();
		}
	}

	/**
	 * Attached to each "table" group's WebView, whose tag holds the group index; it turns
	 * document-download links in the table into a PDF download and preview.
	 */
	public class MyWebViewClient extends WebViewClient {
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Only http or https URLs containing "action_type=download_doc" are handled here;
			// every other request gets the default WebView behaviour.
			if (url.startsWith("http") && url.contains("action_type=download_doc")) {

				// This callback runs off the UI thread, so the progress dialog is shown through
				// runOnUiThread.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							progressDialog.setTitle("Please wait");
							progressDialog.setMessage("Downloading...");
							progressDialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				// The download runs on its own thread into the application's external cache
				// directory, with the request parameters added by prepare_addtional_params.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						String bookPath = ApexTrackingApplication.getInstance()
								.getExternalCacheDir().getAbsolutePath();
						Bundle bundle = new Bundle();
						Network.prepare_addtional_params(bundle);
						File file = com.dalviria.zaltavan.rautils.utils.Network
								.downloadFile(bundle, url, bookPath);

						// the user may have left the screen meanwhile, taking the dialog along
						Activity activity = getActivity();
						if (activity == null)
							return;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();

								if (file != null && file.exists()) {
									String email = null;
									String subject = null;
									String content = null;

									// If subject and email_content node exist, it will be used to sent
									// to email;
									try {
										// email is optional, but subject and content use getString
										// and throw when absent, leaving themselves null; for
										// example, with no "email_subject" the email survives
										// while subject and content stay null.
										email = mContent.optString("email", null);
										subject = mContent.getString("email_subject");
										content = mContent.getString("email_content");

									} catch (JSONException e) {
										e.printStackTrace();
									}

									previewPDF(file.getAbsolutePath(), email, subject,
											content);
								} else {
									showAlert("Sorry,there is a wrong.");
								}

							}
						});
					}
				});
				thread.start();
				// The request is answered with the group's own table HTML, looked up by the index
				// in the view's tag, instead of loading the download URL.
				int groupIndex = (int) (view.getTag());
				String html = null;

				try {
					String key = "group" + groupIndex;
					JSONObject groupContent = mContent.getJSONObject(key);
					html = groupContent.getString("content");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return new WebResourceResponse("text/html", "utf-8",
						new ByteArrayInputStream(html.getBytes()));
			}

			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return super.shouldOverrideUrlLoading(view, request);
		}

		public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		public void onPageFinished(WebView view, String url) {
		}
	}

	/**
	 * Copies each edit of a communication field into mContent; child 0 is the cc field and child 1
	 * the message text field.
	 */
	public class TextFieldTextWatcher implements TextWatcher {
		public TextFieldTextWatcher(Context context, EditText editText, int group,
			int child) {
			this.group = group;
			this.child = child;
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			commContentChange(s.toString(), group, child);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		int group;
		int child;
	}

	/**
	 * Changes mContent only for a group whose "_type" is "communication"; child 0 sets "cc", child
	 * 1 sets "edit_content", and any other child leaves the group unchanged.
	 */
	private void commContentChange(String contentString, int group, int child) {
		try {
			String key = "group" + group;
			JSONObject contJson = mContent.getJSONObject(key);
			if (contJson.getString("_type").equals("communication")) {
				if (child == 0)
					contJson.put("cc", contentString);
				else if (child == 1)
					contJson.put("edit_content", contentString);
				mContent.put(key, contJson);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the contact picked after the contact button started the picker with request code
	 * 1357. It reads the contact id, queries that contact's email rows, and appends one work
	 * address to the cc of group mSelectContactPosition.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1357) {
			if (data != null) {
				Uri uriContact = data.getData();
				if (uriContact == null)
					return;
				Cursor cursor = mContext.getContentResolver().query(uriContact, null, null, null,
						null);
				if (cursor.moveToFirst()) {
					String contactId = cursor
							.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
					Cursor cursorEmail = mContext
							.getContentResolver()
							.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
									new String[] { ContactsContract.CommonDataKinds.Email.DATA,
											ContactsContract.CommonDataKinds.Email.TYPE },
									ContactsContract.CommonDataKinds.Email.CONTACT_ID
											+ "='"
											+ contactId
											+ "'",
									null,
									null);
					while (cursorEmail.moveToNext()) {
						String emailAddr = cursorEmail
								.getString(cursorEmail
										.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
						String emailType = cursorEmail
								.getString(cursorEmail
										.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
						emailAddr = emailAddr.replace("\r\n", ";");
						emailAddr = emailAddr.replace("\r", ";");
						emailAddr = emailAddr.replace("\n", ";");
						String[] strings = emailAddr.split(";");
						for (int i = 0; i < strings.length; i++) {
							if (strings[i].length() > 0) {
								// Only rows whose type is TYPE_WORK are used, and only the first non-empty
								// address from them. The method then closes both cursors and
								// returns, leaving mSelectContactPosition set.
								if (emailType != null && Integer.valueOf(emailType) == ContactsContract.CommonDataKinds.Email.TYPE_WORK) {
									int group = mSelectContactPosition;

									try {
										String key = "group" + group;
										JSONObject contJson = mContent.getJSONObject(key);
										if (contJson.getString("_type").equals("communication")) {
											String origin = contJson.optString("cc");
											String newString = null;
											if (origin == null || origin.length() == 0)
												newString = strings[i] + ";";
											else {
												String endString = origin.substring(origin
														.length() - 1);
												if (endString.equals(";"))
													newString = origin + strings[i] + ';';
												else
													newString = origin + ';' + strings[i] + ';';
											}

											// The model is updated first; the setText below also
											// fires the field's watcher, which writes the same
											// value again.
											commContentChange(newString, group, 0);
											String tag = "group_" + group + "_cc";

											// find EdiText and change EditText's content
											EditText editText = (EditText) ll_root.findViewWithTag(tag);
											if (editText != null) {
												editText.setText(newString);
												editText.requestFocus();
												editText.setSelection(newString.length());
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

									dbUtil.CloseCursor(cursor);
									dbUtil.CloseCursor(cursorEmail);
									return;
								}
							}
						}
					}

					// Reached only when no non-empty work address was found; both cursors are
					// closed and the pending contact group is reset to -1.
					dbUtil.CloseCursor(cursorEmail);
				}
				dbUtil.CloseCursor(cursor);
				mSelectContactPosition = -1;
			}
		}
	}

	/**
	 * Opens the PDF preview for a cached file and passes the optional email fields as one JSON
	 * string, leaving out any that are null.
	 */
	protected void previewPDF(String path, String emailAddress, String subject, String emailContent) {
		Intent pdfPreview = new Intent();
		pdfPreview = new Intent(DetailFragment.this.getActivity(), PDFPreviewActivity.class);
		pdfPreview.putExtra("file", path);
		pdfPreview.putExtra("iscache", true);
		try {
			JSONObject emailInfo = new JSONObject();
			if (emailAddress != null)
				emailInfo.put("email", emailAddress);
			if (subject != null)
				emailInfo.put("subject", subject);
			if (emailContent != null)
				emailInfo.put("content", emailContent);
			pdfPreview.putExtra("email", emailInfo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		DetailFragment.this.startActivity(pdfPreview);
	}

	private boolean validateEmail(String emailStr) {
		String emailPattern = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";
		return Pattern.matches(emailPattern, emailStr);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	/**
	 * Parses the content, keeps it in mContent and appends a header and body view to ll_root for
	 * each group. The layoutInflater argument is replaced by the activity's inflater. A
	 * JSONException stops the build, leaving the groups already added in place.
	 */
	void init(String content, LayoutInflater layoutInflater) {
		View root = null;
		int groupKey = 0;
		Activity context = DetailFragment.this.getActivity();
		layoutInflater = context.getLayoutInflater();
		try {
			JSONObject contJson = new JSONObject(content);
			int count = contJson.getInt("count");
			mContent = contJson;

			// With no groups the empty label is shown, and when the activity has only one tab a
			// dialog that cannot be cancelled closes the activity.
			if (count == 0) {
				root = (TextView) ll_root.findViewById(R.id.tv_empty);
				root.setVisibility(View.VISIBLE);
				int numtab = ((NewDetailActivity) getActivity()).getTabCount();
				if (numtab == 1) {
					new AlertDialog.Builder(getContext()).setTitle("Warning")
							.setCancelable(false)
							.setMessage("No Search Result.")
							.setPositiveButton("Back", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									getActivity().finish();
								}
							}).show();

				}

			}

			for (int i = 0; i < count; i++) {
				groupKey = i;

				String key = "group" + i;

				JSONObject groupJson = contJson.getJSONObject(key);
				// Each header shows "_name", gets a generated id for the control map, and is
				// tagged with the group type.
				root = layoutInflater.inflate(R.layout.group_tag, null);
				((TextView) root.findViewById(R.id.tv_group)).setText(groupJson.getString("_name"));
				root.setId(commonUtil.generateViewId());
				ll_root.addView(root);
				String type = groupJson.getString("_type");

				root.setTag(type);

				// Returning true consumes every touch on the header, so its clicks arrive only
				// through the detector's single-tap callback.
				root.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						touchedView = v;
						detector.onTouchEvent(event);
						return true;
					}
				});
				View contentView = null;

				if (type.equals("mapping")) {
					contentView = layoutInflater.inflate(R.layout.key_mapping, null);
					contentView.setId(commonUtil.generateViewId());
					control.put(root.getId(), contentView.getId());
					ll_root.addView(contentView);

					int mapCount = groupJson.getInt("count");

					for (int m = 0; m < mapCount; m++) {
						key = "item" + m;
						String val = "";
						JSONObject mapJson = groupJson.getJSONObject(key);
						// Each mapping item is an object whose first key is the label and that
						// key's value is the HTML value; any further keys are ignored.
						final String itemKey = mapJson.keys().next();
						val = mapJson.getString(itemKey);

						root = layoutInflater.inflate(R.layout.keymapping_item, null);
						((TextView) root.findViewById(R.id.tv_key)).setText(itemKey);
						final TextView tv = (TextView) root.findViewById(R.id.tv_value);
						tv.setText(Html.fromHtml(val));
						final String str = val;
						// Records the label and raw value for a later double-tap copy, then passes
						// the event to the shared detector.
						tv.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {

								copiedKey = itemKey;
								copiedVal = str;

								detector.onTouchEvent(event);
								return true;
							}
						});
						((LinearLayout) contentView).addView(root);
					}

				} else if (type.equals("table")) {
					String html = groupJson.getString("content");
					WebView webView = (WebView) layoutInflater.inflate(R.layout.web_content, null);
					webView.getSettings().setDefaultTextEncodingName("UTF-8");
					webView.setId(commonUtil.generateViewId());
					webView.setWebViewClient(new MyWebViewClient());
					// The group index in the tag lets MyWebViewClient find this group's HTML when
					// it intercepts a download link.
					webView.setTag(Integer.valueOf(groupKey));
					contentView = webView;
					control.put(root.getId(), contentView.getId());

					// The HTML is passed base64-encoded with "text/html", so its characters reach
					// the WebView unchanged rather than being read as URL-encoded data.
					String str = Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);
					webView.loadData(str, mimeType, "base64");
					ll_root.addView(contentView);
				}
				if (type.equals("tracking")) {

					contentView = layoutInflater.inflate(R.layout.list_content, null);
					contentView.setId(commonUtil.generateViewId());
					control.put(root.getId(), contentView.getId());
					ll_root.addView(contentView);

					long trackingCount = groupJson.getInt("count");

					for (int m = 0; m < trackingCount; m++) {
						key = "item" + m;
						JSONObject trackingJson = groupJson.getJSONObject(key);
						ConstraintLayout newLayout = (ConstraintLayout) layoutInflater
								.inflate(R.layout.detail_tracking_cell, null);

						ImageView iconImg = (ImageView) newLayout.findViewById(R.id.iv_thumb);
						TextView titleLabel = (TextView) newLayout.findViewById(R.id.tv_title);

						String icon_name = trackingJson.getString("icon");
						String icon_msg = trackingJson.getString("msg");

						int rid = commonUtil.iconName2Rid(getActivity(), icon_name);
						iconImg.setImageResource(rid);
						// Only the first cell's icon keeps its colours; every later cell is tinted
						// grey.
						if (m != 0)
							iconImg.setColorFilter(Color.GRAY);

						titleLabel.setText(icon_msg);

						int height = 56;
						int height_px = RAUtil.dp2px(getActivity(), height);
						newLayout
								.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height_px, 1));
						((LinearLayout) contentView).addView(newLayout);

						final int trackingGroup = groupKey;
						final int trackingChild = m;
						// The location belongs to the group, so every cell in a group shows the
						// same location object when selected.
						final JSONObject locationObj = groupJson.optJSONObject("location");
						newLayout.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								selectLocation(view, trackingGroup, trackingChild, locationObj);
							}

						});

						// When nothing was restored, the first cell of the first tracking group
						// becomes the selection; a restored pair such as (2, 1) instead selects
						// cell 1 of group 2 when that cell is built.
						if (mSelectTrackingPosition == -1)
							mSelectTrackingPosition = trackingGroup;

						if (mSelectTrackingChild == -1)
							mSelectTrackingChild = 0;

						if (mSelectTrackingPosition == trackingGroup && mSelectTrackingChild == trackingChild)
							selectLocation(newLayout, trackingGroup, trackingChild, locationObj);

					}
				}

				if (type.equals("list")) {
					contentView = layoutInflater.inflate(R.layout.list_content, null);
					contentView.setId(commonUtil.generateViewId());
					control.put(root.getId(), contentView.getId());
					ll_root.addView(contentView);
					long listCount = groupJson.getInt("count");

					for (int l = 0; l < listCount; l++) {
						// List groups hold their lines under "line0" to "line<count-1>".
						key = "line" + l;
						RelativeLayout row = (RelativeLayout) layoutInflater.inflate(
								R.layout.list_item,
								null);
						TextView tv = (TextView) row.findViewById(R.id.tv_item);
						tv.setText(groupJson.getString(key));
						// A view can have only one parent, so the TextView is detached from its
						// inflated row before being added to the list.
						row.removeView(tv);
						((LinearLayout) contentView).addView(tv);
					}
				}

				if (type.equals("communication")) {
					contentView = layoutInflater.inflate(R.layout.list_content, null);
					contentView.setId(commonUtil.generateViewId());
					control.put(root.getId(), contentView.getId());
					ll_root.addView(contentView);

					// the comm_item_header begin
					ConstraintLayout constraintLayout = (ConstraintLayout) layoutInflater.inflate(
							R.layout.commu_item_header, null);
					TextView toView = (TextView) constraintLayout
							.findViewById(R.id.comm_to_tv);
					EditText ccView = (EditText) constraintLayout
							.findViewById(R.id.comm_cc_tv);
					ImageButton contactBtnView = (ImageButton) constraintLayout
							.findViewById(R.id.comm_contact_btn);
					// onActivityResult uses this tag to find the cc field when a picked contact's
					// address is appended.
					ccView.setTag("group_" + i + "_cc");

					String to = groupJson.optString("receipt");
					String cc = groupJson.optString("cc");

					toView.setText(to);
					ccView.setText(cc);
					// The watcher is added after the initial setText, so filling the field does
					// not write back into mContent.
					ccView.addTextChangedListener(new TextFieldTextWatcher(getContext(), ccView, i,
							0));
					final int contactGroup = i;
					contactBtnView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {

							mSelectContactPosition = contactGroup;
							Intent intent = new Intent(Intent.ACTION_PICK,
									ContactsContract.Contacts.CONTENT_URI);
							startActivityForResult(intent, 1357);
						}

					});
					/*
					 * commu_item_header end
					 */

					((LinearLayout) contentView).addView(constraintLayout);

					// we will iterate all commu_item_msg
					long itemCount = groupJson.getInt("count");
					for (int m = 0; m < itemCount; m++) {
						key = "item" + m;
						constraintLayout = (ConstraintLayout) layoutInflater.inflate(
								R.layout.commu_item_msg,
								null);
						JSONObject itemJson = groupJson.getJSONObject(key);

						String sender = itemJson.optString("Sender");
						String msg = itemJson.optString("msg");
						String mst_time = itemJson.optString("mst_time");
						final String emailUrl = itemJson.optString("email_url");

						TextView senderView = (TextView) constraintLayout
								.findViewById(R.id.comm_sender_tv);
						TextView commMsgView = (TextView) constraintLayout
								.findViewById(R.id.comm_msg_tv);
						TextView mstTimeView = (TextView) constraintLayout
								.findViewById(R.id.comm_time_tv);
						Button sendMsgBtnView = (Button) constraintLayout
								.findViewById(R.id.comm_send_msg_btn);

						senderView.setText(sender);
						commMsgView.setText(Html.fromHtml(msg));
						mstTimeView.setText(mst_time);

						sendMsgBtnView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								Uri uri = Uri.parse(emailUrl);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
							}

						});

						// INVISIBLE hides the button but keeps its space, so rows with and without
						// a link keep the same layout.
						if (emailUrl == null || emailUrl.length() == 0)
							sendMsgBtnView.setVisibility(View.INVISIBLE);

						((LinearLayout) contentView).addView(constraintLayout);
					}

					// the commu_item_footer
					constraintLayout = (ConstraintLayout) layoutInflater
							.inflate(R.layout.commu_item_footer, null);
					EditText comm_content_tv = (EditText) constraintLayout
							.findViewById(R.id.comm_edit_tv);
					Button sendEmailBtn = (Button) constraintLayout
							.findViewById(R.id.comm_send_email_btn);
					// This watcher is added before setText, so the initial text is written back as
					// "edit_content", stored as an empty string when the key was absent.
					comm_content_tv
							.addTextChangedListener(new TextFieldTextWatcher(getContext(),
									comm_content_tv, i, 1));
					comm_content_tv.setText(groupJson.optString("edit_content"));
					final int sendGroup = i;
					sendEmailBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							// cc and message are read from mContent, which the field watchers keep
							// current, rather than from the views.
							JSONObject commJson = mContent != null ? mContent.optJSONObject("group"
									+ sendGroup) : null;
							String cc = commJson.optString("cc");
							final String content = commJson.optString("edit_content");
							if (content == null || content.length() == 0) {
								new AlertDialog.Builder(mContext)
										.setTitle("Warning")
										.setMessage(
												"The communication message that will be sent is blank")
										.setPositiveButton("Ok", null).show();
								return;
							}
							if (cc != null && cc.length() > 0) {
								String[] mails = cc.split(";");
								for (int m = 0; m < mails.length; m++) {
									String str = mails[m];
									if (str.length() > 0) {
										if (!validateEmail(str)) {
											new AlertDialog.Builder(mContext)
													.setTitle("Warning")
													.setMessage(
															"The communication cc is not right")
													.setPositiveButton("Ok", null).show();
											return;
										}

									}
								}
							}

							// send email here
							final ProgressDialog pd = new ProgressDialog(mContext);
							pd.setTitle(null);
							pd.setMessage("send email");
							pd.setCancelable(false);
							pd.show();
							final String serial_no = commJson.optString("serial_no");
							// The send runs off the UI thread; a "result" of 2 counts as success
							// and shows nothing, while any other reply shows "err_msg" or a
							// generic message.
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									final JSONObject json = Network.sendEmail(content, cc,
											serial_no);
									// the user may have left the screen meanwhile, taking the dialog along
									Activity activity = getActivity();
									if (activity == null)
										return;
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											pd.dismiss();
											String info = null;
											boolean err = true;
											if (json != null) {
												if (json.optInt("result", 0) == 2) {
													err = false;

												} else {
													info = json.optString("err_msg", null);
												}
											}
											if (info == null)
												info = "Sorry,something wrong";
											if (err)
												new AlertDialog.Builder(mContext).setTitle(null)
														.setMessage(info)
														.setPositiveButton("Ok", null).show();
										}
									});
								}
							});
							thread.start();

						}
					});
					((LinearLayout) contentView).addView(constraintLayout);
					contentView.forceLayout();
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();

		}

	}

	/**
	 * Called by the gesture listener with a header view; the body found through control is hidden
	 * or shown, and the header's indicator icon changes to match.
	 */
	@Override
	public void onClick(View view) {
		View extendView = ll_root.findViewById(control.get(view.getId()));
		ImageView indicator = (ImageView) view.findViewById(R.id.group_expand_indicator);
		if (extendView.getVisibility() == View.VISIBLE) {
			indicator.setImageResource(R.drawable.ic_expand_less);
			extendView.setVisibility(View.GONE);
		} else {
			indicator.setImageResource(R.drawable.ic_expand_more);
			extendView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * The progress dialog and gesture detector are created only when absent, using the context
	 * stored in onAttach.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (progressDialog == null) {
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setCancelable(false);
		}

		if (detector == null) {
			detector = new GestureDetector(mContext, new GestureListener());
		}

	}

	/**
	 * Moves the grey highlight from the previously selected cell to this one, stores the selection
	 * for saving, and shows the location on the map with the document's "backup_port".
	 */
	private void selectLocation(View layout, int groupIndex, int childIndex, JSONObject locationObj) {
		if (mSelectedTrackingCell != null) {
			mSelectedTrackingCell.setBackgroundColor(Color.WHITE);
		}

		mSelectTrackingPosition = groupIndex;
		mSelectTrackingChild = childIndex;
		mSelectedTrackingCell = layout;
		if (mSelectedTrackingCell != null) {
			mSelectedTrackingCell.setBackgroundColor(Color.LTGRAY);
		}

		if (mTrackingMap != null && locationObj != null) {
			String backPort = mContent.optString("backup_port");
			mTrackingMap.showShipAnnotation(locationObj, backPort);
		}

	}

	/**
	 * Uses the map layout for the "Tracing" and "Tracking" action types and the plain layout
	 * otherwise, restores saved state, then calls requestdata to build or fetch the content.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v;
		String action = getArguments().getString("action_type");
		if (action.equals("Tracing") || action.equals("Tracking")) {
			v = inflater.inflate(R.layout.detail_fragment_withmap, null);
			mTrackingMap = (ShipMap) v.findViewById(R.id.tracking_map);
			if (mTrackingMap != null) {
				mTrackingMap.setShowCurrent(true);
				mTrackingMap.setShowDestination(true);
				mTrackingMap.setShowOrigin(true);

				mTrackingMap.setShowPor(true);
				mTrackingMap.setShowPoe(true);
				mTrackingMap.setShowPod(true);
				mTrackingMap.setShowPol(true);

				mTrackingMap.setShipMapListener(this);
			}
			mDetailContainer = v.findViewById(R.id.detail_list_container);
		} else {

			v = inflater.inflate(R.layout.detail_fragment, null);
			mTrackingMap = null;
		}

		// A saved document is restored into fragment_content, so the requestdata call below
		// rebuilds the views from it without a network request.
		if (savedInstanceState != null) {
			fragment_content = savedInstanceState.getString("content");
			mSelectContactPosition = savedInstanceState.getInt("selectContactPosition");
			mSelectTrackingPosition = savedInstanceState.getInt("selectTrackingPosition");
			mSelectTrackingChild = savedInstanceState.getInt("selectTrackingChild");

			mMapZoomIn = savedInstanceState.getBoolean("mapZoomIn");
		}

		// Reapplies the saved zoom state to the map before the content is built.
		if (mTrackingMap != null) {
			mTrackingMap.setZoomIn(mMapZoomIn);
		}

		ll_root = (LinearLayout) v.findViewById(R.id.ll_root);
		mStatusView = v.findViewById(R.id.status);

		LinearLayout llayout = (LinearLayout) v.findViewById(R.id.ll_refresh);

		Button btn = (Button) llayout.findViewById(R.id.btn_refresh);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The refresh bar is hidden and the request retried; onPostExecute shows the bar
				// again if the fetch fails.
				LinearLayout llayout = (LinearLayout) ll_root.findViewById(R.id.ll_refresh);
				llayout.setVisibility(View.GONE);
				requestdata();
			}
		});

		requestdata();
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mContent != null)
			outState.putString("content", mContent.toString());
		outState.putInt("selectContactPosition", mSelectContactPosition);
		outState.putInt("selectTrackingPosition", mSelectTrackingPosition);
		outState.putInt("selectTrackingChild", mSelectTrackingChild);
		outState.putBoolean("mapZoomIn", mMapZoomIn);
	}

	// Represents an asynchronous search
	class SearchTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Set by doInBackground and read in onPostExecute: -4 for no network, -3 for an empty,
		 * unauthorized or unreadable reply, and 2 for success.
		 */
		int errorcode;

		@Override
		protected Boolean doInBackground(Void... args) {
			boolean res = false;

			// The do/while(false) lets each failure break straight to the return with its error
			// code set.
			do {
				if (!Network.NetworkIsAvailable()) {
					errorcode = -4;
					res = false;
					break;
				}

				// The fragment's own arguments bundle is changed in place, so the added flags stay
				// in getArguments for later requests.
				Bundle postarg = getArguments();
				postarg.putString("action", "handset_search");
				String type = postarg.getString("action_type");
				if (type != null && type.equals("Detail")) {
					postarg.putBoolean("request_communication", true);
				} else {
					if (type != null
							&& (type.equals("Tracing") || type.equals("Tracking"))) {
						postarg.putBoolean("request_location", true);
					}
				}
				String online_search_results = Network.getJson(Network.URL_REQUEST_RECORDS, postarg);

				if (online_search_results != null && online_search_results.length() > 0) {
					JSONObject jobj;
					try {
						jobj = new JSONObject(online_search_results);
						if (jobj.length() > 0) {
							int ret = jobj.getInt("result");

							// A result of 4 triggers a re-login with the stored credentials and a
							// single retry; after that, only a result of 1 is accepted.
							if (ret == 4) {
								Log.e("net_dbg@get_detail", "AP_SESSION_EXPIRED");
								Network.get_Auth(ApexTrackingApplication.get_user(),
										ApexTrackingApplication.get_pass());
								online_search_results = Network.getJson(Network.URL_REQUEST_RECORDS, postarg);
								if (online_search_results == null) {
									errorcode = -3;
									break;
								}
								jobj = new JSONObject(online_search_results);
								ret = jobj.getInt("result");
							}
							if (ret == 1) {
								ApexTrackingApplication.m_bauthorized = true;
							} else {
								String first_msg = "USER NOT AUTHORIZED" + " " +
										"CODE=" + jobj.getInt("result");
								online_search_results = null;
							}
						} else
							online_search_results = null;

					} catch (JSONException e) {
						e.printStackTrace();
						online_search_results = null;
					}
				}

				// On success the raw reply is kept in fragment_content and handed to the activity
				// under this fragment's action type.
				if (online_search_results != null && online_search_results.length() > 0) {
					fragment_content = online_search_results;
					String actionType = getArguments().getString("action_type");
					((NewDetailActivity) getActivity()).save_content(actionType,
							fragment_content);
					errorcode = 2;
					res = true;
				} else {
					errorcode = -3;
					res = false;
				}
			} while (false);

			return res;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			m_task = null;
			showProgress(false);

			switch (errorcode) {
			case -3: {
				Toast toast = Toast
						.makeText(ApexTrackingApplication.get_instance(),
								getText(R.string.msg_net_error), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
				break;
			case -4: {
				Toast toast = Toast
						.makeText(ApexTrackingApplication.get_instance(),
								getText(R.string.msg_connection_none), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
				break;
			case -5: {
				Toast toast = Toast
						.makeText(ApexTrackingApplication.get_instance(),
								getText(R.string.msg_net_resulterror)
										+ ":" + errorcode, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
				break;
			}

			if (success) {
				LayoutInflater layoutInflater = (LayoutInflater) ApexTrackingApplication
						.get_instance().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				init(fragment_content, layoutInflater);

			} else {
				LinearLayout llayout = (LinearLayout) ll_root.findViewById(R.id.ll_refresh);
				llayout.setVisibility(View.VISIBLE);
			}

			super.onPostExecute(success);
		}

		/**
		 * A cancelled task reaches this method instead of onPostExecute, so it only clears m_task
		 * and hides the progress view.
		 */
		@Override
		protected void onCancelled() {
			m_task = null;
			showProgress(false);
		}

	}

	/**
	 * At most one fetch runs at a time; content that is already present is built at once without
	 * starting a task.
	 */
	public void requestdata() {

		if (m_task != null) {
			return;
		}

		if (fragment_content != null) {
			LayoutInflater layoutInflater = (LayoutInflater) ApexTrackingApplication
					.get_instance().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			init(fragment_content, layoutInflater);

		} else {
			showProgress(true);
			m_task = new SearchTask();
			m_task.execute();

		}
	}

	/**
	 * Shows the progress UI and hides the detail list.
	 */
	private void showProgress(final boolean show) {
		// Fade the progress spinner and the detail list in or out.
		int shortAnimTime = ApexTrackingApplication.get_instance()
				.getResources().getInteger(android.R.integer.config_shortAnimTime);

		// Each view is made visible before its fade so it can animate in or out; the end listener
		// then sets the final visibility, with ll_root always doing the opposite of mStatusView.
		mStatusView.setVisibility(View.VISIBLE);
		mStatusView.animate().setDuration(shortAnimTime)
				.alpha(show ? 1 : 0)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mStatusView.setVisibility(show ? View.VISIBLE
								: View.INVISIBLE);
					}
				});

		ll_root.setVisibility(View.VISIBLE);
		ll_root.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						ll_root.setVisibility(show ? View.INVISIBLE
								: View.VISIBLE);
					}

				});
	}

	/**
	 * The supplied text is used by the next requestdata call, for example the one in onCreateView,
	 * in place of a network fetch.
	 */
	public void set_content(String content) {
		fragment_content = content;
	}

	@Override
	public void onDetach() {
		// A running task is cancelled without interrupting its thread here; onDestroy cancels
		// again and allows the interrupt.
		if (m_task != null) {
			m_task.cancel(false);

		}

		super.onDetach();
	}

	@Override
	public void onDestroy() {
		if (m_task != null) {
			m_task.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void shipMapTryToZoomIn(ShipMap shipMap, boolean zoomIn) {
		if (zoomIn) {
			LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0);
			mDetailContainer.setLayoutParams(mapParams);
		} else {
			LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0,
					2.0f);
			mDetailContainer.setLayoutParams(mapParams);
		}

		mMapZoomIn = zoomIn;
	}
}
