package ru.lordetro.android.squadtube.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Signature verification of purchase data.
 */
class Security {
    private static final String TAG = "IABUtil/Security";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    /**
     * Must be a Base64-encoded X.509 RSA public key. generatePublicKey turns anything else into an
     * IOException, and verifyPurchase reports that as false.
     */
    private static final String BASE_64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnZBOkzCg9u0nkXmsEpwHWZxcCjqx/qIpHB/8mJsftmT48W7rZBeFA9LbeB9R9k/QV78UlATl7hVKdv5NGm9YHxUJpknYsRG+DZJPtolTKmsN4/GgRWIVgaOlbwoVQe0YOcblX2lAYqmgKlfkS/+NNy8caCN030uMj5s9oMK/ll27+FqBpB4ZPTLH84oQAyP5Npq9eOoetEZ/gdCgfMWNWONGIv+qu7PipPtacjF6mnOnLLOF8U3oBPPmuOnVyLCVv6/2NLuM1uDUlOVjPU47L2q64W9vO08xYY/8xJBiVq69kXsrDyYfuhvbUQB1UCDSbpJn8sw85cZHJp4jL/e50wIDAQAB";

    /**
     * Verifies that the data was signed with the given signature.
     * @param signedData the signed data
     * @param signature the signature of the signed data
     * @return true if the signature is valid
     */
    public static boolean verifyPurchase(String signedData, String signature) {
        // A null or empty value fails here without touching the crypto classes, because
        // TextUtils.isEmpty treats null as empty.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(BASE_64_ENCODED_PUBLIC_KEY) ||
                TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        try {
            PublicKey key = generatePublicKey(BASE_64_ENCODED_PUBLIC_KEY);
            // Only a key that parses reaches verify. A malformed key is logged and reported as an
            // unverified purchase instead of being thrown.
            return verify(key, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Error generating PublicKey from encoded key: " + e.getMessage());
            return false;
        }
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IOException if the key specification is invalid
     */
    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is a platform fault, not bad purchase data, so it escapes
            // unchecked instead of returning false.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            Log.w(TAG, msg);
            throw new IOException(msg);
        }
    }

    /**
     * Verifies that the signature matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey public key
     * @param signedData signed data
     * @param signature Base64-encoded signature
     * @return true if the data and signature match
     */
    private static Boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            // Bad Base64 in the signature counts as an invalid signature, not an error.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Base64 decoding failed.");
            return false;
        }
        try {
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            // The bytes come from the platform default charset. The signature matches only if they
            // equal the bytes that were signed.
            signatureAlgorithm.update(signedData.getBytes());
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Log.w(TAG, "Signature verification failed...");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e(TAG, "Signature exception.");
        }
        // Key and signature exceptions fall through to here, so every failure except a missing
        // algorithm yields false.
        return false;
    }
}
