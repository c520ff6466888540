/*
 * Drives GameCanvas through Phone one frame at a time, pressing keys and reading private fields by
 * reflection, to check the start-up screens, language and music settings, each of the five match
 * types, pause and the saved progress. Phone.fresh and toMenu wipe the in-memory record store,
 * while new Phone() starts again on the same store to check what was kept. Screens are checked by
 * state number: 1 logo, 2 language, 3 splash, 6 sound question, 5 title, 8 main menu, 24 game
 * choice, 13 a match, 19 won, 20 lost, 21 picture won, 22 all pictures won.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Display;
import org.junit.Test;

/** One test a job of the game, driven through keys and frames. */
public class GameTest {

    /**
     * With number 0, Phone.spot skips the sector search and uses angle 0, so radius 0 is the board
     * centre and a larger radius points straight up from it.
     */
    private static final int BULL = 0;

    @Test
    public void firstStartRunsLogoLanguageSplashSoundTitleMenuAndASecondStartSkipsTheLanguage() throws Exception {
        // Real start path: startApp runs the loop thread, so the test polls with sleeps, up to 400
        // × 50 ms = 20 s, for the language screen.
        Phone.fresh();
        DartsMIDlet midlet = new DartsMIDlet();
        midlet.startApp();
        GameCanvas started = (GameCanvas) Phone.get(midlet, "canvas");
        for (int i = 0; i < 400 && started.state != 2; i++) {
            Thread.sleep(50);
        }
        assertSame(started, Display.getDisplay(midlet).getCurrent());
        assertEquals("the loop reached the language screen", 2, started.state);
        // Ends that loop thread; the rest of the test drives canvases frame by frame.
        started.exitApp();

        // toMenu wipes the store again, so this is another first start.
        Phone phone = Phone.toMenu(false, true);
        assertTrue(phone.statesSeen.containsAll(Arrays.asList(1, 2, 3, 6, 5, 8)));
        assertEquals("Continue", phone.game.getString(24));

        // Restarts on the store the first start saved: the language is known, so state 2 is
        // skipped on the way to the splash.
        Phone again = new Phone();
        again.untilState(3);
        assertFalse(again.statesSeen.contains(2));
    }

    @Test
    public void germanIsChosenOnTheLanguageScreenAndChangedAgainFromSettings() throws Exception {
        // One RIGHT on the language screen selects German, stored as 2 in saveData[2].
        Phone phone = Phone.toMenu(true, false);
        assertEquals("Neues Spiel", phone.game.getString(23));
        assertEquals(2, phone.game.saveData[2]);

        // DOWN three times then FIRE opens settings, state 10; there DOWN then FIRE opens the
        // language screen again.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.untilState(10);
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(2, phone.game.state);
        // RIGHT changes the choice but the right soft key backs out, so German stays.
        phone.press(Phone.RIGHT, Phone.SOFT_RIGHT);
        assertEquals("Back keeps the language", 10, phone.game.state);
        assertEquals("Optionen", phone.game.getString(14));

        // RIGHT from German comes round to English, index 0, and FIRE keeps it.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals(10, phone.game.state);
        assertEquals("Settings", phone.game.getString(14));
        assertEquals(0, phone.game.saveData[2]);
    }

    @Test
    public void soundQuestionAndSettingsTurnTheMusicOnAndOff() throws Exception {
        // The right soft key on the sound question leaves music off with no track chosen, -1.
        Phone silent = Phone.toMenu(false, false);
        assertFalse(silent.game.musicEnabled);
        assertEquals(-1, Phone.get(silent.game, "currentTrack"));

        Phone phone = Phone.toMenu(false, true);
        assertTrue(phone.game.musicEnabled);
        assertEquals("the menu tune plays", 0, Phone.get(phone.game, "currentTrack"));
        // In settings, FIRE on the first entry toggles music, stopping the menu tune and starting
        // track 0 again.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.untilState(10);
        phone.press(Phone.FIRE);
        assertFalse(phone.game.musicEnabled);
        assertEquals(-1, Phone.get(phone.game, "currentTrack"));
        phone.press(Phone.FIRE);
        assertTrue(phone.game.musicEnabled);
        assertEquals(0, Phone.get(phone.game, "currentTrack"));
    }

