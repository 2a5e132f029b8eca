/*
 * Plain stand-in (not rebuilt) for the code's way of hiding its own strings (resources such as the
 * PU_sku_cons* product ids hold opaque tokens). There is no working decoder: decrypt hands the
 * text back unchanged. Named in the README.
 */
package com.valtetor.library.crypt;

public class SoodexCrypt {

    /**
     * Hands the text back as given. The key is never read.
     */
    public static String decrypt(String key, String text) {
        return text;
    }
}
