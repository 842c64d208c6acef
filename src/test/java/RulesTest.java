import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Scoring and special-dart rules, and the world's flight and landing, on a Lawn darts match
 * opened from the menus. The frame loop is held (the canvas lock) while a rule is tried.
 */
public class RulesTest {
	static DartGameScreen match;

	@BeforeClass
	public static void openMatch() throws Exception {
		MatchTest.toMainMenu();
		MatchTest.open(0, MatchTest.game.singlePlayerMenu, 0);
		MatchTest.choose(MatchTest.game.chooseGameMenu, 0);
		MatchTest.pick(2);
		MatchTest.pick(3);
		MatchTest.waitForMatch();
		match = MatchTest.match;
	}

	static void clear() {
		while (Dart.instances.size() > 0)
			((Dart) Dart.instances.elementAt(0)).detach();
		match.gameMode = 0;
	}

	/** A landed dart of the player, x and y thousandths from the target point. */
	static Dart dart(int player, int type, int x, int y) {
		Dart d = new Dart(match.engine);
		d.throwFrom(match.players[player], type);
		match.world.addChild(d);
		Vec3 at = new Vec3(match.targetPoint.x + FixedMath.decimalWeight(x), match.targetPoint.y + FixedMath.decimalWeight(y), 0);
		d.setPosition(at);
		d.position3.copyFrom(at);
		d.state3 = 4;
		return d;
	}

	/** A dart of player 0 thrown from the throwing spot with the given velocity in thousandths per second. */
	static Dart thrown(int type, int vy, int vz) {
		Dart d = new Dart(match.engine);
		d.throwFrom(match.players[0], type);
		d.recycle();
		match.world.addChild(d);
		d.setPosition(new Vec3(0, FixedMath.decimalWeight(300), FixedMath.decimalWeight(300)));
		d.setVelocity(new Vec3(0, FixedMath.decimalWeight(vy), FixedMath.decimalWeight(vz)));
		d.activate();
		return d;
	}

	/** Steps the world until the dart lands (state3 2), at most 10 s. */
	static int fly(Dart d) {
		int ms = 0;
		while (d.state3 != 2 && ms < 10000) {
			match.world.advance(50);
			ms += 50;
		}
		return ms;
	}

	@Test
	public void ringsCrownClosenessAndTheOtherPlayersView() {
		synchronized (LawnDarts.instance.mainCanvas) {
			clear();
			assertEquals(2, match.scoreZone(dart(0, 0, 100, 0)));
			assertEquals(1, match.scoreZone(dart(0, 0, 0, 200)));
			assertEquals(0, match.scoreZone(dart(0, 0, -220, 220)));
			// A ring hit is 1 for the thrower and 2 seen from the other player.
			assertEquals(1, dart(1, 0, 50, 0).updateState(1));
			assertEquals(2, dart(1, 0, 50, 0).updateState(0));
			assertEquals(0, dart(1, 0, 500, 0).updateState(0));

			clear();
			match.gameMode = 2;
			Dart crown = dart(1, 7, 100, 100);
			crown.updateState(0);
			assertEquals(crown.position.x, match.targetPoint.x);
			assertEquals(crown.position.y, match.targetPoint.y);
			Dart mine = dart(0, 0, 100, 0);
			assertEquals(1, match.scoreZone(mine));
			Dart theirs = dart(1, 0, 0, -200);
			assertEquals(1, match.scoreZone(mine));
			assertEquals(0, match.scoreZone(theirs));
			dart(1, 0, -100, 0);
			assertEquals(0, match.scoreZone(mine));
			clear();
		}
	}

	@Test
	public void blastsAndFireRemoveDartsInRangeButNeverCrowns() {
		synchronized (LawnDarts.instance.mainCanvas) {
			clear();
			Dart bomber = dart(0, 4, 0, 0);
			dart(0, 0, 100, 0);
			dart(1, 0, 0, 200);
			Dart crown = dart(1, 7, 50, 0);
			Dart far = dart(1, 0, 500, 0);
			assertEquals(4, bomber.updateState(1));
			assertEquals(2, Dart.instances.size());
			assertTrue(Dart.instances.contains(crown) && Dart.instances.contains(far));
			// Own darts go without a score.
			assertEquals(0, dart(1, 4, 500, 0).updateState(1));
			assertEquals(1, Dart.instances.size());

			dart(1, 0, 1000, 0);
			assertEquals(3, dart(0, 5, 0, 0).updateState(0));
			assertEquals(1, Dart.instances.size());

			Dart torch = dart(0, 6, 0, 0);
			Dart near = dart(1, 0, 200, 0);
			Dart out = dart(1, 0, 300, 0);
			torch.state3 = 1;
			torch.burn();
			assertTrue(Dart.instances.contains(near));
			torch.state3 = 4;
			torch.burn();
			assertFalse(Dart.instances.contains(near));
			assertTrue(Dart.instances.contains(out) && Dart.instances.contains(crown));
			clear();
		}
	}

	@Test
	public void aFrameWithMoreDartsThanALayerHoldsStillDraws() {
		synchronized (LawnDarts.instance.mainCanvas) {
			clear();
			Graphics g = Image.createImage(240, 320).getGraphics();
			match.needsRedraw = true;
			match.draw(g);
			// 40 darts where the camera stands, all in the view and in one layer
			for (int i = 0; i < 40; i++)
				dart(0, 0, 0, 0).setPosition(match.camera.translation);
			for (int frame = 0; frame < 2; frame++) {
				match.needsRedraw = true;
				match.draw(g);
			}
			assertEquals(0, g.getTranslateX());
			assertEquals(320, g.getClipHeight());
			clear();
		}
	}

	@Test
	public void theWorldFliesSplitsPullsAndLandsDartsOnTheLevel() {
		synchronized (LawnDarts.instance.mainCanvas) {
			clear();
			match.world.setWind(FixedMath.ZERO);
			Dart d = thrown(0, -1400, 1400);
			assertTrue(fly(d) < 2000);
			assertEquals(FixedMath.decimalWeight(40), d.position3.z, 300);
			assertEquals(-1.5, d.position3.y / 65536.0, 0.3);

			clear();
			Dart splitter = thrown(1, -1400, 1400);
			for (int ms = 0; ms < 600; ms += 50)
				match.world.advance(50);
			assertEquals(3, Dart.instances.size());

			// A laser steered upwards and released flies straight on and stops at the level's box.
			clear();
			Dart laser = thrown(3, -1400, 1400);
			while (!laser.attached)
				match.world.advance(50);
			laser.anchor.set(0, 0, 65536);
			laser.release();
			assertTrue(fly(laser) < 10000);

			clear();
			Dart magnet = dart(0, 2, 0, 0);
			Dart pulled = dart(1, 0, 200, 0);
			Dart left = dart(1, 0, 0, 300);
			magnet.updateState(0);
			assertEquals(3, magnet.state3);
			for (int ms = 0; ms < 500; ms += 50)
				match.world.advance(50);
			assertEquals(4, magnet.state3);
			assertEquals(Dart.SPLASH_STEP, FixedMath.distance(pulled.position, magnet.position), 300);
			assertEquals(FixedMath.decimalWeight(300), FixedMath.distance(left.position, magnet.position), 300);
			clear();
		}
	}
}
