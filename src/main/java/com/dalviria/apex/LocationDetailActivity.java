/*
 * Shows one LocationDetail received in the launching intent and offers a button that opens the
 * system contact editor pre-filled from it. The editor intent carries the name as company, up to
 * three newline-separated phone numbers and emails (all typed as work) and the address. It is
 * started only if some activity can handle it; otherwise a toast is shown.
 */
package com.dalviria.apex;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class LocationDetailActivity extends Activity {
	/**
	 * Set in onCreate from the intent and read by the button's listener.
	 */
	LocationDetail detail;

	/**
	 * Looks up contacts data rows whose display name equals name and returns the _id of the last
	 * row the cursor gives, or -1 when none match.
	 */
	public int getContactid(String name) {
		ContentResolver cr = this.getContentResolver();
		Cursor cur = cr.query(Data.CONTENT_URI, new String[] { Contacts._ID,
				Contacts.DISPLAY_NAME, Contacts.DISPLAY_NAME_ALTERNATIVE,
				Contacts.DISPLAY_NAME_SOURCE }, Contacts.DISPLAY_NAME + "=?",
				new String[] { String.valueOf(name) }, null);
		int cid = -1;
		String dn = "contact display_name" + name;

		while (cur.moveToNext()) {
			dn = dn + "=" + cur.getString(1);
			dn = dn + cur.getString(2);
			dn = dn + cur.getString(3);

			cid = cur.getInt(0);
		}
		cur.close();
		return cid;
	}

	/**
	 * True when at least one activity resolves the intent, which lets the caller avoid starting an
	 * intent nobody can handle.
	 */
	boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				0);
		return list.size() > 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_detail);
		Intent it = getIntent();
		// The intent must carry a LocationDetail under "detail"; its fields are read without null
		// checks below.
		detail = (LocationDetail) it.getSerializableExtra("detail");
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(detail.Name);
		TextView tv_addr = (TextView) findViewById(R.id.tv_addr);
		tv_addr.setText(getString(R.string.str_address) + detail.Addr);
		TextView tv_tel = (TextView) findViewById(R.id.tv_tel);
		tv_tel.setText(getString(R.string.str_tel) + detail.Tel);
		TextView tv_fax = (TextView) findViewById(R.id.tv_fax);
		tv_fax.setText(getString(R.string.str_fax) + detail.Fax);
		TextView tv_contact = (TextView) findViewById(R.id.tv_contact);
		tv_contact.setText(getString(R.string.str_contact) + detail.Contact);
		TextView tv_email = (TextView) findViewById(R.id.tv_email);
		tv_email.setText(getString(R.string.str_email) + detail.Email);

		Button btn = (Button) findViewById(R.id.btn_addcontact);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int cid = getContactid(detail.Name);
				Intent contactIntent = new Intent(
						ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
						ContactsContract.Contacts.CONTENT_URI);

				// Replaces the contacts URI given to the constructor, so the show-or-create action
				// works from this tel: number.
				contactIntent.setData(Uri.parse("tel:" + detail.Tel));

				contactIntent.putExtra(
						ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
				contactIntent
						.putExtra(ContactsContract.Intents.Insert.COMPANY,
								detail.Name);
				// Each line is one number; split returns at least one element for any non-null
				// string, so the first is always set. E.g. "111\n222" gives a primary 111 and a
				// secondary 222; lines beyond the third are dropped.
				String[] tel = detail.Tel.split("\n");
				if (tel.length > 0) {
					contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE,
							tel[0]);
					contactIntent
							.putExtra(
									ContactsContract.Intents.Insert.PHONE_TYPE,
									ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
				}
				if (tel.length > 1) {
					contactIntent
							.putExtra(
									ContactsContract.Intents.Insert.SECONDARY_PHONE,
									tel[1]);
					contactIntent
							.putExtra(
									ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE,
									ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
				}
				if (tel.length > 2) {
					contactIntent
							.putExtra(
									ContactsContract.Intents.Insert.TERTIARY_PHONE,
									tel[2]);
					contactIntent
							.putExtra(
									ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE,
									ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
				}
				// Emails follow the same line rule as phones: the first, second and third lines
				// map to primary, secondary and tertiary.
				String[] email = detail.Email.split("\n");
				if (email.length > 0) {
					contactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL,
							email[0]);
					contactIntent
							.putExtra(
									ContactsContract.Intents.Insert.EMAIL_TYPE,
									ContactsContract.CommonDataKinds.Email.TYPE_WORK);
				}
				if (email.length > 1) {
					contactIntent
							.putExtra(
									ContactsContract.Intents.Insert.SECONDARY_EMAIL,
									email[1]);
					contactIntent
							.putExtra(
									ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE,
									ContactsContract.CommonDataKinds.Email.TYPE_WORK);
				}
				if (email.length > 2) {
					contactIntent
							.putExtra(
									ContactsContract.Intents.Insert.TERTIARY_EMAIL,
									email[2]);
					contactIntent
							.putExtra(
									ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE,
									ContactsContract.CommonDataKinds.Email.TYPE_WORK);
				}
				contactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL,
						detail.Addr);
				// Checked first because starting an intent that no activity handles would throw
				// ActivityNotFoundException.
				if (isIntentAvailable(LocationDetailActivity.this,
						contactIntent)) {
					startActivity(contactIntent);

				} else {
					Toast.makeText(LocationDetailActivity.this,
							"failed to add contact", Toast.LENGTH_LONG).show();

				}
			}

		});

	}
}
