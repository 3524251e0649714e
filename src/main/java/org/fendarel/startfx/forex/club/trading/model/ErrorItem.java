/*
 * Pairs a name with an error message; both fields are final and set once in the constructor.
 */
package org.fendarel.startfx.forex.club.trading.model;

public class ErrorItem {

    public final String mName;
    public final String mErrorMsg;

    public ErrorItem(String name, String errorMsg) {
        mName = name;
        mErrorMsg = errorMsg;
    }
}
