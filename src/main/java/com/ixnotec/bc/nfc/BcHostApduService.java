/*
 * Acts as an NFC card emulated by the host, handing one time-limited token string to a reader. A
 * reader selects the application, then the proximity file with one of the EF selects, which moves
 * this instance to READY_TO_SEND; a READ BINARY at offset 0 with length 1 then reports whether a
 * token is present, and a READ BINARY at offset 1 whose length equals the token's byte count
 * returns it. The token, its expiry, the Cordova callback, the handler and the timeout runnable
 * are static, so setToken called from the app side and the service instance the system creates
 * share them. Failures, the token delivery, a negative presence check and the expiry timeout all
 * finish through endDataExchange, which cancels the timeout, clears the token and reports to the
 * callback.
 */
package com.ixnotec.bc.nfc;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.ixnotec.bc.logging.FileLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;

public class BcHostApduService extends HostApduService {
    private static final String TAG = "BC_APDU_SERVICE";

    /**
     * Receives the outcome of the current exchange; it is nulled after reporting, so each callback
     * hears one result from endDataExchange.
     */
    private static CallbackContext mCallbackContext;
    private static String mToken;
    /**
     * Absolute wall-clock time in milliseconds from System.currentTimeMillis; 0 after clearing,
     * which makes every availability check fail.
     */
    private static long mExpiry;
    /**
     * The three-argument constructor replaces this with the handler it is given; the timeout
     * runnable is posted on and removed from whichever handler is current.
     */
    private static Handler mHandler = new Handler();

    private enum State {
        UNKNOWN,
        READY_TO_SEND
    }

    public static boolean IsTest;

