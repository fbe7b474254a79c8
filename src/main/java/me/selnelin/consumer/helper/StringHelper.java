/*
 * Treats null, empty and whitespace-only strings as blank.
 */
package me.selnelin.consumer.helper;

public class StringHelper {
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

}
