package app;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** Game A's scoring and ranking rules, run on the event classes' own result code (no emulator needed). */
public class EventRulesTest {

    static void call(Object o, String name) throws Exception {
        Method m = o.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(o);
    }

    static void ranking(int gameMode) {
        GameScreen2.gameMode = gameMode;
        GameScreen2.playMode = 3;
        GameScreen2.levelSlots = new int[3][6];
        GameScreen2.levelSlots[gameMode][4] = 7;
        GameView.rankCount = 6;
        for (int i = 0; i < 6; i++) {
            GameView.rankOrder[i] = i;
            GameView.rankScores[i] = GraphScreen.gradeTable[3 * i + 2];
        }
        GameView.currentPiece = 0;
        GameView.pieceRanks = new int[] {12, 13};
    }

    /** The race: time in seconds, five off for a clean run, three for at most two misses, one per 50 coins, never
     *  below 0; the ranking sorts times upwards, the player's place gives the points and the totals. */
    @Test
    public void raceTimeBreakdownAndRanking() throws Exception {
        ranking(2);
        GameView.playerSectors = new int[] {15, 14};
        GameScreen gs = new GameScreen();
        gs.slots[9] = 140;
        gs.markTime = 400;
        int[][] cases = { // elapsed ms, misses, coins -> rows (icon, text) ..., score
            {42500, 0, 120, 23, 42, 25, -5, 34, -2, 29, 35, 35},
            {42500, 2, 49, 23, 42, 26, -3, 29, 39, 39},
            {42500, 3, 50, 23, 42, 34, -1, 29, 41, 41},
            {3000, 0, 0, 23, 3, 25, -5, 29, 0, 0}};
        for (int[] k : cases) {
            gs.elapsed = k[0];
            gs.misses = k[1];
            gs.bonusCount = k[2];
            call(gs, "buildResultText");
            assertEquals((k.length - 4) / 2, GameView.resultCount);
            for (int r = 0; r < GameView.resultCount; r++) {
                assertEquals(k[3 + 2 * r], GameView.resultIcons[r]);
                assertEquals(String.valueOf(k[4 + 2 * r]), GameView.resultTexts[r]);
            }
            assertEquals(k[k.length - 1], gs.score);
            assertEquals(1, gs.selected); // rider id 15 is row 1 of sectorData
            RaceTest.assertRanking(1, gs.score, 1);
        }
        for (int k = 0; k < 6; k++) {
            int r = GameView.rankOrder[k];
            assertEquals(r, GameView.slotOrder[k]);
            assertEquals(String.valueOf((r == 4 ? 7 : 0) + GameView.placePoints(k)), GameView.totalTexts[r]);
        }
    }

    static GraphScreen jump(int playMode, String trail, boolean crash, String answers) {
        GameScreen2.playMode = playMode;
        GraphScreen gr = new GraphScreen();
        for (int i = 0; i < trail.length(); i++) {
            GraphScreen.trail[i] = (char) (trail.charAt(i) - '0');
        }
        gr.inputLen = trail.length();
        gr.trailLen = trail.length();
        gr.crashed = crash;
        gr.answerCount = answers.length();
        for (int i = 0; i < answers.length(); i++) {
            gr.answers[i] = (char) (answers.charAt(i) - '0');
        }
        return gr;
    }

    /** The tricks: with a target combo a clean landing marks 30, plus the tricks after a solved combo, a crash 15;
     *  free mode marks the tricks (10 each, down 18, a third alike in a row -15; right counts as left), a crash a
     *  third; three judges give 90-110 % each, at most 99; the ranking sorts points downwards. */
    @Test
    public void trickMarksAndRanking() throws Exception {
        ranking(1);
        Object[][] cases = { // play mode, trail (0 left, 1 right, 2 up, 3 down), crash, combo, mark
            {1, "201", false, "201", 30}, {1, "20122", false, "201", 50}, {1, "2013", false, "3", 30},
            {1, "201", true, "201", 15}, {4, "3333", false, "", 42}, {4, "010", false, "", 15},
            {4, "0232", false, "", 48}, {4, "0232", true, "", 16}, {4, "0202020202", false, "", 99}};
        for (Object[] k : cases) {
            GraphScreen gr = jump((Integer) k[0], (String) k[1], (Boolean) k[2], (String) k[3]);
            call(gr, "computeScores");
            TricksTest.assertMarks((Integer) k[4]);
            RaceTest.assertRanking(gr.selectedIndex, GraphScreen.totalScore, -1);
        }
    }
}
