package gen;

import static gen.Generate.LANGS;
import static gen.Generate.demo;
import static gen.Generate.file;
import static gen.Generate.out;
import static gen.Generate.png;
import static gen.Generate.utf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Game A's files under /a/, each in the field order its reader parses (MainCanvas, GameScreen2,
 * GMIDlet and GameView). Art is blank PNGs; texts say what each string index is used for.
 */
class GameA {

    static void write() throws IOException {
        // /a/lang: short n, n x UTF language code; then UTF key/value pairs until EOF (MainCanvas.loadLanguages)
        DataOutputStream o = out("a/lang");
        o.writeShort(LANGS.length);
        utf(o, LANGS);
        utf(o, new String[] { "portalURL", "http://localhost/portal" });
        demo(o);
        o.close();
        layout();
        sprites();
        for (int l = 0; l < LANGS.length; l++) {
            texts(l);
            // /a/lp__XX: raw PNG, the language menu's caption for one language (MainCanvas.createLangMenu)
            file("a/lp__" + LANGS[l], png(40, 12, 0xFF4080C0 + l * 0x300000));
        }
        // /a/lpok: raw PNG, the language menu's OK icon; /a/br: raw PNG, the loading splash (GameScreen2.tick);
        // /a/bg0: raw PNG, the menu background strip of 4 frames (GameScreen.deactivate, GameView.createAnimation)
        file("a/lpok", png(20, 12, 0xFF40A040));
        file("a/br", png(120, 60, 0xFF3060A0));
        file("a/bg0", png(240, 120, 0xFF87C3FE));
    }

    /** Image record (GMIDlet.loadImageFrames): byte format 0 (one frame), short length, PNG bytes. */
    static void image(DataOutputStream o, int w, int h, int argb) throws IOException {
        byte[] p = png(w, h, argb);
        o.writeByte(0);
        o.writeShort(p.length);
        o.write(p);
    }

    /** GMIDlet.images slots 0-17 (the others no code draws): {w, h}; 0 scroll arrows (4 cells), 2/3 trick symbol strips (14 glyphs),
     *  4 combo hint strip (9 glyphs), 11 digit strip (0-9 and ':'), 12 coin / mark unit, 16/17 gauge frame and fill. */
    static final int[][] IMAGES = { { 36, 9 }, { 16, 16 }, { 196, 16 }, { 196, 16 }, { 108, 12 }, { 16, 16 },
        { 16, 16 }, { 16, 16 }, { 16, 16 }, { 16, 16 }, { 16, 16 }, { 88, 12 }, { 10, 10 }, { 16, 16 },
        { 16, 16 }, { 16, 16 }, { 12, 44 }, { 8, 40 } };

    static void layout() throws IOException {
        // /a/l: short 0; byte[15] key codes (GMIDlet.keyTable: 0/1 soft keys, 3 fire, 7-10 up/down/left/right,
        // 11 confirm soft, 12 back soft, 14 '0'); byte 0; ubyte count; count image records (GMIDlet.images);
        // sound bank (GameView.readSounds); game data (GameScreen2.readExtra -> GameView.loadData)
        DataOutputStream o = out("a/l");
        o.writeShort(0);
        o.write(new byte[] { -6, -7, 0, -5, 0, 0, 0, -1, -2, -3, -4, -6, -7, 0, 48 });
        o.writeByte(0);
        o.writeByte(IMAGES.length);
        for (int i = 0; i < IMAGES.length; i++) {
            image(o, IMAGES[i][0], IMAGES[i][1], 0xFFC0C0C0 - i * 0x070707);
        }
        // sound bank: short n, n x {byte, short len, len+1 bytes, short events, events x byte, short}: none
        o.writeShort(0);
        data(o);
        o.close();
    }

