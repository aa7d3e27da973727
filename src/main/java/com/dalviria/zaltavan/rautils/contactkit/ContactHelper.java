/*
 * Wraps the Android contacts provider to search, insert and delete device contacts, all through
 * one lazily created instance that holds a Context and its ContentResolver. A search first asks
 * the Contacts filter URI for matching contact ids. It then runs one Data query per kind of detail
 * (name, photo, organization, phones, emails, postal addresses, IM profiles, websites, note) to
 * fill a Contact for each id. An insert builds a separate operation batch for each unsaved
 * contact: the first operation creates a raw contact, and every later operation points back to it
 * by result index 0. A delete sends a single batch that removes raw contacts and data rows by
 * contact id. Callers get the instance from sharedHelper before calling any of the operations.
 */
package com.dalviria.zaltavan.rautils.contactkit;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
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
import com.dalviria.zaltavan.rautils.utils.RAUtil;

import java.util.ArrayList;

/**
 *Class represents contact helper that allows add, delete, search contacts on Android Phone
 */
public class ContactHelper {

    /**
     * 单例对象
     */
    private static volatile ContactHelper sharedHelper = null;

    /**
     * 上下文
     */
    private Context mContext;

    /**
     * 内容解析器对象
     */
    private ContentResolver mContentResolver;

    /**
     * 私有化构造
     * @param context
     */
    private ContactHelper(Context context) {
        // The singleton keeps the Context passed on first creation for its whole lifetime.
        mContext = context;
        // The resolver is fetched once here and reused for every query and batch below.
        mContentResolver = context.getContentResolver();
    }

    /**
     * 返回单例对象
     * @param context 上下文
     * @return 单例对象
     */
    public static ContactHelper sharedHelper(Context context) {
        // A null context returns null even when an instance already exists, so callers must check
        // the result before use.
        if(context == null) {
            return null;
        }
        // This outer check runs without locking. Because the field is volatile, a thread that sees
        // a non-null value also sees a fully constructed helper.
        if(sharedHelper == null) {
            //双重检测加锁
            synchronized (ContactHelper.class) {
                // The second check under the lock stops two threads that both passed the outer
                // check from each creating an instance.
                if(sharedHelper == null) {
                    //创建单例对象
                    sharedHelper = new ContactHelper(context);
                }
            }
        }
        // Once created, the same instance is returned whatever non-null context is passed later; a
        // different context given afterwards is ignored.
        return sharedHelper;
    }


    /************************* 同步方法实现 ******************************/

