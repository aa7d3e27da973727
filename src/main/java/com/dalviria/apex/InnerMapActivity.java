/*
 * Shows a service-location map fragment, and turns a location into a device contact when its info
 * window is tapped. markerClicked builds a Contact from the location: the launcher icon as photo,
 * the name as given name, work phone, work fax, work postal address, work email and a fixed
 * website. It then searches the contacts for one with exactly the same display name. If one
 * exists, the user can replace it or open the new-contact screen; otherwise the new-contact screen
 * opens directly. onCreate registers this activity as the fragment's info-window listener.
 */
package com.dalviria.apex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalviria.apex.servicelocationmap.ApexServiceLocationMapFragment;
import com.dalviria.zaltavan.rautils.contactkit.Contact;
import com.dalviria.zaltavan.rautils.contactkit.ContactHelper;
import com.dalviria.zaltavan.rautils.contactkit.ContactUIHelper;
import com.dalviria.zaltavan.rautils.contactkit.element.BaseElement;
import com.dalviria.zaltavan.rautils.contactkit.element.EmailAddress;
import com.dalviria.zaltavan.rautils.contactkit.element.Name;
import com.dalviria.zaltavan.rautils.contactkit.element.PhoneNumber;
import com.dalviria.zaltavan.rautils.contactkit.element.Photo;
import com.dalviria.zaltavan.rautils.contactkit.element.PostalAddress;
import com.dalviria.zaltavan.rautils.contactkit.element.WebSite;

import java.util.ArrayList;

public class InnerMapActivity extends AppCompatActivity implements ApexServiceLocationMapFragment.ApexServiceLocationMapInfoWindowClickListener {

    /**
     * Used inside dialog listeners, where this would refer to the anonymous listener.
     */
    private InnerMapActivity self = this;

    public void markerClicked(LocationDetail ld) {

        // A null location is ignored.
        if (ld == null)
            return;

        byte[] bHeadImage = null;
        // The launcher icon is decoded and turned into bytes for the contact's thumbnail.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_launcher);
        bHeadImage = Photo.bytesFromBitmap(bitmap);

        String locationName = ld.Name;
        String addr = ld.Addr;
        String tel = ld.Tel;
        String fax = ld.Fax;
        String email = ld.Email;

        Contact contact = new Contact();

        Name name = new Name(BaseElement.NEW_ELEMENT_ID);
        name.givenName = locationName;
        contact.name = name;

        Photo photo = new Photo(BaseElement.NEW_ELEMENT_ID);
        photo.thumbnail = bHeadImage;
        contact.photo = photo;

        PhoneNumber workPhone = new PhoneNumber(
                BaseElement.NEW_ELEMENT_ID);
        workPhone.type = PhoneNumber.PhoneNumberType.TYPE_WORK;
        workPhone.value = tel;
        PhoneNumber workFaxPhone = new PhoneNumber(BaseElement.NEW_ELEMENT_ID);
        workFaxPhone.type = PhoneNumber.PhoneNumberType.TYPE_FAX_WORK;
        workFaxPhone.value = fax;
        // The phone and fax entries are both added whatever their values.
        ArrayList<PhoneNumber> phoneNumbers = new ArrayList<>();
        phoneNumbers.add(workPhone);
        phoneNumbers.add(workFaxPhone);
        contact.phoneNumbers = phoneNumbers;

        PostalAddress postalAddress = new PostalAddress(BaseElement.NEW_ELEMENT_ID);
        postalAddress.type = PostalAddress.AddressType.TYPE_WORK;
        postalAddress.street = addr;
        postalAddress.country = ld.addr_country;
        postalAddress.postalCode = ld.addr_zip;
        postalAddress.state = ld.addr_state;
        postalAddress.city = ld.addr_city;
        ArrayList<PostalAddress> addressList = new ArrayList<>();
        addressList.add(postalAddress);
        contact.postalAddresses = addressList;

        EmailAddress emailAddressElement = new EmailAddress(
                BaseElement.NEW_ELEMENT_ID);
        emailAddressElement.type = EmailAddress.EmailType.TYPE_WORK;
        emailAddressElement.value = email;
        ArrayList<EmailAddress> emailList = new ArrayList<>();
        emailList.add(emailAddressElement);
        contact.emailAddresses = emailList;

        WebSite website = new WebSite(BaseElement.NEW_ELEMENT_ID);
        website.url = "http://www.shipper.example";
        ArrayList<WebSite> webList = new ArrayList<>();
        webList.add(website);
        contact.webSites = webList;


        // Final copy so the dialog listeners can reach the built contact.
        final Contact finalContact = contact;
        //新建联系人时有的给出存在同名联系人警告！
        final ContactHelper cm = ContactHelper.sharedHelper(getApplicationContext());
        // The keyword search also finds longer names that hold this one; only a contact of this
        // very name counts as existing, and the first such contact is replaced.
        final ArrayList sameNameContacts = cm.searchContactsByKeyword(locationName);
        // Walks backwards so remove(i) never shifts an unvisited entry. A null result starts at -1
        // and skips the loop.
        for (int i = sameNameContacts == null ? -1 : sameNameContacts.size() - 1; i >= 0; i--) {
            Contact found = (Contact) sameNameContacts.get(i);
            if (found.name == null || !locationName.equals(found.name.displayName))
                sameNameContacts.remove(i);
        }
        boolean bExist =false;
        if(sameNameContacts !=null && sameNameContacts.size() >0)
            bExist = true;
        if(bExist){
            new AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage(locationName + " has exist in contacts," + "do you want to update it?")
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // "No" keeps the existing contact and opens the new-contact screen
                            // with the built contact.
                            ContactUIHelper.startActivityForNewContact(self, finalContact, 0);
                        }

                    })
                    .setPositiveButton("Yes",	new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {

                            // "Yes" deletes only the first exact-name match, then inserts the
                            // built contact.
                            Contact existingContact = (Contact)sameNameContacts.get(0);
                            ArrayList<Contact> del = new ArrayList<>();
                            del.add(existingContact);
                            cm.deleteContact(del);
                            //added a new contact
                            ArrayList<Contact> new_contact = new ArrayList<>();
                            new_contact.add(finalContact);
                            ArrayList<Uri> uri = cm.insertContact(new_contact);
                            // Only the first returned Uri is opened in the contacts editor, and
                            // only if insertion returned one.
                            if(uri !=null &&uri.size() >0){
                                // open the new contact for editing
                                Uri contactUri = uri.get(0);
                                if(contactUri != null){
                                    Intent intent = new Intent(Intent.ACTION_EDIT);
                                    intent.setDataAndType(contactUri, "vnd.android.cursor.item/contact");
                                    self.startActivity(intent);
                                }
                            }
                        }

                    })
                    .show();
        }else{
            ContactUIHelper.startActivityForNewContact(self, finalContact, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title view fills the action bar and is centred.
        ActionBar.LayoutParams p = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_customtitle, null);
        TextView tv_title = (TextView) customNav.findViewById(R.id.title);
        String mTitle = "Service Location";
        tv_title.setText(mTitle);
        setTitle(mTitle);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(customNav, p);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        setContentView(R.layout.service_location_map_activity);

        ApexServiceLocationMapFragment serviceLocationMapFragment = new ApexServiceLocationMapFragment();
        // The listener is set before the fragment is committed, so info-window taps reach
        // markerClicked.
        serviceLocationMapFragment.setInfoWindowClickListener(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.service_location_map_fragment, serviceLocationMapFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onInfoWindowClick(LocationDetail ldInfo) {
        markerClicked(ldInfo);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button also just finishes the activity.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
