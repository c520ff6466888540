/*
 * Runs a darts game on a MIDP canvas as a state machine. The integer state picks the screen:
 * setState loads that screen's images, labels and wrapped text, update handles input and rules
 * once per tick, and render draws whatever the current state holds. Most transitions set
 * transitionPending first, so setState shows a short loading bar (state 7) before entering the
 * requested state. Fonts, strings and colours are loaded step by step while the logo is shown, and
 * they feed drawText, measureText and wrapText. During a match, update copies the held keys into
 * the DartBoard instance and applies throw, scoring, bust and win rules by game mode; render reads
 * the same board fields to draw darts, hands, prompts and the score table. Progress, options and
 * the player name are kept in the inherited saveData array and written with save().
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas {

    /**
     * Set on the music prompt screen (fire or select turns it on, back turns it off) and toggled
     * in settings; playMusic starts a track only while this is true and musicMode is 1.
     */
    public boolean musicEnabled;
    /**
     * Read from saveData[3] on the music prompt screen, which stores 1 when the slot is still 0.
     * Value 1 lets playMusic start tracks, and value 2 makes each landed dart play a hit or miss
     * sound through gameLogic.
     */
    public int musicMode;
    /**
     * Index into tracks of the track now playing, or -1; stopTrack and playMusic keep it in step
     * with playback.
     */
    private int currentTrack;
    /**
     * Six tracks loaded in loading step 5; startRound plays 2 after a win and 1 after a loss, and
     * 0 is requested on the splash, the menu and when music is switched on in settings.
     */
    private MusicTrack[] tracks;
    /**
     * State entered once the loading bar in state 7 has been shown for five ticks.
     */
    private int returnState;
    /**
     * One-shot request used up by the next setState: that call stores its target in returnState
     * and shows state 7 instead of entering the target.
     */
    private boolean transitionPending;
    private Image smallFont;
    private Image smallFontHighlight;
    /**
     * Advance width per character code 0–255; codes missing from the glyph table keep width 0, so
     * they advance the pen only by the spacing.
     */
    private byte[] smallFontWidths;
    private byte smallSpaceWidth;
    public byte smallLineHeight;
    /**
     * Vertical pixel offset of each glyph inside the stacked glyph image; drawText draws the whole
     * image shifted up by this amount.
     */
    private short[] smallFontOffsets;
    private Image largeFont;
    private Image largeFontHighlight;
    private byte[] largeFontWidths;
    private short[] largeFontOffsets;
    private byte largeSpaceWidth;
    public byte largeLineHeight;
    /**
     * Text by id 0–255 from the language file; a reload overwrites only the ids listed in the new
     * file, and ids never listed stay null.
     */
    private String[] strings;
    /**
     * Four entries per language for six languages: entry languageIndex * 4 is drawn in the middle
     * of the language screen, +1 across its top, and +2 and +3 become the left and right labels
     * there.
     */
    private String[] languageLabels;
    /**
     * The language screen stops only at 0 and 2, and loadStrings opens a text file only for these
     * two values.
     */
    private int languageIndex;
    /**
     * -1 while the language screen runs as the first-run step (no right label, back ignored,
     * select moves on to the splash image); otherwise the index restored when back returns to
     * settings.
     */
    private int previousLanguage;
    /**
     * Packed layout word per string id: bits 0–1 alignment, bits 2–7 font style and bits 8 and up
     * letter spacing, as read by drawTitle and wrapText.
     */
    private int[] stringStyles;
    /**
     * Reader for the current language's text file; cleared and reopened on each reload.
     */
    private ResourceReader stringReader;
    /**
     * Image of the current screen; setState sets it to null before loading the next screen's
     * image, and several render branches test for null.
     */
    private Image background;
    private Image arrowImage;
    /**
     * Read from the colour resource in loading step 3 and used for the loading bar and the bar
     * under the result text after a match.
     */
    public int accentColor;
    private int frameColor;
    private int panelColor;
    /**
     * Cursor of the active screen: menu entry, name position, game mode option, settings row, or
     * first visible line of a scrolling page; setState resets it to 0.
     */
    private int selectedIndex;
    /**
     * Updates since the last setState; the time base for screen timeouts and for blinking, where
     * (tickCount & 7) picks one of eight phases.
     */
    public int tickCount;
    /**
     * Progress through the loading sequence in state 1; each value runs its step once, then
     * increments.
     */
    private int loadStep;
    private int bottomBarHeight;
    /**
     * Bottom soft-key texts drawn at the end of render while labelsVisible is set; setLabels fills
     * them from string ids.
     */
    private String leftLabel;
    private String rightLabel;
    private String centerLabel;
    private boolean labelsVisible;
    /**
     * Five-character player name edited on the name screen; position 0 wraps to 'A' instead of to
     * a space.
     */
    private StringBuffer nameBuffer;
    /**
     * Lines from wrapText for the current screen; setState clears them, so each state whose render
     * reads them fills them in setState or in the menu branch that enters it.
     */
    private String[] textLines;
    /**
     * Count of unlocked levels, persisted in saveData[4]; level n loads the image named from n.
     */
    private int levelsUnlocked;
    /**
     * Zero-based level being shown or played; its image belongs to level selectedLevel + 1.
     */
    private int selectedLevel;
    private boolean paused;
    /**
     * Position of the boxed image on the state 22 screen, moved at random every 21 ticks.
     */
    private int spriteX;
    private int spriteY;
    private DartBoard gameLogic;
    /**
     * Background drift in fixed point: posX and posY shifted right by 11 give the pixel offset,
     * velocities grow by the acceleration each tick, and the acceleration reverses once a speed
     * passes 1280.
     */
    private int velocityX;
    private int velocityY;
    private int accelX;
    private int accelY;
    private int posX;
    private int posY;
    /**
     * Ticks left before a new random acceleration is chosen.
     */
    private int wanderTimer;
    private AnimatedSprite logoAnimation;
    /**
     * Chooses between the animated logo (frame driven) and a still image during loading.
     */
    private boolean usingLogoAnimation;

    /**
     * Creates the board logic bound to this canvas and enters state 1, the logo and loading
     * sequence; currentTrack starts at -1, so stopTrack has nothing to stop.
     */
    public final void initGame() {

        currentTrack = -1;
        gameLogic = new DartBoard(this);
        setState(1);
    }

    /**
     * Fills the bottom labels from string ids, where -1 means empty. A centre id wins and blanks
     * both sides; render shows side labels only while centerLabel is the "" literal set here,
     * because it compares by reference.
     */
    private void setLabels(int left, int right, int center) {

        if(center == -1) {

            centerLabel = "";

            if(left == -1)
                leftLabel = "";
            else
                leftLabel = getString(left);

            if(right == -1)
                rightLabel = "";
            else
                rightLabel = getString(right);

        } else {

            centerLabel = getString(center);
            leftLabel = "";
            rightLabel = "";
        }
    }

    /**
     * Loads the small and large bitmap fonts the same way: a glyph image, a highlighted copy, and
     * a metrics resource holding the space width, the line height, then code and width pairs. With
     * a line height of 12, the third listed glyph gets offset 24.
     */
    private void loadFonts() {

        smallFont = loadImage("FS1");
        smallFontHighlight = loadImageVariant("FS1", "FS2");

        ResourceReader reader = openResource("FS");

        smallSpaceWidth = reader.readByte();
        smallLineHeight = reader.readByte();

        // Every width starts at 0, so a character absent from the table adds only the spacing when
        // measured or drawn.
        smallFontWidths = new byte[256];
        smallFontOffsets = new short[256];

        for(int i = 0; i < 256; i++)
            smallFontWidths[i] = 0;

        int code = 0;
        int offset = 0;
        byte value;

        // glyph table: character code and width per entry, glyphs stacked vertically in the image
        while(code != -1 && (value = reader.readByte()) != -1) {

            // The mask turns the signed byte into a code 0–255 that can index the 256-entry
            // tables; the loop stops at the first code byte read as -1.
            code = value & 0xff;
            smallFontWidths[code] = reader.readByte();
            smallFontOffsets[code] = (short)offset;
            // Each listed glyph occupies one band of line-height pixels, so the offset is the
            // running sum of line heights.
            offset += smallLineHeight;
        }

        // the space glyph is placed outside the clip so nothing is drawn
        smallFontWidths[32] = smallSpaceWidth;
        smallFontOffsets[32] = 8000;

        // The large font uses the same layout with its own resources and tables.
        largeFont = loadImage("FB1");
        largeFontHighlight = loadImageVariant("FB1", "FB2");

        reader = openResource("FB");

        largeSpaceWidth = reader.readByte();
        largeLineHeight = reader.readByte();

        largeFontWidths = new byte[256];
        largeFontOffsets = new short[256];

        for(int i = 0; i < 256; i++)
            largeFontWidths[i] = 0;

        code = 0;
        offset = 0;

        while(code != -1 && (value = reader.readByte()) != -1) {

            code = value & 0xff;
            largeFontWidths[code] = reader.readByte();
            largeFontOffsets[code] = (short)offset;
            offset += largeLineHeight;
        }

        largeFontWidths[32] = largeSpaceWidth;
        largeFontOffsets[32] = 8000;
    }

    /**
     * On the first call, allocates the string tables and reads the 24 language labels; on each
     * call, opens the text file for languageIndex (0 or 2) and overwrites every listed id. Each
     * entry holds the low style byte, the id, the high style byte and the string, after a leading
     * count byte.
     */
    private void loadStrings(boolean firstLoad) {

        if(firstLoad) {

            strings = new String[256];
            stringStyles = new int[256];
            languageLabels = new String[24];

            ResourceReader reader = openResource("L");

            for(int i = 0; i < 24; i++)
                languageLabels[i] = reader.readString();

        } else stringReader = null;

        if(languageIndex == 0)
            stringReader = openResource("T_EN");

        if(languageIndex == 2)
            stringReader = openResource("T_DE");

        // The count is one unsigned byte, so a file lists at most 255 entries.
        int count = stringReader.readByte() & 0xff;

        for(int k = 0; k < count; k++) {

            int low = stringReader.readByte() & 0xff;
            int id = stringReader.readByte() & 0xff;
            // The low style byte comes before the id and the high byte after it: bytes 0x11, id,
            // 0x02 give style 0x0211, which is align 1, font style 16 and spacing 2.
            stringStyles[id] = (stringReader.readByte() & 0xff) << 8 | low;
            strings[id] = stringReader.readString();

            // String 203 has each <VER> marker replaced by the version value once, at load time,
            // with no space added; getString does a similar replacement for string 120 on every
            // call, adding a space.
            if(id == 203) {

                String source = strings[id];
                String text = "";

                for(int i = 0; i < source.length(); i++) {

                    char c = source.charAt(i);

                    if(c == '<') {

                        if(source.charAt(i + 1) == 'V' && source.charAt(i + 2) == 'E' && source.charAt(i + 3) == 'R' && source.charAt(i + 4) == '>') {

                            text = new StringBuffer().append(text).append(version).toString();
                            // Moves i onto the '>' so that the loop increment resumes after the
                            // marker.
                            i += 4;

                        } else {

                            text = new StringBuffer().append(text).append(c).toString();
                        }

                    } else {

                        text = new StringBuffer().append(text).append(c).toString();
                    }
                }

                strings[id] = text;
            }
        }
    }

    /**
     * Returns the stored string for id, which is null for ids no loaded file has listed. Only id
     * 120 is rebuilt on every call, with each <VER> marker replaced by a space and the version
     * value; other ids return the stored object itself, so callers can compare labels by
     * reference.
     */
    public final String getString(int id) {

        String source = strings[id];

        if(id == 120) {

            String text = "";

            for(int k = 0; k < source.length(); k++) {

                char c = source.charAt(k);

                if(c == '<') {

                    if(source.charAt(k + 1) == 'V' && source.charAt(k + 2) == 'E' && source.charAt(k + 3) == 'R' && source.charAt(k + 4) == '>') {

                        text = new StringBuffer().append(text).append(" ").append(version).toString();
                        k += 4;

                    } else {

                        text = new StringBuffer().append(text).append(c).toString();
                    }

                } else {

                    text = new StringBuffer().append(text).append(c).toString();
                }
            }

            source = text;
        }

        return source;
    }

    /**
     * Draws s with bitmap glyphs at (x, y). A style above 4 selects the small font (12 and 20 use
     * its highlighted image); 4 or below selects the large font (0 plain, anything else
     * highlighted). For align 1 and 2, width is free space: callers pass screenWidth minus the
     * text width, so 1 centres and 2 right-aligns, while align 3 spreads width over the gaps. The
     * clip is left on the text row.
     */
    public final void drawText(Graphics graphics, String s, int x, int y, int spacing,
                               int style, int align, int width) {

        Image image = smallFont;
        byte height = smallLineHeight;
        byte[] widths = smallFontWidths;
        short[] offsets = smallFontOffsets;
        int length = s.length();

        // Empty text draws nothing and leaves the clip as it was.
        if(length <= 0)
            return;

        if(style > 4) {

            if(style == 12 || style == 20)
                image = smallFontHighlight;

        } else {

            height = largeLineHeight;
            widths = largeFontWidths;
            offsets = largeFontOffsets;

            if(style == 0)
                image = largeFont;
            else
                image = largeFontHighlight;
        }

        // horizontal positions are kept in 20.12 fixed point
        int gap = spacing << 12;

        // Align 3 adds the free width divided among the length - 1 gaps: spacing 1, width 10 and
        // five characters give 4096 + 40960 / 4 = 14336, or 3.5 pixels per gap; a negative sum
        // falls back to 0.
        if(align == 1)
            x += width >> 1;
        else
        if(align == 2)
            x += width;
        else
        if(align == 3 && length > 1 && (gap += (width << 12) / (length - 1)) < 0)
            gap = 0;

        int penX = x << 12;
        // The clip is one line high at y, so drawing the whole glyph image shifted up by a glyph's
        // offset shows only that glyph's band.
        graphics.setClip(0, y, screenWidth, height);

        for(int i = 0; i < length; i++) {

            int code = s.charAt(i) & 0xff;
            graphics.drawImage(image, penX >> 12, y - offsets[code], Graphics.TOP | Graphics.LEFT);
            // Advancing in fixed point lets fractional gaps from justification add up instead of
            // being cut off at each character.
            penX += (widths[code] << 12) + gap;
        }
    }

    /**
     * Draws string 26 on row y using its packed style word: bits 0–1 alignment, bits 2–7 font
     * style, high bits spacing. With align 0 it draws from x = 0; otherwise it measures the string
     * with the matching width table and passes screenWidth minus that width as the free space for
     * drawText to place.
     */
    private void drawTitle(Graphics graphics, int id, int x, int y, int style) {

        int textStyle = stringStyles[26];
        int align = textStyle & 3;
        int fontStyle = textStyle & 0xfc;
        int spacing = textStyle >> 8;
        byte[] widths = smallFontWidths;
        String s = strings[26];

        if(fontStyle < 8)
            widths = largeFontWidths;

        if(align == 0) {

            drawText(graphics, s, 0, y, spacing, fontStyle, 0, 0);
            return;
        }

        int length = s.length();
        // Width is the glyph widths plus the spacing between characters: five glyphs of width 6
        // with spacing 1 give 30 + 4 = 34.
        int width = spacing * (length - 1);

        for(int i = 0; i < length; i++)
            width += widths[s.charAt(i) & 0xff];

        drawText(graphics, s, 0, y, spacing, fontStyle, align, screenWidth - width);
    }

    /**
     * Splits string id into lines no wider than maxWidth, using the small width table for style 8
     * and up and the large one below that (style -1 takes the string's own style). After expanding
     * <VER> markers it runs two passes with the same break rules: the first counts lines to size
     * the array and the second copies characters. A change to the rules has to go into both loops,
     * or the second pass will not match the array size.
     */
    private String[] wrapText(int id, int maxWidth, int style) {

        int textStyle = stringStyles[id];

        if(style == -1)
            style = textStyle & 0xfc;

        int spacing = textStyle >> 8;
        byte[] widths = smallFontWidths;
        String source = strings[id];

        if(style < 8)
            widths = largeFontWidths;

        String text = "";

        for(int i = 0; i < source.length(); i++) {

            char c = source.charAt(i);

            if(c == '<') {

                if(source.charAt(i + 1) == 'V' && source.charAt(i + 2) == 'E' && source.charAt(i + 3) == 'R' && source.charAt(i + 4) == '>') {

                    text = new StringBuffer().append(text).append(version).toString();
                    i += 4;

                } else {

                    text = new StringBuffer().append(text).append(c).toString();
                }

            } else {

                text = new StringBuffer().append(text).append(c).toString();
            }
        }

        // The running width adds glyph width plus spacing per character; a break is decided on
        // reaching a space, the final character, or a backslash followed by N.
        int length = text.length();

        // first pass counts the lines
        int width = 0;
        int lastSpace = -1;
        int widthAtSpace = 0;
        int lineCount = 0;
        boolean breakLine = false;

        for(int i = 0; i < length; i++) {

            char c = text.charAt(i);
            byte charWidth = widths[c & 0xff];

            if(c == ' ') {

                // At a second space the word after lastSpace has been measured in full; if the
                // line is now too wide, i goes back to lastSpace and the loop resumes just after
                // that space on a new line.
                if(lastSpace != -1) {

                    if(width > maxWidth) {

                        breakLine = true;
                        i = lastSpace;
                        width = widthAtSpace;
                        lastSpace = -1;

                    } else {

                        lastSpace = i;
                        widthAtSpace = width;
                    }

                } else {

                    lastSpace = i;
                    widthAtSpace = width;
                }

            } else if(i == length - 1) {

                if(lastSpace != -1 && width + charWidth > maxWidth) {

                    breakLine = true;
                    i = lastSpace;
                    width = widthAtSpace;
                    lastSpace = -1;
                }

            } else if(c == '\\' && i < length - 1 && text.charAt(i + 1) == 'N') {

                if(width > maxWidth && lastSpace != -1) {

                    breakLine = true;
                    i = lastSpace;
                    width = widthAtSpace;
                    lastSpace = -1;

                } else {

                    breakLine = true;
                    i++;
                    lastSpace = -1;
                }
            }

            int next;

            // A break or the final character counts one line and restarts the width at 0 plus
            // spacing.
            if(!breakLine && i != length - 1) {

                next = width + charWidth;

            } else {

                lineCount++;
                next = 0;
                breakLine = false;
            }

            width = next + spacing;
        }

        // second pass fills the lines
        String[] lines = new String[lineCount];
        width = 0;
        // lineStart is the index in text where the current line begins and nextStart where the
        // following one will begin; the substring trims below use them.
        int lineStart = 0;
        int nextStart = 0;
        lastSpace = -1;
        widthAtSpace = 0;
        int lineIndex = 0;
        String line = "";
        breakLine = false;

        for(int i = 0; i < length; i++) {

            char c = text.charAt(i);
            byte charWidth = widths[c & 0xff];

            if(c == ' ') {

                if(lastSpace != -1) {

                    if(width > maxWidth) {

                        breakLine = true;
                        // Cuts the line back to the characters before the space: in "AB CD EF"
                        // with narrow lines, the line started at 0 and the space is at 2, so end
                        // is 1, the line becomes "AB", and the next line starts at 3.
                        int end = lastSpace - 1;
                        nextStart = lastSpace + 1;
                        i = lastSpace;
                        width = widthAtSpace;
                        lastSpace = -1;
                        line = line.substring(0, end - lineStart + 1);

                    } else {

                        lastSpace = i;
                        widthAtSpace = width;
                    }

                } else {

                    lastSpace = i;
                    widthAtSpace = width;
                }

            } else if(i == length - 1) {

                if(lastSpace != -1 && width + charWidth > maxWidth) {

                    breakLine = true;
                    int end = lastSpace - 1;
                    nextStart = lastSpace + 1;
                    i = lastSpace;
                    width = widthAtSpace;
                    lastSpace = -1;
                    line = line.substring(0, end - lineStart + 1);
                }

            } else if(c == '\\' && i < length - 1 && text.charAt(i + 1) == 'N') {

                if(width > maxWidth && lastSpace != -1) {

                    breakLine = true;
                    int end = lastSpace - 1;
                    nextStart = lastSpace + 1;
                    i = lastSpace;
                    width = widthAtSpace;
                    lastSpace = -1;
                    line = line.substring(0, end - lineStart + 1);

                } else {

                    breakLine = true;
                    // The next line starts after both marker characters; since breakLine is set,
                    // neither the backslash nor the N is appended.
                    nextStart = i + 2;
                    i++;
                    lastSpace = -1;
                }
            }

            int next;

            if(!breakLine && i != length - 1) {

                line = new StringBuffer().append(line).append(c).toString();
                next = width + charWidth;

            } else {

                // The final character belongs to the line when no break is pending; after a break
                // it was either excluded or will be scanned again.
                if(!breakLine)
                    line = new StringBuffer().append(line).append(c).toString();

                lines[lineIndex] = line;
                lineIndex++;
                next = 0;
                breakLine = false;
                lineStart = nextStart;
                line = "";
            }

            width = next + spacing;
        }

        return lines;
    }

    /**
     * Pixel width of s as drawText lays it out: glyph widths plus spacing between each pair. For
     * "301" with spacing 1 and widths 7, 5 and 7 it gives 2 + 19 = 21; an empty string gives
     * -spacing.
     */
    public final int measureText(String s, int spacing, boolean large) {

        int length = s.length();
        int width = (length - 1) * spacing;

        if(large) {

            for(int i = 0; i < length; i++)
                width += largeFontWidths[s.charAt(i) & 0xff];

        } else {

            for(int i = 0; i < length; i++)
                width += smallFontWidths[s.charAt(i) & 0xff];
        }

        return width;
    }

    /**
     * Tiles the background image across the screen, shifted by the drift position (posX and posY
     * shifted right by 11), or fills the screen black when there is no image. The offsets are
     * first brought within one tile so the tiling starts at or above the top-left corner.
     */
    private void drawBackground(Graphics graphics) {

        int offsetY = posY >> 11;
        int offsetX = posX >> 11;

        if(background != null) {

            // Removes whole tiles from offsetY: with a height of 100, -250 becomes -50 and 250
            // becomes 50.
            if(Math.abs(offsetY) / background.getHeight() > 0)
                offsetY -= (offsetY / background.getHeight()) * background.getHeight();

            // For x the remainder is also moved one tile left: with a width of 100, 250 gives 50 -
            // 100 = -50, and -250 gives -50 - 100 = -150.
            if(Math.abs(offsetX) / background.getWidth() > 0)
                offsetX = (offsetX - (offsetX / background.getWidth()) * background.getWidth()) - background.getWidth();

            // A positive offset would leave a gap at the left or top edge, so it moves back by one
            // tile: 50 becomes -50.
            if(offsetX > 0)
                offsetX -= background.getWidth();

            if(offsetY > 0)
                offsetY -= background.getHeight();

            graphics.setClip(0, 0, screenWidth, screenHeight);

            // Rows and columns continue until two tiles past the screen edge, enough to cover the
            // negative offsets left by the reduction above.
            for(int row = 0; (row - 2) * background.getHeight() < screenHeight; row++) {

                for(int column = 0; (column - 2) * background.getWidth() < screenWidth; column++)
                    graphics.drawImage(background, column * background.getWidth() + offsetX, row * background.getHeight() + offsetY - 1, Graphics.TOP | Graphics.LEFT);
            }

        } else {

            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Enters newState: drops per-screen images and text, clears held keys, collects garbage around
     * a 100 ms pause, resets counters and the cursor, then loads what the new state shows.
     * stateReady is false while this runs and true at the end. States 17 and 18 call setState
     * again, and the nested call performs the full reset and loading for the state it enters.
     */
    private void setState(int newState) {

        stateReady = false;
        state = newState;
        background = null;
        arrowImage = null;
        textLines = null;
        clearKeys();

        // Dropping the old images before collecting lets their memory be reclaimed before the next
        // screen's images load.
        Runtime runtime = Runtime.getRuntime();

        runtime.gc();

        try {

            Thread.sleep(100L);

        } catch(InterruptedException exception) {
        }

        runtime.gc();
        labelsVisible = true;
        tickCount = 0;
        loadStep = 0;
        selectedIndex = 0;
        paused = false;

        // show the short loading bar first, then come back to the requested state
        if(transitionPending) {

            transitionPending = false;
            // In state 7, update waits until tickCount exceeds 4 and then calls
            // setState(returnState), which does the real loading because the flag was cleared
            // here.
            returnState = newState;
            state = 7;
            setLabels(-1, -1, 11);
            stateReady = true;
            return;
        }

        // Game mode screen: wrapped text 34 above five options, with labels 4 and 6.
        if(state == 24) {

            background = loadImage("BG");
            setLabels(4, 6, -1);
            textLines = wrapText(34, screenWidth - 10, 16);
        }

        if(state == 13) {

            stopTrack();

            // Without the saveData[8] flag the match uses the level after the last unlocked one:
            // with 2 levels unlocked it loads level 3. With the flag set it loads level
            // randomInt(levelsUnlocked) + 1.
            int level = levelsUnlocked + 1;

            if(saveData[8] == 1) {

                level = randomInt(levelsUnlocked) + 1;
                background = loadImage(new StringBuffer().append("G0").append(level).toString());

            } else {

                background = loadImage(new StringBuffer().append("G0").append(level).toString());
            }

            selectedLevel = level - 1;

            // Hands the board the screen size, progress, the game mode saved in saveData[7],
            // string 36 and the board images.
            gameLogic.init(screenWidth, screenHeight, levelsUnlocked, saveData[7], getString(36), loadImage("C"), loadImage("P1"), loadImage("P2"), loadImage("GU"), loadImage("GD"), loadImage("F1"), loadImage("T"), loadImage("CEL"), loadImage("T2"), loadImage("BG"));
            setLabels(-1, 6, -1);

        } else if(state == 1) {

            // Logo and loading screen: the drift restarts from the origin with a random push, and
            // the animated logo is used when its image loads, otherwise a still image.
            posX = 0;
            posY = 0;
            wanderTimer = 20;
            accelX = randomInt(64) - 32;
            accelY = randomInt(64) - 32;
            velocityX = 0;
            velocityY = 0;
            labelsVisible = false;
            background = loadImage("VIVIDLOGO");
            usingLogoAnimation = true;

            if(background == null) {

                usingLogoAnimation = false;
                background = loadImage("VIVID_LOGO");

            } else {

                logoAnimation = loadSprite("VIVIDLOGO", 0, 0, screenWidth, screenHeight, 4);
                logoAnimation.image = background;
                logoAnimation.setPlaying(true);
            }

        } else if(state == 2) {

            background = loadImage("BG");
            arrowImage = loadImage("AR");

            // languageLabels holds four entries per language; +2 and +3 become the side labels,
            // the right one only when the screen was opened from settings.
            int base = languageIndex << 2;
            leftLabel = languageLabels[base + 2];

            if(previousLanguage != -1)
                rightLabel = languageLabels[base + 3];
            else
                rightLabel = "";

            centerLabel = "";

        } else if(state == 3) {

            labelsVisible = false;
            background = loadImage("L1");

        } else if(state == 6) {

            background = loadImage("BG");

            // A 0 in saveData[3] means no stored choice, so mode 1 is stored as the default.
            if(saveData[3] == 0) {

                musicMode = 1;
                saveData[3] = musicMode;

            } else {

                musicMode = saveData[3];
            }

            textLines = wrapText(0, screenWidth - 40, 20);
            labelsVisible = false;

        } else if(state == 5) {

            // Splash image with a blinking centre label; the menu track starts here.
            background = loadImage("LG");
            setLabels(-1, -1, 10);
            labelsVisible = true;
            playMusic(0);

        } else if(state == 8) {

            background = loadImage("BG");
            // The menu's heading image goes in arrowImage, which render draws centred at the top.
            arrowImage = loadImage("ML1");
            setLabels(4, -1, -1);
            playMusic(0);

        } else if(state == 12) {

            // Name entry screen; the cursor starts on the first character.
            selectedIndex = 0;
            background = loadImage("BG");
            setLabels(4, 6, -1);

        } else if(state == 10) {

            background = loadImage("BG");
            setLabels(3, 6, -1);

        } else if(state == 16) {

            // With levels unlocked, shows the selected level's image with arrows and, for more
            // than one level, a "level/total" centre label such as "2/5"; otherwise shows text 33.
            if(levelsUnlocked != 0) {

                background = loadImage(new StringBuffer().append("G0").append(selectedLevel + 1).toString());
                arrowImage = loadImage("AR");

                if(levelsUnlocked <= 1)
                    centerLabel = "";
                else
                    centerLabel = new StringBuffer().append(Integer.toString(selectedLevel + 1)).append("/").append(Integer.toString(levelsUnlocked)).toString();

            } else {

                background = loadImage("BG");
                textLines = wrapText(33, screenWidth - 10, 16);
                setLabels(-1, 6, -1);
            }

        } else if(state == 21) {

            background = loadImage(new StringBuffer().append("G0").append(selectedLevel + 1).toString());
            setLabels(-1, -1, 10);

        } else if(state == 17) {

            // Progress after a won match. While saveData[8] is 0 one more level is unlocked: with
            // 2 unlocked it unlocks 3 and checks for level 4's image. If that exists, progress is
            // saved and the new level is shown in state 21; if not, the screen becomes state 22
            // with text 32 and saveData[8] set to 1, after which matches pick a random unlocked
            // level.
            if(saveData[8] == 0) {

                levelsUnlocked++;
                selectedLevel = levelsUnlocked - 1;
                background = loadImage(new StringBuffer().append("G0").append(selectedLevel + 2).toString());

                if(background != null) {

                    saveData[4] = levelsUnlocked;
                    save();
                    setState(21);

                } else {

                    background = loadImage(new StringBuffer().append("G0").append(selectedLevel + 1).toString());

                    // The unlock is undone only when even the newly unlocked level has no image.
                    if(background == null) {

                        levelsUnlocked--;
                        selectedLevel = levelsUnlocked - 1;
                    }

                    saveData[4] = levelsUnlocked;
                    // setState(21) clears textLines and loads the level image; switching to state
                    // 22 afterwards keeps that image behind text 32.
                    setState(21);

                    if(saveData[8] == 0) {

                        state = 22;
                        textLines = wrapText(32, screenWidth - 10, 16);
                        saveData[8] = 1;
                    }

                    save();
                }

            } else {

                setState(21);
            }

        } else if(state == 18) {

            // Resets progress to no unlocked levels, saves, and returns to the menu.
            levelsUnlocked = 0;
            saveData[4] = levelsUnlocked;
            save();
            setState(8);

        } else if(state == 14) {

            // Text pages 14 and 15 show strings 120 and 130; render scrolls them while up or down
            // is held.
            background = loadImage("BG");
            setLabels(-1, 6, -1);
            textLines = wrapText(120, screenWidth - 10, 16);

        } else if(state == 15) {

            background = loadImage("BG");
            setLabels(-1, 6, -1);
            textLines = wrapText(130, screenWidth - 10, 16);

        } else if(state == 25) {

            // Match intro: text 45 over a full-screen image; select, 5 or fire then starts the
            // match.
            labelsVisible = false;
            background = loadImage("LG1");
            textLines = wrapText(45, screenWidth - 4, 16);
            spriteY = 0;
        }

        stateReady = true;
    }

    /**
     * Stops the current track if one is playing and marks none as current.
     */
    public final void stopTrack() {

        if(currentTrack != -1) {

            tracks[currentTrack].stop();
            currentTrack = -1;
        }
    }

    /**
     * Switches to track, or only stops playback when track is -1. A request for the track already
     * playing returns early, so a looping track does not restart. After stopping, a track starts
     * only when musicMode is 1 and musicEnabled is set; otherwise currentTrack stays -1.
     */
    public final void playMusic(int track) {

        if(track == currentTrack && track != -1)
            return;

        stopTrack();

        if(currentTrack == -1 && musicMode == 1 && track != -1 && musicEnabled) {

            // the menu and in-game tracks loop, the jingles play once
            if(track != 0 && track != 5)
                tracks[track].play(1);
            else
                tracks[track].play(-1);

            currentTrack = track;
        }
    }

    /**
     * Ends a match: a win goes to state 19 and a loss to state 20, set directly so the board and
     * background stay on screen; the saved in-progress scores in saveData[5] and [6] are cleared
     * and saved first.
     */
    private void startRound(boolean won) {

        tickCount = 0;
        clearKeys();

        if(won) {

            saveData[5] = 0;
            saveData[6] = 0;
            save();
            state = 19;
            playMusic(2);
            return;
        }

        saveData[5] = 0;
        saveData[6] = 0;
        save();
        state = 20;
        playMusic(1);
    }

    /**
     * Acts only during a match: stops the music, sets paused and shows labels 1 and 2, after which
     * update and render take their paused branches. In other states it only clears keys.
     */
    public final void pauseGame() {

        clearKeys();

        if(state == 13) {

            stopTrack();
            paused = true;
            setLabels(1, 2, -1);
        }
    }

    /**
     * During a match, stops the current track; in other states the music keeps playing.
     */
    public final void stopMusic() {

        if(state == 13)
            stopTrack();
    }

    /**
     * Runs one tick: moves the drifting background, then handles the current state's input.
     * Branches read the held-key flags from the base class and usually leave through setState,
     * often with transitionPending set so the loading bar appears first.
     */
    public final void update() {

        tickCount++;

        // drifting background
        if(wanderTimer == 0) {

            // A new random push is chosen when the timer runs out, and it lasts randomInt(30)
            // ticks.
            wanderTimer = randomInt(30);
            accelX = randomInt(24) - 12;
            accelY = randomInt(24) - 12;
        }

        velocityX += accelX;
        velocityY += accelY;
        posX += velocityX;
        posY += velocityY;

        // Reversing the acceleration, rather than capping the velocity, makes the drift slow down
        // and turn back once a speed passes 1280 units (1280 / 2048 of a pixel per tick).
        if(Math.abs(velocityX) > 1280)
            accelX = -accelX;

        if(Math.abs(velocityY) > 1280)
            accelY = -accelY;

        wanderTimer--;

        if(state == 13) {

            if(!paused) {

                // Back during play pauses the match instead of leaving it.
                if(backHeld) {

                    clearKeys();
                    paused = true;
                    setLabels(1, 2, -1);
                    return;
                }

                // The board reads these copies, not the canvas flags, so the code below can blank
                // them without touching the canvas input.
                gameLogic.keyLeft = leftHeld;
                gameLogic.keyRight = rightHeld;
                gameLogic.keyUp = upHeld;
                gameLogic.keyDown = downHeld;
                gameLogic.keySelect = selectHeld;
                gameLogic.key0 = key0Held;
                gameLogic.key1 = key1Held;
                gameLogic.key2 = key2Held;
                gameLogic.key3 = key3Held;
                gameLogic.key4 = key4Held;
                gameLogic.key5 = key5Held;
                gameLogic.key6 = key6Held;
                gameLogic.key7 = key7Held;
                gameLogic.key8 = key8Held;
                gameLogic.key9 = key9Held;
                gameLogic.keepInput = true;

                // On the computer's turn the keys are withheld so the board plays alone, except in
                // mode 42, where the player types the opponent's targets.
                if(!gameLogic.playerTurn && gameLogic.gameMode != 42) {

                    gameLogic.keyLeft = false;
                    gameLogic.keyRight = false;
                    gameLogic.keyUp = false;
                    gameLogic.keyDown = false;
                    gameLogic.keySelect = false;
                    gameLogic.key0 = false;
                    gameLogic.key1 = false;
                    gameLogic.key2 = false;
                    gameLogic.key3 = false;
                    gameLogic.key4 = false;
                    gameLogic.key5 = false;
                    gameLogic.key6 = false;
                    gameLogic.key7 = false;
                    gameLogic.key8 = false;
                    gameLogic.key9 = false;
                }

                // Once all six digits are entered, select and 5 no longer reach the board on the
                // computer's turn.
                if(!gameLogic.playerTurn && gameLogic.gameMode == 42 && gameLogic.digitCount > 6) {

                    gameLogic.key5 = false;
                    gameLogic.keySelect = false;
                }

                // One board tick per 20 updates; nextActionTick values are compared against this
                // slower counter.
                gameLogic.frameCounter++;

                if(gameLogic.frameCounter >= 20) {

                    gameLogic.frameCounter = 0;
                    gameLogic.tick += 1L;
                }

                // introTimer counts up to 101 during the player's turn; in mode 42, input is
                // blocked and the target prompt shown while it is below 100.
                if(gameLogic.playerTurn && gameLogic.introTimer < 101)
                    gameLogic.introTimer++;

                boolean keep;

                // Leaving through updateDone sets keep to false, so all keys are cleared; falling
                // out of phaseDone keeps them as gameLogic.keepInput says.
                updateDone: {

                    phaseDone: {

                        switch(gameLogic.phase) {

                            case 0: {

                                if(gameLogic.gameMode == 42 && gameLogic.playerTurn && gameLogic.introTimer < 100) {

                                    gameLogic.keyLeft = false;
                                    gameLogic.keyRight = false;
                                    gameLogic.keyUp = false;
                                    gameLogic.keyDown = false;
                                    gameLogic.keySelect = false;
                                    gameLogic.key0 = false;
                                    gameLogic.key1 = false;
                                    gameLogic.key2 = false;
                                    gameLogic.key3 = false;
                                    gameLogic.key4 = false;
                                    gameLogic.key5 = false;
                                    gameLogic.key6 = false;
                                    gameLogic.key7 = false;
                                    gameLogic.key8 = false;
                                    gameLogic.key9 = false;
                                    break;
                                }

                                // the opponent's three targets are typed in as two-digit numbers
                                if(gameLogic.gameMode == 42 && !gameLogic.playerTurn && gameLogic.digitCount < 7) {

                                    // Only one digit key is taken per update, checked from 0 to 9,
                                    // and clearKeys then needs a fresh press for the next digit.
                                    if(gameLogic.digitCount < 6) {

                                        if(gameLogic.key0) {

                                            gameLogic.digits[gameLogic.digitCount] = "0";
                                            gameLogic.key0 = false;
                                            gameLogic.digitCount++;
                                        } else
                                        if(gameLogic.key1) {

                                            gameLogic.digits[gameLogic.digitCount] = "1";
                                            gameLogic.key1 = false;
                                            gameLogic.digitCount++;
                                        } else
                                        if(gameLogic.key2) {

                                            gameLogic.digits[gameLogic.digitCount] = "2";
                                            gameLogic.key2 = false;
                                            gameLogic.digitCount++;
                                        } else
                                        if(gameLogic.key3) {

                                            gameLogic.digits[gameLogic.digitCount] = "3";
                                            gameLogic.key3 = false;
                                            gameLogic.digitCount++;
                                        } else
                                        if(gameLogic.key4) {

                                            gameLogic.digits[gameLogic.digitCount] = "4";
                                            gameLogic.key4 = false;
                                            gameLogic.digitCount++;
                                        } else
                                        if(gameLogic.key5) {

                                            gameLogic.digits[gameLogic.digitCount] = "5";
                                            gameLogic.key5 = false;
                                            gameLogic.digitCount++;
                                        } else
                                        if(gameLogic.key6) {

                                            gameLogic.digits[gameLogic.digitCount] = "6";
                                            gameLogic.key6 = false;
                                            gameLogic.digitCount++;
                                        } else
                                        if(gameLogic.key7) {

                                            gameLogic.digits[gameLogic.digitCount] = "7";
                                            gameLogic.key7 = false;
                                            gameLogic.digitCount++;
                                        } else
                                        if(gameLogic.key8) {

                                            gameLogic.digits[gameLogic.digitCount] = "8";
                                            gameLogic.key8 = false;
                                            gameLogic.digitCount++;
                                        } else
                                        if(gameLogic.key9) {

                                            gameLogic.digits[gameLogic.digitCount] = "9";
                                            gameLogic.key9 = false;
                                            gameLogic.digitCount++;
                                        }

                                        clearKeys();
                                    }

                                    gameLogic.keyLeft = false;
                                    gameLogic.keyRight = false;
                                    gameLogic.keyUp = false;
                                    gameLogic.keyDown = false;
                                    gameLogic.keySelect = false;
                                    gameLogic.key0 = false;
                                    gameLogic.key1 = false;
                                    gameLogic.key2 = false;
                                    gameLogic.key3 = false;
                                    gameLogic.key4 = false;
                                    gameLogic.key5 = false;
                                    gameLogic.key6 = false;
                                    gameLogic.key7 = false;
                                    gameLogic.key8 = false;
                                    gameLogic.key9 = false;

                                    // Raising digitCount to 7 marks the entry complete. Each digit
                                    // pair forms one target clamped to 1–20: digits 0 7 2 5 0 0
                                    // give 7, 20 and 1.
                                    if(gameLogic.digitCount == 6) {

                                        gameLogic.digitCount++;
                                        gameLogic.targets[0] = Integer.parseInt(new StringBuffer().append(gameLogic.digits[0]).append(gameLogic.digits[1]).toString());
                                        gameLogic.targets[1] = Integer.parseInt(new StringBuffer().append(gameLogic.digits[2]).append(gameLogic.digits[3]).toString());
                                        gameLogic.targets[2] = Integer.parseInt(new StringBuffer().append(gameLogic.digits[4]).append(gameLogic.digits[5]).toString());

                                        if(gameLogic.targets[0] > 20)
                                            gameLogic.targets[0] = 20;

                                        if(gameLogic.targets[1] > 20)
                                            gameLogic.targets[1] = 20;

                                        if(gameLogic.targets[2] > 20)
                                            gameLogic.targets[2] = 20;

                                        if(gameLogic.targets[0] < 1)
                                            gameLogic.targets[0] = 1;

                                        if(gameLogic.targets[1] < 1)
                                            gameLogic.targets[1] = 1;

                                        if(gameLogic.targets[2] < 1)
                                            gameLogic.targets[2] = 1;

                                        // The computer aims for a short random number of board
                                        // ticks after the entry, then throws.
                                        gameLogic.nextActionTick = gameLogic.tick + 1L + randomInt(2);
                                    }

                                    break;
                                }

                                if(gameLogic.throwing) {

                                    // throwDelay is compared before it is incremented, so the hand
                                    // advances one frame every sixth update.
                                    if(gameLogic.throwDelay++ > 4) {

                                        gameLogic.throwDelay = 0;
                                        gameLogic.handFrameX += gameLogic.handFrameWidth;

                                        // the throw animation has finished: place the dart and score it
                                        if(gameLogic.handFrameX >= gameLogic.playerHandImage.getWidth()) {

                                            gameLogic.throwing = false;
                                            gameLogic.dartFrames[gameLogic.dartIndex] = randomInt(4);

                                            // The landing point is offset from the aim by amounts
                                            // chosen from the hand frame width (above 32, above
                                            // 24, or smaller), with its own x offset for the
                                            // computer's hand, and lowered by a quarter of the
                                            // dart image height.
                                            if(gameLogic.handFrameWidth > 32) {

                                                gameLogic.throwX[gameLogic.dartIndex] = gameLogic.aimX + 11;
                                                gameLogic.throwY[gameLogic.dartIndex] = gameLogic.aimY + 11 + (gameLogic.dartImageHeight >> 2);

                                                if(!gameLogic.playerTurn)
                                                    gameLogic.throwX[gameLogic.dartIndex] = gameLogic.aimX + 6;

                                            } else
                                            if(gameLogic.handFrameWidth > 24) {

                                                gameLogic.throwX[gameLogic.dartIndex] = gameLogic.aimX + 10;
                                                gameLogic.throwY[gameLogic.dartIndex] = gameLogic.aimY + 15 + (gameLogic.dartImageHeight >> 2);

                                                if(!gameLogic.playerTurn)
                                                    gameLogic.throwX[gameLogic.dartIndex] = gameLogic.aimX + 8;

                                            } else {

                                                gameLogic.throwX[gameLogic.dartIndex] = gameLogic.aimX + 8;
                                                gameLogic.throwY[gameLogic.dartIndex] = gameLogic.aimY + 10 + (gameLogic.dartImageHeight >> 2);

                                                if(!gameLogic.playerTurn)
                                                    gameLogic.throwX[gameLogic.dartIndex] = gameLogic.aimX + 3;
                                            }

                                            gameLogic.lastScore = gameLogic.scoreAt(gameLogic.throwX[gameLogic.dartIndex], gameLogic.throwY[gameLogic.dartIndex]);
                                            // Setting nextActionTick to the current board tick
                                            // starts the pause during which the score is shown
                                            // before the turn logic runs.
                                            gameLogic.nextActionTick = gameLogic.tick;
                                            gameLogic.turnScore += gameLogic.lastScore;

                                            // In music mode 2 each landed dart plays a hit sound
                                            // for a positive score and a miss sound otherwise.
                                            if(musicMode == 2) {

                                                if(gameLogic.lastScore > 0)
                                                    gameLogic.playSound(5);
                                                else
                                                    gameLogic.playSound(6);
                                            }

                                            if(gameLogic.playerTurn) {

                                                // throwScores interleaves the turn's darts: index 2k
                                                // holds the player's dart k and 2k + 1 the
                                                // computer's, and the score table reads it that way.
                                                gameLogic.throwScores[gameLogic.dartIndex << 1] = gameLogic.lastScore;

                                                // Modes up to 40 count a dart only when it hits the
                                                // current target value, which then rises by one;
                                                // modes 41 and 42 add every score; other modes (301
                                                // and 501) subtract from the remaining total.
                                                if(gameLogic.gameMode <= 40) {

                                                    if(gameLogic.targetValue == gameLogic.lastScore) {

                                                        gameLogic.playerScore = gameLogic.lastScore;
                                                        gameLogic.targetValue++;
                                                    }

                                                } else
                                                if(gameLogic.gameMode == 41)
                                                    gameLogic.playerScore += gameLogic.lastScore;
                                                else
                                                if(gameLogic.gameMode == 42)
                                                    gameLogic.playerScore += gameLogic.lastScore;
                                                else
                                                    gameLogic.playerScore -= gameLogic.lastScore;

                                            } else {

                                                gameLogic.throwScores[(gameLogic.dartIndex << 1) + 1] = gameLogic.lastScore;

                                                if(gameLogic.gameMode <= 40) {

                                                    if(gameLogic.opponentTarget == gameLogic.lastScore) {

                                                        gameLogic.opponentScore = gameLogic.lastScore;
                                                        gameLogic.opponentTarget++;
                                                    }

                                                } else
                                                if(gameLogic.gameMode == 41)
                                                    gameLogic.opponentScore += gameLogic.lastScore;
                                                else
                                                if(gameLogic.gameMode == 42)
                                                    gameLogic.opponentScore += gameLogic.lastScore;
                                                else
                                                    gameLogic.opponentScore -= gameLogic.lastScore;
                                            }

                                            gameLogic.dartIndex++;
                                        }
                                    }

                                } else
                                if(gameLogic.aiming) {

                                    gameLogic.updateAim();

                                    // The computer throws once the board tick passes
                                    // nextActionTick.
                                    if(!gameLogic.playerTurn && gameLogic.nextActionTick < gameLogic.tick)
                                        gameLogic.keySelect = true;

                                    // A throw starts only while the aiming cursor is hidden.
                                    if((gameLogic.keySelect || gameLogic.key5) && !gameLogic.cursorVisible) {

                                        clearKeys();
                                        gameLogic.aiming = false;
                                        gameLogic.throwing = true;
                                        gameLogic.throwDelay = 0;
                                    }

                                } else {

                                    // A falling dart moves down with doubling speed each update
                                    // (1, 2, 4, 8 pixels from a speed of 1) until its top passes
                                    // the screen bottom; no other turn logic runs in the meantime.
                                    if(gameLogic.dartFalling) {

                                        gameLogic.throwY[gameLogic.dartIndex - 1] += gameLogic.fallSpeed;

                                        if(gameLogic.throwY[gameLogic.dartIndex - 1] - gameLogic.dartImageHeight > screenHeight)
                                            gameLogic.dartFalling = false;

                                        gameLogic.fallSpeed <<= 1;
                                        keep = false;
                                        break updateDone;
                                    }

                                    // The turn logic waits until the board tick is more than two
                                    // past nextActionTick, which takes 41 to 60 updates after a
                                    // landing, so the score stays visible.
                                    if(gameLogic.nextActionTick + 2L < gameLogic.tick) {

                                        // a bust takes the darts of this turn back
                                        if(gameLogic.playerTurn) {

                                            if(gameLogic.playerScore < 0) {

                                                for(int i = 0; i < gameLogic.dartCount; i++) {

                                                    gameLogic.playerScore += gameLogic.throwScores[i << 1];
                                                    gameLogic.throwScores[i << 1] = 0;
                                                    // Moving a dart to twice the view size puts it
                                                    // outside the drawn area, while the score added back
                                                    // restores the turn's starting total.
                                                    gameLogic.throwX[i] = gameLogic.viewWidth << 1;
                                                    gameLogic.throwY[i] = gameLogic.viewHeight << 1;
                                                }

                                                // Setting dartIndex to dartCount ends the turn at
                                                // once.
                                                gameLogic.dartIndex = gameLogic.dartCount;
                                            }

                                        } else
                                        if(gameLogic.opponentScore < 0) {

                                            for(int i = 0; i < gameLogic.dartCount; i++) {

                                                gameLogic.opponentScore += gameLogic.throwScores[(i << 1) + 1];
                                                gameLogic.throwScores[(i << 1) + 1] = 0;
                                                gameLogic.throwX[i] = gameLogic.viewWidth << 1;
                                                gameLogic.throwY[i] = gameLogic.viewHeight << 1;
                                            }

                                            gameLogic.dartIndex = gameLogic.dartCount;
                                        }

                                        // Win checks by mode, with phase 1 for a player win and
                                        // phase 3 for a computer win: modes up to 40 end at a
                                        // score of 20; modes 41 and 42 compare totals once the
                                        // target value reaches 9 or 10 and the turn's darts are
                                        // thrown; other modes end when a total reaches exactly 0.
                                        if(gameLogic.gameMode <= 40) {

                                            if(gameLogic.playerScore == 20) {

                                                gameLogic.setPhase(1);
                                                keep = false;
                                                break updateDone;
                                            }

                                            if(gameLogic.opponentScore == 20) {

                                                gameLogic.setPhase(3);
                                                keep = false;
                                                break updateDone;
                                            }

                                        } else
                                        if(gameLogic.gameMode == 41) {

                                            if(gameLogic.playerScore > gameLogic.opponentScore && gameLogic.targetValue == 9 && gameLogic.dartIndex >= gameLogic.dartCount) {

                                                gameLogic.setPhase(1);
                                                keep = false;
                                                break updateDone;
                                            }

                                            if(gameLogic.playerScore < gameLogic.opponentScore && gameLogic.targetValue == 9 && gameLogic.dartIndex >= gameLogic.dartCount) {

                                                gameLogic.setPhase(3);
                                                keep = false;
                                                break updateDone;
                                            }

                                        } else
                                        if(gameLogic.gameMode == 42) {

                                            if(gameLogic.playerScore > gameLogic.opponentScore && gameLogic.targetValue == 10 && gameLogic.dartIndex >= gameLogic.dartCount) {

                                                gameLogic.setPhase(1);
                                                keep = false;
                                                break updateDone;
                                            }

                                            if(gameLogic.playerScore < gameLogic.opponentScore && gameLogic.targetValue == 10 && gameLogic.dartIndex >= gameLogic.dartCount) {

                                                gameLogic.setPhase(3);
                                                keep = false;
                                                break updateDone;
                                            }

                                        } else {

                                            if(gameLogic.playerScore == 0) {

                                                gameLogic.setPhase(1);
                                                keep = false;
                                                break updateDone;
                                            }

                                            if(gameLogic.opponentScore == 0) {

                                                gameLogic.setPhase(3);
                                                keep = false;
                                                break updateDone;
                                            }
                                        }

                                        clearKeys();

                                        // After the last dart of a turn the other side throws; a
                                        // switch to the player opens the score table (phase 4),
                                        // except in mode 40.
                                        if(gameLogic.dartIndex >= gameLogic.dartCount) {

                                            gameLogic.playerTurn = !gameLogic.playerTurn;
                                            gameLogic.dartIndex = 0;
                                            gameLogic.turnScore = 0;

                                            if(gameLogic.playerTurn && gameLogic.gameMode != 40)
                                                gameLogic.setPhase(4);
                                        }

                                        gameLogic.prepareThrow();
                                    }
                                }

                                // on small screens the board scrolls to follow the aim
                                int halfWidth = gameLogic.viewWidth >> 1;
                                // Example: a view height of 120, board top 20 and board image
                                // height 160 give visibleHeight 100 and minScrollY -60, so the
                                // board scrolls up by at most 60 pixels.
                                int visibleHeight = gameLogic.viewHeight - gameLogic.boardTop;
                                int boardHeight = gameLogic.boardImage.getHeight();
                                int minScrollY = visibleHeight - boardHeight;
                                int minScrollX = gameLogic.viewWidth - boardHeight;

                                // Only views under 130 pixels high scroll; render uses the same
                                // threshold to decide whether to apply the scroll.
                                if(gameLogic.viewHeight < 130) {

                                    if(gameLogic.cursorVisible) {

                                        // Centres the cursor in the view, then clamps scrollY to
                                        // the range minScrollY to 0 and scrollX to the range
                                        // minScrollX to 6.
                                        gameLogic.scrollX = halfWidth - gameLogic.aimX - gameLogic.cursorImage.getWidth() + 5;
                                        gameLogic.scrollY = (gameLogic.viewHeight >> 1) - gameLogic.aimY - gameLogic.cursorImage.getHeight() + 5;
                                        gameLogic.scrollY = gameLogic.scrollY > 0 ? 0 : gameLogic.scrollY;
                                        gameLogic.scrollY = gameLogic.scrollY < minScrollY ? minScrollY : gameLogic.scrollY;
                                        gameLogic.scrollX = gameLogic.scrollX > 6 ? 6 : gameLogic.scrollX;
                                        gameLogic.scrollX = gameLogic.scrollX < minScrollX ? minScrollX : gameLogic.scrollX;

                                    } else
                                    if(gameLogic.aiming || gameLogic.throwing) {

                                        // While aiming or throwing, the hand frame is centred
                                        // instead of the cursor.
                                        gameLogic.scrollX = halfWidth - gameLogic.aimX - gameLogic.handFrameWidth + 5;
                                        gameLogic.scrollY = (gameLogic.viewHeight >> 1) - gameLogic.aimY - gameLogic.handFrameHeight + 5;
                                        gameLogic.scrollY = gameLogic.scrollY > 0 ? 0 : gameLogic.scrollY;
                                        gameLogic.scrollY = gameLogic.scrollY < minScrollY ? minScrollY : gameLogic.scrollY;
                                        gameLogic.scrollX = gameLogic.scrollX > 6 ? 6 : gameLogic.scrollX;
                                        gameLogic.scrollX = gameLogic.scrollX < minScrollX ? minScrollX : gameLogic.scrollX;
                                    }

                                    // When the view is wider than the board image height, the
                                    // board is not scrolled sideways.
                                    if(gameLogic.viewWidth > boardHeight)
                                        gameLogic.scrollX = 0;
                                }

                                break phaseDone;
                            }

                            case 2:

                                // Phase 2 waits for select or 5, then moves to phase 1.
                                if(!gameLogic.keySelect && !gameLogic.key5)
                                    break phaseDone;

                                clearKeys();
                                gameLogic.setPhase(1);
                                keep = false;
                                break updateDone;

                            // Phase 4 leaves the switch normally and runs the score table code
                            // below; the other phases skip it.
                            case 4:
                                break;

                            default:
                                break phaseDone;
                        }

                        // score table: reveal all rows, then continue to the next turn
                        if(gameLogic.keySelect || gameLogic.key5) {

                            // The first press reveals all five rows at once; a press with all rows
                            // shown returns to play in phase 0.
                            if(gameLogic.summaryRows < 5)
                                gameLogic.summaryRows = 5;
                            else
                                gameLogic.setPhase(0);

                            keep = false;
                            break updateDone;
                        }

                        // Without a press, one more row appears every tenth update, because
                        // summaryDelay is compared before its increment and reset once it exceeds
                        // 8.
                        if(gameLogic.summaryRows < 5 && gameLogic.summaryDelay++ > 8) {

                            gameLogic.summaryDelay = 0;

                            if(gameLogic.summaryRows < 5)
                                gameLogic.summaryRows++;
                        }
                    }

                    keep = gameLogic.keepInput;
                }

                if(!keep)
                    clearKeys();

                // Phases 1 and 3 are the results set by the win checks above.
                if(gameLogic.phase == 1) {

                    startRound(true);
                    return;
                }

                if(gameLogic.phase == 3) {

                    startRound(false);
                    return;
                }

            } else {

                // Fire quits the match to the menu, storing both scores and the mode in saveData;
                // back resumes play.
                if(fireHeld) {

                    saveData[5] = gameLogic.playerScore;
                    saveData[6] = gameLogic.opponentScore;
                    saveData[7] = gameLogic.gameMode;
                    save();
                    transitionPending = true;
                    setLabels(-1, -1, 11);
                    setState(8);
                    return;
                }

                if(backHeld) {

                    clearKeys();
                    paused = false;
                    setLabels(-1, 6, -1);
                    return;
                }
            }

        } else
        if(state == 19) {

            if(!paused) {

                if(backHeld) {

                    clearKeys();
                    paused = true;
                    backHeld = false;
                    setLabels(1, 2, -1);
                    return;
                }

                // After a win, any key once 64 ticks have passed continues to level progress
                // (state 17) through the loading bar, with the music stopped.
                if(tickCount > 64 && anyKeyHeld) {

                    transitionPending = true;
                    stopTrack();
                    setState(17);
                    return;
                }

            } else {

                // Undoes this tick's increment, so the 64-tick wait is frozen while the pause menu
                // is open.
                tickCount--;

                if(fireHeld) {

                    setState(8);
                    return;
                }

                if(backHeld) {

                    clearKeys();
                    paused = false;
                    setLabels(-1, 6, -1);
                    return;
                }
            }

        } else
        if(state == 20) {

            if(!paused) {

                if(backHeld) {

                    clearKeys();
                    paused = true;
                    setLabels(1, 2, -1);
                    return;
                }

                // After a loss, any key once 64 ticks have passed returns to the menu through the
                // loading bar.
                if(tickCount > 64 && anyKeyHeld) {

                    transitionPending = true;
                    stopTrack();
                    setState(8);
                    return;
                }

            } else {

                tickCount--;

                if(fireHeld) {

                    setState(8);
                    return;
                }

                if(backHeld) {

                    clearKeys();
                    paused = false;
                    setLabels(-1, 6, -1);
                    return;
                }
            }

        } else
        if(state == 1) {

            // one loading step per tick while the logo is shown
            int delay = 2;

            // Step 11 waits 60 ticks instead of 2.
            if(loadStep == 11)
                delay = 60;

            int progress;
            int target;

            // With the logo animation, steps wait for the animation to reach frame 18, and until
            // then each update only advances a frame; without it they wait for tickCount to reach
            // the delay. Either way a step also needs tickCount above 2, so steps run at least
            // three updates apart.
            if(usingLogoAnimation) {

                progress = logoAnimation.frame;
                target = 18;

            } else {

                progress = tickCount;
                target = delay;
            }

            if(progress >= target) {

                if(tickCount > 2) {

                    if(usingLogoAnimation) {

                        logoAnimation.nextFrame();
                        logoAnimation.nextFrame();
                    }

                    tickCount = 0;

                    // Step 0 reads or seeds the save data. A 0 in saveData[0] means no save yet:
                    // high score tables 0 and 1 get eight default entries each, the name becomes
                    // "A" and four spaces, and progress is zeroed. Otherwise the unlocked count
                    // and the name in saveData[14..18] are restored.
                    if(loadStep == 0) {

                        languageIndex = 0;
                        nameBuffer = new StringBuffer("A");
                        // setLength pads with null characters, which the first-run branch replaces
                        // with spaces and the other branch overwrites from the save.
                        nameBuffer.setLength(5);

                        if(saveData[0] == 0) {

                            saveData[0] = 1;

                            for(int table = 0; table < 2; table++) {

                                addHighScore(10000, "ACE  ", table);
                                addHighScore(9000, "BLAZE", table);
                                addHighScore(8000, "COMET", table);
                                addHighScore(7000, "DASH ", table);
                                addHighScore(6000, "EMBER", table);
                                addHighScore(5000, "FLINT", table);
                                addHighScore(4000, "GALE ", table);
                                addHighScore(3000, "HAVOC", table);
                            }

                            for(int i = 1; i < 5; i++)
                                nameBuffer.setCharAt(i, ' ');

                            // The name is stored as one character code per slot.
                            for(int i = 0; i < 5; i++)
                                saveData[i + 14] = nameBuffer.charAt(i);

                            levelsUnlocked = 0;
                            saveData[4] = levelsUnlocked;
                            saveData[8] = 0;
                            save();

                        } else {

                            levelsUnlocked = saveData[4];

                            for(int i = 0; i < 5; i++)
                                nameBuffer.setCharAt(i, (char)saveData[i + 14]);
                        }
                    }

                    // Steps 1, 2, 3, 5 and 12 do work; the other steps only wait, which keeps the
                    // logo on screen.
                    if(loadStep == 1)
                        loadFonts();

                    if(loadStep == 2)
                        loadStrings(true);

                    if(loadStep == 3) {

                        // The colour resource holds eight ints; only the second, fourth and fifth
                        // are kept.
                        ResourceReader reader = openResource("C");

                        reader.readInt();
                        accentColor = reader.readInt();
                        reader.readInt();
                        frameColor = reader.readInt();
                        panelColor = reader.readInt();
                        reader.readInt();
                        reader.readInt();
                        reader.readInt();
                        setLabels(-1, -1, -1);
                        // Height of the loading bar drawn in state 7 and the band the pause text
                        // is centred in.
                        bottomBarHeight = 16;
                    }

                    if(loadStep == 5) {

                        tracks = new MusicTrack[6];
                        tracks[0] = loadTrack("MMENU");
                        tracks[1] = loadTrack("MLOSE");
                        tracks[2] = loadTrack("MWIN");
                        tracks[3] = loadTrack("MLCOM");
                        tracks[4] = loadTrack("MLNCOM");
                        tracks[5] = loadTrack("MING");
                    }

                    // With no stored language choice (saveData[1] is 0), the language screen opens
                    // in first-run mode. Otherwise the stored language's strings replace the set
                    // loaded in step 2, and the splash image state follows.
                    if(loadStep == 12) {

                        if(saveData[1] == 0) {

                            previousLanguage = -1;
                            setState(2);
                            return;
                        }

                        languageIndex = saveData[2];
                        loadStrings(false);
                        setState(3);
                    }

                    loadStep++;
                    return;
                }

            } else
            if(usingLogoAnimation) {

                logoAnimation.nextFrame();
                return;
            }

        } else
        if(state == 2) {

            // Right or down moves to the next available language and left or up to the previous,
            // wrapping over indices 0–5 and stopping only at 0 and 2; the flags are cleared so a
            // held key moves one step.
            if(rightHeld || downHeld) {

                rightHeld = false;
                downHeld = false;

                boolean found = false;

                // only English and German are available
                do {

                    languageIndex++;

                    if(languageIndex >= 6)
                        languageIndex = 0;

                    if(languageIndex == 0)
                        found = true;

                    if(languageIndex == 2)
                        found = true;

                } while(!found);

                int base = languageIndex << 2;
                leftLabel = languageLabels[base + 2];

                if(previousLanguage != -1)
                    rightLabel = languageLabels[base + 3];
                else
                    rightLabel = "";
            }

            if(leftHeld || upHeld) {

                leftHeld = false;
                upHeld = false;

                boolean found = false;

                do {

                    languageIndex--;

                    if(languageIndex < 0)
                        languageIndex = 5;

                    if(languageIndex == 0)
                        found = true;

                    if(languageIndex == 2)
                        found = true;

                } while(!found);

                int base = languageIndex << 2;
                leftLabel = languageLabels[base + 2];

                if(previousLanguage != -1)
                    rightLabel = languageLabels[base + 3];
                else
                    rightLabel = "";
            }

            // Select stores the choice and reloads the strings; on first run it goes on to the
            // splash image through the loading bar, otherwise back to settings.
            if(selectHeld || fireHeld) {

                saveData[1] = 1;
                saveData[2] = languageIndex;
                save();
                loadStrings(false);

                if(previousLanguage == -1) {

                    transitionPending = true;
                    setState(3);

                } else {

                    setState(10);
                }
            }

            // Back counts only when the screen was opened from settings; strings are reloaded only
            // on select, so restoring the index keeps them in step.
            if(backHeld && previousLanguage != -1) {

                languageIndex = previousLanguage;
                setState(10);
                return;
            }

        } else
        if(state == 3) {

            // The splash image stays for 50 ticks unless select is pressed.
            if(tickCount > 50 || selectHeld) {

                setState(6);
                return;
            }

        } else
        if(state == 6) {

            if(fireHeld || selectHeld || backHeld) {

                // Back answers the music prompt with no; fire or select answers yes.
                if(backHeld)
                    musicEnabled = false;
                else
                    musicEnabled = true;

                transitionPending = true;
                setState(5);
                return;
            }

        } else
        if(state == 5) {

            if(fireHeld || key5Held || selectHeld) {

                setState(8);
                return;
            }

        } else
        if(state == 7) {

            // After five ticks the stored state is entered, and it loads normally because
            // transitionPending was cleared.
            if(tickCount > 4) {

                setState(returnState);
                return;
            }

        } else
        if(state == 16) {

            // Left and right wrap through the unlocked levels; each change re-enters state 16
            // through the loading bar so the new image loads.
            if(levelsUnlocked > 1) {

                if(rightHeld) {

                    selectedLevel++;

                    if(selectedLevel >= levelsUnlocked)
                        selectedLevel = 0;

                    transitionPending = true;
                    setState(16);
                    return;
                }

                if(leftHeld) {

                    selectedLevel--;

                    if(selectedLevel < 0)
                        selectedLevel = levelsUnlocked - 1;

                    transitionPending = true;
                    setState(16);
                    return;
                }
            }

            if(backHeld) {

                transitionPending = true;
                setState(8);
                return;
            }

        } else
        if(state == 21) {

            if(selectHeld || key5Held) {

                transitionPending = true;
                setState(24);
                return;
            }

        } else
        if(state == 22) {

            // Every 21 ticks the image moves to a random spot that keeps it inside the screen,
            // when an image is loaded.
            if(tickCount > 20) {

                tickCount = 0;

                if(arrowImage != null) {

                    spriteX = randomInt(screenWidth - arrowImage.getWidth());
                    spriteY = randomInt(screenHeight - arrowImage.getHeight());
                }
            }

            if(selectHeld || key5Held) {

                transitionPending = true;
                setState(8);
                return;
            }

        } else
        if(state == 12) {

            // Left and right move the cursor over the five positions, wrapping at both ends.
            if(leftHeld) {

                leftHeld = false;
                selectedIndex--;

                if(selectedIndex < 0)
                    selectedIndex = 4;
            }

            if(rightHeld) {

                rightHeld = false;
                selectedIndex++;

                if(selectedIndex >= 5)
                    selectedIndex = 0;
            }

            char c = nameBuffer.charAt(selectedIndex);

            // Up or select steps the character forward: a space becomes 'A', and past 'Z' it wraps
            // to a space, or to 'A' at position 0. Down steps backward the same way, so 'A' at
            // position 3 becomes a space and a space becomes 'Z'.
            if(upHeld || selectHeld) {

                upHeld = false;
                selectHeld = false;

                if(c == ' ')
                    c = 'A';
                else
                if(++c > 'Z') {

                    if(selectedIndex == 0)
                        c = 'A';
                    else
                        c = ' ';
                }
            }

            if(downHeld) {

                downHeld = false;

                if(c == ' ')
                    c = 'Z';
                else
                if(--c < 'A') {

                    if(selectedIndex == 0)
                        c = 'Z';
                    else
                        c = ' ';
                }
            }

            nameBuffer.setCharAt(selectedIndex, c);

            // Fire stores the name in saveData[9..13] and starts the match through the loading
            // bar.
            if(fireHeld) {

                for(int i = 0; i < 5; i++)
                    saveData[i + 9] = nameBuffer.charAt(i);

                save();
                transitionPending = true;
                setState(13);
                return;
            }

            if(backHeld) {

                transitionPending = true;
                setState(8);
                return;
            }

        } else
        if(state == 8) {

            // Entries run 0–7, with 3 skipped in both directions and the ends clamped: up from 4
            // lands on 2.
            if(upHeld) {

                upHeld = false;
                selectedIndex--;

                if(selectedIndex == 3)
                    selectedIndex = 2;

                if(selectedIndex < 0)
                    selectedIndex = 0;
            }

            if(downHeld) {

                downHeld = false;
                selectedIndex++;

                if(selectedIndex == 3)
                    selectedIndex = 4;

                if(selectedIndex >= 8)
                    selectedIndex = 7;
            }

            // Entry 1 shows the left label only when it can be chosen: at least one level unlocked
            // and saveData[8] not set.
            if(selectedIndex == 1) {

                if(levelsUnlocked != 0) {

                    if(saveData[8] != 1)
                        leftLabel = getString(4);
                    else
                        leftLabel = "";

                } else {

                    leftLabel = "";
                }

            } else {

                leftLabel = getString(4);
            }

            if(backHeld)
                clearKeys();

            if(selectHeld || fireHeld || key5Held) {

                clearKeys();

                // Entry 0 starts a new game: with nothing unlocked it goes straight to mode
                // selection, otherwise to confirmation text 31. Both set state directly, so the
                // menu background and selectedIndex 0 carry over to the next screen.
                if(selectedIndex == 0) {

                    if(levelsUnlocked == 0) {

                        setLabels(4, 6, -1);
                        textLines = wrapText(34, screenWidth - 10, 16);
                        state = 24;
                        return;
                    }

                    setLabels(1, 2, -1);
                    textLines = wrapText(31, screenWidth - 10, 16);
                    state = 9;
                    return;
                }

                // Entry 1 enters a match only when allowed; otherwise the press does nothing.
                if(selectedIndex == 1 && levelsUnlocked != 0) {

                    if(saveData[8] == 0) {

                        transitionPending = true;
                        setState(13);
                        return;
                    }
                }

                if(selectedIndex == 2) {

                    transitionPending = true;
                    selectedLevel = 0;
                    setState(16);
                    return;
                }

                if(selectedIndex == 4) {

                    transitionPending = true;
                    setState(10);
                    return;
                }

                if(selectedIndex == 5) {

                    transitionPending = true;
                    setState(15);
                    return;
                }

                if(selectedIndex == 6) {

                    transitionPending = true;
                    setState(14);
                    return;
                }

                // Entry 7 stops the music, saves and exits.
                if(selectedIndex == 7) {

                    stopTrack();
                    save();
                    exitApp();
                }

                return;
            }

        } else
        if(state == 24) {

            // The mode cursor is clamped to 0–4 without wrapping.
            if(upHeld) {

                upHeld = false;
                selectedIndex--;

                if(selectedIndex == -1)
                    selectedIndex = 0;
            }

            if(downHeld) {

                downHeld = false;
                selectedIndex++;

                if(selectedIndex == 5)
                    selectedIndex = 4;
            }

            // Options map to game modes 301, 501, 40, 41 and 42 in saveData[7], which setState(13)
            // passes to the board; the saved scores are reset, and the intro screen 25 comes
            // first.
            if(selectHeld || fireHeld || key5Held) {

                clearKeys();
                saveData[5] = 0;
                saveData[6] = 0;

                if(selectedIndex == 1)
                    saveData[7] = 501;

                if(selectedIndex == 0)
                    saveData[7] = 301;

                if(selectedIndex == 2)
                    saveData[7] = 40;

                if(selectedIndex == 3)
                    saveData[7] = 41;

                if(selectedIndex == 4)
                    saveData[7] = 42;

                save();
                transitionPending = true;
                setState(25);
                return;
            }

            if(backHeld) {

                setLabels(4, -1, -1);
                setState(8);
                clearKeys();
                return;
            }

        } else
        if(state == 9) {

            // Fire erases progress and moves to mode selection; back returns to the menu. Both set
            // state directly, so no images are reloaded.
            if(fireHeld) {

                clearKeys();
                levelsUnlocked = 0;
                saveData[4] = levelsUnlocked;
                saveData[8] = 0;
                saveData[5] = 0;
                saveData[6] = 0;
                save();
                setLabels(4, 6, -1);
                textLines = wrapText(34, screenWidth - 10, 16);
                state = 24;
                return;
            }

            if(backHeld) {

                clearKeys();
                setLabels(4, -1, -1);
                state = 8;
                return;
            }

        } else
        if(state == 10) {

            // The settings cursor is clamped to rows 0 and 1.
            if(upHeld) {

                upHeld = false;
                selectedIndex--;

                if(selectedIndex < 0)
                    selectedIndex = 0;
            }

            if(downHeld) {

                downHeld = false;
                selectedIndex++;

                if(selectedIndex >= 2)
                    selectedIndex = 1;
            }

            if(selectHeld || fireHeld || key5Held) {

                clearKeys();

                // Row 0 toggles music: off becomes on with mode 1 and the menu track; on with mode
                // 1 stops the track and turns music off; any other mode turns music off and sets
                // the mode to 1.
                if(selectedIndex == 0) {

                    if(!musicEnabled) {

                        musicEnabled = true;
                        musicMode = 1;
                        playMusic(0);

                    } else
                    if(musicMode == 1) {

                        stopTrack();
                        musicMode = 1;
                        musicEnabled = false;

                    } else {

                        musicEnabled = false;
                        musicMode = 1;
                        playMusic(0);
                    }
                }

                // Row 1 opens the language screen in settings mode, remembering the current
                // language for back.
                if(selectedIndex == 1) {

                    previousLanguage = languageIndex;
                    setState(2);
                }
            }

            // Back saves and returns to the menu through the loading bar.
            if(backHeld) {

                save();
                transitionPending = true;
                setState(8);
                return;
            }

        } else
        if(state != 14 && state != 15) {

            // The intro screen starts the match on select, 5 or fire; text pages 14 and 15 fall to
            // the back check below.
            if(state == 25 && (selectHeld || key5Held || fireHeld))
                setState(13);

        } else
        if(backHeld) {

            transitionPending = true;
            setState(8);
            return;
        }
    }

    /**
     * Draws the current state. Branches set the clip before drawing because drawText leaves it on
     * its last text row; the bottom labels are drawn last unless a branch returns first.
     */
    public final void render(Graphics graphics) {

        graphics.setClip(0, 0, screenWidth, screenHeight);

        if(state == 13 || state == 19 || state == 20) {

            // Fire is cleared during a running match.
            if(fireHeld && !paused)
                clearKeys();

            graphics.setClip(0, 0, screenWidth, 0);
            graphics.drawImage(background, (screenWidth - background.getWidth()) >> 1, (screenHeight - background.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);

            DartBoard board = gameLogic;

            boardDrawn:
            switch(board.phase) {

                case 0:
                case 1:
                case 2:
                case 3:

                    graphics.setClip(0, 0, board.viewWidth, board.viewHeight);
                    board.drawBoardBackground(graphics);

                    // Screens taller than 130 show the whole board fixed; smaller ones draw it
                    // shifted by the board's scroll, and every item drawn over the board below
                    // makes the same choice.
                    if(board.viewHeight > 130) {

                        graphics.setClip(board.boardLeft, board.boardTop, board.boardImage.getWidth(), board.boardImage.getHeight());
                        graphics.drawImage(board.boardImage, board.boardLeft, board.boardTop, Graphics.TOP | Graphics.LEFT);

                    } else {

                        graphics.setClip(board.boardLeft, board.boardTop, board.boardImage.getWidth(), board.boardImage.getHeight());
                        graphics.drawImage(board.boardImage, board.boardLeft + board.scrollX, board.boardTop + board.scrollY, Graphics.TOP | Graphics.LEFT);
                    }

                    // Each thrown dart is drawn in two parts from one image: a marker taken from
                    // its rightmost markerWidth columns, and a dart frame from a strip of frames
                    // dartFrameWidth wide, chosen by dartFrames[i].
                    for(int i = 0; i < board.dartIndex; i++) {

                        int markerY;
                        int markerX;

                        if(board.viewHeight > 130) {

                            markerY = board.throwY[i] - board.dartImage.getHeight();
                            markerX = board.throwX[i];

                        } else {

                            markerY = board.throwY[i] - board.dartImage.getHeight() + board.scrollY;
                            markerX = board.throwX[i] + board.scrollX;
                        }

                        graphics.setClip(markerX, markerY, board.markerWidth, board.dartImage.getHeight());
                        // Shifting the image left by its width minus markerWidth brings its last
                        // columns under the clip.
                        graphics.drawImage(board.dartImage, markerX - (board.dartImage.getWidth() - board.markerWidth), markerY, Graphics.TOP | Graphics.LEFT);

                        int dartTop;
                        int dartLeft;

                        if(board.viewHeight > 130) {

                            dartTop = board.throwY[i] - board.dartImageHeight;
                            dartLeft = board.throwX[i] - (board.dartFrameWidth >> 1);

                        } else {

                            dartTop = board.throwY[i] - board.dartImageHeight + board.scrollY;
                            dartLeft = board.throwX[i] - (board.dartFrameWidth >> 1) + board.scrollX;
                        }

                        // Frame 5 is drawn half its height lower.
                        if(board.dartFrames[i] == 5)
                            dartTop += board.dartFrameHeights[board.dartFrames[i]] >> 1;

                        graphics.setClip(dartLeft, dartTop, board.dartFrameWidth, board.dartImageHeight);
                        // Frame n is selected by shifting the strip left by n frame widths.
                        graphics.drawImage(board.dartImage, dartLeft - board.dartFrameWidth * board.dartFrames[i], dartTop, Graphics.TOP | Graphics.LEFT);
                    }

                    // blinking score of the last dart
                    if(!board.aiming && !board.throwing && (tickCount & 7) > 3 && !board.dartFalling) {

                        // Visible while (tickCount & 7) is 4–7, half of every eight frames;
                        // centred over the last dart above its frame, or moved below the landing
                        // point if it would reach above the board top.
                        String s = Integer.toString(board.lastScore);
                        int scoreX = board.throwX[board.dartIndex - 1] - (board.dartFrameWidth >> 1) + ((board.dartFrameWidth - measureText(s, 0, true)) >> 1);
                        int scoreY = board.throwY[board.dartIndex - 1] - board.dartFrameHeights[board.dartFrames[board.dartIndex - 1]] - largeLineHeight;

                        if(scoreY < board.boardTop)
                            scoreY = board.throwY[board.dartIndex - 1] + 3;

                        drawText(graphics, s, scoreX, scoreY, 0, 4, 0, 0);
                    }

                    board.drawHud(graphics);

                    if(board.cursorVisible) {

                        if(board.viewHeight > 130) {

                            graphics.setClip(board.aimX, board.aimY, board.cursorImage.getWidth(), board.cursorImage.getHeight());
                            graphics.drawImage(board.cursorImage, board.aimX, board.aimY, Graphics.TOP | Graphics.LEFT);

                        } else {

                            graphics.setClip(board.aimX + board.scrollX, board.aimY + board.scrollY, board.cursorImage.getWidth(), board.cursorImage.getHeight());
                            graphics.drawImage(board.cursorImage, board.aimX + board.scrollX, board.aimY + board.scrollY, Graphics.TOP | Graphics.LEFT);
                        }

                    } else
                    if(board.aiming || board.throwing) {

                        if(board.playerTurn) {

                            if(board.viewHeight > 130) {

                                graphics.setClip(board.aimX, board.aimY, board.handFrameWidth, board.handFrameHeight);
                                graphics.drawImage(board.playerHandImage, board.aimX - board.handFrameX, board.aimY, Graphics.TOP | Graphics.LEFT);

                            } else {

                                graphics.setClip(board.aimX + board.scrollX, board.aimY + board.scrollY, board.handFrameWidth, board.handFrameHeight);
                                graphics.drawImage(board.playerHandImage, board.aimX + board.scrollX - board.handFrameX, board.aimY + board.scrollY, Graphics.TOP | Graphics.LEFT);
                            }

                        } else
                        if(board.viewHeight > 130) {

                            graphics.setClip(board.aimX, board.aimY, board.handFrameWidth, board.handFrameHeight);
                            graphics.drawImage(board.opponentHandImage, board.aimX - board.handFrameX, board.aimY, Graphics.TOP | Graphics.LEFT);

                        } else {

                            graphics.setClip(board.aimX + board.scrollX, board.aimY + board.scrollY, board.handFrameWidth, board.handFrameHeight);
                            graphics.drawImage(board.opponentHandImage, board.aimX + board.scrollX - board.handFrameX, board.aimY + board.scrollY, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    // Mode 42 prompt while the opponent's targets are typed: string 44 centred,
                    // then the three digit pairs at the centre and 1.5 widths of "00" to each
                    // side, since (viewWidth - 3w) >> 1 equals the centre minus 1.5w.
                    if(board.gameMode == 42 && !board.playerTurn && board.digitCount < 7) {

                        drawText(graphics, getString(44), (board.viewWidth >> 1) - (measureText(getString(44), 0, true) >> 1),
                                (board.viewHeight - largeLineHeight) >> 1, 0, 0, 0, 0);

                        String s = new StringBuffer().append(board.digits[0]).append(board.digits[1]).toString();
                        drawText(graphics, s, ((board.viewWidth - measureText("00", 0, true) * 3) >> 1) - (measureText(s, 0, true) >> 1),
                                ((board.viewHeight - largeLineHeight) >> 1) + largeLineHeight + 3, 0, 0, 0, 0);

                        String s1 = new StringBuffer().append(board.digits[2]).append(board.digits[3]).toString();
                        drawText(graphics, s1, (board.viewWidth >> 1) - (measureText(s1, 0, true) >> 1),
                                ((board.viewHeight - largeLineHeight) >> 1) + largeLineHeight + 3, 0, 0, 0, 0);

                        String s2 = new StringBuffer().append(board.digits[4]).append(board.digits[5]).toString();
                        drawText(graphics, s2, ((board.viewWidth + measureText("00", 0, true) * 3) >> 1) - (measureText(s2, 0, true) >> 1),
                                ((board.viewHeight - largeLineHeight) >> 1) + largeLineHeight + 3, 0, 0, 0, 0);

                        // Redrawing in the highlighted style 4 during three of every eight frames
                        // makes the prompt blink.
                        if((tickCount & 7) > 4) {

                            drawText(graphics, getString(44), (board.viewWidth >> 1) - (measureText(getString(44), 0, true) >> 1),
                                    (board.viewHeight - largeLineHeight) >> 1, 0, 4, 0, 0);
                        }
                    }

                    // Before the player's turn in mode 42, the entered targets are shown under
                    // string 43; a target of -1 is left out.
                    if(board.gameMode == 42 && board.introTimer < 100) {

                        drawText(graphics, getString(43), (board.viewWidth >> 1) - (measureText(getString(43), 0, true) >> 1),
                                (board.viewHeight - largeLineHeight) >> 1, 0, 0, 0, 0);

                        if(board.targets[0] != -1) {

                            drawText(graphics, Integer.toString(board.targets[0]),
                                    ((board.viewWidth - measureText("00", 0, true) * 3) >> 1)
                                    - (measureText(Integer.toString(board.targets[0]), 0, true) >> 1),
                                    ((board.viewHeight - largeLineHeight) >> 1) + largeLineHeight + 3, 0, 0, 0, 0);
                        }

                        if(board.targets[1] != -1) {

                            drawText(graphics, Integer.toString(board.targets[1]),
                                    (board.viewWidth >> 1) - (measureText(Integer.toString(board.targets[1]), 0, true) >> 1),
                                    ((board.viewHeight - largeLineHeight) >> 1) + largeLineHeight + 3, 0, 0, 0, 0);
                        }

                        if(board.targets[2] != -1) {

                            drawText(graphics, Integer.toString(board.targets[2]),
                                    ((board.viewWidth + measureText("00", 0, true) * 3) >> 1)
                                    - (measureText(Integer.toString(board.targets[2]), 0, true) >> 1),
                                    ((board.viewHeight - largeLineHeight) >> 1) + largeLineHeight + 3, 0, 0, 0, 0);
                        }

                        if((tickCount & 7) > 4) {

                            drawText(graphics, getString(43), (board.viewWidth >> 1) - (measureText(getString(43), 0, true) >> 1),
                                    (board.viewHeight - largeLineHeight) >> 1, 0, 4, 0, 0);

                            if(board.targets[0] != -1) {

                                drawText(graphics, Integer.toString(board.targets[0]),
                                        ((board.viewWidth - measureText("00", 0, true) * 3) >> 1)
                                        - (measureText(Integer.toString(board.targets[0]), 0, true) >> 1),
                                        ((board.viewHeight - largeLineHeight) >> 1) + largeLineHeight + 3, 0, 4, 0, 0);
                            }

                            if(board.targets[1] != -1) {

                                drawText(graphics, Integer.toString(board.targets[1]),
                                        (board.viewWidth >> 1) - (measureText(Integer.toString(board.targets[1]), 0, true) >> 1),
                                        ((board.viewHeight - largeLineHeight) >> 1) + largeLineHeight + 3, 0, 4, 0, 0);
                            }

                            if(board.targets[2] != -1) {

                                drawText(graphics, Integer.toString(board.targets[2]),
                                        ((board.viewWidth + measureText("00", 0, true) * 3) >> 1)
                                        - (measureText(Integer.toString(board.targets[2]), 0, true) >> 1),
                                        ((board.viewHeight - largeLineHeight) >> 1) + largeLineHeight + 3, 0, 4, 0, 0);
                            }
                        }
                    }

                    // Result overlay: string 38 blinks in the middle for a win (39 for a loss in
                    // the next block), above a bar in the accent colour holding string 10.
                    if(board.phase == 1) {

                        if((tickCount & 7) > 4) {

                            drawText(graphics, getString(38), (screenWidth - measureText(getString(38), 0, true)) >> 1,
                                    (screenHeight - largeLineHeight) >> 1, 0, (tickCount & 7) > 3 ? 4 : 0, 0, 0);
                        }

                        graphics.setColor(accentColor);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.fillRect(0, screenHeight - (smallLineHeight + 6), screenWidth, smallLineHeight + 3);
                        drawText(graphics, getString(10), (screenWidth - measureText(getString(10), 0, false)) >> 1,
                                screenHeight - smallLineHeight - 3, 0, 16, 0, 0);
                    }

                    if(board.phase == 3) {

                        if((tickCount & 7) > 4) {

                            drawText(graphics, getString(39), (screenWidth - measureText(getString(39), 0, true)) >> 1,
                                    (screenHeight - largeLineHeight) >> 1, 0, (tickCount & 7) > 3 ? 4 : 0, 0, 0);
                        }

                        graphics.setColor(accentColor);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.fillRect(0, screenHeight - (smallLineHeight + 6), screenWidth, smallLineHeight + 3);
                        drawText(graphics, getString(10), (screenWidth - measureText(getString(10), 0, false)) >> 1,
                                screenHeight - smallLineHeight - 3, 0, 16, 0, 0);
                    }

                    break;

                case 4: {

                    // score table between turns
                    graphics.setClip(0, 0, board.viewWidth, board.viewHeight);
                    board.drawBoardBackground(graphics);
                    graphics.setClip(board.topBarX, 0, board.topBarImage.getWidth(), board.topBarImage.getHeight());
                    graphics.drawImage(board.topBarImage, board.topBarX, 0, Graphics.TOP | Graphics.LEFT);

                    if(board.bottomBarImage != null) {

                        graphics.setClip(board.bottomBarX, board.bottomBarY, board.bottomBarImage.getWidth(), board.bottomBarImage.getHeight());
                        graphics.drawImage(board.bottomBarImage, board.bottomBarX, board.bottomBarY, Graphics.TOP | Graphics.LEFT);
                    }

                    if(board.playerTurn && board.leftPanelImage != null) {

                        graphics.setClip(0, board.panelYLeft, board.leftPanelImage.getWidth(), board.panelHalfHeightLeft);
                        graphics.drawImage(board.leftPanelImage, 0, board.panelYLeft - board.panelHalfHeightLeft, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(board.panelX, board.panelYRight, board.rightPanelImage.getWidth(), board.panelHalfHeightRight);
                        graphics.drawImage(board.rightPanelImage, board.panelX, board.panelYRight - board.panelHalfHeightRight, Graphics.TOP | Graphics.LEFT);
                    }

                    // The table spans the screen minus 32 pixels on each side and fits between the
                    // top bar and the bottom bar (or a bar as tall as the top bar when there is
                    // none) with 16 more pixels each way, centred.
                    int tableWidth = screenWidth - 64;
                    int tableHeight = screenHeight - board.topBarImage.getHeight()
                            - (board.bottomBarImage != null ? board.bottomBarImage.getHeight() : board.topBarImage.getHeight() - 1) - 32;
                    int tableX = (screenWidth - tableWidth) >> 1;
                    int tableY = (screenHeight - tableHeight) >> 1;
                    int rowHeight = board.markerWidth + 4;
                    int style = 16;

                    for(int row = 0; row < 5; row++) {

                        // Rows 0 to summaryRows are drawn; leaving the switch here also skips
                        // drawHud until summaryRows reaches 4.
                        if(row > board.summaryRows)
                            break boardDrawn;

                        int rowX = tableX;
                        int rowY = tableY + row * rowHeight;
                        graphics.setColor(0xcccccc);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.drawRect(rowX, rowY, tableWidth, 1);

                        switch(row) {

                            case 0: {

                                // Row 0 shows both names at the table's sides with a blinking "VS"
                                // between them.
                                String name = board.playerName;
                                int textY = rowY + ((rowHeight - smallLineHeight) >> 1);
                                drawText(graphics, name, rowX + 8, textY, 1, 16, 0, 0);
                                String otherName = board.opponentName;
                                int otherX = rowX + (tableWidth - measureText(otherName, -1, false) - 8);
                                drawText(graphics, otherName, otherX, textY, -1, 16, 0, 0);
                                String s = "VS";
                                int versusX = tableX + ((tableWidth - measureText(s, 1, false)) >> 1);
                                drawText(graphics, s, versusX, textY, 1, style + ((tickCount & 7) > 3 ? 4 : 0), 0, 0);
                                break;
                            }

                            case 1:
                            case 2:
                            case 3: {

                                // Rows 1–3 show dart row - 1 of each side: row 2 reads
                                // throwScores[2] for the player and [3] for the computer. The
                                // subtraction binds before the shift.
                                String s = Integer.toString(board.throwScores[row - 1 << 1]);
                                int textY = rowY + ((rowHeight - smallLineHeight) >> 1);
                                drawText(graphics, s, rowX + 8, textY, 1, 16, 0, 0);
                                String s1 = Integer.toString(board.throwScores[(row - 1 << 1) + 1]);
                                int otherX = rowX + (tableWidth - measureText(s1, 1, false) - 8);
                                drawText(graphics, s1, otherX, textY, 1, 16, 0, 0);
                                // Row n shows n dart icons 12 pixels apart, centred. Each is the
                                // frame starting four sixths of the way across the part of the
                                // image left of the marker: with 60 pixels there, frames are 10
                                // wide and the icon shows pixels 40–49.
                                int iconX = tableX + ((tableWidth - row * 12) >> 1);
                                int iconY = tableY + row * rowHeight + ((rowHeight - (board.markerWidth - 2)) >> 1);

                                for(int k = 0; k < row; k++) {

                                    graphics.setClip(iconX + k * 12, iconY - 3, (board.dartImage.getWidth() - board.markerWidth) / 6,
                                            board.markerWidth);
                                    graphics.drawImage(board.dartImage,
                                            iconX + k * 12
                                            - (board.dartImage.getWidth() - board.markerWidth - ((board.dartImage.getWidth() - board.markerWidth) / 6 << 1)),
                                            iconY - (board.dartImage.getHeight() - board.markerWidth) - 3, Graphics.TOP | Graphics.LEFT);
                                }

                                break;
                            }

                            case 4: {

                                // Row 4 totals the three darts of each side, and the higher total
                                // blinks in the highlighted style.
                                int playerTotal = board.throwScores[0] + board.throwScores[2] + board.throwScores[4];
                                int opponentTotal = board.throwScores[1] + board.throwScores[3] + board.throwScores[5];
                                String s = Integer.toString(playerTotal);
                                int textY = rowY + ((rowHeight - smallLineHeight) >> 1);
                                int highlight = 0;

                                if(playerTotal > opponentTotal && (tickCount & 7) > 3)
                                    highlight = 4;

                                drawText(graphics, s, rowX + 8, textY, 1, highlight, 0, 0);
                                String s1 = Integer.toString(opponentTotal);
                                int otherX = rowX + (tableWidth - measureText(s1, 1, false) - 8);
                                style = 0;

                                if(playerTotal < opponentTotal && (tickCount & 7) > 3)
                                    style = 4;

                                drawText(graphics, s1, otherX, textY, 1, style, 0, 0);
                                break;
                            }

                            default:
                                break;
                        }
                    }

                    if(board.viewHeight > 130)
                        board.drawHud(graphics);

                    break;
                }

                default:
                    break;
            }

            // The pause overlay is a band in the frame colour with string 26 centred vertically
            // above the bottom bar.
            if(paused) {

                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(frameColor);
                int barY = (screenHeight - smallLineHeight - bottomBarHeight) >> 1;
                graphics.fillRect(0, barY - 6, screenWidth, smallLineHeight + 12);
                drawTitle(graphics, 26, 0, barY, -1);
            }

        } else
        if(state == 1) {

            // Logo screen on white, the animation or still image centred.
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            if(usingLogoAnimation) {

                logoAnimation.draw(graphics, (screenWidth - logoAnimation.width) >> 1, (screenHeight - logoAnimation.height) >> 1);

            } else {

                graphics.drawImage(background, screenWidth / 2 - background.getWidth() / 2, screenHeight / 2 - background.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            }

        } else
        if(state == 2) {

            // Language screen: the title from the current language's labels across the top, its
            // other entry in the middle, and blinking arrows at both sides.
            int base = languageIndex << 2;
            graphics.setColor(panelColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawBackground(graphics);

            String s = languageLabels[base + 1];
            int spacing = 1;
            boolean large = true;

            // fall back to tighter spacing or the small font when the text is too wide
            if(measureText(s, 1, true) > screenWidth - 4) {

                // The title tries the large font with spacing 1, then spacing 0, then the small
                // font with spacing 2, then spacing 1; the last choice is used even if it still
                // overflows.
                spacing = 0;

                if(measureText(s, 0, true) > screenWidth - 4) {

                    spacing = 2;
                    large = false;

                    if(measureText(s, 2, false) > screenWidth - 4)
                        spacing = 1;
                }
            }

            if(large)
                drawText(graphics, s, 0, 2, spacing, 0, 1, screenWidth - measureText(s, spacing, true));
            else
                drawText(graphics, s, 0, 2, spacing, 20, 1, screenWidth - measureText(s, spacing, false));

            // nameY scales with screen height: 208 gives 100.
            int nameY = (screenHeight * 100) / 208;
            String s1 = languageLabels[base];
            drawText(graphics, s1, (screenWidth - measureText(s1, 1, true)) >> 1, nameY - 1, 1, 0, 0, 0);

            // The arrow image holds two halves side by side; the left half is drawn at the left
            // edge and the right half at the right edge, visible during four of every eight ticks.
            if(arrowImage != null && tickCount % 8 < 4) {

                int arrowY = (screenHeight - arrowImage.getHeight()) >> 1;

                graphics.setClip(2, arrowY, arrowImage.getWidth() >> 1, arrowImage.getHeight());
                graphics.drawImage(arrowImage, 2, arrowY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(screenWidth - 2 - (arrowImage.getWidth() >> 1), arrowY, arrowImage.getWidth() >> 1, arrowImage.getHeight());
                graphics.drawImage(arrowImage, screenWidth - 2 - arrowImage.getWidth(), arrowY, Graphics.TOP | Graphics.LEFT);
            }

        } else
        if(state == 3) {

            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            if(background != null)
                graphics.drawImage(background, (screenWidth - background.getWidth()) >> 1, (screenHeight - background.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);

        } else
        if(state == 6) {

            drawBackground(graphics);
            int rowHeight = smallLineHeight + 4;
            int totalHeight = textLines.length * rowHeight;
            // The text block sits around the middle, at least 5 pixels from the top: with screen
            // height 208 and line height 10, rows are 14 high and textY starts at 87.
            int textY = ((screenHeight - rowHeight) >> 1) - smallLineHeight;

            if(textY < 5)
                textY = 5;

            // Pulls the block up if its bottom would come within 5 pixels of the label row: with
            // screen height 208 and line height 10, the limit is 192.
            int overflow = textY + totalHeight + 5 - (screenHeight - smallLineHeight - 6);

            if(overflow > 0)
                textY -= overflow;

            graphics.setClip(0, 0, screenWidth, screenHeight);

            for(int i = 0; i < textLines.length; i++) {

                String s = textLines[i];
                drawText(graphics, s, 0, textY, 1, 16, 1, screenWidth - measureText(s, 1, false));
                textY += rowHeight;
            }

            drawText(graphics, getString(1), 2, screenHeight - smallLineHeight - 2, 1, 16, 0, 0);
            String s = getString(2);
            drawText(graphics, s, screenWidth - 2 - measureText(s, 1, false), screenHeight - smallLineHeight - 2, 1, 16, 0, 0);

        } else
        if(state == 5) {

            if(background != null)
                graphics.drawImage(background, (screenWidth - background.getWidth()) >> 1, (screenHeight - background.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);

        } else
        if(state == 8) {

            // Main menu: drifting tiles, the heading image, and eight entries with entry 3
            // skipped, the selected one highlighted.
            drawBackground(graphics);

            if(arrowImage != null)
                graphics.drawImage(arrowImage, (screenWidth - arrowImage.getWidth()) >> 1, 0, Graphics.TOP | Graphics.LEFT);

            int menuWidth = screenWidth;
            int bottom = screenHeight - 20;
            int rowHeight = largeLineHeight + 5;

            if(rowHeight < largeLineHeight + 2)
                rowHeight = largeLineHeight + 2;

            int top = rowHeight + 20;
            int first = 0;
            // visibleRows fit between top and bottom; last is the entry half a screen below the
            // cursor, capped at 7, and first counts the rows that must scroll off for last to stay
            // above bottom, without passing the cursor.
            int visibleRows = (bottom - top) / rowHeight;
            int startY = (screenHeight >> 2) + (screenHeight >> 3);
            int last = selectedIndex + (visibleRows >> 1);

            if(last >= 8)
                last = 7;

            // scroll so the selected entry stays on screen
            for(int rowY = startY + last * rowHeight; rowY >= bottom; rowY -= rowHeight)
                first++;

            if(first > selectedIndex)
                first = selectedIndex;

            // On screens under 128 pixels high, the list starts one small line higher.
            int itemY = screenHeight < 128 ? startY - smallLineHeight : startY;

            // "{" is drawn when entries are hidden above, "}" below when entries follow.
            if(first != 0)
                drawText(graphics, "{", 21, itemY - rowHeight, 0, 4, 1, menuWidth - measureText("{", 0, true));

            for(; first < 8; first++) {

                // Entry 3 is skipped here as in update.
                if(first == 3)
                    first = 4;

                // Maps menu entries to string ids: 0 to 23, 1 to 24, 2 to 30, 4 to 14, 5 to 37, 6
                // to 22 and 7 to 5.
                int id = 23;

                if(first == 1)
                    id = 24;

                if(first == 2)
                    id = 30;

                if(first == 3)
                    id = 13;

                if(first == 4)
                    id = 14;

                if(first == 5)
                    id = 37;

                if(first == 6)
                    id = 22;

                if(first == 7)
                    id = 5;

                String s = getString(id);
                int spacing = 1;
                boolean large = true;
                int offsetY = 0;

                // Same font fallback as the language title; the small font is also drawn one pixel
                // lower.
                if(measureText(s, 1, true) > screenWidth - 4) {

                    spacing = 0;

                    if(measureText(s, 0, true) > screenWidth - 4) {

                        spacing = 2;
                        large = false;
                        offsetY = 1;

                        if(measureText(s, 2, false) > screenWidth - 4)
                            spacing = 1;
                    }
                }

                int style = 0;

                if(first == selectedIndex)
                    style = 4;

                if(large) {

                    drawText(graphics, s, (menuWidth - measureText(s, spacing, large)) >> 1, itemY + offsetY, spacing, style, 1, 0);

                } else {

                    style += 16;
                    drawText(graphics, s, (menuWidth - measureText(s, spacing, large)) >> 1, itemY + offsetY, spacing, style, 1, 0);
                }

                // Stops once the next row would reach bottom; first then names the last entry
                // drawn.
                if((itemY += rowHeight) >= bottom)
                    break;
            }

            if(first + 1 < 8)
                drawText(graphics, "}", 21, itemY, 0, 4, 1, menuWidth - measureText("}", 0, true));

        } else
        if(state == 24) {

            graphics.setColor(panelColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawBackground(graphics);
            int rowHeight = smallLineHeight + 4;
            int totalHeight = textLines.length * rowHeight;
            // Same placement as the other text screens, raised by an eighth of the screen height
            // to leave room for the five options.
            int textY = ((screenHeight - rowHeight) >> 1) - smallLineHeight - (screenHeight >> 3);

            if(textY < 5)
                textY = 5;

            int overflow = textY + totalHeight + 5 - (screenHeight - smallLineHeight - 6);

            if(overflow > 0)
                textY -= overflow;

            graphics.setClip(0, 0, screenWidth, screenHeight);

            for(int i = 0; i < textLines.length; i++) {

                String s = textLines[i];
                drawText(graphics, s, 0, textY, 1, 0, 1, screenWidth - measureText(s, 1, true));
                textY += rowHeight;
            }

            // The five options follow one blank row below the text, each smallLineHeight + 5 below
            // the previous one.
            int optionsY = textY + rowHeight;
            String s = Integer.toString(301);
            drawText(graphics, s, 0, optionsY, 1, 16, 1, screenWidth - measureText(s, 1, false));
            String s1 = Integer.toString(501);
            drawText(graphics, s1, 0, optionsY + smallLineHeight + 5, 1, 16, 1, screenWidth - measureText(s1, 1, false));
            String s2 = getString(40);
            drawText(graphics, s2, 0, optionsY + (smallLineHeight + 5 << 1), 1, 16, 1, screenWidth - measureText(s2, 1, false));
            String s3 = getString(41);
            drawText(graphics, s3, 0, optionsY + (smallLineHeight + 5) * 3, 1, 16, 1, screenWidth - measureText(s3, 1, false));
            String s4 = getString(42);
            drawText(graphics, s4, 0, optionsY + (smallLineHeight + 5 << 2), 1, 16, 1, screenWidth - measureText(s4, 1, false));

            // The selected option is redrawn in the highlighted small style during four of every
            // eight frames.
            if((tickCount & 7) > 3) {

                if(selectedIndex == 0) {

                    String s5 = Integer.toString(301);
                    drawText(graphics, s5, 0, optionsY, 1, 20, 1, screenWidth - measureText(s5, 1, false));
                }

                if(selectedIndex == 1) {

                    String s5 = Integer.toString(501);
                    drawText(graphics, s5, 0, optionsY + smallLineHeight + 5, 1, 20, 1, screenWidth - measureText(s5, 1, false));
                }

                if(selectedIndex == 2) {

                    String s5 = getString(40);
                    drawText(graphics, s5, 0, optionsY + (smallLineHeight + 5 << 1), 1, 20, 1, screenWidth - measureText(s5, 1, false));
                }

                if(selectedIndex == 3) {

                    String s5 = getString(41);
                    drawText(graphics, s5, 0, optionsY + (smallLineHeight + 5) * 3, 1, 20, 1, screenWidth - measureText(s5, 1, false));
                }

                if(selectedIndex == 4) {

                    String s5 = getString(42);
                    drawText(graphics, s5, 0, optionsY + (smallLineHeight + 5 << 2), 1, 20, 1, screenWidth - measureText(s5, 1, false));
                }
            }

        } else
        if(state == 9) {

            drawBackground(graphics);
            int rowHeight = smallLineHeight + 4;
            int totalHeight = textLines.length * rowHeight;
            int textY = ((screenHeight - rowHeight) >> 1) - smallLineHeight;

            if(textY < 5)
                textY = 5;

            int overflow = textY + totalHeight + 5 - (screenHeight - smallLineHeight - 6);

            if(overflow > 0)
                textY -= overflow;

            graphics.setClip(0, 0, screenWidth, screenHeight);

            for(int i = 0; i < textLines.length; i++) {

                String s = textLines[i];
                drawText(graphics, s, 0, textY, 1, 16, 1, screenWidth - measureText(s, 1, false));
                textY += rowHeight;
            }

        } else
        if(state == 14 || state == 15) {

            drawBackground(graphics);
            // Text starts two small lines plus 2 pixels from the top, and the same space is kept
            // at the bottom.
            int textY = (smallLineHeight << 1) + 2;
            int rowHeight = smallLineHeight + 3;
            int end = textLines.length;
            int totalHeight = end * rowHeight - 3;
            int available = screenHeight - (textY << 1);
            int index;

            // scrollable text page
            if(totalHeight > available) {

                // Scrolling happens here in render, one line per frame while up or down is held,
                // since these keys are not cleared; selectedIndex stays between 0 and the line
                // count minus the visible rows. With 20 lines and 12 visible it stays within 0–8.
                if(upHeld) {

                    selectedIndex--;

                    if(selectedIndex < 0)
                        selectedIndex = 0;
                }

                int visibleRows = available / rowHeight;

                if(downHeld) {

                    selectedIndex++;

                    if(selectedIndex >= textLines.length - visibleRows)
                        selectedIndex = textLines.length - visibleRows;
                }

                end = visibleRows + selectedIndex;
                index = selectedIndex;

            } else {

                // Text that fits is centred vertically and not scrolled.
                index = 0;
                textY = (screenHeight - totalHeight) >> 1;
            }

            // "{" marks lines hidden above and "}" lines below.
            if(selectedIndex > 0)
                drawText(graphics, "{", 0, textY - smallLineHeight - 1, 0, 16, 1, screenWidth - measureText("{", 0, false));

            for(; index < end; index++) {

                drawText(graphics, textLines[index], 0, textY, 1, 16, 1, screenWidth - measureText(textLines[index], 1, false));
                textY += rowHeight;
            }

            if(index != textLines.length)
                drawText(graphics, "}", 0, textY, 0, 16, 1, screenWidth - measureText("}", 0, false));

        } else
        if(state == 12) {

            drawBackground(graphics);

            // Title string 20 with the same font fallback as the language screen.
            String s = getString(20);
            int spacing = 1;
            boolean large = true;

            if(measureText(s, 1, true) > screenWidth - 4) {

                spacing = 0;

                if(measureText(s, 0, true) > screenWidth - 4) {

                    spacing = 2;
                    large = false;

                    if(measureText(s, 2, false) > screenWidth - 4)
                        spacing = 1;
                }
            }

            if(large)
                drawText(graphics, s, 0, 16, spacing, 0, 1, screenWidth - measureText(s, spacing, true));
            else
                drawText(graphics, s, 0, 17, spacing, 16, 1, screenWidth - measureText(s, spacing, false));

            // The name row sits at 120/320 of the screen height, and at least 40 pixels down.
            int nameY = (120 * screenHeight) / 320;

            if(nameY < 40)
                nameY = 40;

            // character positions in 24.8 fixed point, starting at x = 60
            int charX = 15360;
            // The step splits the width between x = 60 and screenWidth - 60 into four gaps: for
            // width 240 it is 7680, or 30 pixels, placing the characters at 60, 90, 120, 150 and
            // 180.
            int charStep = ((screenWidth - 120) << 8) / 4;

            for(int i = 0; i < 5; i++) {

                char c = nameBuffer.charAt(i);
                int x = charX >> 8;

                // The selected character gets "{" above and "}" below and is hidden while
                // (tickCount & 7) is below 3.
                if(i == selectedIndex) {

                    drawText(graphics, "{", x - (measureText("{", 0, false) >> 1) + 1, nameY - 7, 0, 20, 0, 0);
                    drawText(graphics, "}", x - (measureText("}", 0, false) >> 1) + 1, nameY + 12, 0, 20, 0, 0);

                    if((tickCount & 7) < 3)
                        x = -1;
                }

                if(x != -1) {

                    // A space is drawn as a small underline box so an empty position stays
                    // visible.
                    if(c == ' ') {

                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0);
                        graphics.fillRect(x - 4, nameY + smallLineHeight - 2, 9, 3);
                        graphics.setColor(0xffff00);
                        graphics.fillRect(x - 4 + 1, nameY + smallLineHeight - 2 + 1, 7, 1);

                    } else {

                        String s1 = String.valueOf(c);
                        drawText(graphics, s1, x - (measureText(s1, 0, true) >> 1), nameY, 0, 0, 0, 0);
                    }
                }

                charX += charStep;
            }

        } else
        if(state == 10) {

            drawBackground(graphics);
            // top is 60/320 of the screen height, at least 20; rowHeight scales the large line
            // height plus 4 by screenHeight / 208, with at least 2 pixels of padding.
            int top = (60 * screenHeight) / 320;

            if(top < 20)
                top = 20;

            int bottom = screenHeight - 40;
            int rowHeight = ((largeLineHeight + 4) * screenHeight) / 208;

            if(rowHeight < largeLineHeight + 2)
                rowHeight = largeLineHeight + 2;

            graphics.setClip(0, 30, screenWidth, screenHeight);
            graphics.setColor(frameColor);
            int itemY = top + rowHeight;
            int first = 0;
            int visibleRows = (bottom - itemY) / rowHeight;
            int last = selectedIndex + (visibleRows >> 1);

            if(last >= 2)
                last = 1;

            for(int rowY = itemY + last * rowHeight; rowY >= bottom; rowY -= rowHeight)
                first++;

            if(first > selectedIndex)
                first = selectedIndex;

            if(first != 0)
                drawText(graphics, "{", 0, itemY - rowHeight, 0, 4, 1, screenWidth - measureText("{", 0, true));

            for(; first < 2; first++) {

                int labelId = 15;
                int valueId = -1;

                // Row 0 pairs label 15 with value 18 when music is off, 16 in mode 1 and 17
                // otherwise; row 1 pairs label 19 with value 25.
                if(first == 0) {

                    if(!musicEnabled)
                        valueId = 18;
                    else
                    if(musicMode == 1)
                        valueId = 16;
                    else
                        valueId = 17;
                }

                if(first == 1) {

                    labelId = 19;
                    valueId = 25;
                }

                String label = getString(labelId);
                String value = "";

                if(valueId != -1)
                    value = getString(valueId);

                String text = label;

                if(value != "")
                    text = new StringBuffer().append(text).append(" ").append(value).toString();

                boolean wrapValue = false;
                int spacing = 1;
                boolean large = true;

                // Tries the large font with spacing 1, then spacing 0, then the small font with
                // spacing 1; if that still overflows, the label is drawn alone and the value on
                // the next row.
                if(measureText(text, 1, true) > screenWidth - 4) {

                    spacing = 0;

                    if(measureText(text, 0, true) > screenWidth - 4) {

                        spacing = 1;
                        large = false;

                        // still too wide: show the value on its own line
                        if(measureText(text, 1, false) > screenWidth - 4 && value != "") {

                            wrapValue = true;
                            text = label;
                        }
                    }
                }

                int style = 0;

                if(first == selectedIndex)
                    style = 4;

                if(large) {

                    drawText(graphics, text, 0, itemY, spacing, style, 1, screenWidth - measureText(text, spacing, large));

                } else {

                    style += 16;
                    drawText(graphics, text, 0, itemY, spacing, style, 1, screenWidth - measureText(text, spacing, large));
                }

                if(wrapValue) {

                    itemY += rowHeight;

                    if(large) {

                        drawText(graphics, value, 0, itemY, spacing, style, 1, screenWidth - measureText(value, spacing, large));

                    } else {

                        style += 16;
                        drawText(graphics, value, 0, itemY, spacing, style, 1, screenWidth - measureText(value, spacing, large));
                    }
                }

                if((itemY += rowHeight) >= bottom)
                    break;
            }

            if(first + 1 < 2)
                drawText(graphics, "}", 0, itemY, 0, 4, 1, screenWidth - measureText("}", 0, true));

        } else
        if(state == 7) {

            // Loading bar: a bottom band in the accent colour with a one-pixel line in the frame
            // colour above it.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(accentColor);
            graphics.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
            graphics.setColor(frameColor);
            graphics.fillRect(0, screenHeight - bottomBarHeight - 1, screenWidth, 1);

        } else
        if(state == 25) {

            if(background != null) {

                graphics.drawImage(background, (screenWidth - background.getWidth()) >> 1, (screenHeight - background.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);

            } else {

                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }

            int textY;

            // The text takes the bottom of the screen with room for two more rows: with 4 lines,
            // line height 10 and screen height 208, textY = 208 - 66 + 1 + 10 = 153.
            if((textLines.length + 2) * (smallLineHeight + 1) < screenHeight)
                textY = screenHeight - (smallLineHeight + 1) * (textLines.length + 2) + 1 + smallLineHeight;
            else
                textY = smallLineHeight;

            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            // The shading starts one small line plus 2 pixels above the text and runs to the
            // bottom.
            int shadeHeight = screenHeight - textY + smallLineHeight + 2;
            int shadeTop = screenHeight - shadeHeight;
            int lineEndX = 1;
            int lineY;

            // hatched shading behind the text
            for(lineY = screenHeight - 1; lineY > shadeTop; lineY -= 2) {

                graphics.drawLine(0, lineY, lineEndX, screenHeight);
                lineEndX += 2;
            }

            int lastY = lineY;

            // Continues the diagonals from the top of the shaded band across the rest of the
            // width, so the lines fill the whole band.
            for(int x = 0; x < screenWidth; x += 2) {

                graphics.drawLine(x, lastY, lineEndX, screenHeight);
                lineEndX += 2;
            }

            for(int i = 0; i < textLines.length; i++) {

                drawText(graphics, textLines[i], (screenWidth - measureText(textLines[i], 0, false)) >> 1, textY, 0, 16, 0, 0);
                textY += smallLineHeight + 1;
            }

        } else
        if(state == 16) {

            // Level viewer: with nothing unlocked, text 33 from the middle down, pulled up if it
            // would pass the bottom.
            if(levelsUnlocked == 0) {

                if(background != null) {

                    drawBackground(graphics);

                } else {

                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }

                int textY = screenHeight >> 1;
                int textBottom = textY + textLines.length * (smallLineHeight + 2);
                int overflow = textBottom - screenHeight;

                if(overflow > 0)
                    textY -= overflow;

                for(int i = 0; i < textLines.length; i++) {

                    String s = textLines[i];
                    drawText(graphics, s, 0, textY, 1, 16, 1, screenWidth - measureText(s, 1, false));
                    textY += smallLineHeight + 2;
                }

            } else {

                graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

                // Holding fire shows the bare level image; returning here also skips the arrows,
                // the bottom texts and the labels.
                if(fireHeld)
                    return;

                // Arrows appear only when there is more than one level to switch between; the left
                // half of the image goes at the left edge and the right half at the right edge.
                if(levelsUnlocked > 1) {

                    int halfWidth = arrowImage.getWidth() >> 1;
                    int height = arrowImage.getHeight();
                    int arrowY = (screenHeight - height) >> 1;
                    graphics.setClip(2, arrowY, halfWidth, height);
                    graphics.drawImage(arrowImage, 2, arrowY, Graphics.TOP | Graphics.LEFT);
                    int rightX = screenWidth - 2 - halfWidth;
                    graphics.setClip(rightX, arrowY, halfWidth, height);
                    graphics.drawImage(arrowImage, rightX - halfWidth, arrowY, Graphics.TOP | Graphics.LEFT);
                }

                // Strings 27 and 6 sit at the bottom corners, 6 pixels in from each side.
                int textY = screenHeight - smallLineHeight - 1 - 6;
                drawText(graphics, getString(27), 6, textY, 2, 16, 0, 0);
                drawText(graphics, getString(6), -6, textY, 2, 16, 2, screenWidth - measureText(getString(6), 2, false));
            }

        } else
        if(state == 21) {

            graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

        } else
        if(state == 22) {

            // Text 32 over the level image, with the boxed image on a panel-colour fill when one
            // is loaded.
            graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(panelColor);

            if(arrowImage != null) {

                graphics.fillRect(spriteX, spriteY, arrowImage.getWidth(), arrowImage.getHeight());
                graphics.drawImage(arrowImage, spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0xffffff);
                graphics.drawRect(spriteX, spriteY, arrowImage.getWidth(), arrowImage.getHeight());
            }

            // Same scrolling text as pages 14 and 15, starting one small line plus 2 pixels from
            // the top.
            int textY = smallLineHeight + 2;
            int rowHeight = smallLineHeight + 3;
            int end = textLines.length;
            int totalHeight = end * rowHeight - 3;
            int available = screenHeight - (textY << 1);
            int index;

            if(totalHeight > available) {

                if(upHeld) {

                    selectedIndex--;

                    if(selectedIndex < 0)
                        selectedIndex = 0;
                }

                int visibleRows = available / rowHeight;

                if(downHeld) {

                    selectedIndex++;

                    if(selectedIndex >= textLines.length - visibleRows)
                        selectedIndex = textLines.length - visibleRows;
                }

                end = visibleRows + selectedIndex;
                index = selectedIndex;

            } else {

                index = 0;
                textY = (screenHeight - totalHeight) >> 1;
            }

            if(selectedIndex > 0)
                drawText(graphics, "{", 0, textY - smallLineHeight - 1, 0, 16, 1, screenWidth - measureText("{", 0, false));

            for(; index < end; index++) {

                drawText(graphics, textLines[index], 0, textY, 1, 16, 1, screenWidth - measureText(textLines[index], 1, false));
                textY += rowHeight;
            }

            if(index != textLines.length)
                drawText(graphics, "}", 0, textY, 0, 16, 1, screenWidth - measureText("}", 0, false));
        }

        // Side labels are drawn only while centerLabel is the "" literal set by setLabels, a
        // reference test; the left label sits 3 pixels in, and the right one ends 3 pixels from
        // the right edge through align 2 with x = -3.
        if(labelsVisible) {

            graphics.setClip(0, 0, screenWidth, screenHeight);

            if(centerLabel == "") {

                int labelY = screenHeight - smallLineHeight - 5;

                // A left label that is the same String object stored for id 27 sits 3 pixels
                // lower.
                if(leftLabel == getString(27))
                    labelY += 3;

                if(leftLabel != "")
                    drawText(graphics, leftLabel, 3, labelY, 1, 16, 0, 0);

                if(rightLabel != "") {

                    drawText(graphics, rightLabel, -3, labelY, 1, 16, 2, screenWidth - measureText(rightLabel, 1, false));
                    return;
                }

            } else {

                int labelY = screenHeight - smallLineHeight - 2;
                int labelWidth = measureText(centerLabel, 1, false);

                // In state 5 the centre label blinks, shown while tickCount % 16 is 9 to 15; in
                // other states it stays on.
                if(state != 5) {

                    drawText(graphics, centerLabel, (screenWidth - labelWidth) >> 1, labelY - 3, 1, 16, 0, 0);
                    return;
                }

                if(tickCount % 16 > 8)
                    drawText(graphics, centerLabel, (screenWidth - labelWidth) >> 1, labelY - 3, 1, 16, 0, 0);
            }
        }
    }
}
