package gen;

import java.io.IOException;

/** Game A's files under /a/. */
class GameA {

    static void write() throws IOException {
    }
}
