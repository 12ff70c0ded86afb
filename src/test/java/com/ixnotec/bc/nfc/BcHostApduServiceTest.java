/*
 * Tests the NFC card emulation service by feeding command APDUs straight into processCommandApdu
 * while a page-style sendToken call is still pending, checking both the hex response and the
 * answer that call finally receives. Setup starts MainActivity and marks NFC hardware as present;
 * each test enables the adapter itself, because a disabled adapter is one of the reported cases.
 * Responses end in a status word, and an out-of-order or unknown command ends the pending call
 * with an error.
 */
package com.ixnotec.bc.nfc;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.ixnotec.bc.TestHelpers;
import com.ixnotec.bc.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BcHostApduServiceTest {
    private static final String SELECT_APPLICATION = "00A4040C10F2527EEE85D8D75B7F6331BF8F84B9C7";
    private MainActivity activity;
    private BcHostApduService card;

    @Before
    public void start() throws Exception {
        activity = TestHelpers.startMainActivity();
        // Both the package feature and the shadow adapter's hardware flag are set; without them
        // sendToken answers "nonfc", as NativePluginTest shows.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        card = Robolectric.setupService(BcHostApduService.class);
    }

    @After
    public void reset() {
        // ShadowNfcAdapter keeps its state statically, so it is reset to keep hardware and enabled
        // flags from leaking into other tests.
        ShadowNfcAdapter.reset();
    }

    /**
     * Parses two hex characters per byte, so "00A4" becomes 0x00, 0xA4; the null argument is the
     * extras Bundle, and toHex turns the response back into text.
     */
    private String send(String command) {
        byte[] apdu = new byte[command.length() / 2];
        for (int i = 0; i < apdu.length; i++) {
            apdu[i] = (byte) Integer.parseInt(command.substring(2 * i, 2 * i + 2), 16);
        }
        return BcHostApduService.toHex(card.processCommandApdu(apdu, null));
    }

    @Test
    public void theReaderSequenceReturnsTheTokenSentFromThePage() throws Exception {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        // Sent without waiting, because the call only answers after the reader exchange below; the
        // second value is the timeout that the last test sets to 0.
        String callbackId = TestHelpers.send(activity, "sendToken", "[[\"tok-0123\",30000]]");

        assertEquals("9000", send(SELECT_APPLICATION));
        assertEquals("9000", send("00A4000C020005"));
        // Before the token is read this one-byte read returns 00; after a full read it returns 01.
        assertEquals("009000", send("00B0000001"));
        // The last byte of this command asks for 8 bytes, matching the 8 bytes of "tok-0123".
        assertEquals(BcHostApduService.toHex("tok-0123".getBytes()) + "9000", send("00B0000108"));
        // "OK " with nothing after it means the call succeeded with empty text.
        assertEquals("OK ", TestHelpers.answer(activity, callbackId));

        assertEquals("9000", send("00A4000C020005"));
        assertEquals("019000", send("00B0000001"));
    }

    @Test
    public void anUnknownCommandOrAWrongOrderEndsTheExchangeWithAnError() throws Exception {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        String callbackId = TestHelpers.send(activity, "sendToken", "[[\"tok-0123\",30000]]");
        // An unknown command gets 6986 and fails the pending call, naming the command in hex.
        assertEquals("6986", send("00CA000000"));
        assertEquals("ERROR Received unexpected message: 00CA000000", TestHelpers.answer(activity, callbackId));

        callbackId = TestHelpers.send(activity, "sendToken", "[[\"tok-0123\",30000]]");
        // Reading the token before any select is refused the same way.
        assertEquals("6986", send("00B0000108"));
        assertEquals("ERROR Received unexpected READ BINARY request", TestHelpers.answer(activity, callbackId));

        callbackId = TestHelpers.send(activity, "sendToken", "[[\"tok-0123\",30000]]");
        send("00A4000C020005");
        // Here only 4 bytes are requested for the 8-byte token, so the read is refused with 6700.
        assertEquals("6700", send("00B0000104"));
        assertEquals("ERROR Requested length does not match token's in READ BINARY request", TestHelpers.answer(activity, callbackId));

        callbackId = TestHelpers.send(activity, "sendToken", "[[\"tok-0123\",30000]]");
        // stopSendToken succeeds itself and cancels the pending call.
        assertEquals("OK ", TestHelpers.exec(activity, "stopSendToken", "[]"));
        assertEquals("ERROR cancel", TestHelpers.answer(activity, callbackId));
    }

    @Test
    public void anExpiredTokenTimesOutAndNfcSwitchedOffIsReported() throws Exception {
        // The adapter is not enabled yet in this test, so sendToken fails at once.
        assertEquals("ERROR nfcdisabled", TestHelpers.exec(activity, "sendToken", "[[\"tok-0123\",30000]]"));

        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        // With a timeout of 0 the call times out without any reader exchange.
        assertEquals("ERROR timeout", TestHelpers.exec(activity, "sendToken", "[[\"tok-0123\",0]]"));
    }
}
