/*
 * Checks two Decoder rules: how an address string is read per protocol, giving 0 when it is out of
 * range or unreadable, and how a function's stored type byte splits into a value and a momentary
 * flag that pick its icon file.
 */
package mjw.remotecs2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The loco rules the sync (J4) and the throttles (J7) rest on. */
public class DecoderTest {

    private static int address(String protocol, String adresse) {
        // The uid bytes stay the same for every call, so only the protocol and the address string
        // change the result.
        Decoder loco = new Decoder(new byte[] {0x40, 0x06}, "BR 218", "");
        loco.setProtocol(protocol);
        loco.decodeAddress(adresse);
        return loco.getDecodedAddress();
    }

    @Test
    public void addressIsReadPerProtocolAndZeroOutsideItsRange() {
        assertEquals(24, address("mm2_prg", "0x18"));
        assertEquals(6, address("mfx", "0x4006"));
        assertEquals("mm2 ends at 80", 0, address("mm2_prg", "0x51"));
        assertEquals(3, address("dcc", "0x3"));
        assertEquals("dcc uses every byte", 1024, address("dcc", "0x400"));
        assertEquals("dcc ends at 9999", 0, address("dcc", "0x2710"));
        assertEquals("unreadable", 0, address("dcc", "0xzz"));
    }

    @Test
    public void functionTypeWithTopBitIsMomentaryAndNamesItsIcon() {
        Decoder loco = new Decoder(new byte[] {0x18}, "BR 89", "");
        // 138 has its top bit set, so its low seven bits give value 10 and the flag is 1, while 7
        // keeps flag 0.
        loco.setFunctionValue(2, (byte) 138);
        loco.setFunctionValue(1, (byte) 7);
        assertEquals(10, loco.getFunctionValue(2));
        assertEquals(1, loco.getFunctionFlag(2));
        assertEquals(0, loco.getFunctionFlag(1));
        assertEquals("FktIcon_a_ge_10.png", loco.getIconName(2, true));
        assertEquals("FktIcon_i_we_07.png", loco.getIconName(1, false));
        assertEquals("no function", "", loco.getIconName(0, true));
        loco.setFunctionValue(3, (byte) 120);
        assertEquals("no icon for 113-149", "", loco.getIconName(3, true));
    }
}