    /** Race tracks: item codes (rows of GameScreen.spriteData; 0 = finish, 52/53 the leading markers) and their cells. */
    static final int[][][] TRACKS = {
        { { 52, 53, 16, 17, 18, 5, 25, 1, 21, 22, 6, 12, 0 }, { 0, 0, 24, 25, 26, 30, 34, 38, 42, 43, 46, 49, 52 } },
        { { 52, 53, 5, 17, 18, 19, 2, 34, 4, 11, 16, 21, 7, 43, 0 },
          { 0, 0, 24, 27, 28, 29, 33, 37, 41, 45, 48, 49, 53, 56, 60 } },
        { { 52, 53, 16, 5, 17, 21, 1, 22, 18, 6, 25, 12, 0 }, { 0, 0, 24, 28, 31, 35, 39, 42, 46, 50, 53, 57, 62 } },
        { { 52, 53, 5, 18, 17, 2, 19, 21, 4, 22, 34, 11, 16, 7, 0 },
          { 0, 0, 24, 26, 29, 33, 36, 40, 44, 47, 51, 54, 58, 61, 66 } } };

    /** Trick slopes: map width, path nodes (x, y) with the run-in, the kicker (uphill then downhill), the
     *  landing slope and the run-out; then acceleration, friction, gravity, jump power %, slow-motion column. */
    static final int[][] SLOPES = {
        { 2000, 0, 60, 300, 300, 400, 250, 410, 260, 900, 600, 2000, 600, 10, 40, 45, 160, 25 },
        { 2200, 0, 60, 320, 320, 420, 260, 430, 270, 960, 640, 2200, 640, 10, 40, 45, 160, 26 },
        { 2300, 0, 60, 330, 330, 430, 270, 440, 280, 1000, 660, 2300, 660, 10, 40, 45, 160, 27 },
        { 2400, 0, 60, 340, 340, 440, 280, 450, 290, 1040, 680, 2400, 680, 10, 40, 45, 160, 28 } };

    /** Target combos as keypad digits (4 left, 6 right, 2 up, 8 down); each ends in the neutral pose. */
    static final byte[][] COMBOS = { { 2, 4, 6 }, { 8, 4, 6, 6 }, { 4, 2, 6 }, { 6, 8, 4, 6 } };

    /** Messages (group, step, variant): group 6 intro, 2 race / 1 trick championship story per stage (GameScreen2.gameMode; 99 = ending,
     *  variants 0-3), 5 race tutorial bubbles, 4 trick tutorial bubbles; message i's text is auxTable[i]. */
    static final int[][] MESSAGES = { { 6, 0, 0 }, { 2, 0, 0 }, { 2, 1, 0 }, { 1, 0, 0 }, { 1, 1, 0 },
        { 2, 99, 0 }, { 2, 99, 1 }, { 2, 99, 2 }, { 2, 99, 3 }, { 1, 99, 0 }, { 1, 99, 1 }, { 1, 99, 2 },
        { 1, 99, 3 }, { 5, 0, 0 }, { 5, 1, 0 }, { 5, 2, 0 }, { 4, 0, 0 }, { 4, 1, 0 }, { 4, 2, 0 }, { 4, 3, 0 },
        { 4, 4, 0 }, { 4, 5, 0 }, { 4, 6, 0 }, { 4, 7, 0 }, { 4, 8, 0 }, { 2, 2, 0 }, { 2, 3, 0 }, { 1, 2, 0 },
        { 1, 3, 0 } };

    static void data(DataOutputStream o) throws IOException {
        // race (GameScreen): short tracks; per track {short n; n x (ubyte item, short cell); short base time}
        o.writeShort(TRACKS.length);
        for (int t = 0; t < TRACKS.length; t++) {
            o.writeShort(TRACKS[t][0].length);
            for (int i = 0; i < TRACKS[t][0].length; i++) {
                o.writeByte(TRACKS[t][0][i]);
                o.writeShort(TRACKS[t][1][i]);
            }
            o.writeShort(14 + 2 * t);
        }
        // race riders: short n; n x (short sprite, sector id, tilt accel, tilt return, tilt damping, power step,
        // tilt limit, max power; the last six in percent)
        int[][] riders = { { 19, 15, 100, 50, 50, 20, 600, 800 }, { 20, 14, 110, 50, 40, 18, 650, 820 } };
        o.writeShort(riders.length);
        for (int i = 0; i < riders.length; i++) {
            for (int k = 0; k < 8; k++) {
                o.writeShort(riders[i][k]);
            }
        }
        // tricks (GraphScreen): short levels; per level {short map width; short nodes; nodes x (short x, short y);
        // short acceleration, friction, gravity, jump power, split column; byte n; n x byte combo digit}
        o.writeShort(SLOPES.length);
        for (int l = 0; l < SLOPES.length; l++) {
            int[] s = SLOPES[l];
            o.writeShort(s[0]);
            o.writeShort(6);
            for (int k = 1; k < 18; k++) {
                o.writeShort(s[k]);
            }
            o.writeByte(COMBOS[l].length);
            o.write(COMBOS[l]);
        }
        // trick riders: short n; n x (short sprite, short id in GraphScreen.gradeTable)
        o.writeShort(2);
        o.writeShort(14);
        o.writeShort(12);
        o.writeShort(15);
        o.writeShort(13);
        // messages: short n; n x (byte group, byte step, byte variant); then short menu background image id (/bg<id>)
        o.writeShort(MESSAGES.length);
        for (int i = 0; i < MESSAGES.length; i++) {
            for (int k = 0; k < 3; k++) {
                o.writeByte(MESSAGES[i][k]);
            }
        }
        o.writeShort(0);
    }

