package app;

/**
 * Debug log of the suite.
 */
public class Console {

    public static void debug(String s) {
        System.out.println(s);
    }
}
