/*
 * Wraps a bitmap font held by the static Fonts class. load selects a font ID and the initial
 * letter spacing, and the measuring and drawing methods forward that ID to Fonts. On top of this
 * it lays out text: wrap inserts '|' line breaks to fit a pixel width, breakPages splits the
 * result into pages of lines, and getLabelString shortens text with "...". It also fills argument
 * templates that contain conditional groups, pads numbers with zeros, and rebuilds a PNG with a
 * new palette, recomputing the chunk CRC from its own CRC-32 table.
 */
package app;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * XFont.java: public class for image based XFonts
 *
 */
public class XFont {

    final boolean debugColor = true;
    // vmetane speci_charu
    public static final char       WHITE_SPACE         = ' ';                     //0x20 32
    /**
     * '|' marks a line break and the pilcrow below marks a page break in text given to wrap and
     * breakPages.
     */
    public static final char       LINE_BREAK          = '|';                     //0x7C 124
    public static final char       PAGE_BREAK          = '\u00B6';

    int                            numCol;
    /**
     * Color code; setColor turns codes above numCol-1 into COL_WHITE.
     */
    private int                            color               = COL_WHITE;               // default white
    public static final int                COL_WHITE           = 0;
    public static final int                COL_BLACK           = 1;

    private byte[][]                       col_palette;

    public static final int                STYLE_PLAIN         = 0;
    public static final int                STYLE_BOLD          = 1;
    private int                            style;
    private int                            xfontWordspace;                            //!!! zatim nema vyznam
    /**
     * Extra pixels between letters; load sets it from Fonts.spaceLetterW, and setStyle shifts it
     * by one for bold.
     */
    private int                            xfontTracking;
    private boolean                        isXFont             = false;
    /**
     * Index into the per-font tables of Fonts, used by every measuring and drawing call, so load
     * must run before them.
     */
    public int                            fontID;

    /**
     * Construct an XFont
     */
    public XFont() {
        this(null);
    }

    /**
     * The palette argument is not used; the font only becomes usable after load.
     */
    public XFont(byte[][] palette) {
        isXFont = false;
    }

    /**
     *
     * @param xfontTracking, pocet pixelu mezi pismeny
     */
    public void setTracking(int xfontTracking) {
        this.xfontTracking = xfontTracking;
    }

    /**
     *
     * @return , pocet pixelu mezi pismeny
     */
    public int getTracking() {
        return xfontTracking;
    }

    /**
     *
     * @param newStyle, styl pisma pro nastaveni
     */
    public void setStyle(int newStyle) {
        // Bold is imitated with one extra pixel of tracking. Switching from plain to bold adds it,
        // switching back removes it, and setting the same style again changes nothing.
        if (newStyle == STYLE_BOLD && style == STYLE_PLAIN) {
            xfontTracking++;
        }
        if (newStyle == STYLE_PLAIN && style == STYLE_BOLD) {
            xfontTracking--;
        }
        style = newStyle;
    }

    /**
     *
     * @param color, kod barvy
     */
    public void setColor(int color) {
        // Codes above numCol-1 fall back to COL_WHITE; negative codes are stored as given.
        if (color > numCol - 1) {
            color = COL_WHITE;
        }
        this.color = color;
    }

    /**
     *
     * @return , height of current font
     */
    public int getHeight() {

        return Fonts.getFontHeight(fontID);

    }

    /**
     * Shouldn't be used...
     *
     * @return , base line? Actually returns 0 always.
     */
    public int getBaseline() {
        return 0;
    }

    /**
     * Count width of a string str, usisng XFont.
     *
     * @param str, string to be measured.
     * @return total width of string needed to print in Graphics object.
     */

    public int stringWidth(String str) {

        // Null and empty strings measure 0 without calling Fonts.
        if ((str != null) && (str.length() != 0)) {
            return Fonts.getStringWidth(fontID, str);
        }

        return 0;
    }

    /**
     * Returns char width used by font
     * @param c (char to be used to get it's width)
     * @return
     */
    public int charWidth(char c) {
        return Fonts.getCharWidth(fontID, c);
    }

    /**
     * Draw string in Graphics object.
     *
     * @param g, screen or any other Graphics Object
     * @param str, string to be drawn
     * @param x, X offset
     * @param y, Y offset
     * @param anchor, anchor point
     */
    public final void drawString(Graphics g, String str, int x, int y, int anchor) {
        if ((str != null) && (str.length() != 0)) {
            // The target Graphics reaches Fonts through the static field g, which is set right
            // before each draw; null or empty strings draw nothing.
            Fonts.g = g;
            Fonts.drawGraphicString(fontID, str, x, y, anchor);
        }
    }