    @Test
    public void mainMenuSkipsTheHiddenEntryOpensHelpAndAboutAndExits() throws Exception {
        // Three DOWNs from entry 0 give index 4 and one UP gives 2, so index 3 is skipped in both
        // directions.
        Phone phone = Phone.toMenu(false, false);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(4, Phone.get(phone.game, "selectedIndex"));
        phone.press(Phone.UP);
        assertEquals(2, Phone.get(phone.game, "selectedIndex"));

        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.untilState(14);
        phone.press(Phone.DOWN, Phone.DOWN);
        // On the help page selectedIndex serves as the scroll position.
        assertEquals("the long help page scrolls", 2, Phone.get(phone.game, "selectedIndex"));
        phone.press(Phone.SOFT_RIGHT);
        phone.untilState(8);

        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.untilState(15);
        // The about text shows the version the Phone constructor sets, not a manifest value.
        assertTrue(Arrays.asList((String[]) Phone.get(phone.game, "textLines")).contains("Version 1.2.3"));
        phone.press(Phone.SOFT_RIGHT);
        phone.untilState(8);

        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // The last entry calls exitApp, which has the MIDlet mark itself destroyed.
        assertEquals(true, Phone.get(phone.midlet, "destroyed"));
    }

    @Test
    public void newGameAsksBeforeErasingProgress() throws Exception {
        Phone phone = Phone.toMenu(false, false);
        phone.press(Phone.FIRE);
        // Without won pictures, FIRE on New game goes straight to the game choice.
        assertEquals("no progress: straight to the game choice", 24, phone.game.state);
        phone.press(Phone.SOFT_RIGHT);
        phone.untilState(8);

        // One won picture is saved in saveData[4], and the restart loads it.
        phone.game.saveData[4] = 1;
        phone.game.save();
        phone = new Phone();
        phone.untilState(3);
        phone.press(Phone.FIRE);
        phone.untilState(6);
        phone.press(Phone.SOFT_RIGHT);
        phone.untilState(5);
        // The first FIRE leaves the title; the second picks New game, which now asks first, state
        // 9.
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(9, phone.game.state);
        // Declining keeps the progress.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(8, phone.game.state);
        assertEquals(1, Phone.get(phone.game, "levelsUnlocked"));
        // Confirming with the left soft key resets levelsUnlocked and saveData[4] to 0 and opens
        // the game choice.
        phone.press(Phone.FIRE, Phone.SOFT_LEFT);
        assertEquals(24, phone.game.state);
        assertEquals(0, Phone.get(phone.game, "levelsUnlocked"));
        assertEquals(0, phone.game.saveData[4]);
    }

