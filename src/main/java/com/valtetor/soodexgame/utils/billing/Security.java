package com.valtetor.soodexgame.utils.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase was signed by Google Play with the app's RSA key (SHA1withRSA over the
 * purchase's original JSON). The app's public key is not in the project and none is made, so
 * every check refuses and the purchase check stays in force.
 */
public class Security {

    /**
     * @param base64PublicKey the app's X.509 public key, Base64
     * @param signedData      the purchase's original JSON
     * @param signature       the purchase's signature, Base64
     * @return true only for a signature the key verifies; false on a missing key or any failure
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // TextUtils.isEmpty covers both null and "", so either one refuses before any key is
        // parsed.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // These must be the bytes of the JSON exactly as Google Play sent it. Any reformatting
            // or re-encoding fails the signature.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
