/*
 * Checks, without a station, how Accessory derives its decoder id and start state, and how
 * TrackPiece reads its cell from its hex code and picks an icon. A piece's memory id names an
 * accessory address or a route id. The tests register those in MainActivity's static maps, and
 * tearDown clears the maps. The icon tests then change outputs or states and check that the
 * picture changes with them.
 */
package mjw.remotecs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules under J8 and J10: accessory addresses and types, track piece cells and state icons. */
@RunWith(RobolectricTestRunner.class)
public class TrackPieceTest {

    @After
    public void tearDown() {
        // These maps are static, so accessories and routes from one test would otherwise remain
        // for the next.
        MainActivity.magnetArticlesByIndex.clear();
        MainActivity.magnetIndexByName.clear();
        MainActivity.routesById.clear();
    }

    /** An accessory at the address, registered as the loader does, with the given type and outputs. */
    private static Accessory accessory(int address, String type, int outputs) {
        // The index is the current count, so accessories get "0", "1", … in creation order.
        // magnetIndexByName maps each address to that index.
        String index = String.valueOf(MainActivity.magnetArticlesByIndex.size());
        Accessory a = new Accessory(address, index);
        a.applyType(type);
        a.setOutputs(outputs);
        MainActivity.magnetIndexByName.put(address, Integer.valueOf(index));
        MainActivity.magnetArticlesByIndex.put(index, a);
        return a;
    }

    private static int icon(String type, int memoryId) {
        // The code 0x101 gives column 1 and row 1. The memory id picks the accessory or route
        // whose state the icon shows.
        TrackPiece p = new TrackPiece("uuid", "0x101");
        p.setType(type);
        p.setMemoryId(memoryId);
        return p.getIcon();
    }

    @Test
    public void decoderIdAddsTheProtocolOffsetAndTypesSetTheirStartState() {
        Accessory a = new Accessory(5, "0");
        // Address 5 plus the default offset gives 0x3004, and with dcc it gives 0x37ff + 5 =
        // 0x3804. The display name is just the address.
        assertEquals(0x2fff + 5, a.getDecoderId());
        a.setProtocol("dcc");
        assertEquals(0x37ff + 5, a.getDecoderId());
        assertEquals("5", a.getDisplayName());

        // An uncoupler sends its first output unless told otherwise; a switching output starts on.
        assertEquals(0, accessory(9, "entkupplungsgleis", 0).getPosition());
        Accessory output = new Accessory(11, "0");
        output.applyType("k84_ausgang");
        // applyType alone sets the outputs to 1 for this type.
        assertEquals(1, output.getOutputs());
    }

    @Test
    public void codeGivesColumnRowAndSubAddressFromTheLowBytes() {
        // The low byte gives the column, the next byte the row and the third the sub-address. So
        // 0x40340102 gives column 2, row 1 and sub-address 0x34.
        TrackPiece four = new TrackPiece("u", "0x40340102");
        assertEquals(2, four.getCol());
        assertEquals(1, four.getRow());
        assertEquals(0x34, four.getSubAddress());
        // Shorter codes are read the same way: 0x10203 gives 3, 2, 1; 0x30a gives column 0x0a = 10
        // and row 3; 0x5 gives column 5 and row 0.
        TrackPiece three = new TrackPiece("u", "0x10203");
        assertEquals(3, three.getCol());
        assertEquals(2, three.getRow());
        assertEquals(1, three.getSubAddress());
        TrackPiece odd = new TrackPiece("u", "0x30a");
        assertEquals(10, odd.getCol());
        assertEquals(3, odd.getRow());
        TrackPiece one = new TrackPiece("u", "0x5");
        assertEquals(5, one.getCol());
        assertEquals(0, one.getRow());
        // "0x" with no digits gives a piece with no position.
        assertFalse(new TrackPiece("u", "0x").hasPosition());
    }

