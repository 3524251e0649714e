/*
 * Lets the address and port of each backend server type be overridden and stored in the private
 * "dev_transport_persistent" preferences file. A lookup first reads the stored override, keyed by
 * the enum name plus a suffix. When nothing is stored, it falls back to a built-in default. Writes
 * commit synchronously.
 */
package org.fendarel.startfx.forex.club.trading.data;

import android.content.Context;
import android.content.SharedPreferences;

public class TransportPreferences {

    public enum ServerType {
        DEALER, REAL, REALTIME, NEWS, HISTORY, FX_BANK_PAYMENT_SETTINGS, FX_BANK_ACCOUNT_OPENING
    }

    private SharedPreferences mPreferences;

    public static TransportPreferences get(Context context) {
        return new TransportPreferences(context.getApplicationContext(), "dev_transport_persistent");
    }

    private TransportPreferences(Context context, String preferencesName) {
        mPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    public ServerType[] getServerTypes() {
        // Returns every enum constant in declaration order, as a new array on each call.
        return ServerType.values();
    }

    public String getAddress(ServerType serverType) {
        // The key is the enum name plus "_address", for example "NEWS_address"; a missing key
        // reads as null and so yields the default.
        String result = mPreferences.getString(serverType.toString() + "_address", null);
        return result == null ? getDefaultAddress(serverType) : result;
    }

    public int getPort(ServerType serverType) {
        // -1 is the marker for an unset port, so saving -1 through setPort brings the default
        // back.
        int result = mPreferences.getInt(serverType.toString() + "_port", -1);
        return result == -1 ? getDefaultPort(serverType) : result;
    }

    private String getDefaultAddress(ServerType serverType) {

        switch (serverType) {
            case DEALER:
                return "dealing.example";
            case REAL:
                return "dealing.example";
            case REALTIME:
                return "realtime.example";
            case NEWS:
                return "news.example";
            case HISTORY:
                return "history.example";
			case FX_BANK_PAYMENT_SETTINGS:
                return "https://secure.example/rest/terminal";
			case FX_BANK_ACCOUNT_OPENING:
				return "https://secure.example/rest/clients";
            // Every current constant has a case, so this throw is reached only for a constant
            // added without one.
            default:
                throw new RuntimeException("unknown server type");
        }

    }

    private int getDefaultPort(ServerType serverType) {

        // Most types keep 443; the two bank types, whose default addresses are full https URLs,
        // get 0 instead.
        int port = 443;
        switch (serverType) {
            case DEALER:
                break;
            case REAL:
                break;
            case REALTIME:
                break;
            case NEWS:
                break;
            case HISTORY:
                break;
			case FX_BANK_PAYMENT_SETTINGS:
				port = 0;
				break;
			case FX_BANK_ACCOUNT_OPENING:
				port = 0;
				break;
            default:
                throw new RuntimeException("unknown server type");
        }
        return port;

    }

    public void setAddress(ServerType serverType, String address) {
        mPreferences.edit().putString(serverType.toString() + "_address", address).commit();
    }

    public void setPort(ServerType serverType, int port) {
        mPreferences.edit().putInt(serverType.toString() + "_port", port).commit();
    }

}
