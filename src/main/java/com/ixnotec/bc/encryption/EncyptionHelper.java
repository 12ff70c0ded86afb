package com.ixnotec.bc.encryption;

public class EncyptionHelper {

    /**
     *
     * @param plainText plain text
     * @param pk public key
     * @param oaep true if encrypt using oaep
     * @return RSA results
     */
    public static String Encrypt(final String plainText,
                                 final String pk,
                                 final boolean oaep) {
        String encryptedText1;

        if (oaep) {
            encryptedText1 = RSAToy.rsaEncryptOAEPHavingPadding(plainText, pk);
        }
        else {
            encryptedText1 = RSAToy.rsaEncryptHavingPadding(plainText, pk);
        }

        String encryptedText2 = RSAToy.rsaEncryptNoPadding(plainText, pk);

        return encryptedText1 + ";" + encryptedText2;
    }


    public static String EncryptHavingPadding(final String plainText, final String pk) {
        return RSAToy.rsaEncryptHavingPadding(plainText, pk);
    }
}