    @Test
    public void match301TakesScoresOffGivesBustsBackAndEndsInAWinOrALoss() throws Exception {
        // Game 0 is 301: each dart's score is taken off the thrower's total.
        Phone phone = Phone.inMatch(0);
        DartBoard board = phone.board();
        assertEquals(301, board.gameMode);
        phone.until(() -> board.cursorVisible);
        // One RIGHT press moves the aim 4 pixels.
        int aimX = board.aimX;
        phone.press(Phone.RIGHT);
        assertEquals(aimX + 4, board.aimX);

        // Radius 27 hits the treble ring: 60 off 100 leaves 40.
        board.playerScore = 100;
        phone.throwAt(phone.spot(20, 27));
        assertEquals(60, board.lastScore);
        assertEquals(40, board.playerScore);
        // The inner bull's 50 is more than 40, a bust: the turn ends and the total goes back to
        // its value at the turn's start, 100.
        phone.throwAt(phone.spot(BULL, 0));
        phone.until(() -> !board.playerTurn);
        assertEquals("bust: the turn's darts come back", 100, board.playerScore);

        // land steers the CPU's darts too: three single 5s take 15 off its 301.
        for (int dart = 0; dart < 3; dart++) {
            phone.land(phone.spot(5, 17));
        }
        phone.until(() -> board.phase == 4);
        assertEquals(301 - 15, board.opponentScore);
        assertEquals(5, board.throwScores[5]);
        // Phase 4 is the turn summary; the first FIRE shows its 5 rows and the second starts the
        // next turn, phase 0.
        phone.press(Phone.FIRE);
        assertEquals(5, board.summaryRows);
        phone.press(Phone.FIRE);
        assertEquals(0, board.phase);

        // 50 taken by one inner bull wins, state 19; after 70 frames FIRE leads to the picture,
        // 21, then the game choice, 24.
        board.playerScore = 50;
        phone.throwAt(phone.spot(BULL, 0));
        phone.untilState(19);

        phone.frames(70);
        phone.press(Phone.FIRE);
        phone.untilState(21);
        phone.press(Phone.FIRE);
        phone.untilState(24);
        phone.startMatch(0);
        DartBoard next = phone.board();
        for (int dart = 0; dart < 3; dart++) {
            // Radius 70 lies off the board, so three throws leave 301.
            phone.throwAt(phone.spot(20, 70));
        }
        phone.until(() -> !next.playerTurn);
        assertEquals("darts off the board score nothing", 301, next.playerScore);
        // The CPU on 25 hits the outer bull at radius 6 and wins, state 20; FIRE then returns to
        // the main menu.
        next.opponentScore = 25;
        phone.land(phone.spot(BULL, 6));
        phone.untilState(20);
        phone.frames(70);
        phone.press(Phone.FIRE);
        phone.untilState(8);
    }

    @Test
    public void roundTheClockCountsOnlyTheNextNumberAndEndsAt20() throws Exception {
        // Game 2: only the current target number counts.
        Phone phone = Phone.inMatch(2);
        DartBoard board = phone.board();
        // Radius 53 is the double ring, yet the hit counts 1 and moves the target to 2; the 5 that
        // follows counts nothing.
        phone.throwAt(phone.spot(1, 53));
        assertEquals("a double 1 counts as 1", 1, board.playerScore);
        assertEquals(2, board.targetValue);
        phone.throwAt(phone.spot(5, 17));
        assertEquals(1, board.playerScore);
        assertEquals(2, board.targetValue);
        phone.throwAt(phone.spot(2, 40));
        assertEquals(3, board.targetValue);

        phone.until(() -> board.playerTurn && board.cursorVisible);
        // Jumps to the last number: hitting 20 with 19 already made wins, state 19.
        board.targetValue = 20;
        board.playerScore = 19;
        phone.throwAt(phone.spot(20, 17));
        phone.untilState(19);
    }

    @Test
    public void roundsOneToNineScoreTheMultiplierOfTheRoundsNumberAndEndAfterRoundNine() throws Exception {
        // Game 3 counts the multiplier on the round's number: treble 1 gives 3, a 20 gives
        // nothing, double 1 adds 2 for 5.
        Phone phone = Phone.inMatch(3);
        DartBoard board = phone.board();
        assertEquals(1, board.targetValue);
        phone.throwAt(phone.spot(1, 27));
        assertEquals(3, board.playerScore);
        phone.throwAt(phone.spot(20, 27));
        assertEquals(3, board.playerScore);
        phone.throwAt(phone.spot(1, 53));
        assertEquals(5, board.playerScore);

        phone.until(() -> board.phase == 4);
        phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals("the next round's number", 2, board.targetValue);

        // In round 9 the player, on 0 against 1, throws three single 9s; after two the match still
        // runs, state 13, and the third ends round 9 with a win.
        board.targetValue = 9;
        board.playerScore = 0;
        board.opponentScore = 1;
        phone.throwAt(phone.spot(9, 17));
        phone.throwAt(phone.spot(9, 17));
        assertEquals(13, phone.game.state);
        phone.throwAt(phone.spot(9, 17));
        phone.untilState(19);
    }

