/*
 * Each test writes config files into the app's files folder as a sync leaves them, starts
 * MainActivity with create() so it reads them, and then checks MainActivity's static maps. In
 * every test, files are saved before load, and the maps are only read after it. Before each test
 * the service is bound through Start. After each test every started activity is destroyed, the
 * service is destroyed and MainActivityTest.reset() is called, so that static state from one test
 * cannot leak into the next.
 */
package mjw.remotecs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The config-file rules sync (J4) and start (J1) rest on: the saved files read into the static maps. */
@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller is recorded so tearDown can destroy each of them, including both starts in
     * the track page test.
     */
    final List<ActivityController<MainActivity>> started = new ArrayList<>();
    CanListenerService service;

    @Before
    public void bindService() {
        // The service is bound the same way the Start runner binds it before building
        // MainActivity.
        service = Start.bindService(app);
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> c : started) c.destroy();
        service.onDestroy();
        MainActivityTest.reset();
    }

    /** Saves a file as the sync leaves it in the files folder (lines joined with newlines). */
    void save(String name, String... lines) throws IOException {
        // ISO-8859-1 is the charset ScreenUtils reads station text with. The lines are joined
        // without a trailing newline, so the last record ends at the end of the file.
        Files.write(new File(app.getFilesDir(), name).toPath(), String.join("\n", lines).getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A fresh start of the main screen reads the saved files. */
    void load() {
        // Only create() is run; the assertions show the files are read by then.
        started.add(Robolectric.buildActivity(MainActivity.class).create());
    }

    @Test
    public void locosSkipOddLinesKeepTheFirstOfADuplicateNameAndReadTheLastRecord() throws IOException {
        // The file has a header, a version block and an empty line before the first loco. The
        // second "Alpha" record (uid 0x4002) repeats a name. Beta is the last record and is
        // followed by no further record.
        save("lokomotive.cs2", "[lokomotive]", "version", " .minor=3", "", "lokomotive",
                " .name=Alpha", " .uid=0x4001", " .typ=mfx", " .adresse=0x1", " .tachomax=80", " .mfxuid=0x7f001234",
                " .funktionen", " ..nr=0", " ..typ=1", " .funktionen", " ..nr=1", " ..typ=8", " ..dauer=3",
                "lokomotive", " .name=Alpha", " .uid=0x4002",
                "lokomotive", " .name=Beta", " .uid=0xc005", " .typ=dcc", " .adresse=0x5", " .traktion", " ..lok=0x4001");
        load();

        assertEquals(new HashSet<>(Arrays.asList("Alpha", "Beta")), MainActivity.locosById.keySet());
        Decoder alpha = MainActivity.locosById.get("Alpha");
        // The uid 0x4001 becomes the key "00004001": lower-case hex padded to eight digits.
        assertEquals("00004001", MainActivity.locoAddressById.get("Alpha"));
        assertFalse("the duplicate is not entered", MainActivity.locosByAddress.containsKey("00004002"));
        assertEquals(80, alpha.getMaxSpeed());
        assertEquals(1, alpha.getDecodedAddress());
        // Function 1's values come from the second funktionen block, with typ 8 and dauer 3.
        assertEquals(8, alpha.getFunctionValue(1));
        assertEquals(3, alpha.getFunctionDuration(1));
        Decoder beta = MainActivity.locosByAddress.get("0000c005");
        assertEquals("dcc", beta.getProtocol());
        assertEquals(5, beta.getDecodedAddress());
        assertTrue("traction members of the last record", beta.getTraction().contains("00004001"));
    }

    @Test
    public void accessoriesKeepFileOrderMarkASecondUseOfAnAddressAndReadTheLastRecord() throws IOException {
        // Two articles share id 1 and both are kept, indexed 0, 1 and 2 in file order; the last
        // article ends the file.
        save("magnetartikel.cs2", "[magnetartikel]", "version", " .minor=1",
                "artikel", " .id=1", " .name=W1", " .typ=rechtsweiche", " .stellung=1", " .schaltzeit=200", " .dectyp=mm2",
                "artikel", " .id=1", " .name=W1 Licht", " .typ=linksweiche",
                "artikel", " .id=20", " .name=S20", " .typ=lichtsignal_HP01", " .schaltzeit=300", " .dectyp=dcc");
        load();

        Map<String, Accessory> byIndex = MainActivity.magnetArticlesByIndex;
        assertEquals(3, byIndex.size());
        // An id maps to the index of its first article, so id 1 gives 0 even though index 1 also
        // has id 1.
        assertEquals(Integer.valueOf(0), MainActivity.magnetIndexByName.get(1));
        assertEquals(Integer.valueOf(2), MainActivity.magnetIndexByName.get(20));
        assertEquals("rechtsweiche", byIndex.get("0").getType());
        assertEquals("W1 Licht", byIndex.get("1").getDisplayName());
        assertEquals("second article on address 1", 1, byIndex.get("1").getPosition());
        assertEquals("S20", byIndex.get("2").getDisplayName());
        // The schaltzeit value 300 is what getDescription returns.
        assertEquals("300", byIndex.get("2").getDescription());
        // For a dcc article the expected decoder id is its id plus 14335; id 20 gives 14355.
        assertEquals("dcc decoder of the last record", 20 + 14335, byIndex.get("2").getDecoderId());
    }

    @Test
    public void routesKeepTheFirstOfADuplicateIdSkipItemLinesAndReadTheLastRecord() throws IOException {
        save("fahrstrassen.cs2", "[fahrstrassen]", "version", " .minor=1",
                "fahrstrasse", " .id=1", " .name=Einfahrt", " .s88Ein=1", " .item", " ..magnetartikel=7", " ..stellung=1",
                "fahrstrasse", " .id=1", " .name=Doppelt",
                "fahrstrasse", " .id=3", " .name=Ausfahrt", " .item", " ..magnetartikel=10");
        load();

        // Routes are keyed by their id as text, and the repeated id 1 adds no second key.
        assertEquals(new HashSet<>(Arrays.asList("1", "3")), MainActivity.routesById.keySet());
        assertEquals(1, MainActivity.routesById.get("1").getId());
        assertEquals(3, MainActivity.routesById.get("3").getId());
        assertEquals("Ausfahrt", MainActivity.routesById.get("3").getText());
    }

    @Test
    public void trackPagesReadHexPageIdsPageElementsAndTheLastRecordsAndASecondLoadReplacesThem() throws IOException {
        // The first page has no .id and becomes page 0. The second has .id=a, read as hex, and
        // becomes page 10. Each page's elements are in a file named "gs\" plus the page name, with
        // the backslash as part of the file name.
        save("gleisbild.cs2", "[gleisbild]", "version", " .major=1", "seite", " .name=Hbf", "seite", " .id=a", " .name=Berg");
        save("gs\\Hbf.cs2", "[gleisbildseite]", "version", " .major=1", "",
                "element", " .id=0x101", " .typ=fahrstrasse", " .artikel=2", " .text=FS2",
                "element", " .id=0x102", " .typ=s88kontakt", " .artikel=5",
                "element", " .id=0x102", " .typ=gerade", " .deviceId=0x0",
                "element", " .id=0x103", " .typ=rechtsweiche", " .artikel=7", " .drehung=2");
        // This page file has no header or version lines; its element is still read.
        save("gs\\Berg.cs2", "element", " .id=0xa0201", " .typ=s88kontakt", " .artikel=5");
        load();

        Map<Integer, String> pages = new HashMap<>();
        pages.put(0, "Hbf");
        pages.put(10, "Berg");
        assertEquals(pages, MainActivity.trackElementPage);
        Map<String, TrackPiece> pieces = MainActivity.trackElementsById;
        assertEquals(new HashSet<>(Arrays.asList("0x101", "0x102", "0x103", "0xa0201")), pieces.keySet());
        // For a route element, artikel 2 is kept as memory id 2.
        assertEquals("route number unchanged", 2, pieces.get("0x101").getMemoryId());
        assertEquals("first of a duplicate id", "s88kontakt", pieces.get("0x102").getType());
        TrackPiece turnout = pieces.get("0x103");
        assertEquals("7 is the second output of article 3", 3, turnout.getMemoryId());
        assertTrue(turnout.isGreenOutput());
        assertEquals(2, turnout.getRotation());
        // The id 0xa0201 gives sub-address 10, the same number as Berg's page.
        assertEquals(10, pieces.get("0xa0201").getSubAddress());
        // Contacts on address 5 are listed by element id in load order across both pages; the
        // later "gerade" record with id 0x102 does not replace the first.
        assertEquals(Arrays.asList("0x102", "0xa0201"), MainActivity.s88ElementsByAddress.get("5"));
        assertEquals(Arrays.asList("0x101"), MainActivity.routeElementIds);

        // The station renamed the first page and dropped the second; the next load shows that.
        save("gleisbild.cs2", "[gleisbild]", "seite", " .name=Bahnhof");
        save("gs\\Bahnhof.cs2", "element", " .id=0x301", " .typ=s88kontakt", " .artikel=6");
        load();

        // The second load replaces the maps instead of merging into them: page 10, its element and
        // address 5's entry are all gone.
        assertEquals(Map.of(0, "Bahnhof"), MainActivity.trackElementPage);
        assertEquals(new HashSet<>(Arrays.asList("0x301")), MainActivity.trackElementsById.keySet());
        assertNull(MainActivity.s88ElementsByAddress.get("5"));
    }
}