    /** Animation repeat: L loops, O plays once (ends). */
    static final int L = 0, O = 1;

    static int[][] anims(int n, int steps, int ticks, int repeat) {
        int[][] a = new int[n][];
        for (int i = 0; i < n; i++) {
            a[i] = new int[] { steps, ticks, repeat };
        }
        return a;
    }

    /** Sprite template {{frame w, h, 1 = a track row half (else anchored bottom centre), colour}}, {animations, each
     *  {steps, ticks per step, repeat}}. The templates the code names: 6 crash stars, 14/15 trick riders (21 animations), 18 race track rows,
     *  19/20 race riders, 21/22 obstacles, 25 countdown, 26 coin marker, 27 race rider previews, 30 start gate,
     *  36-38 pickups; the rest (43 the leading markers) a one-frame stand. */
    static int[][][] template(int id) {
        int[][] one = { { 16, 16, 0, 0xFF808080 }, { 1, 4, L } };
        switch (id) {
        case 6:
            return new int[][][] { { { 24, 16, 0, 0xFFFFE040 } }, { { 3, 1, O } } };
        case 14:
        case 15: {
            // 0 stand, 1 slide, 2 take-off, 3 crash, 4-15 trick moves, 16 stop, 17/18 menu poses, 19 grab, 20 release
            int[][] a = anims(21, 2, 1, O);
            a[0] = new int[] { 2, 3, L };
            a[1] = new int[] { 2, 3, L };
            a[3] = new int[] { 4, 2, O };
            a[17] = a[18] = new int[] { 2, 3, L };
            return new int[][][] { { { 24, 32, 0, 0xFFD05030 } }, a };
        }
        case 18: {
            // anim 0: 8 road rows drawn from the bottom up; anim 1: the horizon
            return new int[][][] { { { 120, 12, 1, 0xFFE8ECF4 } }, { { 8, 0, L }, { 1, 0, L } } };
        }
        case 19:
        case 20: {
            // 0 ride, 1-3 lean steps, 4 recover, 5 fall, 6 start pose, 7 run-up, 8 take-off
            int[][] a = anims(9, 2, 3, L);
            a[4] = new int[] { 3, 2, O };
            a[5] = new int[] { 8, 1, O };
            a[8] = new int[] { 3, 2, O };
            return new int[][][] { { { 24, 36, 0, 0xFFD05030 } }, a };
        }
        case 21:
            return new int[][][] { { { 40, 24, 0, 0xFF505860 } }, anims(2, 8, 0, L) };
        case 22:
            return new int[][][] { { { 20, 30, 0, 0xFF505860 } }, anims(6, 8, 0, L) };
        case 25:
            return new int[][][] { { { 40, 40, 0, 0xFF303030 } }, { { 3, 5, O } } };
        case 26:
        case 36:
        case 37:
        case 38:
            return new int[][][] { { { 12, 12, 0, 0xFFF0C020 } }, { { 8, 0, L } } };
        case 27:
            return new int[][][] { { { 24, 36, 0, 0xFFD05030 } }, anims(4, 2, 3, L) };
        case 30:
            return new int[][][] { { { 32, 24, 0, 0xFF909090 } }, anims(2, 2, 4, L) };
        default:
            return new int[][][] { { one[0] }, { one[1] } };
        }
    }

