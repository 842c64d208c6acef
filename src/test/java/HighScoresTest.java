/*
 * Checks the high-score table: how addScore ranks and refuses results, and that save followed by a
 * new HighScores reads the same entries back, while a record of another version leaves the table
 * empty.
 */
import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;

public class HighScoresTest {
	@Test
	public void ranksByMarginWithTiesBelowOlderEntries() throws Exception {
		LawnDarts midlet = GameHarness.start();
		HighScores scores = new HighScores(midlet.menuScreen);
		assertFalse(scores.addScore(7, 7));
		assertTrue(scores.addScore(21, 15));
		assertTrue(scores.addScore(21, 3));
		assertTrue(scores.addScore(22, 16));
		assertTrue(scores.addScore(21, 10));
		// The margins are 18, 11, 6 and 6 and the table holds four, so a one-point margin is
		// refused.
		assertFalse(scores.addScore(21, 20));
		assertEquals("[21-3, 21-10, 21-15, 22-16]", Arrays.toString(scores.labels));
	}

	@Test
	public void storeKeepsEntriesAndSkipsOtherVersions() throws Exception {
		LawnDarts midlet = GameHarness.start();
		HighScores scores = new HighScores(midlet.menuScreen);
		scores.addScore(21, 4);
		scores.addScore(21, 9);
		scores.save();
		HighScores loaded = new HighScores(midlet.menuScreen);
		assertArrayEquals(scores.scores, loaded.scores);
		assertArrayEquals(scores.strokes, loaded.strokes);
		assertArrayEquals(scores.dates, loaded.dates);
		assertArrayEquals(scores.dateTexts, loaded.dateTexts);
		// Only two scores were added, so the third slot stays empty after loading.
		assertNull(loaded.dateTexts[2]);

		OutputStream out = midlet.mainCanvas.openRecordOutput("Scores");
		DataOutputStream data = new DataOutputStream(out);
		// A layout version unlike the one save writes, so all four entries are skipped.
		data.writeInt(1);
		for (int i = 0; i < 4; i++) {
			data.writeInt(21);
			data.writeInt(4);
			data.writeLong(System.currentTimeMillis());
		}
		midlet.mainCanvas.closeRecordOutput(out);
		assertEquals("[null, null, null, null]", Arrays.toString(new HighScores(midlet.menuScreen).dateTexts));
	}
}