    /**
     * Load font data and select the font
     */
    public void load(int fID) {
        // The language definition is read before the fonts are loaded, so MainMIDlet.menu must be
        // non-null here.
        MainMIDlet.menu.readLanguageDefinition();
        Fonts.loadFonts(getClass());
        isXFont = false;
        fontID = fID;

        // Tracking starts from the font's own letter spacing, so a later setStyle(STYLE_BOLD) adds
        // one to that value.
        setTracking(Fonts.spaceLetterW[fID]);
    }

    /**
     * Release font data
     */
    public void unload() {
        Fonts.clearFont(fontID);
    }
    
    /**
     * Replaces the palette of the PNG data b with plte and decodes the result. It looks for the
     * ASCII chunk type "PLTE" from index 13 on, copies plte over the chunk data that follows it,
     * and writes a new CRC. plte must be as long as the existing palette data, because the CRC is
     * written straight after it. If no PLTE is found, pos stays 0, the CRC read starts at index -4
     * and throws, and null is returned.
     */
    public Image createModifiedImage(byte[] b, byte[] plte) {
   
        try {
            int pos = 0;
            for (int i = 16; i < b.length; i++) {
                if ((b[i - 3] == 0x50) && (b[i - 2] == 0x4C) && (b[i - 1] == 0x54) && (b[i] == 0x45)) {
                    pos = i + 1;
                    break;
                }

            }

            byte[] newData = new byte[b.length];

            System.arraycopy(b, 0, newData, 0, b.length);

            System.arraycopy(plte, 0, newData, pos, plte.length);

            // A PNG chunk CRC covers the four type bytes and the data, hence the start at pos-4;
            // crc32 leaves the final complement to the caller.
            int crc = crc32(newData, pos - 4, 4 + plte.length);

            crc = ~crc;

            pos += plte.length;

            // The CRC is stored big-endian, as PNG requires.
            newData[pos++] = (byte) (crc >> 24);
            newData[pos++] = (byte) (crc >> 16);
            newData[pos++] = (byte) (crc >> 8);
            newData[pos] = (byte) crc;

            return Image.createImage(newData, 0, newData.length);
        } catch (Exception e) {
            System.out.println("ex createModifiedImage: " + e.getMessage());
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Returns str as chars, with breaks inserted so no line exceeds w pixels; each character adds
     * its width plus the letter spacing to lineLen. At each space or '/', the next word is
     * measured. If the line plus the word plus a space would exceed w, a space becomes '|', while
     * a '/' is kept and a '|' is inserted after it. For example, with w 50, lineLen 40, a 10-pixel
     * word and a 3-pixel space, 53 > 50, so the space becomes a break.
     */
    private char[] wrap(String str, int w) {
        int      len = str.length();
        final int      spaceLen    = Fonts.spaceW[fontID];
        int k;
        int lineLen = 0;
        int wordLen = 0;
        char[] string = str.toCharArray();
        for(int i = 0; i < len; i++) {            
            if( string[i] == ' ' || string[i] == '/') {
                k = i + 1;
                wordLen = 0;
                if(k < len) {                    
                    do {
                        // Measuring stops at the next separator, or once the line is already over
                        // width, since the break decision is then settled.
                        if(string[k] == ' ' || string[k] == '/' || string[k] == '|' || string[k] == PAGE_BREAK || (lineLen + wordLen > w)) {
                            break;
                        }
                        wordLen += charWidth(string[k]) + Fonts.spaceLetterW[fontID];
                        ++k;
                    } while(k < len);
                }
                
                if( lineLen + wordLen + spaceLen > w) {                    
                    if( string[i] == '/') {
                        char[] tmpS = string;
                        // len grows with the array, so the loop also walks the shifted tail; the
                        // '|' inserted at i+1 resets lineLen on the next pass.
                        string = new char[++len];
                        int idx;
                        for(idx = 0; idx <= i; ++idx) {
                            string[idx] = tmpS[idx];
                        }
                        string[i + 1] = '|';
                        for(idx = i + 2; idx < len; ++idx) {
                            string[idx] = tmpS[idx - 1];
                        }
                    }
                    else {
                        // The space is now '|', so the check below resets lineLen to 0 for the new
                        // line.
                        string[i] = '|'; 
                    }
                } else {
                    lineLen += spaceLen;
                }
            }

            // Separators add no width here, because a space that did not break was counted above;
            // '|' and the page break start a new line.
            if( string[i] == '|' || string[i] == PAGE_BREAK || string[i] == WHITE_SPACE || string[i] == '/'){
                if( string[i] == '|' || string[i] == PAGE_BREAK ) {
                    lineLen = 0;
                }
            } else {
                lineLen += charWidth(string[i]) + Fonts.spaceLetterW[fontID];
            }
            
        }
        
        return string;
    }

    /**
     * A 256-entry CRC-32 lookup table, built by crc32 on first use.
     */
    private static int[] CRCTable = null;

    /**
     * Wraps src to width+70 pixels, then splits it at '|' and page breaks into pages of at most
     * height/getHeight() lines. With height 40 and a font height of 12, for example, each page
     * holds 3 lines, and the third line break closes a page. A non-positive height is treated as
     * 10000 pixels, and a font height of 0 makes the division throw.
     */
    public String[][] breakPages(String src, int width, int height) {
        if(height <= 0) {
            height = 0x2710;
        }
        Vector pages = new Vector();
        Vector lines = new Vector();

        StringBuffer line = new StringBuffer();
        int lineLen = height / getHeight();
        char[] string = wrap(src, width + 70);//70 hack, that works
        int len = string.length;
        for (int i = 0; i < len; i++) {
            if (string[i] == '|' || string[i] == PAGE_BREAK) { //string 124 == line break, 182 == page break
                lines.addElement(line.toString());
                line = new StringBuffer();

                // Here lineLen counts the lines left on the current page, not pixels.
                lineLen--;
            } else {
                line.append(string[i]);
            }
            // A page break or a full page pushes the collected lines and starts a fresh line
            // count.
            if (lineLen <= 0 || string[i] == PAGE_BREAK) {
                pages.addElement(lines);
                lines = new Vector();
                lineLen = height / getHeight();
            }
        }
        // The text after the last break is always added, so the result has at least one page; if
        // src ends with a break, the last line is an empty string.
        lines.addElement(line.toString());
        pages.addElement(lines);

        // Converts the Vector of line Vectors into a String[page][line] array.
        String[][]     texts           = new String[pages.size()][];
        for (int i = 0; i < texts.length; i++) 
        {
            Vector v = (Vector)pages.elementAt( i );
            texts[i] = new String[v.size()];
            for (int j = 0; j < texts[i].length; j++) {
                texts[i][j] = (String)v.elementAt( j );
            }
        }
        return texts;
    }
    /**
     * Standard reflected CRC-32 (polynomial 0xEDB88320) over the bytes from startByte for the
     * given length, starting from all ones. The final inversion is left to the caller, which
     * createModifiedImage applies with ~.
     */
    private static int crc32(byte b[], int startByte, int bytes) {
      
      if(CRCTable==null){
      final int   CRCPOLY = 0xEDB88320;
      int crc;
      int j;
      CRCTable = new int[256];
      int i = 0;
      while(i < 256){
        crc = i;
        j = 8;
        while(j > 0){
          if((crc & 1) == 1){
            crc = crc >>> 1 ^ CRCPOLY;
          }else{
            crc >>>= 1;
          }
          j--;
        }
        CRCTable[i] = crc;
        i++;
      }
      }
      int crc = 0xffffffff;
      int byteNm = startByte;
      while (bytes-- != 0) {
        crc = CRCTable[(crc ^ b[byteNm++]) & 0xff] ^ (crc >>> 8);
      }
      
      return crc;
    }
    
    /**
     * Left-pads num with zeros to numLen characters. For valueOf(7, 3), "0000000000000000"+"7" is
     * cut from 14 to 17, giving "007". A number that already has numLen characters or more is
     * returned as is, and at most 16 zeros can be added.
     */
    public static String valueOf(int num, int numLen) {
        String str = String.valueOf( num );

        if (numLen <= str.length()) {
            return str;
        }       
        
        return ("0000000000000000" + str).substring(16 + str.length() - numLen, 16 + str.length());
    }

    

    /**
     * Replaces the first '%' in src with replace, so replace("5", "Level %") gives "Level 5".
     * Without a '%', indexOf returns -1, substring throws, and src is returned unchanged.
     */
    public static String replace(String replace, String src) {
        try {
            String tag = "%";
            String temp1 = src.substring(0, src.indexOf(tag));
            String temp2 = src.substring(src.indexOf(tag) + tag.length(),
                                         src.length());
            return temp1 + replace + temp2;
        } catch (Exception e) {
            return src;
        }
    }

    /**
     * Evaluates every parenthesised group in src with args and splices each result in place of its
     * group, parentheses included, keeping the text outside groups. "Lives: ($0=1?one:many)" with
     * args {"1"} gives "Lives: one".
     */
    public String replace(String src, String[] args) {
        return replace( new StringBuffer( src ), 0, args ).toString();
    }

    /**
     * Collects the group text from pos into result. A nested '(' is evaluated first by recursion
     * and spliced into src, then i-- makes the loop reread from the same index, so the inner
     * result becomes plain text of the outer group. At ')' the group is evaluated and replaces src
     * from pos-1, the '(', through the ')'. Returning src itself signals that the text ended
     * without a closing ')', and callers then stop.
     */
    private StringBuffer replace(StringBuffer src, int pos, String[] args) {
        StringBuffer result = new StringBuffer();

        for (int i=pos; i<src.length(); i++) {
            if ('(' == src.charAt(i)) {
                if (replace( src, i+1, args ) == src) {
                    return src;
                }
                i--;
            } else
            if (')' == src.charAt(i)) {
                StringBuffer res = replace( result, args );

                src.delete(pos-1, i+1);
                src.insert(pos-1, res.toString());

                return res;
            } else {
                result.append( src.charAt(i) );
            }
        }

        return src;
    }

    /**
     * Evaluates one group of the form LEFT op RIGHT ? TRUE : FALSE, where op is built from '!',
     * '=', '<' and '>', and $d inserts args[d]. Text before the first operator goes to left and
     * text after it to right; '?' compares them, and ':' switches to the false branch. Without a
     * '?' the left text is the result. Spaces are dropped except between double quotes, and the
     * quotes themselves are dropped without shielding '$', operators, '?' or ':'.
     */
    private StringBuffer replace(StringBuffer src, String[] args) {
        StringBuffer result = new StringBuffer();

        StringBuffer left  = new StringBuffer();
        StringBuffer right = new StringBuffer();

        int     sign     = 0;
        boolean qestion  = false;
        boolean comment  = false;
        int     pos      = 0;

        for (int i=0; i<src.length(); i++) {
            char c = src.charAt(i);

            if ('"' == c) {
                comment = !comment;
            } else
            if (comment || ' ' != c) {
                // inside quotes, or not a space
                if ('$' == c) {
                    // procteme text 1
                    i++;

                    // '$' must be followed by one digit, whose position in "0123456789" selects
                    // the argument, so only args[0] to args[9] can be reached.
                    int number = "0123456789".indexOf( src.charAt(i) );

                    switch (pos) {
                        case 0:
                            if (0 == sign) {
                                left.append( args[number] );
                            } else {
                                right.append( args[number] );
                            }
                        break;

                        case 1:
                            if (qestion) {
                                result.append( args[number] );
                            }
                        break;

                        case 2:
                            if (!qestion) {
                                result.append( args[number] );
                            }
                        break;
                    }
                } else
                if ('!' == c) sign |= 1; else
                if ('=' == c) sign |= 2; else
                if ('<' == c) sign |= 4; else
                if ('>' == c) sign |= 8; else
                if ('?' == c) {
                    // Operators are OR-ed bits (! 1, = 2, < 4, > 8), and the operands are compared
                    // as strings with compareTo, so the order is lexicographic: "10" < "9" holds.
                    // Combinations not listed, such as "=" or "!" alone, test for equality.
                    switch (sign) {
                        case 3: // !=
                            qestion = (0 != right.toString().compareTo(left.toString()))?true:false;
                        break;

                        case 4: // <
                            qestion = (0 < right.toString().compareTo(left.toString()))?true:false;
                        break;

                        case 2+4: // =<
                            qestion = (0 <= right.toString().compareTo(left.toString()))?true:false;
                        break;

                        case 8: // >
                            qestion = (0 > right.toString().compareTo(left.toString()))?true:false;
                        break;

                        case 2+8: // =>
                            qestion = (0 >= right.toString().compareTo(left.toString()))?true:false;
                        break;

                        default:
                            qestion = (0 == right.toString().compareTo(left.toString()))?true:false;
                        break;
                    }

                    pos = 1;
                } else
                if (':' == c) {
                    pos = 2;
                } else {
                    switch (pos) {
                        case 0:
                            if (0 == sign) {
                                left.append( c );
                            } else {
                                right.append( c );
                            }
                        break;

                        case 1:
                            if (qestion) {
                                result.append( c );
                            }
                        break;

                        case 2:
                            if (!qestion) {
                                result.append( c );
                            }
                        break;
                    }
                }
            }
        }

        // With no '?', pos stays 0 and the group yields its left text, so "($0)" gives args[0].
        if (0 == pos) {
            result = left;
        }

        return result;
    }
    /**
     * Returns str unchanged if it fits width. Otherwise it keeps as many leading characters as fit
     * alongside "...", summing plain character widths without tracking, and appends "...". With
     * width 30, a 9-pixel "..." and 8-pixel characters, 9+8+8=25 fits but a third character makes
     * 33, so two characters plus "..." are returned.
     */
    public String getLabelString( String str, int width ){
        if( width <  stringWidth(str)) {

            int w = stringWidth("...");
            int count = 0;
            for (int i = 0; i < (str).length(); i++) {
                w += charWidth((str).charAt(i));
                if (width < w) {
                    break;
                }
                count++;
            }
            return str.substring(0, count)  + "...";

        }else{
            return str;
        }
    }
}
