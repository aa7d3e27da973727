/*
 * Builds an Android contact-insert intent from a Contact and opens the system contact editor with
 * it, so the user can review and save the new contact. The one static method puts the joined name
 * into the NAME extra. It then turns the photo, organization, phones, emails, postal addresses,
 * social profiles, web sites and note into ContentValues rows, each tagged with its data MIME
 * type, and sends the list as the DATA extra. Parts that are null or empty are skipped. Where a
 * type field is null, a default is written back into the caller's element objects.
 */
package com.dalviria.zaltavan.rautils.contactkit;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.provider.ContactsContract;

import com.dalviria.zaltavan.rautils.contactkit.element.EmailAddress;
import com.dalviria.zaltavan.rautils.contactkit.element.Name;
import com.dalviria.zaltavan.rautils.contactkit.element.Note;
import com.dalviria.zaltavan.rautils.contactkit.element.Organization;
import com.dalviria.zaltavan.rautils.contactkit.element.PhoneNumber;
import com.dalviria.zaltavan.rautils.contactkit.element.Photo;
import com.dalviria.zaltavan.rautils.contactkit.element.PostalAddress;
import com.dalviria.zaltavan.rautils.contactkit.element.SocialProfile;
import com.dalviria.zaltavan.rautils.contactkit.element.WebSite;

import java.util.ArrayList;

/**
 * Has no state; its one static method can be called from any activity.
 */
public class ContactUIHelper {

