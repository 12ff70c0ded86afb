/*
 * Encrypts a string with an RSA public key and returns the ciphertext as Base64 text. All three
 * methods follow the same steps: decode the key with this package's Base64, build the key through
 * KeyFactory, encrypt the text's bytes in one doFinal and Base64-encode the result. They differ
 * only in padding (OAEP with SHA-1, PKCS#1 v1.5, or none), and each returns an empty string on any
 * exception.
 */
package com.ixnotec.bc.encryption;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAToy {
    public static String rsaEncryptOAEPHavingPadding(final String plainText,
                                                     final String publicKey) {
        byte[] byteArrPubKey;
        PublicKey pubKey;
        Cipher c;
        try {
            // The key string must be Base64 of a DER-encoded X.509 SubjectPublicKeyInfo; line
            // feeds are allowed because decode strips them.
            byteArrPubKey = Base64.decode(publicKey);

            X509EncodedKeySpec specPubKey = new X509EncodedKeySpec(
                    byteArrPubKey);
            KeyFactory rsaKeyFactory = KeyFactory.getInstance("RSA");
            pubKey = rsaKeyFactory.generatePublic(specPubKey);
            // OAEP with SHA-1 and MGF1 adds random padding, so the output changes on every call,
            // and input may be at most the modulus length minus 42 bytes, which is 214 bytes for a
            // 2048-bit key.
            c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            c.init(Cipher.ENCRYPT_MODE, pubKey);
            // getBytes uses the platform default charset, and input too long for one RSA block
            // makes doFinal throw, which ends in an empty string.
            byte[] encodedBytes = c.doFinal(plainText.getBytes());
            return Base64.encode(encodedBytes);
        } catch (Exception e) {
            // Every failure, from a malformed key to oversized input, returns the same empty
            // string, so callers can't tell the causes apart.
            return "";
        }
    }

    public static String rsaEncryptHavingPadding(final String plainText,
                                                 final String publicKey) {
        byte[] byteArrPubKey;
        PublicKey pubKey;
        Cipher c;
        try {
            byteArrPubKey = Base64.decode(publicKey);

            X509EncodedKeySpec specPubKey = new X509EncodedKeySpec(
                    byteArrPubKey);
            KeyFactory rsaKeyFactory = KeyFactory.getInstance("RSA");
            pubKey = rsaKeyFactory.generatePublic(specPubKey);
            // PKCS#1 v1.5 padding limits input to the modulus length minus 11 bytes, which is 245
            // bytes for a 2048-bit key.
            c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, pubKey);
            byte[] encodedBytes = c.doFinal(plainText.getBytes());
            return Base64.encode(encodedBytes);
        } catch (Exception e) {
            return "";
        }
    }

    public static String rsaEncryptNoPadding(final String plainText,
                                             final String publicKey) {
        byte[] byteArrPubKey;
        PublicKey pubKey;
        Cipher c;
        try {
            byteArrPubKey = Base64.decode(publicKey);

            X509EncodedKeySpec specPubKey = new X509EncodedKeySpec(
                    byteArrPubKey);
            KeyFactory rsaKeyFactory = KeyFactory.getInstance("RSA");
            pubKey = rsaKeyFactory.generatePublic(specPubKey);
            // Without padding, the plaintext bytes are used directly as the number to encrypt, so
            // they must form a value smaller than the modulus.
            c = Cipher.getInstance("RSA/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, pubKey);
            byte[] encodedBytes = c.doFinal(plainText.getBytes());
            // The ciphertext is as long as the modulus, so a 2048-bit key gives 256 bytes, encoded
            // as 344 characters plus three line feeds.
            return Base64.encode(encodedBytes);
        } catch (Exception e) {
            return "";
        }
    }

}