    static final int SPRITES = 44;

    static void sprites() throws IOException {
        // /a/spr: short image count; frame table (short entries; short groups; per group {short k; byte image;
        // k x (ubyte x, ubyte y, byte w, byte h)}); short sprite count; per sprite (GameView.readSprite layout):
        // short 0, short 0, long 0 flags; short variants; per variant {short parts=1; byte type 2, bytes left, top,
        // right, bottom; part: byte dx, byte dy, short frame entry}; short anims; per anim {short steps; byte kind 4;
        // byte repeat; byte 0 end flags; steps x (short ticks, short variant)}.
        // Sprite image i is /a/s<i>, an image record. Here sprite i uses image i and frame entry i.
        DataOutputStream o = out("a/spr");
        o.writeShort(SPRITES);
        o.writeShort(SPRITES);
        o.writeShort(SPRITES);
        for (int i = 0; i < SPRITES; i++) {
            int[] f = template(i)[0][0];
            o.writeShort(1);
            o.writeByte(i);
            o.write(new byte[] { 0, 0, (byte) f[0], (byte) f[1] });
        }
        o.writeShort(SPRITES);
        for (int i = 0; i < SPRITES; i++) {
            int[][][] t = template(i);
            int[] f = t[0][0];
            int[][] a = t[1];
            int variants = 0;
            for (int k = 0; k < a.length; k++) {
                variants = Math.max(variants, a[k][0]);
            }
            o.writeShort(0);
            o.writeShort(0);
            o.writeLong(0);
            o.writeShort(variants);
            for (int v = 0; v < variants; v++) {
                o.writeShort(1);
                if (f[2] == 1) {
                    // a track row: the half right of the anchor, row v above the bottom edge
                    o.write(new byte[] { 2, -120, -16, 120, 80, 0, (byte) (80 - f[1] * (v + 1)) });
                } else {
                    o.write(new byte[] { 2, (byte) (-f[0] / 2), (byte) -f[1], (byte) (f[0] / 2), 1, (byte) (-f[0] / 2),
                        (byte) -f[1] });
                }
                o.writeShort(i);
            }
            o.writeShort(a.length);
            for (int k = 0; k < a.length; k++) {
                o.writeShort(a[k][0]);
                o.writeByte(4);
                o.writeByte(a[k][2]);
                o.writeByte(0);
                for (int s = 0; s < a[k][0]; s++) {
                    o.writeShort(a[k][1]);
                    o.writeShort(s);
                }
            }
            DataOutputStream img = out("a/s" + i);
            image(img, f[0], f[1], f[3]);
            img.close();
        }
        o.close();
    }

    /** strings (MainCanvas.strings), by index; "-" marks an index no code reads. */
    static final String[][] STRINGS = {
        { "English", "Exit", "Help", "About", "Quit", "Back", "Leave", "On", "Off", "Yes", "No",
          "Quit this event?", "Select", "Change", "Resume", "Version", "Loading", "OK", "Options", "Language", "Done",
          "Pause", "Sound", "-", "-", "More games", "Open the portal? This ends the game.", "-", "-", "New",
          "Stage run", "Championship", "Continue", "High scores", "Are you sure?", "-", "Retry", "Turn sound on?",
          "-", "Next", "Championship totals", "Start a new championship? The old one is lost.", "-", "Play", "-",
          "Hints", "Empty slot", "Player", "Profiles", "Player", "Enter your name",
          "Keys 2 to 9 type letters, 0 a space, left deletes", "Rename", "Reset", "Stage", "Skip" },
        { "Deutsch", "Ende", "Hilfe", "Info", "Beenden", "Zuruck", "Verlassen", "An", "Aus", "Ja", "Nein",
          "Wettkampf beenden?", "Wahlen", "Andern", "Weiter spielen", "Version", "Laden", "OK", "Optionen", "Sprache",
          "Fertig", "Pause", "Ton", "-", "-", "Mehr Spiele", "Portal offnen? Das beendet das Spiel.", "-", "-", "Neu",
          "Etappenlauf", "Meisterschaft", "Weiter", "Bestenliste", "Bist du sicher?", "-", "Nochmal",
          "Ton einschalten?", "-", "Nachste", "Meisterschaft gesamt",
          "Neue Meisterschaft beginnen? Die alte geht verloren.", "-", "Spielen", "-", "Tipps", "Leerer Platz",
          "Spieler", "Profile", "Spieler", "Gib deinen Namen ein",
          "Tasten 2 bis 9 tippen Buchstaben, 0 Leerzeichen, links loscht", "Umbenennen", "Zurucksetzen", "Etappe",
          "Uberspringen" } };

