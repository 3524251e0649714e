/*
 * Lists five trader skill levels in ordinal order, LEVEL1 through LEVEL5.
 */
package org.fendarel.startfx.forex.club.trading.model.dealing;

public enum TRADER_SKILL_LEVEL {
    LEVEL1, LEVEL2, LEVEL3, LEVEL4, LEVEL5
}
