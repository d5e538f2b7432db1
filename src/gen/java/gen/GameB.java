package gen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Game B's files under /b/, each in the layout app.menu reads it. */
class GameB {

    static final int LEVELS = 2;

    static void write() throws IOException {
        lang();
        layout();
        sprites();
        for (int l = 0; l < Generate.LANGS.length; l++) {
            strings(l);
            // /b/lp__XX, /b/lpok: u8 format (ignored), s16 length, PNG (GMIDlet.readImage)
            file("b/lp__" + Generate.LANGS[l], 40, 12, 0xFF4080C0 + l * 0x300000);
        }
        file("b/lpok", 20, 12, 0xFF40A040);
    }

    static void file(String path, int w, int h, int argb) throws IOException {
        DataOutputStream o = Generate.out(path);
        image(o, w, h, argb);
        o.close();
    }

    /** One single-frame image set: u8 format 0, s16 length, PNG bytes (GMIDlet.loadImageSet). */
    static void image(DataOutputStream o, int w, int h, int argb) throws IOException {
        byte[] p = Generate.png(w, h, argb);
        o.writeByte(0);
        o.writeShort(p.length);
        o.write(p);
    }

    /** A short list: s16 count, then the values (MathUtil.readShorts). */
    static void shorts(DataOutputStream o, int... v) throws IOException {
        o.writeShort(v.length);
        for (int i = 0; i < v.length; i++) {
            o.writeShort(v[i]);
        }
    }

    static void bytes(DataOutputStream o, int... v) throws IOException {
        for (int i = 0; i < v.length; i++) {
            o.writeByte(v[i]);
        }
    }

    /** u16 byte length, then the section (the skip the string loader and the panel reader use). */
    static void section(DataOutputStream o, ByteArrayOutputStream b) throws IOException {
        o.writeShort(b.size());
        b.writeTo(o);
    }

    static void lang() throws IOException {
        // /b/lang: s16 count, language codes (UTF), then UTF key/value pairs until the end
        DataOutputStream o = Generate.out("b/lang");
        o.writeShort(Generate.LANGS.length);
        Generate.utf(o, Generate.LANGS);
        Generate.utf(o, new String[] { "portalURL", "http://localhost/portal",
            "communityURL", "http://localhost/community" });
        Generate.demo(o);
        o.close();
    }

