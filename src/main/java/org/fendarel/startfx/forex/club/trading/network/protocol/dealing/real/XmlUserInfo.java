/*
 * Reads the account summary packet with a default Persister. Deposit, login, bank id, account
 * type, temporary and withdraw markers, margin call and stop-out levels and a lot limit all come
 * from optional attributes of the P root. The constants give the account type and bank id codes
 * for comparing against the parsed values.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.dealing.real;

import org.fendarel.startfx.forex.club.trading.model.dealing.UserInfoDL;
import org.fendarel.startfx.forex.club.trading.network.protocol.dealing.base.BaseXMLPacket;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root(name = "P", strict = false)
public class XmlUserInfo extends BaseXMLPacket {

    /**
     * Each FCFC type code is its BVI counterpart plus 20: real is 0 and 20, virtual 1 and 21,
     * contest 2 and 22, prize 3 and 23.
     */
    public static final int TYPE_ACCOUNT_BVI_REAL = 0;
    public static final int TYPE_ACCOUNT_BVI_VIRTUAL = 1;
    public static final int TYPE_ACCOUNT_BVI_CONTEST = 2;
    public static final int TYPE_ACCOUNT_BVI_PRIZE = 3;
    public static final int TYPE_ACCOUNT_FCFC_REAL = 20;
    public static final int TYPE_ACCOUNT_FCFC_VIRTUAL = 21;
    public static final int TYPE_ACCOUNT_FCFC_CONTEST = 22;
    public static final int TYPE_ACCOUNT_FCFC_PRIZE = 23;

    /**
     * bankId is parsed as a String, so comparing it to these int codes needs an explicit
     * conversion.
     */
    public static final int BANK_ID_BVI = 14;
    public static final int BANK_ID_FCFC = 19;

    @Attribute(name = "Deposit", required = false)
    public double deposit;

    @Attribute(name = "LoginName", required = false)
    public String login;

    @Attribute(name = "BankId", required = false)
    public String bankId;

    /**
     * The Virtuall attribute is stored as an int, the same form the TYPE_ACCOUNT_ codes use.
     */
    @Attribute(name = "Virtuall", required = false)
    public int typeAccount;

    @Attribute(name = "IsTemporary", required = false)
    public String isTemporary;

    @Attribute(name = "NoWithdraw", required = false)
    public String noWithdraw;

    @Attribute(name = "MarginCallLevel", required = false)
    public double marginCallLevel;

    /**
     * Kept as text, unlike the numeric marginCallLevel, so callers must convert it themselves.
     */
    @Attribute(name = "StopOutLevel", required = false)
    public String stopOutLevel;
    @Root(name = "P", strict = false)
    public UserInfoDL userInfo;
    @Attribute(name = "MaxLotUSD", required = false)
    public long maxLotUSD;


    public static XmlUserInfo parseFrom(String xml) throws Exception {
        Serializer serializer = new Persister();
        return serializer.read(XmlUserInfo.class, xml);
    }

    @Override
    public String toString() {
        return "XmlUserInfo{" +
                "deposit=" + deposit +
                ", login='" + login + '\'' +
                ", bankId='" + bankId + '\'' +
                ", typeAccount=" + typeAccount +
                ", isTemporary='" + isTemporary + '\'' +
                ", noWithdraw='" + noWithdraw + '\'' +
                ", marginCallLevel='" + marginCallLevel + '\'' +
                ", stopOutLevel='" + stopOutLevel + '\'' +
                ", userInfo=" + userInfo +
                ", maxLotUSD=" + maxLotUSD +
                '}';
    }
}