    /**
     * 从手机联系人数据库中搜索多个联系人
     *
     * @param searchKeyword 搜索关键词
     * @return 返回找到的联系人数组，
     *          如果关键词为null或查询失败，则返回null
     */
    public ArrayList<Contact> searchContactsByKeyword(String searchKeyword) {

        //检查参数合法性
        if(searchKeyword == null) {
            // A null keyword gives null. A query with no matches instead gives an empty list, so
            // callers can tell the two apart.
            return null;
        }
        //进行搜索关键词编码
        String encodeKeyword = RAUtil.encodeURIcomponent(searchKeyword);
        //进行搜索 URI追加编码后的关键词
        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts
                .CONTENT_FILTER_URI, encodeKeyword);
        //检索指定字段
        String projection[] = {ContactsContract.Contacts._ID};
        //当前查询未使用selection、selectionArgs  sortOrder
        Cursor idCursor = mContentResolver.query(contactUri,projection,
                null,null,null);
        //判断游标对象有效性
        if(idCursor == null) {
            // A null cursor means the provider query failed, and the method returns null rather
            // than an empty list.
            return null;
        }else {
            //准备一个数组列表 接收所有联系人对象
            ArrayList<Contact> contacts = new ArrayList<>();
            //遍历找到的所有ID
            while (idCursor.moveToNext()) {
                //先通过id 初始化联系人对象
                Integer contactID = idCursor.getInt(0);
                // The contact is keyed by the Contacts row _ID. Each Data query below selects rows
                // whose CONTACT_ID equals this value.
                Contact contact = new Contact(contactID);

                /******* 对联系人的属性逐项进行初始化 ********/

                /*************************
                 *  1.设置 联系人姓名对象
                 *************************/
                String nameMimeType = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
                // Every data row below, name, photo and organization included, is filtered on
                // CONTACT_ID, the id read from the Contacts table.
                Uri dataUri = ContactsContract.Data.CONTENT_URI;
                // The column order here fixes the indexes read below: 0 given, 1 middle, 2 family,
                // 3 display name, 4 the Data row _ID.
                String dataProjection[] = {
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        ContactsContract.Data._ID
                };
                // The selection is built by string concatenation with the integer id quoted. The
                // MIMETYPE clause keeps only structured-name rows out of the shared Data table.
                String dataSeletion = ContactsContract.Data.CONTACT_ID + "='"
                        + contactID + "' AND " +
                        ContactsContract.Data.MIMETYPE + "='" + nameMimeType + "'";
                //语句预览 data1  " contact_id='2' AND mimetype='vnd.android.cursor.item/name'
                //params :uri projection where whereParams sortOrder
                Cursor nameCuros = mContentResolver.query(dataUri,dataProjection,dataSeletion,
                        null,null);
                //进行有效性判断
                if(nameCuros == null) {
                    // A failed name query leaves the name null, which is the same result as
                    // finding no name row.
                    contact.name = null;
                }else {
                    // The name stays null unless a row exists, so a contact without a name row
                    // gets a null name rather than an empty Name.
                    Name name = null;
                    // Only the first name row is read. If several raw contacts of this contact
                    // each carry a name row, the rest are ignored.
                    if(nameCuros.moveToFirst()) {
                        //字段索引按照上面查询语句select字段的顺序
                        String givenName = nameCuros.getString(0);
                        String middleName = nameCuros.getString(1);
                        String familyName = nameCuros.getString(2);
                        String displayName = nameCuros.getString(3);
                        //创建联系人对象
                        Integer nameId = nameCuros.getInt(4);
                        // The Name is keyed by the Data row _ID, not by the contact id, so it
                        // identifies this single name row.
                        name = new Name(nameId);
                        //给联系人名字对象设置属性
                        name.displayName = displayName;
                        name.givenName = givenName;
                        name.middleName = middleName;
                        name.familyName = familyName;
                    }
                    //关闭游标对象
                    nameCuros.close();
                    //设置名字对象
                    contact.name =name;
                }

                /*************************************
                 *  2.set avatar thumbnail and original thumbnail URI
                 *************************************/
                String avatarMimeType = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;
                // Photos are stored as Data rows of the photo MIME type, so the generic Data URI
                // is queried with a MIMETYPE filter.
                Uri avatarDataUri = ContactsContract.Data.CONTENT_URI;
                // Index 0 is the photo file id used for the full-size URI, 1 the thumbnail blob,
                // and 2 the Data row _ID.
                String avatarProjection[] = {
                        ContactsContract.CommonDataKinds.Photo.PHOTO_FILE_ID,
                        ContactsContract.CommonDataKinds.Photo.PHOTO,
                        ContactsContract.Data._ID
                };
                // This is the same CONTACT_ID plus MIMETYPE pattern as the name query, here for
                // the photo kind.
                String dataAvatarSelection = ContactsContract.Data.CONTACT_ID + "='"
                        + contactID + "' AND " +
                        ContactsContract.Data.MIMETYPE + "='" + avatarMimeType + "'";
                //params :uri projection where whereParams sortOrder
                Cursor avatarCursor = mContentResolver.query(avatarDataUri, avatarProjection,
                        dataAvatarSelection,
                        null, null);
                //有效性判断
                if (avatarCursor == null) {
                    // A failed photo query leaves the photo null.
                    contact.photo = null;
                }else {
                    // The photo stays null unless a photo row exists.
                    Photo avatar = null;
                    // Only the first photo row is used.
                    if(avatarCursor.moveToFirst()) {
                        //photo id
                        String photoId = avatarCursor.getString(0);
                        //thumbnail  --> 可以直接创建bitmap呢 构建出图片.
                        byte [] thumbnailByteArray = avatarCursor.getBlob(1);
                        //alloc avatar object
                        Integer avatarId = avatarCursor.getInt(2);
                        // The full-size photo URI is formed by appending the PHOTO_FILE_ID text to
                        // DisplayPhoto.CONTENT_URI. The thumbnail bytes are kept alongside it.
                        Uri fullPhotoURI = Uri.withAppendedPath(ContactsContract.DisplayPhoto.CONTENT_URI,
                                photoId);
                        //set obejct's attribute
                        avatar = new Photo(avatarId);
                        //set full photo uri
                        avatar.uri = fullPhotoURI;
                        //set thumbnail
                        avatar.thumbnail = thumbnailByteArray;
                    }
                    // The cursor is closed before the photo is assigned, whether or not a row was
                    // found.
                    avatarCursor.close();
                    //set contact avatar to main contact object
                    contact.photo = avatar;
                }

                /*************************************
                 * 3.  set organization of contact
                 ****************************************/
                String organizationMimeType = ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE;
                // Organization details also live in the Data table and are filtered by MIME type.
                Uri organizaiontDataUri = ContactsContract.Data.CONTENT_URI;
                // The indexes are 0 company, 1 department, 2 title and 3 the Data row _ID.
                String organizaitonProjection[] = {
                        ContactsContract.CommonDataKinds.Organization.COMPANY,
                        ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                        ContactsContract.CommonDataKinds.Organization.TITLE,
                        ContactsContract.Data._ID
                };
                // This selection matches only organization rows of this contact.
                String dataOrganizationSelection = ContactsContract.Data.CONTACT_ID + "='"
                        + contactID + "' AND " +
                        ContactsContract.Data.MIMETYPE + "='" + organizationMimeType + "'";
                //params :uri projection where whereParams sortOrder
                Cursor organizaitonCursor = mContentResolver.query(organizaiontDataUri, organizaitonProjection,
                        dataOrganizationSelection,
                        null,
                        null);
                // A null cursor leaves the organization null, the same as having no row.
                if(organizaitonCursor == null) {
                    // This is the failed-query branch; no Organization object is created.
                    contact.organization = null;
                }else {
                    // The organization stays null unless a row is found.
                    Organization organization = null;
                    // Only the first organization row is read; any further company entries are
                    // dropped.
                    if(organizaitonCursor.moveToFirst()) {
                        //get field from position
                        String companyName = organizaitonCursor.getString(0);
                        // The department column may be null; it is copied unchanged.
                        String department = organizaitonCursor.getString(1);
                        // The job title comes from the TITLE column.
                        String jobTitle = organizaitonCursor.getString(2);
                        //alloc object
                        Integer organizationID = organizaitonCursor.getInt(3);
                        // The Organization is keyed by its Data row _ID.
                        organization = new Organization(organizationID);
                        //set property
                        organization.organizationName = companyName;
                        // The fields are copied as they are, including nulls.
                        organization.department = department;
                        // The search never reads other organization columns.
                        organization.jobTitle = jobTitle;
                    }
                    //close cursor
                    organizaitonCursor.close();
                    //set organization to contact
                    contact.organization = organization;
                }

                /*************************************************
                 * 4. Set phone number
                 *************************************************/
                //查询号码时 使用另一种工具类型 原因是其提供了匹配类型常量
                Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                // Phone.CONTENT_URI already returns only phone data rows, so the selection below
                // needs no MIMETYPE clause. The indexes are 0 number, 1 type, 2 label and 3 the
                // Data row _ID.
                String phoneProjection[] = {
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL,
                        ContactsContract.Data._ID
                };
                //inner join
                String phoneSelection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                        + "='" + contactID + "'";
                // Unlike name, photo and organization, every matching phone row is collected into
                // a list.
                Cursor phoneCursor = mContentResolver.query(phoneUri, phoneProjection,
                        phoneSelection,
                        null,
                        null);
                // A failed query gives a null list, while a contact with no numbers gives an empty
                // list.
                if(phoneCursor == null) {
                    // Callers must handle a null phone list separately from an empty one.
                    contact.phoneNumbers = null;
                }else {

                    //alloc phone number array
                    ArrayList<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();
                    // Each row yields one PhoneNumber, in the order the provider returns them.
                    while (phoneCursor.moveToNext()) {
                        // The raw number string is stored as given, without formatting.
                        String phoneNumber = phoneCursor.getString(0);
                        // The provider's integer type is read here. It is used both as an enum
                        // ordinal and as input to getTypeLabel.
                        Integer phoneType = phoneCursor.getInt(1);
                        // The custom label is usually null unless the type is custom.
                        String phoneLabel = phoneCursor.getString(2);
                        //alloc phone number object
                        Integer phoneID = phoneCursor.getInt(3);
                        // The stored type is turned into PhoneNumberType by ordinal. The enum's
                        // declaration order must therefore match the provider's type constants,
                        // and a value at or beyond the enum size throws
                        // ArrayIndexOutOfBoundsException.
                        PhoneNumber phone = new PhoneNumber(phoneID);
                        //set phone number
                        phone.value = phoneNumber;
                        //set phone number label
                        phone.label =  phoneLabel;
                        //set phone nubmer type
                        phone.type = PhoneNumber.PhoneNumberType.values()[phoneType.intValue()];
                        //localized  手机自带了一套必须的Type label. 此处的Type int d对应上面的phone type值
                        //mContext.using 的语言会用来显示
                        String localizedLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(),
                                phoneType,
                                phoneLabel).toString();
                        // For a custom type with a label, getTypeLabel returns that label.
                        // Otherwise it returns the built-in type name in the language of the
                        // stored context's resources.
                        phone.localizedLabel = localizedLabel;
                        // The number is added only after all its fields are set.
                        phoneNumbers.add(phone);
                    }
                    //close cursor
                    phoneCursor.close();
                    // The list is assigned after the cursor is closed.
                    contact.phoneNumbers = phoneNumbers;
                }

                /*************************************************
                 * 5. update contact EmailAddress
                 *************************************************/
                Uri emailUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
                // Email.DATA holds the address itself. The indexes are 0 address, 1 type, 2 label
                // and 3 the Data row _ID.
                String emailProjection[] = {
                        ContactsContract.CommonDataKinds.Email.DATA,
                        ContactsContract.CommonDataKinds.Email.TYPE,
                        ContactsContract.CommonDataKinds.Email.LABEL,
                        ContactsContract.Data._ID
                };
                //inner join
                String emailSelection = ContactsContract.CommonDataKinds.Email.CONTACT_ID
                        + "='" + contactID + "'";
                // Email.CONTENT_URI holds only email rows, so filtering by contact id is enough.
                Cursor emailCursor = mContentResolver.query(emailUri, emailProjection,
                        emailSelection,
                        null,
                        null);
                // A null cursor leaves emailAddresses null, unlike the empty list given for a
                // contact without emails.
                if(emailCursor == null) {
                    // This is the failed-query branch for emails.
                    contact.emailAddresses = null;
                }else {
                    //alloc email number array
                    ArrayList<EmailAddress> emailAddresses = new ArrayList<EmailAddress>();
                    //遍历cursor
                    while(emailCursor.moveToNext()) {
                        // Every email row is kept, in provider order.
                        String emailAddress = emailCursor.getString(0);
                        // The type integer is read once and reused for both the enum and the
                        // localized label.
                        Integer emailType = emailCursor.getInt(1);
                        // The label is only meaningful for the custom type.
                        String emailLabel = emailCursor.getString(2);
                        //alloc email object
                        Integer emailId = emailCursor.getInt(3);
                        // Each EmailAddress carries its own Data row _ID.
                        EmailAddress email = new EmailAddress(emailId);
                        //set type
                        email.value = emailAddress;
                        // The same ordinal mapping as phones applies: EmailType's order must
                        // mirror the provider's email type constants, and an out-of-range value
                        // throws.
                        email.type = EmailAddress.EmailType.values()[emailType.intValue()];
                        //set label
                        email.label = emailLabel;
                        //set localized label
                        String localizedLabel = ContactsContract.CommonDataKinds.Email.getTypeLabel(mContext.getResources(),
                                emailType ,
                                emailLabel /*此处当Type == custom label才会显示*/).toString();
                        // The label is localized through the stored context's resources.
                        email.localizedLabel = localizedLabel;
                        // The entry is appended once it is fully populated.
                        emailAddresses.add(email);
                    }
                    // The cursor is closed only after the loop has read every row.
                    emailCursor.close();
                    // The list is set even when empty.
                    contact.emailAddresses = emailAddresses;
                }

                /*************************************************
                 * 6. set postal address
                 *************************************************/
                Uri postalUri = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
                // StructuredPostal.CONTENT_URI limits rows to postal addresses. Because the
                // projection is null, columns are found by name with getColumnIndex rather than by
                // fixed position.
                String postalSelection = ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID
                        + "='" + contactID + "'";
                //you can use null in projection parameter ,this means that all needed field is in result tuple(select *)
                Cursor postalCursor = mContentResolver.query(postalUri, null, postalSelection, null, null);
                // A null cursor leaves postalAddresses null.
                if(postalCursor == null) {
                    // This is the failed-query branch for addresses.
                    contact.postalAddresses = null;
                }else {
                    //create postal address array
                    ArrayList<PostalAddress> postalAddresses = new ArrayList<PostalAddress>();
                    // Every postal row becomes one PostalAddress.
                    while (postalCursor.moveToNext()) {
                        //get label value for address
                        String country = postalCursor.getString(postalCursor.getColumnIndex
                                (ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                        // The provider's REGION column is read into a variable named province and
                        // later stored as state.
                        String province = postalCursor.getString(postalCursor.getColumnIndex
                                (ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                        // CITY is copied as is.
                        String city = postalCursor.getString(postalCursor.getColumnIndex
                                (ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                        // STREET is copied as is.
                        String street = postalCursor.getString(postalCursor.getColumnIndex
                                (ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                        // POSTCODE is copied as is.
                        String postalCode = postalCursor.getString(postalCursor.getColumnIndex
                                (ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                        // The formatted address is read here. The insert path writes only the
                        // separate parts.
                        String formatAddress = postalCursor.getString(postalCursor.getColumnIndex
                                (ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                        //get label type
                        Integer addressType = postalCursor.getInt(postalCursor.getColumnIndex
                                (ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                        // The label matters when the type is custom.
                        String addressLabel = postalCursor.getString(postalCursor.getColumnIndex
                                (ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
                        //alloc postal address obnject
                        Integer addressId = postalCursor.getInt(postalCursor.getColumnIndex
                                (ContactsContract.CommonDataKinds.StructuredPostal._ID));
                        // The address is keyed by its Data row _ID.
                        PostalAddress address = new PostalAddress(addressId);
                        //fill data
                        address.country = country;
                        // REGION maps to the state field. The insert path writes state back into
                        // REGION, so the round trip keeps the same column.
                        address.state = province;
                        address.city = city;
                        address.street = street;
                        address.postalCode = postalCode;
                        address.formatAddress = formatAddress;
                        // The type integer is used as an AddressType ordinal, so the enum order
                        // must follow the provider's postal type constants.
                        address.type = PostalAddress.AddressType.values()[addressType.intValue()];
                        address.label = addressLabel;
                        String localizedLabel = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(mContext.getResources(),
                                addressType,
                                addressLabel).toString();
                        // The localized label comes from StructuredPostal.getTypeLabel with the
                        // stored context's resources.
                        address.localizedLabel = localizedLabel;
                        // The address is appended after every field is set.
                        postalAddresses.add(address);
                    }
                    // The cursor is closed before the list is attached.
                    postalCursor.close();
                    //set postal address to main contact object
                    contact.postalAddresses = postalAddresses;
                }

                /*************************************************
                 * 7. set social profile
                 *************************************************/
                String socialMimeType = ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE;
                // IM entries are stored as Data rows of the Im MIME type.
                Uri  socialDataUri = ContactsContract.Data.CONTENT_URI;
                // The indexes are 0 handle, 1 type, 2 label, 3 protocol, 4 custom protocol name
                // and 5 the Data row _ID.
                String[] socialProjection = {
                        ContactsContract.CommonDataKinds.Im.DATA,
                        ContactsContract.CommonDataKinds.Im.TYPE,
                        ContactsContract.CommonDataKinds.Im.LABEL,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL,
                        ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
                        ContactsContract.Data._ID
                };
                // "And" works like "AND" because SQL keywords are case-insensitive.
                String socialSelection = ContactsContract.Data.CONTACT_ID + "='" +
                        contactID + "' And " +
                        ContactsContract.Data.MIMETYPE + "='" + socialMimeType + "'";
                // This query returns every IM row of the contact.
                Cursor socialCursor = mContentResolver.query(socialDataUri, socialProjection,
                        socialSelection,
                        null,
                        null);
                // A null cursor leaves socialProfiles null.
                if(socialCursor == null) {
                    // This is the failed-query branch for social profiles.
                    contact.socialProfiles = null;
                }else {
                    //alloc array
                    ArrayList<SocialProfile> socialProfiles = new ArrayList<SocialProfile>();
                    //遍历游标
                    while(socialCursor.moveToNext()) {
                        // Each IM row produces one SocialProfile.
                        String socialValue = socialCursor.getString(0);
                        // The IM type integer is used both as an enum ordinal and for the label.
                        Integer socialType = socialCursor.getInt(1);
                        // The label is meaningful for the custom type.
                        String socialLabel = socialCursor.getString(2);
                        // The protocol integer is read with getInt, so a null column reads as 0.
                        Integer imProtocol = socialCursor.getInt(3);
                        // The custom protocol name matters only when the protocol is custom.
                        String customProtocol = socialCursor.getString(4);
                        //alloc social proflie object
                        Integer socialProfileId = socialCursor.getInt(5);
                        // The profile is keyed by the Data row _ID.
                        SocialProfile socialProfile = new SocialProfile(socialProfileId);
                        //fill data
                        socialProfile.value = socialValue;
                        // The raw label is kept next to the localized one.
                        socialProfile.label = socialLabel;
                        socialProfile.type = SocialProfile.SocialProfileType.
                                values()[socialType.intValue()];
                        // The type label is localized through Im.getTypeLabel with the stored
                        // context's resources.
                        socialProfile.localizedLabel = ContactsContract.CommonDataKinds.Im.getTypeLabel(mContext.getResources(),
                                socialType,
                                socialLabel).toString();
                        //the protocol enum starts with the custom protocol (-1),
                        //so the stored protocol value is shifted by one
                        socialProfile.setSocialProtocol(SocialProfile.SocialProfileProtocol.
                                values()[imProtocol.intValue() + 1]);
                        // getProtocolLabel gives the built-in protocol name for the stored value.
                        // For a custom protocol it uses the customProtocol text read above.
                        socialProfile.localizedProtocol = ContactsContract.CommonDataKinds.Im.getProtocolLabel(mContext.getResources(),
                                imProtocol,
                                customProtocol).toString();
                        // The profile is appended once fully filled.
                        socialProfiles.add(socialProfile);
                    }
                    // The cursor is closed after all rows are read.
                    socialCursor.close();
                    // The list is set even when empty.
                    contact.socialProfiles = socialProfiles;
                }

                /*****************************************************
                 * 8. set website
                 *****************************************************/
                Uri websiteDataUri = ContactsContract.Data.CONTENT_URI;
                // Website rows are selected by their MIME type in the Data table.
                String websiteMimeType = ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE;
                // Index 0 is the URL and index 1 is the Data row _ID.
                String websiteProjection[] = {
                        ContactsContract.CommonDataKinds.Website.URL,
                        ContactsContract.Data._ID
                };
                // This selection holds only website rows of this contact.
                String websiteselection = ContactsContract.Data.CONTACT_ID + "='" +
                        contactID + "' And " +
                        ContactsContract.Data.MIMETYPE + "='" +
                        websiteMimeType + "'";
                // All website rows of the contact are returned.
                Cursor websiteCursor = mContentResolver.query(websiteDataUri, websiteProjection,
                        websiteselection,
                        null,
                        null);
                // A null cursor leaves webSites null.
                if(websiteCursor == null) {
                    // This is the failed-query branch for websites.
                    contact.webSites = null;
                }else {
                    // The list stays empty if the contact has no websites.
                    ArrayList<WebSite> webSites = new ArrayList<WebSite>();
                    // Every website row is kept.
                    while (websiteCursor.moveToNext()) {
                        // The URL is stored as read.
                        String webURL = websiteCursor.getString(0);
                        //alloc web object
                        Integer webId = websiteCursor.getInt(1);
                        // Each WebSite carries its Data row _ID.
                        WebSite webSite = new WebSite(webId);
                        //fill web site data
                        webSite.url = webURL;
                        // Each site is appended in provider order.
                        webSites.add(webSite);
                    }
                    //close cursor and fill data to contact object
                    websiteCursor.close();
                    // The list is attached after the cursor is closed.
                    contact.webSites = webSites;
                }

                /**********************************************************
                 * 9. set note
                 *********************************************************/
                Uri noteDataUri = ContactsContract.Data.CONTENT_URI;
                // The note is stored as a Data row of the Note MIME type.
                String noteMimetype = ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE;
                // Index 0 is the note text and index 1 is the Data row _ID.
                String noteProjection[] = {
                        ContactsContract.CommonDataKinds.Note.NOTE,
                        ContactsContract.Data._ID
                };
                // This selection holds only note rows of this contact.
                String noteSelection =  ContactsContract.Data.CONTACT_ID + "='" +
                        contactID + "' And " +
                        ContactsContract.Data.MIMETYPE + "='" +
                        noteMimetype + "'";
                // At most the first row of this result is used.
                Cursor noteCursor = mContentResolver.query(noteDataUri, noteProjection,
                        noteSelection,
                        null,
                        null);
                // A null cursor leaves the note null.
                if(noteCursor == null) {
                    // This is the failed-query branch for the note.
                    contact.note = null;
                }else {
                    Note note = null;  //有这个空间可以控制赋值时机
                    // Only the first note row is read.
                    if(noteCursor.moveToFirst()) {
                        //get note
                        String noteString = noteCursor.getString(0);
                        //alloc note object
                        Integer noteID = noteCursor.getInt(1);
                        // The Note is keyed by its Data row _ID.
                        note = new Note(noteID);
                        //set note property
                        note.note = noteString;
                    }
                    //close cursor and fill data
                    noteCursor.close();
                    // The contact gets either the first note or null.
                    contact.note = note;
                }
                //fill contact object to array list.
                contacts.add(contact);
            }
            //close cursor
            idCursor.close();
            //return contact object array
            return contacts;
        }
    }

    /**
     * Insert the array of contacts into contact DB
     * @param contacts contacts will be added
     * @return return added contact's records URI, otherwise null
     */
    public ArrayList<Uri> insertContact(ArrayList<Contact> contacts) {
        //check prarms
        if(contacts == null || contacts.size() <= 0) {
            // A null or empty list returns null. Otherwise the method returns a list, which may be
            // empty if nothing was inserted.
            return null;
        }
        //alloc URI list
        ArrayList<Uri> resultURIList = new ArrayList<>();
        //insert contact one by one
        for (Contact contact : contacts) {
            // Only contacts whose id is still NEW_CONTACT_ID are inserted. Contacts that already
            // have an id are skipped without notice.
            if(contact.getID() != Contact.NEW_CONTACT_ID) {
                continue;
            }
            //create transaction operation array
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            //set account info for contact record
            operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .build());
            //set contact name to my contact record
            ContentProviderOperation nameInsertOperation = null;
            // A name row is written only if at least one of the given, middle or family name is
            // non-null. The display name is never written here.
            if(contact.name != null && !(contact.name.givenName == null
                    && contact.name.middleName == null && contact.name.familyName == null)) {
                // This MIME type tells the provider to store the row as a structured name.
                String mimeType = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
                //create value store
                ContentValues nameContentValues = new ContentValues();
                // MIMETYPE goes into the values so the Data row is typed as a name.
                nameContentValues.put(ContactsContract.Data.MIMETYPE , mimeType);
                //set property of Name
                if(contact.name.givenName != null) {
                    // Null parts are left out of the values instead of being stored as null.
                    nameContentValues.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME
                            , contact.name.givenName);
                }
                // The middle name is optional.
                if(contact.name.middleName != null) {
                    nameContentValues.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME
                            , contact.name.middleName);
                }
                // The family name is optional.
                if(contact.name.familyName != null) {
                    nameContentValues.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME
                            , contact.name.familyName);
                }
                //create insertOpertaion instance
                nameInsertOperation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValues(nameContentValues) //set raw data content values
                        .build();
            }
            //add name insert operation to operation array
            if(nameInsertOperation != null) {
                // The name operation follows the raw-contact insert at index 0. Its RAW_CONTACT_ID
                // back-reference to index 0 resolves to the new raw contact's id.
                operations.add(nameInsertOperation);
            }

            //set photo to my contact record
            ContentProviderOperation photoOperation = null;
            // A photo row is added only when thumbnail bytes exist; the photo's uri field is not
            // used on insert.
            if(contact.photo != null && contact.photo.thumbnail != null) {
                // The thumbnail bytes go into the PHOTO column of a photo-typed Data row linked to
                // result 0.
                photoOperation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, contact.photo.thumbnail)
                        .build();
            }
            //add photo operation
            if(photoOperation != null) {
                // The photo operation is optional in the batch.
                operations.add(photoOperation);
            }

            //set organization to contact raw record
            Organization organization = contact.organization;
            // This stays null unless the organization has content.
            ContentProviderOperation organizaitonOperation = null;
            // A null organization adds no row.
            if(organization != null) {
                // Organization.isEmpty decides whether any row is written.
                if(!organization.isEmpty()) {
                    // The row is typed as an organization.
                    String mimeType = ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE;
                    ContentValues values = new ContentValues();
                    // MIMETYPE is set before the optional columns.
                    values.put(ContactsContract.Data.MIMETYPE,mimeType);
                    //set property
                    if(organization.organizationName != null) {
                        // Only non-null organization parts are put.
                        values.put(ContactsContract.CommonDataKinds.Organization.COMPANY,
                                organization.organizationName);
                    }
                    if(organization.department != null) {
                        // DEPARTMENT is written when present.
                        values.put(ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                                organization.department);
                    }
                    if(organization.jobTitle != null) {
                        // The job title is written into TITLE.
                        values.put(ContactsContract.CommonDataKinds.Organization.TITLE,
                                organization.jobTitle);
                    }
                    //alloc instance of content provider operation
                    organizaitonOperation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValues(values)
                            .build();
                }
            }
            // The organization row is appended after the name and photo rows.
            if(organizaitonOperation != null) {
                // This adds at most one organization row per contact.
                operations.add(organizaitonOperation);
            }

            //set phone number  (Support Mult Phone Number)
            ArrayList<PhoneNumber> phoneNumbers = contact.phoneNumbers;
            // This stays null when the contact has no phones.
            ArrayList<ContentProviderOperation> phoneInsertOperationArray = null;
            // A null or empty phone list adds no rows.
            if(phoneNumbers != null && phoneNumbers.size() > 0) {
                //statement phone number insert operation array
                phoneInsertOperationArray = new ArrayList<>();
                // Each non-null entry becomes its own Data insert.
                for (PhoneNumber phoneNumber : phoneNumbers) {
                    ContentProviderOperation phoneOperation = null;
                    // Null entries in the list are skipped.
                    if(phoneNumber != null) {
                        // The row is typed as a phone.
                        String mimeType = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
                        // A fresh ContentValues is used for each number.
                        ContentValues values = new ContentValues();
                        // MIMETYPE is set first.
                        values.put(ContactsContract.Data.MIMETYPE,mimeType);
                        //phone type要特别注意
                        if(phoneNumber.type == null) {
                            // A missing type defaults to TYPE_MAIN. The default is written back
                            // into the caller's PhoneNumber object.
                            phoneNumber.type = PhoneNumber.PhoneNumberType.TYPE_MAIN;
                        }
                        // The enum ordinal is stored as the provider TYPE. This mirrors the search
                        // path, which turns TYPE back into the enum by ordinal.
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                                phoneNumber.type.ordinal());
                        //when phone type value with the custom ,label必须被设置
                        if(phoneNumber.type == PhoneNumber.PhoneNumberType.TYPE_CUSTOM) {
                            //check localized label
                            if(phoneNumber.localizedLabel != null) {
                                //type 会决定什么样的label会被显示
                                values.put(ContactsContract.CommonDataKinds.Phone.LABEL,
                                        phoneNumber.localizedLabel);
                            }
                        }
                        //set property
                        if(phoneNumber.value != null) {
                            // NUMBER is put only when present, so a PhoneNumber with a null value
                            // still produces a row without a number.
                            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER,
                                    phoneNumber.value);
                        }
                        //set phone number label property
                        if(phoneNumber.label != null) {
                            // LABEL is written after localizedLabel. For example, a custom number
                            // with localizedLabel "Car" and label "Work car" ends up stored with
                            // LABEL "Work car".
                            values.put(ContactsContract.CommonDataKinds.Phone.LABEL,
                                    phoneNumber.label);
                        }

                        //alloc instance of content provider operation
                        phoneOperation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValues(values)
                                .build();
                    }
                    // The operation is null only for null list entries.
                    if(phoneOperation != null) {
                        // The phone operations are collected first and appended to the batch
                        // together.
                        phoneInsertOperationArray.add(phoneOperation);
                    }
                }
            }
            if(phoneInsertOperationArray != null && phoneInsertOperationArray.size() > 0) {
                // The phone rows follow the organization row in the batch.
                operations.addAll(phoneInsertOperationArray);
            }


            //set email address
            ArrayList<EmailAddress> emailAddresses = contact.emailAddresses;
            // This stays null when there are no emails.
            ArrayList<ContentProviderOperation> emailOperationArray = null;
            // A null or empty email list adds nothing.
            if(emailAddresses != null && emailAddresses.size() > 0) {
                // Each email gets its own insert.
                emailOperationArray = new ArrayList<>();
                // The entries are walked in list order.
                for (EmailAddress email : emailAddresses) {
                    // This stays null for null entries.
                    ContentProviderOperation emailInsertOperation = null;
                    // Null entries are skipped.
                    if(email != null) {
                        // The row is typed as an email.
                        String mimeType = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
                        // A fresh ContentValues is used for each email.
                        ContentValues values = new ContentValues();
                        // MIMETYPE is set first.
                        values.put(ContactsContract.Data.MIMETYPE,mimeType);
                        //email type要特别注意
                        if(email.type == null) {
                            //default value
                            email.type = EmailAddress.EmailType.TYPE_HOME;
                        }
                        //set type
                        values.put(ContactsContract.CommonDataKinds.Email.TYPE,
                                email.type.ordinal());
                        //when email type value with the custom ,label必须被设置
                        if(email.type == EmailAddress.EmailType.TYPE_CUSTOM) {
                            //check localized label
                            if(email.localizedLabel != null) {
                                //type 会决定什么样的label会被显示
                                values.put(ContactsContract.CommonDataKinds.Email.LABEL,
                                        email.localizedLabel);
                            }
                        }
                        //set property
                        if(email.value != null) {
                            // The address goes into Email.DATA, the same column the search reads
                            // back as index 0.
                            values.put(ContactsContract.CommonDataKinds.Email.DATA, email.value);
                        }
                        //set email label
                        if(email.label != null) {
                            // As with phones, a non-null label overwrites any LABEL set from
                            // localizedLabel for the custom type.
                            values.put(ContactsContract.CommonDataKinds.Email.LABEL, email.label);
                        }
                        //alloc instance of content provider operation
                        emailInsertOperation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValues(values)
                                .build();
                    }
                    // Only built operations are kept.
                    if(emailInsertOperation != null) {
                        // Each operation is collected for a single addAll.
                        emailOperationArray.add(emailInsertOperation);
                    }
                }
            }
            if(emailOperationArray != null && emailOperationArray.size() > 0) {
                // The email rows follow the phone rows.
                operations.addAll(emailOperationArray);
            }

            //set postal address Instance array (support mult address)
            ArrayList<PostalAddress> postalAddresses = contact.postalAddresses;
            // This stays null when there are no addresses.
            ArrayList<ContentProviderOperation> postalAddressInsertOperationArray = null;
            // A null or empty address list adds nothing.
            if(postalAddresses != null && postalAddresses.size() > 0) {
                // Each address that is not empty gets one insert.
                postalAddressInsertOperationArray = new ArrayList<>();
                for (PostalAddress postalAddress:
                     postalAddresses) {
                    // This stays null for addresses treated as empty.
                    ContentProviderOperation postalInsertOperation = null;
                    // Addresses that PostalAddress.isEmpty reports as empty are skipped.
                    if(!postalAddress.isEmpty()) {
                        //#. set address property
                        String mimeType = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
                        // A fresh ContentValues is used for each address.
                        ContentValues values = new ContentValues();
                        // MIMETYPE is set first.
                        values.put(ContactsContract.Data.MIMETYPE,mimeType);
                        //postal type要特别注意
                        if(postalAddress.type == null) {
                            //default value
                            postalAddress.type = PostalAddress.AddressType.TYPE_HOME;
                        }
                        //set type
                        values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                postalAddress.type.ordinal());
                        //when postal type value with the custom ,label必须被设置
                        if(postalAddress.type == PostalAddress.AddressType.TYPE_CUSTOM) {
                            //check localized label
                            if(postalAddress.localizedLabel != null) {
                                //type 会决定什么样的label会被显示
                                values.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
                                        postalAddress.localizedLabel);
                            }
                        }
                        //set country
                        if(postalAddress.country != null) {
                            // Each address part is put only when non-null.
                            values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                                    postalAddress.country);
                        }
                        //set state
                        if(postalAddress.state != null) {
                            // The state field is written into REGION, matching the search path.
                            values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                                    postalAddress.state);
                        }
                        //set city
                        if(postalAddress.city != null) {
                            // CITY is written when present.
                            values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                                    postalAddress.city);
                        }
                        //set street
                        if(postalAddress.street != null) {
                            // STREET is written when present.
                            values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                                    postalAddress.street);
                        }
                        //set postal code
                        if(postalAddress.postalCode != null) {
                            // POSTCODE is written when present.
                            values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                                    postalAddress.postalCode);
                        }
                        //alloc instance of content provider operation
                        postalInsertOperation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValues(values)
                                .build();

                        //add operation to postal address insert operation array
                        postalAddressInsertOperationArray.add(postalInsertOperation);
                    }
                }
            }
            if(postalAddressInsertOperationArray != null && postalAddressInsertOperationArray.size() > 0) {
                // The address rows follow the email rows.
                operations.addAll(postalAddressInsertOperationArray);
            }


            //set social profile (support mult social profile)
            ArrayList<SocialProfile> socialProfiles = contact.socialProfiles;
            // This stays null when there are no profiles.
            ArrayList<ContentProviderOperation> socialProfileInsertOperationArray = null;
            // A null or empty profile list adds nothing.
            if(socialProfiles != null && socialProfiles.size() > 0) {
                // Each profile with a value gets an insert.
                socialProfileInsertOperationArray = new ArrayList<>();
                for (SocialProfile socialProfile:
                     socialProfiles) {
                    // This stays null for profiles without a value.
                    ContentProviderOperation socialProfileInsertOperation = null;
                    // A profile with a null value is skipped entirely.
                    if(socialProfile.value != null) {
                        // The row is typed as an IM entry.
                        String mimeType = ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE;
                        // A fresh ContentValues is used for each profile.
                        ContentValues values = new ContentValues();
                        // MIMETYPE is set first.
                        values.put(ContactsContract.Data.MIMETYPE,mimeType);
                        //set social profile value
                        values.put(ContactsContract.CommonDataKinds.Im.DATA, socialProfile.value);
                        //set social profile type
                        if(socialProfile.type == null) {
                            // A missing type defaults to TYPE_HOME and is written back into the
                            // caller's profile.
                            socialProfile.type = SocialProfile.SocialProfileType.TYPE_HOME;
                        }
                        // The enum ordinal is stored as the IM TYPE.
                        values.put(ContactsContract.CommonDataKinds.Im.TYPE, socialProfile.type.ordinal());
                        //when social profile type value with the custom , label必须被设置
                        if(socialProfile.type == SocialProfile.SocialProfileType.TYPE_CUSTOM) {
                            // For a custom type, localizedLabel becomes the LABEL. Unlike phones
                            // and emails, no separate label field is written here.
                            if(socialProfile.localizedLabel != null) {
                                values.put(ContactsContract.CommonDataKinds.Im.LABEL, socialProfile.localizedLabel);
                            }
                        }
                        //set social profile protocol type
                        int imProtocol = socialProfile.getImProtocol();
                        // The protocol integer comes from getImProtocol. On read, the search path
                        // stores the protocol by shifting it one place into the enum.
                        values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, imProtocol);
                        // A custom protocol needs its name written into CUSTOM_PROTOCOL.
                        if(imProtocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM) {
                            //a custom protocol needs its own protocol name
                            if(socialProfile.localizedProtocol != null) {
                                // localizedProtocol supplies the custom protocol name.
                                values.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, socialProfile.localizedProtocol);
                            }
                        }

                        //alloc instance of content provider operation
                        socialProfileInsertOperation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValues(values)
                                .build();
                        //add operation to social profile insert operation array
                        socialProfileInsertOperationArray.add(socialProfileInsertOperation);
                    }
                }
            }
            if(socialProfileInsertOperationArray != null && socialProfileInsertOperationArray.size() > 0) {
                // The IM rows follow the address rows.
                operations.addAll(socialProfileInsertOperationArray);
            }

