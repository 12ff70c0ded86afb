/*
 * Encodes bytes to Base64 text with the standard 64-character alphabet and '=' padding, adding a
 * line feed after every 72 input bytes, and decodes such text back to bytes. The static block
 * fills encodeData once from charSet for encoding, while decode looks characters up in charSet
 * directly.
 */
package com.ixnotec.bc.encryption;

public class Base64 {

    static String charSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    static byte[] encodeData = new byte[64];

    static {
        for (int i = 0; i < encodeData.length; ++i) {
            encodeData[i] = (byte) charSet.charAt(i);
        }
    }

    private Base64() {
    }

    public static String encode(String in) {
        // The string is turned into bytes with the platform default charset.
        return encode(in.getBytes());
    }

    public static String encode(byte[] in) {
        return encode(in, 0, in.length);
    }

    public static String encode(byte[] buffer, int start, int length) {
        // Four characters for each started group of three bytes, plus one line feed per full 72
        // bytes: 3 bytes give 4 characters, and 144 bytes give 192 plus 2.
        byte[] result = new byte[((length + 2) / 3) * 4 + length / 72];
        int hold = 0;
        int count = 0;
        int outputCount = 0;
        int max = start + length;
        byte chunkCount = 0;

        for (int i = start; i < max; ++i) {
            byte b = buffer[i];
            chunkCount++;
            // chunkCount is the position of b within its three-byte group, and hold keeps the
            // previous byte so its low bits join b's high bits. Example: "Man" (77, 97, 110) gives
            // indices 19, 22, 5 and 46, which is "TWFu".
            switch (chunkCount) {
                case 1:
                    result[count++] = encodeData[(b >> 2) & 63];
                    break;
                case 2:
                    result[count++] = encodeData[hold << 4 & 48 | b >> 4 & 15];
                    break;
                case 3:
                    result[count++] = encodeData[hold << 2 & 60 | b >> 6 & 3];
                    result[count++] = encodeData[b & 63];
                    chunkCount = 0;
                    break;
            }

            // outputCount counts input bytes, not characters, so a line feed (10) follows every
            // 72nd byte, about every 96 characters.
            if (++outputCount >= 72) {
                outputCount = 0;
                result[count++] = 10;
            }

            hold = b;
        }

        // One leftover byte gives two characters and two '=' (61); two leftover bytes give three
        // characters and one '='; a complete last group adds nothing.
        if (chunkCount != 1) {
            if (chunkCount == 2) {
                result[count++] = encodeData[hold << 2 & 60];
                result[count++] = 61;
            }
        } else {
            result[count++] = encodeData[hold << 4 & 48];
            result[count++] = 61;
            result[count++] = 61;
        }

        return new String(result);
    }

    public static byte[] decode(String in) {
        // encode breaks its output into lines; the line breaks carry no data
        in = in.replace("\n", "");
        // Each trailing '=' stands for one byte fewer than the three that four characters would
        // carry.
        int numberOfEqualsSigns = 0;
        if (in.endsWith("=")) {
            numberOfEqualsSigns++;
        }
        if (in.endsWith("==")) {
            numberOfEqualsSigns++;
        }
        // Example: "TWE=" has length 4, so 3 minus 1 gives 2 output bytes.
        byte[] result = new byte[((in.length() + 3) / 4 * 3) - numberOfEqualsSigns];

        int inCharCount = 0;
        int outCharCount = 0;
        // For padded input, the last data character writes its leftover bits one byte past the end
        // of the array; the resulting ArrayIndexOutOfBoundsException ends decoding after every
        // data byte has been filled.
        try {
            while (inCharCount < in.length()) {
                // '=' is not in charSet, so padding ends the loop here.
                int tableValue = charSet.indexOf(in.charAt(inCharCount));
                if (tableValue == -1) {
                    // stop at the first character outside the alphabet
                    break;
                }
                // Each character carries 6 bits, and its position in the group of four decides
                // which bytes receive its high and low bits.
                switch (inCharCount % 4) {
                    case 0:
                        result[outCharCount] = (byte) (tableValue << 2);
                        break;
                    case 1:
                        result[outCharCount++] |= (byte) ((tableValue >> 4) & 3);
                        result[outCharCount] = (byte) (tableValue << 4);
                        break;
                    case 2:
                        result[outCharCount++] |= (byte) ((tableValue >> 2) & 15);
                        result[outCharCount] = (byte) (tableValue << 6);
                        break;
                    case 3:
                        result[outCharCount++] |= (byte) (tableValue & 63);
                        break;
                }

                inCharCount++;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }

        return result;
    }

    public static void main(String[] args) {
    }

}