    /** textTable (GameScreen2.textTable), by index: event and mode names, rider names 10-17, judges 18-20,
     *  race start ratings 0/1/21, race result rows 23-29/34, titles. */
    static final String[][] TEXTS = {
        { "Slow start", "Good start", "-", "Race", "-", "Tricks", "-", "Multiplayer", "Free run", "Single event",
          "Rider one", "Rider two", "Rider three", "Rider four", "Rider five", "Rider six", "Rider seven",
          "Rider eight", "Judge one", "Judge two", "Judge three", "Perfect", "-", "Time", "-", "Clean run bonus",
          "Few misses bonus", "-", "Penalty", "Final time", "-", "Ranking", "-", "Judges' marks", "Coin bonus",
          "-", "-", "-", "-", "-", "-", "Combo broken", "Choose your rider", "-", "-", "-", "-", "Active profile" },
        { "Langsamer Start", "Guter Start", "-", "Rennen", "-", "Tricks", "-", "Mehrspieler", "Freie Fahrt",
          "Einzelwettkampf", "Fahrer eins", "Fahrer zwei", "Fahrer drei", "Fahrer vier", "Fahrer funf",
          "Fahrer sechs", "Fahrer sieben", "Fahrer acht", "Richter eins", "Richter zwei", "Richter drei", "Perfekt",
          "-", "Zeit", "-", "Bonus fehlerfrei", "Bonus wenige Fehler", "-", "Strafe", "Endzeit", "-", "Rangliste",
          "-", "Noten der Richter", "Munzbonus", "-", "-", "-", "-", "-", "-", "Kombination gebrochen",
          "Wahle deinen Fahrer", "-", "-", "-", "-", "Aktives Profil" } };

    /** auxTable: the text of message i (see MESSAGES). */
    static final String[][] MESSAGE_TEXTS = {
        { "Intro story", "Race championship story before stage one", "Race championship story before stage two",
          "Trick championship story before stage one", "Trick championship story before stage two",
          "Race championship ending, variant one", "Race championship ending, variant two",
          "Race championship ending, winner variant one", "Race championship ending, winner variant two",
          "Trick championship ending, variant one", "Trick championship ending, variant two",
          "Trick championship ending, winner variant one", "Trick championship ending, winner variant two",
          "Race tutorial: press fire quickly to run up", "Race tutorial: tilt fully left and right",
          "Race tutorial: steer past obstacles, collect coins", "Trick tutorial: press right to start",
          "Trick tutorial: press left for a trick", "Trick tutorial: press up for a trick",
          "Trick tutorial: press down for a trick", "Trick tutorial: press down once more",
          "Trick tutorial: unused step", "Trick tutorial: press left or right",
          "Trick tutorial: hold fire to land", "Trick tutorial: well done",
          "Race championship story before stage three", "Race championship story before stage four",
          "Trick championship story before stage three", "Trick championship story before stage four" },
        { "Einleitung", "Renn-Meisterschaft: Geschichte vor Etappe eins",
          "Renn-Meisterschaft: Geschichte vor Etappe zwei", "Trick-Meisterschaft: Geschichte vor Etappe eins",
          "Trick-Meisterschaft: Geschichte vor Etappe zwei", "Renn-Meisterschaft: Ende, Variante eins",
          "Renn-Meisterschaft: Ende, Variante zwei", "Renn-Meisterschaft: Ende fur Sieger, Variante eins",
          "Renn-Meisterschaft: Ende fur Sieger, Variante zwei", "Trick-Meisterschaft: Ende, Variante eins",
          "Trick-Meisterschaft: Ende, Variante zwei", "Trick-Meisterschaft: Ende fur Sieger, Variante eins",
          "Trick-Meisterschaft: Ende fur Sieger, Variante zwei", "Renn-Ubung: Feuer schnell drucken zum Anlauf",
          "Renn-Ubung: ganz nach links und rechts neigen", "Renn-Ubung: Hindernissen ausweichen, Munzen sammeln",
          "Trick-Ubung: rechts drucken zum Start", "Trick-Ubung: links fur einen Trick",
          "Trick-Ubung: oben fur einen Trick", "Trick-Ubung: unten fur einen Trick",
          "Trick-Ubung: noch einmal unten", "Trick-Ubung: unbenutzter Schritt", "Trick-Ubung: links oder rechts",
          "Trick-Ubung: Feuer halten zum Landen", "Trick-Ubung: gut gemacht",
          "Renn-Meisterschaft: Geschichte vor Etappe drei", "Renn-Meisterschaft: Geschichte vor Etappe vier",
          "Trick-Meisterschaft: Geschichte vor Etappe drei", "Trick-Meisterschaft: Geschichte vor Etappe vier" } };