    /**
     * The editor's outcome is delivered to the activity's onActivityResult under requestCode. A
     * null contact still opens an empty insert screen, while a null activity does nothing.
     */
    public static void startActivityForNewContact(Activity activity, Contact contact, int requestCode) {
        // With no activity there is nothing to start the intent from, so the method returns before
        // building anything.
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_INSERT);
        // The raw-contact content type makes ACTION_INSERT open the editor for a new contact
        // rather than some other kind of record.
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        // Without a contact no extras are added, and the editor starts blank.
        if (contact != null) {
            Name name = contact.name;
            if (name != null) {
                // Joins the given, middle and family names with single spaces, skipping any that
                // are null. For example, given "Ann", middle null and family "Lee" gives "Ann
                // Lee".
                StringBuffer fullName = new StringBuffer();
                if (name.givenName != null) {
                    fullName.append(name.givenName);
                }
                if (name.middleName != null) {
                    fullName.append(" ").append(name.middleName);
                }
                if (name.familyName != null) {
                    fullName.append(" ").append(name.familyName);
                }
                intent.putExtra(ContactsContract.Intents.Insert.NAME, fullName.toString());
            }


            // Collects one row per data item. The list is attached even if it stays empty.
            ArrayList<ContentValues> contentValues = new ArrayList<>();

            // photo
            Photo photo = contact.photo;
            ContentValues photoCv = null;
            // A photo row is added only when thumbnail bytes exist; the Photo object alone is not
            // enough.
            if (photo != null && photo.thumbnail != null) {
                photoCv = new ContentValues();
                photoCv.put(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                photoCv.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo.thumbnail);
            }
            if (photoCv != null) {
                contentValues.add(photoCv);
            }

            // organization
            Organization organization = contact.organization;
            ContentValues organizationCv = null;
            // The organization gives at most one row. A row with only its MIME type can occur if
            // isEmpty is false while all three fields are null.
            if (organization != null && !organization.isEmpty()) {
                organizationCv = new ContentValues();
                organizationCv.put(ContactsContract.CommonDataKinds.Organization.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                String organizationName = organization.organizationName;
                if (organizationName != null) {
                    organizationCv.put(ContactsContract.CommonDataKinds.Organization.COMPANY, organizationName);
                }
                String department = organization.department;
                if (department != null) {
                    organizationCv.put(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, department);
                }
                String jobTitle = organization.jobTitle;
                if (jobTitle != null) {
                    organizationCv.put(ContactsContract.CommonDataKinds.Organization.TITLE, jobTitle);
                }
            }
            if (organizationCv != null) {
                contentValues.add(organizationCv);
            }

            // phones
            ArrayList<PhoneNumber> phones = contact.phoneNumbers;
            // Each non-null phone becomes its own row; null entries in the list are skipped.
            if (phones != null && phones.size() > 0) {
                for (PhoneNumber phone : contact.phoneNumbers) {
                    ContentValues phoneCv = null;
                    if (phone != null) {
                        phoneCv = new ContentValues();
                        phoneCv.put(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                        // Defaulting a missing type to TYPE_MAIN also changes the caller's
                        // PhoneNumber object.
                        if (phone.type == null) {
                            phone.type = PhoneNumber.PhoneNumberType.TYPE_MAIN;
                        }
                        // The stored TYPE is the enum constant's ordinal, so the provider value
                        // depends on the order of the PhoneNumberType constants. Reordering them
                        // changes what is saved.
                        phoneCv.put(ContactsContract.CommonDataKinds.Phone.TYPE, phone.type.ordinal());
                        // The localized label is used only for the custom type.
                        if (phone.type == PhoneNumber.PhoneNumberType.TYPE_CUSTOM) {
                            String localizedLabel = phone.localizedLabel;
                            if (localizedLabel != null) {
                                phoneCv.put(ContactsContract.CommonDataKinds.Phone.LABEL, localizedLabel);
                            }
                        }
                        String value = phone.value;
                        if (value != null) {
                            phoneCv.put(ContactsContract.CommonDataKinds.Phone.NUMBER, value);
                        }
                        // The label is written for any type. Because ContentValues keeps one value
                        // per key, a non-null label replaces a localizedLabel put just above.
                        String label = phone.label;
                        if (label != null) {
                            phoneCv.put(ContactsContract.CommonDataKinds.Phone.LABEL, label);
                        }
                    }
                    if (phoneCv != null) {
                        contentValues.add(phoneCv);
                    }
                }
            }

            // emails
            ArrayList<EmailAddress> emails = contact.emailAddresses;
            if (emails != null && emails.size() > 0) {
                for (EmailAddress email : contact.emailAddresses) {
                    ContentValues emailCv = null;
                    if (email != null) {
                        emailCv = new ContentValues();
                        emailCv.put(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                        // Emails default to TYPE_HOME and write that back into the caller's
                        // object. As with phones, the ordinal is stored and a non-null label
                        // overrides localizedLabel.
                        if (email.type == null) {
                            email.type = EmailAddress.EmailType.TYPE_HOME;
                        }
                        emailCv.put(ContactsContract.CommonDataKinds.Email.TYPE, email.type.ordinal());
                        if (email.type == EmailAddress.EmailType.TYPE_CUSTOM) {
                            String localizedLabel = email.localizedLabel;
                            if (localizedLabel != null) {
                                emailCv.put(ContactsContract.CommonDataKinds.Email.LABEL, localizedLabel);
                            }
                        }
                        String value = email.value;
                        if (value != null) {
                            emailCv.put(ContactsContract.CommonDataKinds.Email.ADDRESS, value);
                        }
                        String label = email.label;
                        if (label != null) {
                            emailCv.put(ContactsContract.CommonDataKinds.Email.LABEL, label);
                        }
                    }
                    if (emailCv != null) {
                        contentValues.add(emailCv);
                    }
                }
            }

            // postal addresses
            ArrayList<PostalAddress> postalAddresses = contact.postalAddresses;
            if (postalAddresses != null && postalAddresses.size() > 0) {
                for (PostalAddress postalAddress : contact.postalAddresses) {
                    ContentValues postalCv = null;
                    // Unlike phones and emails, an address also needs isEmpty to be false, or it
                    // gets no row.
                    if (postalAddress != null && !postalAddress.isEmpty()) {
                        postalCv = new ContentValues();
                        postalCv.put(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                        // A missing address type defaults to TYPE_HOME on the caller's object.
                        // TYPE is stored as the enum ordinal.
                        if (postalAddress.type == null) {
                            postalAddress.type = PostalAddress.AddressType.TYPE_HOME;
                        }
                        postalCv.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, postalAddress.type.ordinal());
                        if (postalAddress.type == PostalAddress.AddressType.TYPE_CUSTOM) {
                            String localizedLabel = postalAddress.localizedLabel;
                            if (localizedLabel != null) {
                                postalCv.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, localizedLabel);
                            }
                        }
                        // Each address part is put under its own structured-postal column only
                        // when it is non-null, so absent parts are left out of the row.
                        String country = postalAddress.country;
                        if (country != null) {
                            postalCv.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country);
                        }
                        String state = postalAddress.state;
                        if (state != null) {
                            // The state field maps to the provider's REGION column.
                            postalCv.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, state);
                        }
                        String city = postalAddress.city;
                        if (city != null) {
                            postalCv.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city);
                        }
                        String street = postalAddress.street;
                        if (street != null) {
                            // On API 26 (O) and above the street text goes into FORMATTED_ADDRESS;
                            // on older versions it goes into the STREET column.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                postalCv.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                                        street);
                            } else {
                                postalCv.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                                        street);
                            }
                        }
                        String postalCode = postalAddress.postalCode;
                        if (postalCode != null) {
                            postalCv.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postalCode);
                        }
                    }
                    if (postalCv != null) {
                        contentValues.add(postalCv);
                    }
                }
            }

            // social profiles
            ArrayList<SocialProfile> socialProfiles = contact.socialProfiles;
            if (socialProfiles != null && socialProfiles.size() > 0) {
                for (SocialProfile socialProfile : contact.socialProfiles) {
                    ContentValues socialProfileCv = null;
                    // A profile with no value gets no row, because the value is the IM handle
                    // stored in DATA.
                    if (socialProfile != null && socialProfile.value != null) {
                        socialProfileCv = new ContentValues();
                        socialProfileCv.put(ContactsContract.CommonDataKinds.Im.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
                        socialProfileCv.put(ContactsContract.CommonDataKinds.Im.DATA, socialProfile.value);
                        if (socialProfile.type == null) {
                            socialProfile.type = SocialProfile.SocialProfileType.TYPE_HOME;
                        }
                        socialProfileCv.put(ContactsContract.CommonDataKinds.Im.TYPE, socialProfile.type.ordinal());
                        if (socialProfile.type == SocialProfile.SocialProfileType.TYPE_CUSTOM) {
                            String localizedLabel = socialProfile.localizedLabel;
                            if (localizedLabel != null) {
                                socialProfileCv.put(ContactsContract.CommonDataKinds.Im.LABEL, localizedLabel);
                            }
                        }
                        // The protocol comes from the profile itself. The custom protocol name is
                        // added only when that protocol equals PROTOCOL_CUSTOM.
                        int protocol = socialProfile.getImProtocol();
                        socialProfileCv.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, protocol);
                        // When localizedProtocol is null in the custom case, the row keeps
                        // PROTOCOL_CUSTOM with no CUSTOM_PROTOCOL name.
                        if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM) {
                            String localizedProtocol = socialProfile.localizedProtocol;
                            if (localizedProtocol != null) {
                                socialProfileCv.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, localizedProtocol);
                            }
                        }
                    }
                    if (socialProfileCv != null) {
                        contentValues.add(socialProfileCv);
                    }
                }
            }

            // web sites
            ArrayList<WebSite> webSites = contact.webSites;
            if (webSites != null && webSites.size() > 0) {
                for (WebSite webSite : contact.webSites) {
                    ContentValues webSiteCv = null;
                    // A web site with a null url is skipped. No type or label is sent for web
                    // sites.
                    if (webSite != null && webSite.url != null) {
                        webSiteCv = new ContentValues();
                        webSiteCv.put(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                        webSiteCv.put(ContactsContract.CommonDataKinds.Website.URL, webSite.url);
                    }
                    if (webSiteCv != null) {
                        contentValues.add(webSiteCv);
                    }
                }
            }

            // note
            Note note = contact.note;
            if (note != null) {
                ContentValues noteCv = null;
                // A note gives one row only when its text is non-null.
                if (note != null && note.note != null) {
                    noteCv = new ContentValues();
                    noteCv.put(ContactsContract.CommonDataKinds.Note.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
                    noteCv.put(ContactsContract.CommonDataKinds.Note.NOTE, note.note);
                }
                if (noteCv != null) {
                    contentValues.add(noteCv);
                }
            }

            // assign
            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contentValues);
        }
        // The intent is started for a result even when the contact was null, so the caller always
        // gets a callback under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

}