    @Test
    public void turnoutIconsFollowTheOutputsAndTheOtherHandIsMirrored() {
        accessory(1, "linksweiche", 0);
        Accessory right = accessory(2, "rechtsweiche", 0);
        accessory(3, "dreiwegweiche", 2);
        accessory(4, "dkw_2antriebe", 3);
        // With outputs 0, each hand shows its curved leg.
        assertEquals(R.drawable.gb_weiche_links_gebogen, icon("linksweiche", 1));
        assertEquals(R.drawable.gb_weiche_rechts_gebogen, icon("rechtsweiche", 2));
        // A piece drawn as the other hand than its accessory shows the opposite leg.
        assertEquals(R.drawable.gb_weiche_links_gerade, icon("linksweiche", 2));
        assertEquals(R.drawable.gb_weiche_rechts_gerade, icon("rechtsweiche", 1));
        // A three-way accessory with outputs 2 shows its right leg. The dkweiche_2 piece, matched
        // with the dkw_2antriebe accessory at outputs 3, shows straight-up.
        assertEquals(R.drawable.gb_weiche_dreiweg_rechts, icon("dreiwegweiche", 3));
        assertEquals(R.drawable.gb_weiche_kreuz_gerade_hoch, icon("dkweiche_2", 4));
        // A later change to the accessory's outputs shows on the next getIcon.
        right.setOutputs(1);
        assertEquals(R.drawable.gb_weiche_rechts_gerade, icon("rechtsweiche", 2));
        // Without a matching accessory the piece shows its first picture.
        assertEquals(R.drawable.gb_weiche_dreiweg_gerade, icon("dreiwegweiche", 99));
    }

    @Test
    public void signalIconsFollowTheOutputsPerSignalKind() {
        accessory(7, "lichtsignal_HP01", 1);
        accessory(8, "formsignal_HP012", 2);
        accessory(10, "lichtsignal_SH01", 0);
        assertEquals(R.drawable.signal_hp01_gruen, icon("signal", 7));
        assertEquals(R.drawable.formsignal_h012_gelb_gruen, icon("signal_f_hp012", 8));
        assertEquals(R.drawable.signal_hp012_gruen_gelb, icon("signal_p_hp012", 8));
        assertEquals(R.drawable.sperrsignal_rot, icon("signal_sh01", 10));
        // signal_f_other and signal_other, for accessory 7 at outputs 1, still give a form-signal
        // and a light-signal green picture.
        assertEquals(R.drawable.formsignal_h012_gruen, icon("signal_f_other", 7));
        assertEquals(R.drawable.signal_hp01_gruen, icon("signal_other", 7));
    }

    @Test
    public void routeContactAndUntypedPiecesShowTheirOwnState() {
        // The route is registered under its id as the string "3", which is the piece's memory id.
        Route route = new Route(3, "uuid");
        MainActivity.routesById.put("3", route);
        TrackPiece piece = new TrackPiece("uuid", "0x105");
        piece.setType("fahrstrasse");
        piece.setMemoryId(3);
        assertEquals(R.drawable.memory_white_icon, piece.getIcon());
        // applyState(1) turns the piece green. A later route.setState(2) turns it yellow, so the
        // icon then follows the route. Memory id 4 has no route and gives the unknown picture.
        piece.applyState(1);
        assertEquals(R.drawable.memory_green_icon, piece.getIcon());
        route.setState(2);
        assertEquals(R.drawable.memory_yellow_icon, piece.getIcon());
        assertEquals(R.drawable.unknown, icon("fahrstrasse", 4));

        TrackPiece contact = new TrackPiece("uuid", "0x302");
        contact.setType("s88kontakt");
        assertEquals(R.drawable.gerade_s88_off, contact.getIcon());
        // The contact shows off until a state is set, and s88 state 0 gives the on picture.
        contact.setS88State(0);
        assertEquals(R.drawable.gerade_s88_on, contact.getIcon());

        TrackPiece text = new TrackPiece("uuid", "0x506");
        // A piece with only info text and no type shows the unknown picture.
        text.setInfo("Gleis 3");
        assertEquals(R.drawable.unknown, text.getIcon());
        accessory(5, "std_rot_gruen", 1);
        // An empty type uses the accessory at the memory id: std_rot_gruen at outputs 1 gives
        // green. Address 6 has no accessory and gives red.
        assertEquals(R.drawable.std_gruen, icon("", 5));
        assertEquals(R.drawable.std_rot, icon("", 6));
    }
}