    /**
     * Per instance, unlike the token fields; only the EF selects arm it and the other selects
     * reset it.
     */
    private State state = State.UNKNOWN;
    /**
     * Fires when the token's expiry is reached without a completed exchange and reports the error
     * "timeout".
     */
    private static final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            endDataExchange("timeout");
        }
    };

    /**
     * Used when the system instantiates the service; it leaves the shared static fields untouched.
     */
    public BcHostApduService() {
    }

    /**
     * Writes static fields, so it changes the callback and handler for every instance, including
     * the one the system creates.
     */
    public BcHostApduService(CallbackContext callbackContext, Handler mainHandler, boolean isTest) {
        mCallbackContext = callbackContext;
        mHandler = mainHandler;
        IsTest = isTest;
    }
    /**
     * This method will be called when a command APDU has been received from a remote device. A
     * response APDU can be provided directly by returning a byte-array in this method. In general
     * response APDUs must be sent as quickly as possible, given the fact that the user is likely
     * holding his device over an NFC reader when this method is called.
     * <p class="note">If there are multiple services that have registered for the same AIDs in
     * their meta-data entry, you will only get called if the user has explicitly selected your
     * service, either as a default or just for the next tap.
     * <p class="note">This method is running on the main thread of your application. If you
     * cannot return a response APDU immediately, return null and use the {@link
     * #sendResponseApdu(byte[])} method later.
     *
     * @param commandApdu The APDU that received from the remote device
     * @param extras      A bundle containing extra data. May be null.
     * @return a byte-array containing the response APDU, or null if no response APDU can be sent at
     * this point.
     */
    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        // Commands are compared whole with Arrays.equals, so a select carrying an extra byte or a
        // different length matches nothing and falls to the unexpected-message branch. This
        // template and OTHER_AID differ only in P2, so both forms of the application select are
        // accepted.
        byte[] DEFAULT_AID = new byte[]{
                (byte) 0x00,    // CLA Class
                (byte) 0xA4,    // INS Instruction
                (byte) 0x04,    // P1  Parameter 1
                (byte) 0x0c,    // P2  Parameter 2
                (byte) 0x10,    // Length
                (byte) 0xF2, (byte) 0x52, (byte) 0x7E, (byte) 0xEE,   // AID
                (byte) 0x85, (byte) 0xD8, (byte) 0xD7, (byte) 0x5B,   // AID
                (byte) 0x7F, (byte) 0x63, (byte) 0x31, (byte) 0xBF,   // AID
                (byte) 0x8F, (byte) 0x84, (byte) 0xB9, (byte) 0xC7
        };

        byte[] OTHER_AID = new byte[]{
                (byte) 0x00,    // CLA Class
                (byte) 0xA4,    // INS Instruction
                (byte) 0x04,    // P1  Parameter 1
                (byte) 0x0,    // P2  Parameter 2
                (byte) 0x10,    // Length
                (byte) 0xF2, (byte) 0x52, (byte) 0x7E, (byte) 0xEE,   // AID
                (byte) 0x85, (byte) 0xD8, (byte) 0xD7, (byte) 0x5B,   // AID
                (byte) 0x7F, (byte) 0x63, (byte) 0x31, (byte) 0xBF,   // AID
                (byte) 0x8F, (byte) 0x84, (byte) 0xB9, (byte) 0xC7
        };

        byte[] CC_SELECT = new byte[]{
                (byte) 0x00,    // CLA Class
                (byte) 0xA4,    // INS Instruction
                (byte) 0x00,    // P1  Parameter 1
                (byte) 0x0c,    // P2  Parameter 2
                (byte) 0x02,    // Length
                (byte) 0x3F, (byte) 0x00    // MF File ID
        };

        byte[] NFTD_SELECT = new byte[]{
                (byte) 0x00,    // CLA Class
                (byte) 0xA4,    // INS Instruction
                (byte) 0x00,    // P1 - DF
                (byte) 0x0C,    // P2 - DO NOT send Response DATA
                (byte) 0x02,    // LC
                (byte) 0xA5, (byte) 0x82     // Proximity DF
        };

        // NFTD_CC_SELECT and NFTD_VC_SELECT differ only in P2; either one arms the state for READ
        // BINARY.
        byte[] NFTD_CC_SELECT = new byte[]{
                (byte) 0x00,    // CLA Class
                (byte) 0xA4,    // INS Instruction
                (byte) 0x0,    // P1 - EF
                (byte) 0x0C,    // P2 - DO NOT send Response DATA
                (byte) 0x02,    // LC
                (byte) 0x00, (byte) 0x05     // Proximity EF ID
        };

        byte[] NFTD_VC_SELECT = new byte[]{
                (byte) 0x00,    // CLA Class
                (byte) 0xA4,    // INS Instruction
                (byte) 0x00,    // P1  Parameter 1 - EF
                (byte) 0x00,    // P2  Parameter 2
                (byte) 0x02,    // LC
                (byte) 0x00, (byte) 0x05     // Proximity EF ID
        };

        // Only the first two bytes of the command are matched against this prefix, so any P1, P2
        // and length are accepted here and checked further down.
        byte[] READ_BINARY = new byte[]{
                (byte) 0x00,    // CLA Class
                (byte) 0xB0     // INS Instruction
        };

        byte[] prefix = null;
        // The prefix is taken only when at least five bytes exist, so the later reads of indices 2
        // to 4 stay in bounds; a four-byte command leaves it null and ends in the
        // unexpected-message branch.
        if (commandApdu.length >= 5) {
            prefix = Arrays.copyOfRange(commandApdu, 0, 2);
        }

        // The exact select matches are tried before the READ BINARY prefix; the selects leave the
        // token and the callback untouched.
        if (Arrays.equals(commandApdu, DEFAULT_AID) || Arrays.equals(commandApdu, OTHER_AID)) {
            FileLogger.i(TAG, "AID SELECT received");
            state = State.UNKNOWN;
            return getPositiveResponseCode();
        } else if (Arrays.equals(commandApdu, CC_SELECT)) {
            FileLogger.i(TAG, "MF SELECT received");
            state = State.UNKNOWN;
            return getPositiveResponseCode();
        } else if (Arrays.equals(commandApdu, NFTD_SELECT)) {
            FileLogger.i(TAG, "DF SELECT received");
            state = State.UNKNOWN;
            return getPositiveResponseCode();
        } else if (Arrays.equals(commandApdu, NFTD_CC_SELECT) || Arrays.equals(commandApdu, NFTD_VC_SELECT)) {
            FileLogger.i(TAG, "EF SELECT CUSTOM received");
            state = State.READY_TO_SEND;
            return getPositiveResponseCode();
        } else if (prefix != null && Arrays.equals(prefix, READ_BINARY)) {
            // A READ BINARY without a preceding EF select, or after another select reset the
            // state, ends the exchange, which also discards the token.
            if (state != State.READY_TO_SEND) {
                String msg = "Received unexpected READ BINARY request";
                FileLogger.w(TAG, msg);
                byte[] returnApdu = getCommandNotAllowedResponseCode();
                endDataExchange(msg);
                return returnApdu;
            } else {
                FileLogger.i(TAG, "READ BINARY received");

                // Offset is taken from P1 and P2 in big-endian order and length from the Le byte
                // read as unsigned, e.g. 00 B0 00 01 10 gives offset 1 and length 16.
                int offset = commandApdu[2] * 256 + commandApdu[3]; // address
                int length = commandApdu[4] & 0xFF; // length...

                FileLogger.i(TAG, "READ BINARY requested " + Integer.toString(length) + " bytes from offset " + Integer.toString(offset));

                boolean isTokenAvailable = isTokenAvailable();

                // A token present answers 00 90 00 and keeps the exchange open for the token read;
                // none present answers 01 90 00 and ends the exchange with msg still null, so the
                // callback gets success.
                if (offset == 0 && length == 1) { // just wants the presence of a token but won't receive the token value...
                    String msg = null;
                    // the exchange only stays open when a token is waiting to be read
                    boolean endExchange = true;
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    try {
                        // 0 means a token is present, 1 means none
                        outputStream.write(isTokenAvailable ? 0 : 1);
                        outputStream.write(getPositiveResponseCode());
                        // Set only after both writes succeed; if a write throws, endExchange stays
                        // true and the exchange ends with the error message.
                        endExchange = !isTokenAvailable;
                    } catch (IOException e) {
                        msg = "Exception while trying to send a token presence";
                        e.printStackTrace();
                    }
                    byte[] returnApdu = outputStream.toByteArray();
                    if (endExchange)
                        endDataExchange(msg);
                    return returnApdu;
                } else if (offset == 1) { // now wants the token itself back
                    if (isTokenAvailable) {
                        String msg;
                        // getToken checks expiry again, because the token may have expired since
                        // the presence check, and it clears the token even when it returns it, so
                        // only one read can get it.
                        String token = getToken();
                        if (token != null) {
                            // Bytes come from the platform default charset, and Le must equal
                            // their count, e.g. a 16-character ASCII token needs Le 0x10.
                            byte[] tokenBytes = token.getBytes();
                            if (tokenBytes.length == length) {
                                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                                try {
                                    outputStream.write(tokenBytes);
                                    outputStream.write(getPositiveResponseCode());
                                    msg = null;
                                } catch (IOException e) {
                                    msg = "Exception while trying to send a token";
                                    e.printStackTrace();
                                }
                                byte[] returnApdu = outputStream.toByteArray();
                                // msg is null here unless the writes failed, so a completed
                                // delivery reports success.
                                endDataExchange(msg);
                                return returnApdu;
                            } else {
                                msg = "Requested length does not match token's in READ BINARY request";
                                FileLogger.w(TAG, msg);
                                byte[] returnApdu = getWrongLengthResponseCode();
                                endDataExchange(msg);
                                return returnApdu;
                            }
                        } else {
                            msg = "Token expired or reset. Nothing to return for READ BINARY request";
                            FileLogger.w(TAG, msg);
                            byte[] returnApdu = getNotEnoughDataResponseCode();
                            endDataExchange(msg);
                            return returnApdu;
                        }
                    } else {
                        String msg = "No token to return for READ BINARY request";
                        FileLogger.w(TAG, msg);
                        byte[] returnApdu = getNotEnoughDataResponseCode();
                        endDataExchange(msg);
                        return returnApdu;
                    }
                } else {
                    // Any offset other than 0 (with length 1) or 1 is refused and ends the
                    // exchange.
                    String msg = "Received unexpected offset for READ BINARY request";
                    Log.w(TAG, msg);
                    byte[] returnApdu = getIncorrectParametersResponseCode();
                    endDataExchange(msg);
                    return returnApdu;
                }
            }
        } else {
            // Every command that matches no template or READ BINARY prefix is refused, and its
            // full hex form is passed to the callback as the error.
            String msg = "Received unexpected message: " + toHex(commandApdu);
            FileLogger.w(TAG, msg);
            byte[] returnApdu = getCommandNotAllowedResponseCode();
            endDataExchange(msg);
            return returnApdu;
        }
    }

    public static String toHex(byte[] bytes) {
        // Signum 1 treats the bytes as an unsigned magnitude, and the width of two digits per byte
        // keeps leading zero bytes, e.g. {0x00, 0xA4} gives "00A4" rather than "A4".
        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "X", bi);
    }

    /**
     * Each status helper returns a new two-byte array, so callers may append it to a stream or
     * return it directly.
     */
    private byte[] getPositiveResponseCode() {
        //SW1 == 0x90, SW2 == 0x00, ie success, no error
        return new byte[]{(byte) 0x90, (byte) 0x00};
    }

    private byte[] getNegativeResponseCode() {
        //SW1 == 0x6f, SW2 == 0x00, ie failure, no specific error
        return new byte[]{(byte) 0x6f, (byte) 0x00};
    }

    private byte[] getNotEnoughDataResponseCode() {
        //SW1 == 0x62, SW2 == 0x82, ie warning, not enough usable data
        return new byte[]{(byte) 0x62, (byte) 0x82};
    }

    private byte[] getIncorrectParametersResponseCode() {
        //SW1 == 0x6a, SW2 == 0x86, ie error, incorrect parameters
        return new byte[]{(byte) 0x6a, (byte) 0x86};
    }

    private byte[] getWrongLengthResponseCode() {
        //SW1 == 0x67, SW2 == 0x00, ie error, wrong length
        return new byte[]{(byte) 0x67, (byte) 0x00};
    }

    private byte[] getCommandNotAllowedResponseCode() {
        //SW1 == 0x69, SW2 == 0x86, ie error, command not allowed
        return new byte[]{(byte) 0x69, (byte) 0x86};
    }

    /**
     * Static so that the timeout runnable can call it. The timeout is removed first so it cannot
     * fire again after this exchange has ended; the token is cleared before reporting, and the
     * callback is nulled afterwards so a later end reports nothing.
     */
    private static void endDataExchange(String errorMsg) {
        mHandler.removeCallbacks(mTimeoutRunnable);
        clearToken();
        if (mCallbackContext != null) {
            if (errorMsg == null) {
                FileLogger.i(TAG, "Token endDataExchange success");
                mCallbackContext.success("");
            } else {
                FileLogger.w(TAG, "Token endDataExchange error: " + errorMsg);
                mCallbackContext.error(errorMsg);
            }
        }
        mCallbackContext = null;
    }

    /**
     * Called if the connection to the NFC card is lost, in order to let the application know the
     * cause for the disconnection (either a lost link, or another AID being selected by the
     * reader).
     *
     * @param reason Either DEACTIVATION_LINK_LOSS or DEACTIVATION_DESELECTED
     */
    @Override
    public void onDeactivated(int reason) {
        // Only logs; the state, the token and the pending callback are unaffected, so an
        // interrupted exchange stays open until the timeout or a later command ends it.
        Log.i(TAG, "onDeactivated called: " + reason);
    }

    /**
     * Replaces any earlier token and callback without notifying the earlier callback. The delay is
     * the time left until expiry, e.g. an expiry 30,000 ms ahead fires the timeout after 30
     * seconds; an expiry already past gives a non-positive delay, so the timeout runs at the
     * handler's next opportunity.
     */
    public static void setToken(String token, long expiry, CallbackContext callbackContext) {
        Log.i(TAG, "Token set");
        mToken = token;
        mExpiry = expiry;
        mCallbackContext = callbackContext;
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mTimeoutRunnable, mExpiry - System.currentTimeMillis());
    }

    /**
     * The pending exchange callback, if any, receives "cancel", and the caller's own callback then
     * receives success; callback must not be null.
     */
    public static void stopSetToken(CallbackContext callback) {
        mHandler.removeCallbacks(mTimeoutRunnable);
        clearToken();
        if (mCallbackContext != null) {
            mCallbackContext.error("cancel");
        }
        mCallbackContext = null;
        callback.success("");
    }

    private static void clearToken() {
        FileLogger.i(TAG, "Token cleared");
        mToken = null;
        mExpiry = 0;
    }

    /**
     * Single use: the token and expiry are cleared on every call, whether or not a valid token was
     * returned.
     */
    private static String getToken() {
        String token;
        if (mToken != null && System.currentTimeMillis() < mExpiry) {
            Log.i(TAG, "Token retrieved");
            token = mToken;
        } else {
            Log.i(TAG, "No token to retrieve");
            token = null;
        }
        mToken = null;
        mExpiry = 0;
        return token;
    }

    /**
     * Unlike getToken, this leaves the token in place, so the presence check can be followed by
     * the read.
     */
    private static boolean isTokenAvailable() {
        if (mToken != null && System.currentTimeMillis() < mExpiry) {
            Log.i(TAG, "Token's presence: available");
            return true;
        }
        Log.i(TAG, "Token's presence: not available");
        return false;
    }
}