            //set web site(support mult URI)
            ArrayList<WebSite> webSites = contact.webSites;
            // This stays null when there are no websites.
            ArrayList<ContentProviderOperation> webSiteInsertOperationArray = null;
            // A null or empty website list adds nothing.
            if(webSites != null && webSites.size() > 0) {
                // Each site with a URL gets an insert.
                webSiteInsertOperationArray = new ArrayList<>();
                // The sites are walked in list order.
                for (WebSite webSite : webSites) {
                    // This stays null for sites without a URL.
                    ContentProviderOperation webSiteInsertOperation = null;
                    // Sites with a null URL are skipped.
                    if(webSite.url != null) {
                        // The row is typed as a website.
                        String mimeType = ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE;
                        // A fresh ContentValues is used for each site.
                        ContentValues values = new ContentValues();
                        // MIMETYPE is set first.
                        values.put(ContactsContract.Data.MIMETYPE,mimeType);
                        // Only the URL is written; no website type or label is set.
                        values.put(ContactsContract.CommonDataKinds.Website.URL,webSite.url);
                        //alloc instance of content provider operation
                        webSiteInsertOperation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValues(values)
                                .build();
                        //add operation to web site insert operation array
                        webSiteInsertOperationArray.add(webSiteInsertOperation);
                    }
                }
            }
            if(webSiteInsertOperationArray != null && webSiteInsertOperationArray.size() > 0) {
                // The website rows follow the IM rows.
                operations.addAll(webSiteInsertOperationArray);
            }