    @Test
    public void threeTargetsScoreEachDartsOwnNumberAndTheOpponentsTargetsAreTyped() throws Exception {
        // Game 4 gives three targets; a hit target turns to -1 and scores its multiplier, 3 for a
        // treble.
        Phone phone = Phone.inMatch(4);
        DartBoard board = phone.board();
        // FIRE during the intro only shows the cursor; throws are taken once introTimer reaches
        // 100.
        phone.press(Phone.FIRE);
        assertTrue("keys wait for the targets to be shown", board.cursorVisible);
        phone.until(() -> board.introTimer >= 100);
        phone.throwAt(phone.spot(board.targets[0], 27));
        assertEquals(3, board.playerScore);
        assertEquals(-1, board.targets[0]);
        // Aims at 20 or 1, whichever is not targets[1], so the single adds nothing.
        phone.throwAt(phone.spot(board.targets[1] == 20 ? 1 : 20, 17));
        assertEquals(3, board.playerScore);
        phone.throwAt(phone.spot(BULL, 0));
        assertEquals("the inner bull gives 3", 6, board.playerScore);

        phone.until(() -> !board.playerTurn);
        // Digits typed on the CPU's turn set its targets; two keys pressed before one frame count
        // only once.
        phone.press('2', '5', '0', '0', '0');
        phone.game.keyPressed('9');
        phone.game.keyPressed('7');
        phone.frame();
        assertEquals("two digits in one frame: one is taken", "[20, 1, 7]", Arrays.toString(board.targets));
        // The CPU's double 20 on its target 20 scores its multiplier, 2.
        phone.land(phone.spot(20, 53));
        assertEquals(2, board.opponentScore);

        phone.until(() -> board.phase == 4);
        phone.press(Phone.FIRE, Phone.FIRE);
        // With targetValue 10 and the intro skipped, three inner bulls end the match won.
        board.targetValue = 10;
        board.introTimer = 100;
        for (int dart = 0; dart < 3; dart++) {
            phone.throwAt(phone.spot(BULL, 0));
        }
        phone.untilState(19);
    }

    @Test
    public void theCpuReachesTheWedgesOf6And11AndEndsItsTurn() throws Exception {
        // After the player misses three times, the CPU must throw at the 6 wedge; reaching phase 4
        // shows its turn ended.
        Phone phone = Phone.inMatch(3);
        DartBoard board = phone.board();
        board.targetValue = 6;
        for (int dart = 0; dart < 3; dart++) {
            phone.throwAt(phone.spot(20, 70));
        }
        phone.until(() -> board.phase == 4);

        phone = Phone.inMatch(4);
        DartBoard targets = phone.board();
        phone.press(Phone.FIRE);
        phone.until(() -> targets.introTimer >= 100);
        for (int dart = 0; dart < 3; dart++) {
            phone.throwAt(phone.spot(20, 70));
        }
        phone.until(() -> !targets.playerTurn);
        // Typed as 06, 11, 06, the CPU's targets become 6, 11, 6.
        phone.press('0', '6', '1', '1', '0', '6');
        assertEquals("[6, 11, 6]", Arrays.toString(targets.targets));
        phone.until(() -> targets.phase == 4);
    }

