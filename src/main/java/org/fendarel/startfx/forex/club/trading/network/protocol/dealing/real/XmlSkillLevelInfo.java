/*
 * Reads three integer skill attributes from a P root with a fresh Persister, logging the raw
 * packet first; absent attributes stay zero.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real;

import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BaseXMLPacket;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root(name = "P", strict = false)
public class XmlSkillLevelInfo extends BaseXMLPacket {

    @Attribute(name = "SkillLevel", required = false)
    public int skillLevel;
    @Attribute(name = "OfferSkillLevel", required = false)
    public int offerSkillLevel;
    /**
     * IsStudy arrives as an int, not a Boolean.
     */
    @Attribute(name = "IsStudy", required = false)
    public int isStudy;

    public static XmlSkillLevelInfo parseFrom(String xml) throws Exception {

        // The full packet text goes to FLog.d with an empty tag before parsing, so it is logged
        // even when the read then throws.
        FLog.d("", "xml String: " + xml);
        Serializer serializer = new Persister();
        return serializer.read(XmlSkillLevelInfo.class, xml);
    }

    @Override
    public String toString() {
        return "XmlSkillLevelInfo{" +
                "isStudy=" + isStudy +
                ", offerSkillLevel=" + offerSkillLevel +
                ", skillLevel=" + skillLevel +
                '}';
    }


}