    static void layout() throws IOException {
        // /b/l: s16 0, 15-byte key table, s8 0, u8 n, n image sets (GMIDlet.images 0..n-1),
        // sound bank (s16 count 0), then the level tables (GameScreen.readLevelData)
        DataOutputStream o = Generate.out("b/l");
        o.writeShort(0);
        // key table: 0 left soft, 1 right soft, 3 fire, 4 select, 7-10 up/down/left/right,
        // 11 confirm soft key, 12 back soft key, 14 key 0
        bytes(o, -6, -7, 0, -5, -5, 0, 0, -1, -2, -3, -4, -6, -7, 0, 48);
        o.writeByte(0);
        // images: 0 title, 1 arrows (2x2 cells), 2 pause icon, 3-5 none, 6 digit strip "0123456789/%:+"
        int[][] images = { { 200, 40, 0xFF3060A0 }, { 16, 16, 0xFF000000 }, { 16, 16, 0xFF606060 },
            {}, {}, {}, { 14 * 8, 12, 0xFFFFFFFF } };
        o.writeByte(images.length);
        for (int i = 0; i < images.length; i++) {
            if (images[i].length == 0) {
                bytes(o, 0, 0, 0);
            } else {
                image(o, images[i][0], images[i][1], images[i][2]);
            }
        }
        o.writeShort(0);
        // level tables: A unused ids; B board layers (frame shorts, 9 hole points x,y on the
        // 240x320 grid, read scaled and spread 150% around point 4); C mode-0 levels;
        // D mode-1 levels; E anchors (none)
        o.writeShort(0);
        o.writeShort(1);
        shorts(o);
        shorts(o, -83, -227, 0, -227, 83, -227, -83, -126, 0, -126, 83, -126, -83, -25, 0, -25, 83, -25);
        // mode 0 (PlayScreen): u8 number, s8 0, s8 0, s8 max hole level, s8 extra-hole delay s,
        // s8 extra-hole penalty s, s8 extra chance %, s8 extra count, s8 double chance %, s8 0,
        // s16 cycle ms, shorts speed thresholds, s8 board layer, u16 time limit s,
        // u8 decoy chance %, u8 pop chance %, u8 pop throws, u8 endless bonus s, s8 hint index
        // LEVELS levels a mode (a career checkpoint, every fifth level, needs six or more)
        o.writeShort(LEVELS);
        for (int i = 0; i < LEVELS; i++) {
            bytes(o, i + 1, 0, 0, 1 + i / 2, 10, 2, 30 + 5 * i, 1 + i / 2, 10 * i, 0);
            o.writeShort(1500 - 100 * i);
            shorts(o, 0, 400, 700, 1000);
            o.writeByte(0);
            o.writeShort(30 + 10 * i);
            bytes(o, 5 * i, 30, 2, 2, i % 2);
        }
        // mode 1 (StackPlayScreen): u8 number, shorts, shorts, u16 target height - 1,
        // u16 time limit s, u8 swing speed, u8 base speed, u8 drift, u8 fall speed, u8 tilt %,
        // u8 helicopter %, shorts angle bands, u8 lookback, u16 hook rows above, u16 below,
        // u8 plane speed, u8 plane %, u8 bird %, u8 split %, u8 merge %, u8 drop %, u8 sway n,
        // u8 wobble, u8 swing range %, s8 tip index
        o.writeShort(LEVELS);
        for (int i = 0; i < LEVELS; i++) {
            o.writeByte(i + 1);
            shorts(o);
            shorts(o);
            o.writeShort(7 + i);
            o.writeShort(60 + 10 * i);
            bytes(o, 10 + i, 20, 30, 100, 20, 40);
            shorts(o, 16, 64, 128);
            o.writeByte(3);
            o.writeShort(2);
            o.writeShort(1);
            bytes(o, 10, 20, 40, 30, 30, 30, 1 + i / 3, 20, 60 + 8 * i, i % 2);
        }
        o.writeShort(0);
        o.close();
    }

    /** The sprite images /b/s<i> (width, height, colour), each art kind in a colour of its own. */
    static final int[][] SHEETS = { { 128, 202, 0xFF8090A0 }, { 100, 90, 0xFF50A050 },
        { 128, 70, 0xFFA07040 }, { 64, 24, 0xFF203060 }, { 24, 80, 0xFF302010 },
        { 90, 20, 0xFFF0D020 }, { 64, 60, 0xFFD04040 }, { 64, 64, 0xFF404040 } };
    /** Frame table entries (image, x, y, w, h); an entry's number is its index here. */
    static final int[][] ENTRIES = {
        // 0 focus edge, 1 clock, 2 hammer / falling block, 3-5 menu previews of modes 0, 1, 3,
        // 6 focus underline
        { 0, 0, 0, 4, 20 }, { 0, 8, 0, 24, 24 }, { 0, 40, 0, 32, 32 }, { 1, 0, 0, 80, 56 },
        { 2, 0, 0, 80, 56 }, { 0, 0, 144, 80, 56 }, { 0, 0, 200, 124, 2 },
        // 7 board tile; 8 rope, 9 block, 10 tower base, 11 height marker; 12-14 HUD panel
        // left cap, middle, right cap
        { 1, 0, 0, 100, 90 }, { 2, 0, 0, 4, 30 }, { 2, 8, 0, 40, 40 }, { 2, 0, 40, 80, 30 },
        { 2, 48, 0, 16, 16 }, { 3, 0, 0, 8, 24 }, { 3, 8, 0, 48, 24 }, { 3, 56, 0, 8, 24 },
        // 15-19 hole levels 1-5; 20-25 target marker frames
        { 4, 0, 0, 8, 8 }, { 4, 0, 8, 12, 12 }, { 4, 0, 20, 16, 16 }, { 4, 0, 36, 20, 20 },
        { 4, 0, 56, 24, 24 }, { 5, 0, 0, 12, 12 }, { 5, 12, 0, 16, 16 }, { 5, 28, 0, 20, 20 },
        { 5, 48, 0, 18, 18 }, { 5, 66, 0, 14, 14 }, { 5, 80, 0, 10, 10 },
        // 26 hit / miss effect, 27 pop character; 28 helicopter, 29 bird, 30 plane;
        // 31-36 extra-hole marker frames
        { 6, 0, 0, 24, 24 }, { 6, 24, 0, 40, 60 }, { 7, 0, 0, 48, 24 }, { 7, 0, 24, 24, 16 },
        { 7, 0, 40, 64, 24 }, { 6, 0, 24, 12, 12 }, { 6, 0, 24, 16, 16 }, { 6, 0, 24, 20, 20 },
        { 6, 0, 24, 18, 18 }, { 6, 0, 24, 14, 14 }, { 6, 0, 24, 10, 10 } };

