/*
 * JUnit checks of game rules through a Phone harness: board scores at spots from Phone.spot, the
 * values of GameCanvas.lookupTrig, line wrapping of a string-table entry through the private
 * wrapText, and the language screen's index and soft-key label. Each test builds its own Phone, so
 * no state carries between tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

/** The rules the jobs rest on: scoring, the sine table, text wrapping, the language choice. */
public class RulesTest {

    @Test
    public void scoreAtGivesBullsRingsSectorsAndMisses() throws Exception {
        Phone phone = Phone.inMatch(1);
        DartBoard board = phone.board();
        // The radii used below only match the board image of width 130.
        assertEquals("the shipped board", 130, board.boardImage.getWidth());
        // Radius 2 gives the bull (50), radius 7 the outer bull (25); 19 at radius 27 gives 57
        // (3×19, treble), 17 at radius 53 gives 34 (2×17, double).
        assertEquals(50, score(phone, 0, 2));
        assertEquals(25, score(phone, 0, 7));
        assertEquals(57, score(phone, 19, 27));
        assertEquals(34, score(phone, 17, 53));
        // Radius 17 lies between the bull and treble radii, and 40 between the treble and double
        // radii, so each number should score itself.
        int[] order = {20, 1, 18, 4, 13, 6, 10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5};
        for (int number : order) {
            assertEquals(number, score(phone, number, 17));
            assertEquals(number, score(phone, number, 40));
        }
        // Radius 61 scores 0 without setting dartFalling, while radius 70 scores 0 and sets it.
        assertEquals("between the double ring and the rim", 0, score(phone, 6, 61));
        assertFalse(board.dartFalling);
        assertEquals("off the board", 0, score(phone, 6, 70));
        assertTrue("a dart off the board falls", board.dartFalling);
    }

    /**
     * Number 0 is used for the centre spot; the two coordinates from spot go straight to scoreAt.
     */
    private static int score(Phone phone, int number, int radius) {
        int[] spot = phone.spot(number, radius);
        return phone.board().scoreAt(spot[0], spot[1]);
    }

    @Test
    public void lookupTrigIs256TimesTheSineOfAnyAngle() {
        assertEquals(0, GameCanvas.lookupTrig(0));
        // The lookup is 256 times the sine: 30 gives 128, -30 gives -128 and 390 wraps to 30.
        assertEquals(128, GameCanvas.lookupTrig(30));
        assertEquals(256, GameCanvas.lookupTrig(90));
        assertEquals(0, GameCanvas.lookupTrig(180));
        assertEquals(-256, GameCanvas.lookupTrig(-90));
        assertEquals(-128, GameCanvas.lookupTrig(-9 - 21));
        assertEquals(-256, GameCanvas.lookupTrig(270));
        assertEquals(128, GameCanvas.lookupTrig(390));
    }

    @Test
    public void wrapTextBreaksAtSpacesAndAtLineBreakMarks() throws Exception {
        Phone phone = Phone.toMenu(false, false);
        String[] strings = (String[]) Phone.get(phone.game, "strings");
        Method wrap = GameCanvas.class.getDeclaredMethod("wrapText", int.class, int.class, int.class);
        wrap.setAccessible(true);
        // The Java literal holds a backslash then N, which forces a break; width 170 fits "one two
        // three" on one line.
        strings[250] = "one two three\\Nfour";
        assertArrayEquals(new String[] {"one two three", "four"}, (String[]) wrap.invoke(phone.game, 250, 170, 16));
        // A width measured to fit exactly "one two" pushes "three" onto its own line.
        int width = phone.game.measureText("one two", 0, false);
        assertArrayEquals(new String[] {"one two", "three", "four"}, (String[]) wrap.invoke(phone.game, 250, width, 16));
        // The <VER> marker is replaced by the version, here 1.2.3.
        strings[250] = "Version <VER>";
        assertArrayEquals(new String[] {"Version 1.2.3"}, (String[]) wrap.invoke(phone.game, 250, 170, 16));
    }

    @Test
    public void languageScreenOffersOnlyEnglishAndGerman() throws Exception {
        Phone phone = Phone.fresh();
        phone.untilState(2);
        // From index 0, RIGHT jumps to 2 and back, so only 0 (English, "Select") and 2 (German,
        // "Wählen") are offered, and LEFT and UP step back the same way.
        phone.press(Phone.RIGHT);
        assertEquals(2, Phone.get(phone.game, "languageIndex"));
        assertEquals("Wählen", Phone.get(phone.game, "leftLabel"));
        phone.press(Phone.RIGHT);
        assertEquals(0, Phone.get(phone.game, "languageIndex"));
        phone.press(Phone.LEFT);
        assertEquals(2, Phone.get(phone.game, "languageIndex"));
        phone.press(Phone.UP);
        assertEquals(0, Phone.get(phone.game, "languageIndex"));
        assertEquals("Select", Phone.get(phone.game, "leftLabel"));
    }
}
