/*
 * Holds a user's account details, with the tariff type, tariff name and skill level as enums.
 */
package org.fendarel.startfx.forex.club.trading.model.dealing;

public class UserInfoDL {
    public enum TariffName {
        TARIFF_UNKNOWN,
        TARIFF_MICRO,
        TARIFF_SILVER,
        TARIFF_GOLD,
        TARIFF_PLATINUM,
        TARIFF_DIAMOND,
        TARIFF_EXCLUSIVE
    }
    public enum TariffType {
        TARIFF_UNKNOWN,
        TARIFF_DEMO,
        TARIFF_REAL
    }

    public int userId;

    public String login;

    public double deposit;

    public TariffType tariffType;

    public TariffName tariffName;

    public String tariffNameLabel;

    public TRADER_SKILL_LEVEL skillLevel;

    /**
     * Identity rests on login alone, so login must be non-null. Two objects with the same login
     * but different userId or deposit are equal, and hashCode reads the same field to stay
     * consistent.
     */
    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o instanceof UserInfoDL) {
            UserInfoDL other = (UserInfoDL) o;
            equals = login.equals(other.login);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return login.hashCode();
    }
}
