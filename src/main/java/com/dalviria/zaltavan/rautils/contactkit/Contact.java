package com.dalviria.zaltavan.rautils.contactkit;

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
 * One contact of the phone's contacts database; a contact built with the no-arg constructor keeps
 * NEW_CONTACT_ID until it is stored, which is what ContactHelper.insertContact checks.
 */
public class Contact {
    /**
     * An Integer, so compare ids with equals rather than ==.
     */
    public static final Integer NEW_CONTACT_ID = -1;

    private Integer mID;

    /**
     * The constructors set none of these fields. Each is null until filled.
     */
    public Name name;
    public Photo photo;
    public Organization organization;
    public ArrayList<PhoneNumber> phoneNumbers;
    public ArrayList<EmailAddress> emailAddresses;
    public ArrayList<PostalAddress> postalAddresses;
    public ArrayList<SocialProfile> socialProfiles;
    public ArrayList<WebSite> webSites;
    public Note note;

    public Contact() {
        this(NEW_CONTACT_ID);
    }

    /**
     * @param id the contact's id in the contacts database
     */
    public Contact(Integer id) {
        // mID is set only here, and nothing shown changes it.
        mID = id;
    }

    public Integer getID() {
        return mID;
    }
}