    /** A sequence of kind 4 (no motion): repeat (0 forever), step duration, one variant per step. */
    static int[] seq(int repeat, int duration, int... variants) {
        int[] s = new int[2 + variants.length];
        s[0] = repeat;
        s[1] = duration;
        System.arraycopy(variants, 0, s, 2, variants.length);
        return s;
    }

    static int[] steps(int from, int count) {
        int[] v = new int[count];
        for (int i = 0; i < count; i++) {
            v[i] = from + i;
        }
        return v;
    }

    /** A variant: type 0, bounds left, top, right, bottom, then parts (dx, dy, entry). */
    static int[] box(int l, int t, int r, int b, int... parts) {
        int[] v = new int[4 + parts.length];
        v[0] = l;
        v[1] = t;
        v[2] = r;
        v[3] = b;
        System.arraycopy(parts, 0, v, 4, parts.length);
        return v;
    }

    /** Sprite.read: s16 0, s16 0, s64 flags 0, s16 variants, each s16 parts, u8 type, s8 bounds x4,
     * parts (s8 dx, s8 dy, u16 entry); s16 sequences, each s16 steps, u8 kind 4, s8 repeat,
     * s8 end flags, steps (s16 duration, s16 variant). */
    static void sprite(DataOutputStream o, int[][] variants, int[]... seqs) throws IOException {
        o.writeShort(0);
        o.writeShort(0);
        o.writeLong(0);
        o.writeShort(variants.length);
        for (int[] v : variants) {
            o.writeShort((v.length - 4) / 3);
            bytes(o, 0, v[0], v[1], v[2], v[3]);
            for (int i = 4; i < v.length; i += 3) {
                bytes(o, v[i], v[i + 1]);
                o.writeShort(v[i + 2]);
            }
        }
        o.writeShort(seqs.length);
        for (int[] s : seqs) {
            o.writeShort(s.length - 2);
            bytes(o, 4, s[0], 0);
            for (int i = 2; i < s.length; i++) {
                o.writeShort(s[1]);
                o.writeShort(s[i]);
            }
        }
    }

