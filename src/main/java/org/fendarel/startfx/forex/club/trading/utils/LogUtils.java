/*
 * Builds a one-line readable description of an Android Intent for logging: its action, its
 * component, then each extra as key and value, or "no extras" when the intent carries none.
 */
package org.fendarel.startfx.forex.club.trading.utils;

import android.content.Intent;
import android.os.Bundle;

public class LogUtils {

    /**
     * @return Easy to read version of intent.
     */
    public static String logIntent(final Intent intent) {
        // A null intent gives the text "null" instead of an exception, so callers can log it
        // directly.
        if (intent == null) {
            return "null";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Intent{");
        sb.append("action: " + intent.getAction() + ", ");
        sb.append("component: " + intent.getComponent() + ", ");
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            sb.append("extras: ");
            boolean first = true;
            for (String key : bundle.keySet()) {
                // The flag puts ", " only between entries, so two extras print as "key [a]: 1, key
                // [b]: 2".
                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }
                sb.append("key [" + key + "]: " + bundle.get(key));
            }
        } else {
            sb.append("no extras");
        }
        sb.append("}");
        return sb.toString();
    }
}
