package gen;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Build step: writes the suite's data files, in the layout the code reads them, and blank
 * placeholder art. Arguments: the source folder, the output (classes) folder.
 */
public class Generate {

    static File src, root;

    public static void main(String[] args) throws IOException {
        src = new File(args[0]);
        root = new File(args[1]);
        launcher();
        GameA.write();
        GameB.write();
    }

    /** A data file under the output folder. */
    static DataOutputStream out(String path) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        return new DataOutputStream(new FileOutputStream(f));
    }

    /** A blank PNG of one colour; argb 0 is transparent. */
    static byte[] png(int w, int h, int argb) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                im.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        return b.toByteArray();
    }

    static void file(String path, byte[] data) throws IOException {
        DataOutputStream o = out(path);
        o.write(data);
        o.close();
    }

    static void utf(DataOutputStream o, String[] s) throws IOException {
        for (int i = 0; i < s.length; i++) {
            o.writeUTF(s[i]);
        }
    }

    static final String[] LANGS = { "en", "de" };

    /** The full version's message, by language, shown where the trial version stops. */
    static final String[] DEMO_MESSAGES = { "This is the trial version. Get the full version to play on.",
        "Dies ist die Testversion. Hole die Vollversion, um weiterzuspielen." };

    /** The trial switch of each /lang: the key "demo" (no value), then each language's link and message. */
    static void demo(DataOutputStream o) throws IOException {
        o.writeUTF("demo");
        for (int l = 0; l < LANGS.length; l++) {
            utf(o, new String[] { "demoURL__" + LANGS[l], "http://localhost/full", "demoMsg__" + LANGS[l],
                DEMO_MESSAGES[l] });
        }
    }

    static final String[][] LAUNCHER_TEXTS = {
        { "Visit the portal for|more games.|Press select to|open it.\u00B6Opening the portal|ends the suite.",
          "More games", "Select", "Exit", "Back", "About", "Exit the suite?", "Go",
          "Game A", "Game B", "Game suite|Version %" },
        { "Besuche das Portal|fur mehr Spiele.|Mit Auswahl wird es|geoffnet.\u00B6Das Portal beendet|die Sammlung.",
          "Mehr Spiele", "Auswahl", "Ende", "Zuruck", "Info", "Sammlung beenden?", "Los",
          "Spiel A", "Spiel B", "Spielesammlung|Version %" } };

    /** The launcher's files, read by app.Menu. */
    static void launcher() throws IOException {
        // /menu.bin: int header, then 8 length-prefixed images drawn on the half-size canvas:
        // title, two game previews, background, left and right arrow, portal and about previews
        int[][] images = { { 100, 30, 0xFF3060A0 }, { 80, 28, 0xFF808080 }, { 80, 28, 0xFF606060 },
            { 120, 160, 0 }, { 5, 9, 0xFF000000 }, { 5, 9, 0xFF000000 }, { 80, 28, 0xFF707070 },
            { 80, 28, 0xFF909090 } };
        DataOutputStream o = out("menu.bin");
        o.writeInt(images.length);
        for (int i = 0; i < images.length; i++) {
            byte[] p = png(images[i][0], images[i][1], images[i][2]);
            o.writeInt(p.length);
            o.write(p);
        }
        o.close();
        // /lang: the language codes, then key/value pairs until the end
        o = out("lang");
        o.writeShort(LANGS.length);
        utf(o, LANGS);
        utf(o, new String[] { "portalURL", "http://localhost/portal" });
        demo(o);
        o.close();
        for (int l = 0; l < LANGS.length; l++) {
            o = out("text__" + LANGS[l] + ".txt");
            String[] t = LAUNCHER_TEXTS[l];
            o.writeShort(8);
            for (int i = 0; i < 8; i++) {
                o.writeUTF(t[i]);
            }
            o.writeShort(3);
            for (int i = 8; i < 11; i++) {
                o.writeUTF(t[i]);
            }
            o.close();
            file("lp__" + LANGS[l], png(40, 12, 0xFF4080C0 + l * 0x300000));
        }
        file("lpok", png(20, 12, 0xFF40A040));
        // the splash images Menu loads by name
        String menu = new String(Files.readAllBytes(new File(src, "app/Menu.java").toPath()), "UTF-8");
        Matcher m = Pattern.compile("createImage\\(\"/([^\"]+\\.png)\"\\)").matcher(menu);
        while (m.find()) {
            file(m.group(1), png(60, 40, 0xFFE0E0E0));
        }
    }
}