    static void sprites() throws IOException {
        // /b/s<i>: image set i (one frame), loaded while a sprite using it is loaded
        for (int i = 0; i < SHEETS.length; i++) {
            file("b/s" + i, SHEETS[i][0], SHEETS[i][1], SHEETS[i][2]);
        }
        // /b/spr: s16 image count; frame table: s16 entries, s16 groups, each s16 count,
        // s8 image, count x (u8 x, u8 y, s8 w, s8 h) (here one entry per group); s16 sprite
        // count; the sprite templates
        DataOutputStream o = Generate.out("b/spr");
        o.writeShort(SHEETS.length);
        o.writeShort(ENTRIES.length);
        o.writeShort(ENTRIES.length);
        for (int[] e : ENTRIES) {
            o.writeShort(1);
            bytes(o, e);
        }
        o.writeShort(42);
        int[][] none = {};
        int[][] block = { box(-16, -16, 16, 17, -16, -16, 2) };
        // tower blocks touch at twice their height (the radius StackPlayScreen tests), so the 40x40
        // block has bounds half as high
        int[][] tower = { box(-20, -10, 20, 11, -20, -20, 9) };
        // board: variant 0 the board (2x2 tiles), 1 + 5 * hole + level - 1 a hole's level overlay
        int[] holeX = { -66, 0, 66 }, holeY = { -110, -50, 11 }, size = { 8, 12, 16, 20, 24 };
        int[][] board = new int[46][];
        board[0] = box(-100, -128, 100, 53, -100, -128, 7, 0, -128, 7, -100, -38, 7, 0, -38, 7);
        int[][] marks = new int[12][];
        for (int i = 0; i < 45; i++) {
            int s = size[i % 5];
            board[1 + i] = box(-100, -128, 100, 53, holeX[i / 5 % 3] - s / 2, holeY[i / 15] - s / 2, 15 + i % 5);
        }
        for (int i = 0; i < 12; i++) {
            int s = ENTRIES[20 + i % 6][3];
            marks[i] = box(-10, -10, 10, 11, -s / 2, -s / 2, (i < 6 ? 20 : 25) + i);
        }
        int[][] markSeqs = new int[18][];
        for (int i = 0; i < 18; i++) {
            markSeqs[i] = seq(0, 0, steps(i < 9 ? 0 : 6, 6));
        }
        int[] loop = seq(0, 2, 0), once = seq(1, 2, 0, 0, 0);
        for (int i = 0; i < 42; i++) {
            switch (i) {
                case 0: // focus frame: part 0 the inner underline, then an edge at each end
                    sprite(o, new int[][] { box(-66, -10, 66, 11, -62, 8, 6, -66, -10, 0, 62, -10, 0) }, loop);
                    break;
                case 1: // main menu preview, one variant and sequence per mode entry
                    sprite(o, new int[][] { box(0, 0, 80, 57, 0, 0, 3), box(0, 0, 80, 57, 0, 0, 4),
                        box(0, 0, 80, 57, 0, 0, 5) }, seq(0, 2, 0), seq(0, 2, 1), seq(0, 2, 2));
                    break;
                case 2: // clock: 0 running, 1 last ten seconds
                    sprite(o, new int[][] { box(0, 0, 24, 25, 0, 0, 1) }, loop, seq(0, 1, 0));
                    break;
                case 4: // markers: targets on holes 0-8 (yellow), extra holes 9-17 (red), six frames each
                    sprite(o, marks, markSeqs);
                    break;
                case 6: // hit (0) and miss (1) effects, three frames each
                case 10: // struck extra hole
                    sprite(o, new int[][] { box(-12, -12, 12, 13, -12, -12, 26) }, once, once);
                    break;
                case 7: // board of layer 0: 0 the board, 1 the 45 hole overlays
                    sprite(o, board, seq(0, 0, 0), seq(0, 0, steps(1, 45)));
                    break;
                case 11: // rope of the hook: 0-2 (2 after the tower was damaged)
                    sprite(o, new int[][] { box(-4, 0, 4, 31, -2, 0, 8) }, loop, loop, loop);
                    break;
                case 12: // block on the hook: 0 swinging, 1 released (no block), five sway positions each
                    int[][] sway = new int[10][];
                    for (int s = 0; s < 5; s++) {
                        sway[s] = box(-20, 0, 20, 41, -24 + 2 * s, 0, 9);
                        sway[5 + s] = box(-20, 0, 20, 41);
                    }
                    sprite(o, sway, seq(0, 0, steps(0, 5)), seq(0, 0, steps(5, 5)));
                    break;
                case 13: // hammer (holes) / falling block (tower): 0 moving, 1 and 2 landing
                    sprite(o, block, loop, once, once);
                    break;
                case 14: // piece thrown off the hook: 0 launch, 1 flying
                    sprite(o, block, once, loop);
                    break;
                case 15: // helicopter: 0 flying, 1 hovering, 2 hit
                    sprite(o, new int[][] { box(-24, -12, 24, 13, -24, -12, 28) }, loop, loop, loop);
                    break;
                case 16: // tower base
                    sprite(o, new int[][] { box(-40, -30, 40, 1, -40, -30, 10) }, loop);
                    break;
                case 17: // height marker
                    sprite(o, new int[][] { box(-8, -8, 8, 9, -8, -8, 11) }, loop);
                    break;
                case 33: // pop character: 1 sliding in, 2 throwing (tick 6 throws), 3 sliding out
                    sprite(o, new int[][] { box(0, -60, 40, 1, 0, -60, 27) }, loop, loop,
                        seq(1, 3, 0, 0, 0), loop);
                    break;
                case 35: // bird: 0 flying, 1 hit, 2 leaving
                    sprite(o, new int[][] { box(-12, -8, 12, 9, -12, -8, 29) }, loop, once, loop);
                    break;
                case 36: // plane
                    sprite(o, new int[][] { box(-32, -12, 32, 13, -32, -12, 30) }, loop);
                    break;
                case 38: // HUD panel: left cap, middle, right cap of image 3
                    sprite(o, new int[][] { box(0, 0, 64, 25, 0, 0, 12, 8, 0, 13, 56, 0, 14) }, loop);
                    break;
                case 40: // help box
                    sprite(o, new int[][] { box(0, 0, 4, 21, 0, 0, 0) }, loop);
                    break;
                case 41: // tower blocks: 0 still, 3 toppling (three frames), 5 standing, 6 top block
                    sprite(o, tower, loop, loop, loop, seq(1, 0, 0, 0, 0), loop, loop, loop);
                    break;
                default: // drawn by no screen (3 and 34 are loaded, 8 and 9 are boards of unused layers)
                    sprite(o, none);
            }
        }
        o.close();
    }

