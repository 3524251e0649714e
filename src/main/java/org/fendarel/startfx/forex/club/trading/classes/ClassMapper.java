/*
 * Two-way lookup between codes and classes. Looking up an unknown key returns null.
 */
package org.fendarel.startfx.forex.club.trading.classes;

import java.util.HashMap;
import java.util.Map;

public class ClassMapper<K, V> {

    private Map<K, Class<? extends V>> mCodeToClassMap = new HashMap<>();
    private Map<Class<? extends V>, K> mClassToCodeMap = new HashMap<>();

    /**
     * Mapping a code again replaces its class, but the earlier class still maps back to that code.
     */
    public void addMapping(K code, Class<? extends V> clazz) {
        mCodeToClassMap.put(code, clazz);
        mClassToCodeMap.put(clazz, code);
    }

    public Class<? extends V> getClass(K code) {
        return mCodeToClassMap.get(code);
    }

    public K getCode(Class clazz) {
        return mClassToCodeMap.get(clazz);
    }

}
