/*
 * Keeps a static registry from an ad key to an adapter class name, and accepts a name only if
 * Class.forName can load it, so lookups return either a loadable class name or null for an unknown
 * key.
 */
package com.drameria.ad.adapter;

import com.drameria.ad.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class AdAdapter {
    protected static Map<String, String> adMapping = new HashMap<>();

    public static boolean addAd(String key, String className) {
        try {
            Class.forName(className);
            // A repeated key replaces the earlier class name.
            adMapping.put(key, className);
            return true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Logger.d("Couldn't find " + className + " class. Make sure the project includes the adapter library for " + className + " from the extras folder");
            return false;
        }
    }

    public static String getAd(String key) {
        return adMapping.containsKey(key) ? adMapping.get(key) : null;
    }
}