    /** commonStrings (ScreenMetrics texts) by index; 0 is the language's own name. */
    static final String[][] COMMON = {
        { "English", "Exit", "Help", "About", "Quit game", "Back", "(unused)", "On", "Off", "Yes",
          "No", "Quit this game?", "Select", "Change", "Continue", "Version", "Loading", "Back",
          "Options", "Language", "OK", "Sound on?", "(unused)", "(unused)", "Community",
          "Open the community page? The game ends.", "Start", "Endless", "New career", "Practice",
          "Career", "Continue", "Statistics", "Exit the game?", "Level won", "Time is up",
          "Score", "Restart", "(unused)", "Level", "Skip", "Total score",
          "Start a new career? The old one is lost." },
        { "Deutsch", "Ende", "Hilfe", "Info", "Spiel beenden", "Zurueck", "(unbenutzt)", "An",
          "Aus", "Ja", "Nein", "Dieses Spiel beenden?", "Waehlen", "Aendern", "Weiter", "Version",
          "Laden", "Zurueck", "Optionen", "Sprache", "OK", "Ton an?", "(unbenutzt)", "(unbenutzt)",
          "Gemeinschaft", "Gemeinschaftsseite oeffnen? Das Spiel endet.", "Start", "Endlos",
          "Neue Karriere", "Training", "Karriere", "Weiter", "Statistik", "Spiel verlassen?",
          "Level geschafft", "Zeit abgelaufen", "Punkte", "Neu starten", "(unbenutzt)", "Level",
          "Weiter", "Gesamtpunkte", "Neue Karriere beginnen? Die alte geht verloren." } };
    /** GameMenuScreen.labelStrings: career texts, ratings. */
    static final String[][] LABELS = {
        { "Holes career: empty every hole before the time runs out.", "Holes career finished.",
          "Tower career: build the tower up to its target height.", "Tower career finished.",
          "(unused)", "(unused)", "Rating: fair", "Rating: good", "Rating: excellent",
          "Fair ratings", "Good ratings", "Excellent ratings",
          "Endless: play level after level until the time runs out." },
        { "Karriere Loecher: alle Loecher leeren, bevor die Zeit ablaeuft.",
          "Karriere Loecher beendet.", "Karriere Turm: den Turm bis zur Zielhoehe bauen.",
          "Karriere Turm beendet.", "(unbenutzt)", "(unbenutzt)", "Wertung: mittel",
          "Wertung: gut", "Wertung: sehr gut", "Mittlere Wertungen", "Gute Wertungen",
          "Sehr gute Wertungen", "Endlos: Level um Level, bis die Zeit ablaeuft." } };
    /** GameMenuScreen.uiStrings: mode names, links, round tallies, ticker texts. */
    static final String[][] UI = {
        { "Holes", "Tower", "(unused)", "Mixed career",
          "Career finished! The main menu now offers Buy the game.", "Buy the game",
          "Open the buy page? The game ends.", "Mixed career finished.", "Excellent", "Good",
          "Fair", "Poor", "Miss", "Combo", "Best combo", "(unused)", "(unused)", "(unused)",
          "Endless: the levels follow one another while the time lasts.",
          "Practice: a random level you have reached.", "Career: play the levels in order." },
        { "Loecher", "Turm", "(unbenutzt)", "Gemischte Karriere",
          "Karriere geschafft! Das Hauptmenue bietet jetzt Spiel kaufen an.",
          "Spiel kaufen", "Kaufseite oeffnen? Das Spiel endet.", "Gemischte Karriere beendet.",
          "Sehr gut", "Gut", "Mittel", "Schwach", "Fehler", "Serie", "Beste Serie", "(unbenutzt)",
          "(unbenutzt)", "(unbenutzt)", "Endlos: die Level folgen aufeinander, solange die Zeit reicht.",
          "Training: ein zufaelliges erreichtes Level.", "Karriere: die Level der Reihe nach." } };
    static final String[][] UI_41 = { { "Mixed career: the two games take turns." },
        { "Gemischte Karriere: die zwei Spiele wechseln sich ab." } };
    /** Hints (mode 0 levels) and tips (mode 1 levels). */
    static final String[][][] HINTS = {
        { { "Press the key of the lit hole.", "Leave the extra holes alone." },
          { "Drop the block when it hangs over the tower.", "Hit the bird with a block for more time." } },
        { { "Die Taste des leuchtenden Lochs druecken.", "Die Extra-Loecher nicht treffen." },
          { "Den Block loslassen, wenn er ueber dem Turm haengt.", "Triff den Vogel fuer mehr Zeit." } } };
    static final String[][][] PANELS = {
        { { "Holes: press 1-9 or the directions for the lit hole.", "Tower: press fire to drop the block." },
          { "Game B", "Placeholder data" } },
        { { "Loecher: 1-9 oder die Richtungen fuer das leuchtende Loch.", "Turm: Feuer laesst den Block fallen." },
          { "Spiel B", "Platzhalterdaten" } } };

    static void list(DataOutputStream o, String[] s) throws IOException {
        o.writeShort(s.length);
        Generate.utf(o, s);
    }

    static void strings(int l) throws IOException {
        // /b/l18n__XX: sections of u16 length + content: images (u16 count 0); commonStrings;
        // labelStrings, uiStrings, hintStrings, tipStrings, errorStrings (s16 count + UTF each);
        // then the help and about panels (s16 count + UTF lines)
        DataOutputStream o = Generate.out("b/l18n__" + Generate.LANGS[l]);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(0);
        section(o, b);
        b.reset();
        list(d, COMMON[l]);
        section(o, b);
        b.reset();
        String[] ui = new String[42];
        for (int i = 0; i < ui.length; i++) {
            ui[i] = i < UI[l].length ? UI[l][i] : i < 41 ? COMMON[l][0] : UI_41[l][0];
        }
        list(d, LABELS[l]);
        list(d, ui);
        list(d, HINTS[l][0]);
        list(d, HINTS[l][1]);
        list(d, new String[0]);
        section(o, b);
        for (int p = 0; p < 2; p++) {
            b.reset();
            list(d, PANELS[l][p]);
            section(o, b);
        }
        o.close();
    }
}
