package com.dalviria.zaltavan.rautils.contactkit.element;

/**
 * One instant-messaging entry. The ordinal of SocialProfileType is the provider's Im.TYPE value;
 * SocialProfileProtocol starts with the custom protocol (-1), so its ordinal is Im.PROTOCOL + 1.
 */
public class SocialProfile extends BaseElement{
    public SocialProfileType type;
    public String label;
    public String localizedLabel;
    public String value;
    public String localizedProtocol;

    /**
     * Defaults to custom, so getImProtocol returns -1 until a protocol is set.
     */
    private SocialProfileProtocol protocol = SocialProfileProtocol.PROTOCOL_CUSTOM;

    /**
     * The order must not change. The ordinals run TYPE_CUSTOM 0 through TYPE_OTHER 3.
     */
    public enum SocialProfileType {
        TYPE_CUSTOM,
        TYPE_HOME,
        TYPE_WORK,
        TYPE_OTHER
    }

    /**
     * The order must not change. PROTOCOL_AIM (ordinal 1) gives 0 and PROTOCOL_NETMEETING (ordinal
     * 9) gives 8.
     */
    public enum SocialProfileProtocol {
        PROTOCOL_CUSTOM,
        PROTOCOL_AIM,
        PROTOCOL_MSN,
        PROTOCOL_YAHOO,
        PROTOCOL_SKYPE,
        PROTOCOL_QQ,
        PROTOCOL_GOOGLE_TALK,
        PROTOCOL_ICQ,
        PROTOCOL_JABBER,
        PROTOCOL_NETMEETING
    }

    public SocialProfile(Integer id) {
        super(id);
    }

    /**
     * A null protocol makes getImProtocol throw.
     */
    public void setSocialProtocol(SocialProfileProtocol protocol) {
        this.protocol = protocol;
    }

    /**
     * The provider's Im.PROTOCOL value, -1 for a custom protocol.
     */
    public int getImProtocol() {
        return protocol.ordinal() - 1;
    }
}
