package com.ralnotor.troposphere.tabersstore.billing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Checks the signatures of store purchases. */
public final class Security {
    private Security() {
    }

    /**
     * Whether signature (Base64) is an RSA SHA1withRSA signature of signedData (the purchase's JSON)
     * by the Base64 X.509 public key; false for anything that doesn't decode or verify.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (base64PublicKey == null || signedData == null || signature == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey))));
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
