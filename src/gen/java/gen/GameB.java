package gen;

import java.io.IOException;

/** Game B's files under /b/. */
class GameB {

    static void write() throws IOException {
    }
}
