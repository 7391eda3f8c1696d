/*
 * Drives the star map and the all-ships list on a new game, reading the selected planet and node
 * from static MenuScreen fields and the info rows from its TextBuffer fields. Most tests reopen
 * the map with mode 21 and walk to a node of planet 0 with goTo, so they do not depend on where
 * the previous test left the cursor. Progress is faked by writing the completedLevels bit mask,
 * which test4 puts back to 0, and cheat 0 is cleared after use. Races started here are left with
 * the right soft key, which goes back to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The map, the all-ships list, the levels they start and the ways back into the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest extends GameTest
{
	@BeforeClass
	public static void startGame() throws Exception {
		start(false);
		// Mode 21 opens the map in state 21; on a new game the first open node, 0/0, is selected.
		enter(21, 21);
	}

	private static String node() {
		// Formats as "planet/node"; for example, "1/2" is node 2 of planet 1.
		return num(MenuScreen.class, "selectedPlanet") + "/" + num(MenuScreen.class, "selectedNode");
	}

	private static String text(final String name) {
		final TextBuffer text = (TextBuffer)get(menu(), name);
		return new String(text.chars, 0, text.length);
	}

	/** Opens the map and moves to a node of planet 0, up to the first row and along it. */
	private static void goTo(final int node) throws Exception {
		enter(21, 21);
		// The fixed ups and lefts are expected to end at node 0 of planet 0 from anywhere, and the
		// assertion after the rights catches a layout where they do not.
		final int[] path = { up, up, up, left, left, left, left };
		for (int i = 0; i < path.length; ++i) {
			press(path[i]);
		}
		for (int i = 0; i < node; ++i) {
			press(right);
		}
		assertEquals("0/" + node, node());
	}

	@Test
	public void test1ArrowsReachEveryNode() throws Exception {
		assertEquals("the first open node is chosen", "0/0", node());
		final Set<String> seen = new HashSet<String>();
		seen.add(node());
		// Snakes four rows of five with 19 moves; the set ignores repeats, so 20 means every node
		// was reached once.
		final int[] path = { right, right, right, right, down, left, left, left, left, down, right, right, right, right, down, left, left, left, left };
		for (int i = 0; i < path.length; ++i) {
			press(path[i]);
			seen.add(node());
		}
		assertEquals(20, seen.size());
	}

	@Test
	public void test2InfoRowsFollowTheNodeType() throws Exception {
		goTo(0);
		// The length keeps a trailing space after its digits.
		assertEquals("race: length times its laps", "5.4 ", text("lengthText"));
		assertEquals("2", text("levelTargetText"));
		assertEquals("1.5", text("rewardText"));
		goTo(2);
		assertEquals("time trial: seconds", "90.0", text("levelTargetText"));
		goTo(3);
		assertEquals("collection: money", "3 000", text("levelTargetText"));
		assertEquals("2 000", text("rewardText"));
		// Down then left from 0/3 lands on 1/2, a hunt node whose target is a kill count.
		press(down);
		press(left);
		assertEquals("1/2", node());
		assertEquals("hunt: kills", "12", text("levelTargetText"));
		assertEquals("5", text("rewardText"));
	}

	@Test
	public void test3LengthShowsItsTenthsDigit() throws Exception {
		goTo(1);
		// The tenths digit is cut, not rounded: 5.75 shows as 5.7 and 2.25 as 2.2.
		assertEquals("1273 segments are 5.75 km", "5.7 ", text("lengthText"));
		press(down);
		assertEquals("1/3", node());
		assertEquals("498 segments are 2.25 km", "2.2 ", text("lengthText"));
	}

	@Test
	public void test4LocksFollowTheProgress() throws Exception {
		goTo(4);
		assertEquals("the boss waits for its planet to be cleared", 0, GameCanvas.getSoftkeyLabel(softLeft));
		press(down);
		assertEquals("1/0", node());
		assertEquals("the next planet waits for the boss", 0, GameCanvas.getSoftkeyLabel(softLeft));
		press(fire);
		// Fire on a locked node does nothing; after 300 ms the map is still in state 21.
		Thread.sleep(300);
		assertEquals(21, state());
		set(GameCanvas.class, "completedLevels", 0xF);
		goTo(4);
		assertEquals(16, GameCanvas.getSoftkeyLabel(softLeft));
		press(down);
		assertEquals(0, GameCanvas.getSoftkeyLabel(softLeft));
		set(GameCanvas.class, "completedLevels", 0x1F);
		goTo(4);
		press(down);
		assertEquals(16, GameCanvas.getSoftkeyLabel(softLeft));
		set(GameCanvas.class, "completedLevels", 0);
		type("7979");
		goTo(4);
		assertEquals("cheat 0 opens every node", 16, GameCanvas.getSoftkeyLabel(softLeft));
		canvas().clearCheat(0);
	}

	@Test
	public void test5NodeStartsItsLevelAndTheRaceReturnsToTheMap() throws Exception {
		goTo(1);
		press(fire);
		waitFor("the race", () -> screen() instanceof RaceScreen);
		// Node 0/1 starts level 1 and records where it came from, so leaving the race returns to
		// the map.
		assertEquals(1, canvas().pendingLevel);
		assertEquals(0, canvas().lastPlanet);
		assertEquals(1, canvas().lastNode);
		assertTrue(canvas().wasOnMap());
		press(softRight);
		waitState(21);
	}

	@Test
	public void test6AllShipsListStartsAQuickRace() throws Exception {
		enter(14, 14);
		// Mode 14 lists every ship, owned or not, and shows only base stats, with no upgrade part.
		assertEquals(canvas().getShipCount(), GameCanvas.getItemCount(list("listItems")));
		int[][] bars = (int[][])get(menu(), "statBars");
		final int speed = bars[0][0];
		assertEquals("base stats only", 0, bars[0][1]);
		press(down);
		bars = (int[][])get(menu(), "statBars");
		assertTrue(bars[0][0] > speed);
		press(fire);
		waitFor("the race", () -> screen() instanceof RaceScreen);
		assertEquals(1, canvas().currentShip);
		// A race started from this list uses the level of node 0 of planet 0 with the highlighted
		// ship, and leaving it returns to the main menu, not to the list.
		assertEquals(GameCanvas.getLevelId(0, 0), canvas().pendingLevel);
		press(softRight);
		waitState(6);
	}

	@Test
	public void test7EveryModeEntersItsState() throws Exception {
		// These modes each enter the state of the same number.
		final int[][] modes = { { 21, 21 }, { 7, 7 }, { 14, 14 }, { 0, 0 } };
		for (int i = 0; i < modes.length; ++i) {
			enter(modes[i][0], modes[i][1]);
		}
		// Mode 25 enters the hangar with hint 0, mode 23 enters the map with the last nodes
		// blinking, and mode 22, with five levels done, moves to 1/0 and opens planet 1's hint,
		// text 219.
		enter(25, 7);
		assertEquals(0, num(menu(), "hintType"));
		enter(23, 21);
		assertTrue((Boolean)get(MenuScreen.class, "blinkLastNodes"));
		set(GameCanvas.class, "completedLevels", 0x1F);
		enter(22, 21);
		assertTrue((Boolean)get(MenuScreen.class, "blinkNewNodes"));
		assertEquals("1/0", node());
		assertEquals("the hint of planet 1", 1, num(menu(), "hintType"));
		assertEquals(Localization.text(219), ((String[])get(GameCanvas.class, "slotTexts"))[1]);
		enter(15, 15);
		assertEquals("0/0", node());
		// From state 15 the right key backs out to state 14.
		press(softRight);
		waitState(14);
		// Mode -1 enters state 1 with popup 0 open.
		canvas().enterMenu(-1);
		waitPopup(0);
		assertEquals(1, state());
	}
}