    static final String[][] HELP = {
        { "Race: press fire quickly to run up.", "Left and right tilt the rider.", "Down brakes, up uses a pickup.",
          "Avoid obstacles, collect coins.", "Your time decides the place.", "", "Tricks: press right to start.",
          "In the air, 4 6 2 8 or the arrows", "key in a trick combo.", "Hold fire in the neutral pose to land.",
          "Three judges give marks.", "", "Championship: all stages in a row.", "Multiplayer: two or three",
          "players take turns.", "Free run: tricks score by themselves.", "", "Pause with the soft key." },
        { "Rennen: Feuer schnell drucken fur den Anlauf.", "Links und rechts neigen den Fahrer.",
          "Unten bremst, oben nutzt ein Extra.", "Hindernissen ausweichen, Munzen sammeln.",
          "Die Zeit entscheidet den Platz.", "", "Tricks: rechts drucken zum Start.",
          "In der Luft mit 4 6 2 8 oder Pfeilen", "eine Trick-Kombination eingeben.",
          "In Grundhaltung Feuer halten zum Landen.", "Drei Richter geben Noten.", "",
          "Meisterschaft: alle Etappen nacheinander.", "Mehrspieler: zwei oder drei", "Spieler wechseln sich ab.",
          "Freie Fahrt: Tricks zahlen fur sich.", "", "Pause mit dem Softkey." } };

    static final String[][] ABOUT = { { "Game A", "A winter sports game", "with a race and a trick event." },
        { "Spiel A", "Ein Wintersportspiel", "mit Rennen und Trick-Wettkampf." } };

    static byte[] list(String[] s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(s.length);
        utf(o, s);
        return b.toByteArray();
    }

    static void section(DataOutputStream o, byte[] a, byte[] b) throws IOException {
        o.writeShort(a.length + b.length);
        o.write(a);
        o.write(b);
    }

    static String[] pad(String[] s, int n) {
        String[] r = new String[n];
        for (int i = 0; i < n; i++) {
            r[i] = i < s.length ? s[i] : "-";
        }
        return r;
    }

    static void texts(int l) throws IOException {
        // /a/l18n__XX (MainCanvas.readStrings, loadPanel), four sections each led by its byte length (ushort):
        // {ushort images = 0}; {short n, n x UTF strings}; {short n, n x UTF textTable; short m, m x UTF auxTable};
        // help panel {short lines, lines x UTF}; about panel {short lines, lines x UTF}
        DataOutputStream o = out("a/l18n__" + LANGS[l]);
        section(o, new byte[] { 0, 0 }, new byte[0]);
        section(o, list(pad(STRINGS[l], 64)), new byte[0]);
        section(o, list(pad(TEXTS[l], 64)), list(MESSAGE_TEXTS[l]));
        section(o, list(HELP[l]), new byte[0]);
        section(o, list(ABOUT[l]), new byte[0]);
        o.close();
    }
}