            //set note
            com.dalviria.zaltavan.rautils.contactkit.element.Note note = contact.note;
            // This stays null unless the note has text.
            ContentProviderOperation noteInsertOperation = null;
            // A note is written only when both the Note object and its text are non-null.
            if(note != null && note.note != null) {
                // The row is typed as a note.
                String mimeType = ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE;
                // A fresh ContentValues holds the note row.
                ContentValues values = new ContentValues();
                // MIMETYPE is set first.
                values.put(ContactsContract.Data.MIMETYPE,mimeType);
                // The note text is the only column written.
                values.put(ContactsContract.CommonDataKinds.Note.NOTE,note.note);
                //alloc instance of content provider operation
                noteInsertOperation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValues(values)
                        .build();
            }
            // The note operation is optional.
            if(noteInsertOperation != null) {
                // The note is the last operation of this contact's batch.
                operations.add(noteInsertOperation);
            }


            //transaction commit
            try {
                // Each contact is sent as its own batch, so an exception for one contact does not
                // stop the loop for the rest. The results come back in operation order.
                ContentProviderResult[] results = mContentResolver.applyBatch(
                        ContactsContract.AUTHORITY, operations);
                //获取添加后的数据 URI
               for (ContentProviderResult result:
                    results) {
                   // Only the raw-contact URI is kept, picked by its path text. Data row URIs from
                   // the same batch are dropped.
                   if(result.uri.toString().contains("raw_contacts")) {
                       // A URI already in the list is not added twice.
                       if(!resultURIList.contains(result.uri)) {
                           resultURIList.add(result.uri);
                       }
                   }
                   result.uri.toString();
               }
            } catch (Exception e) {
                // The exception is printed and not rethrown, so that contact adds no URI and the
                // caller gets no other sign of the failure.
                e.printStackTrace();
            }
        }
        //operation finish , return URI
        return resultURIList;
    }

    /**
     * Delete the array of contacts from contact DB
     *
     * @param contacts contacts will be deleted
     *
     */
    public void deleteContact(ArrayList<Contact> contacts) {
        //check params legal
        if (contacts == null || contacts.size() <= 0) {
            // A null or empty list does nothing.
            return;
        }
        //create operation array
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        //enumator to enumerate the contacts in the array
        for (Contact contact : contacts) {
            //get contact ID
            Integer contactID = contact.getID();
            //check id legal
            if (contactID == Contact.NEW_CONTACT_ID) {
                // Contacts that were never saved have no rows to delete and are skipped.
                continue;
            }
            //创建两次删除 , 因为是基于2条记录之间的外键选择语句 raw contact   data
            operations.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                    .withSelection(ContactsContract.RawContacts.CONTACT_ID + "=" +
                            contactID, null)
                    .build());
            // Two deletes are queued per contact, first the raw contacts and then the Data rows,
            // both matched by the aggregate CONTACT_ID without quotes.
            operations.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.CONTACT_ID + "=" +
                            contactID, null)
                    .build());
        }
        //begin transaction
        try {
            // All contacts share one batch, so the deletes for the whole list are sent in a single
            // applyBatch call, which is made even when every contact was skipped.
            mContentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (Exception e) {
            // A failure is printed and swallowed, and the method returns normally.
            e.printStackTrace();
        }
    }
}