    @Test
    public void pauseResumesOrQuitsToTheMenuSavingScoresAndMode() throws Exception {
        // Game 1 is 501: a single 19 leaves 482.
        Phone phone = Phone.inMatch(1);
        DartBoard board = phone.board();
        phone.throwAt(phone.spot(19, 17));
        // hideNotify pauses, the right soft key toggles pause, and 60 paused frames leave tick
        // unchanged.
        phone.game.hideNotify();
        assertEquals("a call or another screen pauses the match", true, Phone.get(phone.game, "paused"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(false, Phone.get(phone.game, "paused"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(true, Phone.get(phone.game, "paused"));
        int tick = (int) board.tick;
        phone.frames(60);
        assertEquals("the match stands still", tick, (int) board.tick);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(false, Phone.get(phone.game, "paused"));

        // Pause, then the left soft key quits to the menu: saveData[5] keeps the player's 482, [6]
        // the untouched CPU 501 and [7] the mode, 501.
        phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
        phone.untilState(8);
        assertEquals(501 - 19, phone.game.saveData[5]);
        assertEquals(501, phone.game.saveData[6]);
        assertEquals(501, phone.game.saveData[7]);
    }

    @Test
    public void winsUnlockThePicturesUntilAllAreWon() throws Exception {
        // Each win unlocks one more picture, up to 3; the third leads to state 22 and sets
        // saveData[8] to 1.
        Phone phone = Phone.toMenu(false, false);
        phone.press(Phone.FIRE);
        for (int picture = 1; picture <= 3; picture++) {
            win(phone);
            assertEquals(picture, Phone.get(phone.game, "levelsUnlocked"));
            assertEquals(picture, phone.game.saveData[4]);
            if (picture < 3) {
                assertEquals(21, phone.game.state);
                phone.press(Phone.FIRE);
                phone.untilState(24);
            }
        }
        assertEquals("all pictures won", 22, phone.game.state);
        assertEquals(1, phone.game.saveData[8]);
        phone.press(Phone.FIRE);
        phone.untilState(8);
    }

    @Test
    public void continueStartsTheNextMatchAndTheGalleryShowsThePicturesWon() throws Exception {
        Phone phone = Phone.toMenu(false, false);
        // DOWN twice opens the gallery, state 16, which shows a text while nothing is won.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.untilState(16);
        assertNotNull("no picture yet: a text", Phone.get(phone.game, "textLines"));
        phone.press(Phone.SOFT_RIGHT);
        phone.untilState(8);

        phone.press(Phone.FIRE);
        win(phone);
        phone.press(Phone.FIRE);
        phone.untilState(24);
        win(phone);
        phone.press(Phone.FIRE);
        phone.untilState(24);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(8, phone.game.state);

        // Continue, one entry below New game, starts a match in the saved mode, 301.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.untilState(13);
        assertEquals(301, phone.board().gameMode);
        phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
        phone.untilState(8);

        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.untilState(16);
        // The label counts pictures won as n/2; RIGHT and LEFT wrap round them.
        assertEquals("1/2", Phone.get(phone.game, "centerLabel"));
        phone.press(Phone.RIGHT);
        phone.untilState(16);
        assertEquals("2/2", Phone.get(phone.game, "centerLabel"));
        phone.press(Phone.RIGHT);
        phone.untilState(16);
        assertEquals("1/2", Phone.get(phone.game, "centerLabel"));
        phone.press(Phone.LEFT);
        phone.untilState(16);
        assertEquals("2/2", Phone.get(phone.game, "centerLabel"));
    }

    @Test
    public void progressAndLanguageAreKeptAcrossARestart() throws Exception {
        // German and one win are saved, and a restart reads both back with mode 301 in
        // saveData[7].
        Phone phone = Phone.toMenu(true, false);
        phone.press(Phone.FIRE);
        win(phone);

        Phone restarted = new Phone();
        restarted.untilState(3);
        assertEquals(2, Phone.get(restarted.game, "languageIndex"));
        assertEquals("Galerie", restarted.game.getString(30));
        assertEquals(1, Phone.get(restarted.game, "levelsUnlocked"));
        assertEquals(301, restarted.game.saveData[7]);
    }

    /** From the game choice: a 301 match won with one bull, then on to the picture won. */
    private static void win(Phone phone) {
        // Setting the total to 50 lets one inner bull win; 70 frames pass on the won screen before
        // FIRE is pressed.
        phone.startMatch(0);
        phone.board().playerScore = 50;
        phone.throwAt(phone.spot(BULL, 0));
        phone.untilState(19);
        phone.frames(70);
        phone.press(Phone.FIRE);
        phone.until(() -> phone.game.state == 21 || phone.game.state == 22);
    }
}
