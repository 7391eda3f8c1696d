/*
 * Drives one new game through the main menu and the hangar with real key presses, and checks menu
 * lists, money, owned ships and upgrade levels through GameCanvas statics and reflected MenuScreen
 * fields. The tests run in name order on one shared game and its records, so each one starts where
 * the last one stopped. test2 creates the save with 6 000, test4 spends 1 000, test5 spends the
 * remaining 5 000, test7 brings the money to 1 000 000, test8 spends 15 000, and test9 restarts to
 * see what was kept. Most tests end by pressing back and waiting for state 7, so the next test
 * starts in the hangar menu.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game and the hangar: its hints, upgrades, shop and owned ships, cheats and saving. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HangarTest extends GameTest
{
	@BeforeClass
	public static void startGame() throws Exception {
		// The home is a new temporary directory, so there is no save yet; mode 6 leads straight to
		// state 6, the main menu.
		start(false);
		enter(6, 6);
	}

	private static short[] items(final String list) {
		// Treats the first six shorts of a list as something other than items and copies the
		// getItemCount entries after them; with a count of 6, that is elements 6 to 11.
		final short[] items = new short[GameCanvas.getItemCount(list(list))];
		System.arraycopy(list(list), 6, items, 0, items.length);
		return items;
	}

	private static String money() {
		// Only the first length chars are in use, so expected texts such as "6 000" include the
		// screen's space between thousands.
		final TextBuffer text = (TextBuffer)get(menu(), "moneyText");
		return new String(text.chars, 0, text.length);
	}

	/** Changes the upgrade category once the camera has settled, as the screen wants. */
	private static void category(final int key) throws InterruptedException {
		waitFor("the camera", () -> !(Boolean)get(menu(), "cameraMoving"));
		press(key);
	}

	@Test
	public void test1MainMenuBoxFollowsTheSelection() throws Exception {
		// With a save that owns a ship, test9 expects item 20 to appear after 19.
		assertArrayEquals("no save and no link: no hangar, no extra service", new short[] { 19, 21, 22, 25, 24, 14 }, items("menuItems"));
		press(down);
		waitFor("the box", GameCanvas::isBoxReady);
		assertEquals(1, GameCanvas.getSelectedIndex(list("menuItems")));
		// For the second item, the box top is expected at menuY plus 11 less 2, so changing the
		// menu's row layout means changing this sum.
		assertEquals((Integer)get(MenuScreen.class, "menuY") + 11 - 2, GameCanvas.getBoxY());
		press(up);
		assertEquals(0, GameCanvas.getSelectedIndex(list("menuItems")));
	}

	@Test
	public void test2NewGameOwnsTheFirstShipAndOpensTheHangarHint() throws Exception {
		// Item 21 starts a new game, which writes a save at once, owns only ship 0 and sets 6 000
		// money.
		choose("menuItems", 21);
		waitState(7);
		assertEquals(0, num(menu(), "hintType"));
		assertTrue(GameCanvas.hasSaveGame());
		assertEquals(1, GameCanvas.getOwnedCount());
		assertTrue(GameCanvas.isOwned(0));
		assertEquals(6000, GameCanvas.getMoney());
		assertEquals("6 000", money());
	}

	@Test
	public void test3HintPagesTurnThenTheMenuTakesKeys() throws Exception {
		final int pages = (Integer)get(menu(), "hintPageCount");
		assertTrue(pages > 1);
		// Rules out an empty last page: with 5 lines per page and 12 lines there are 3 pages, and
		// 2 * 5 = 10 < 12.
		assertTrue("the last page holds text", (pages - 1) * num(menu(), "hintLinesPerPage") < GameCanvas.getLineCount());
		assertEquals("only the page key", 8, GameCanvas.getSoftkeyLabel(softLeft));
		press(down);
		// While the hint is open, down must not move the hangar selection.
		assertEquals("the menu waits behind the hint", 0, GameCanvas.getSelectedIndex(list("hangarItems")));
		// Each left soft key press turns a page, and hintPage counts from 0; the press after the
		// last page closes the hint and changes both soft key labels.
		for (int page = 1; page < pages; ++page) {
			press(softLeft);
			assertEquals(page, num(menu(), "hintPage"));
		}
		press(softLeft);
		waitFor("the hint to close", () -> num(menu(), "hintType") == -1);
		assertEquals(16, GameCanvas.getSoftkeyLabel(softLeft));
		assertEquals(4, GameCanvas.getSoftkeyLabel(softRight));
		assertArrayEquals(new short[] { 29, 27, 101, 28 }, items("hangarItems"));
	}

	@Test
	public void test4UpgradeCostsMoneyAndFillsTheBar() throws Exception {
		choose("hangarItems", 28);
		waitState(20);
		// category waits for the camera before each key; moving right to index 1 also moves the
		// camera to preset 1.
		category(right);
		assertEquals(1, GameCanvas.getSelectedIndex(list("categoryItems")));
		assertEquals("the camera goes to the category's preset", 1, num(menu(), "cameraPreset"));
		category(left);
		final int[][] bars = (int[][])get(menu(), "statBars");
		// statBars[0][1] is the current value and [0][2] the next level's preview, and the preview
		// becomes the current value once the upgrade is bought.
		final int current = bars[0][1];
		final int preview = bars[0][2];
		assertTrue("the next level is previewed", preview > current);
		press(fire);
		waitPopup(4);
		press(softLeft);
		waitState(20);
		assertEquals(1, GameCanvas.getUpgradeLevel(0, 0));
		// The first level of upgrade 0 costs 1 000: 6 000 becomes 5 000.
		assertEquals(5000, GameCanvas.getMoney());
		assertEquals(preview, ((int[][])get(menu(), "statBars"))[0][1]);
		assertEquals("5 000", money());
		// The second left is meant to reach the category checked below as index 4; with 5 000
		// money, popup 7 opens, its right key has no label, and the left key only closes it.
		category(left);
		press(fire);
		waitPopup(7);
		assertEquals("the shield costs 15 000: short of money, one key closes", 0, GameCanvas.getSoftkeyLabel(softRight));
		press(softLeft);
		waitState(20);
		assertEquals(0, GameCanvas.getUpgradeLevel(0, 4));
		press(softRight);
		waitState(7);
	}

	@Test
	public void test5ShopSellsWhatTheMoneyCoversAndLocksTheRest() throws Exception {
		choose("hangarItems", 101);
		waitState(17);
		// Ship 0 is owned, so the shop's first item is 151.
		assertEquals(151, GameCanvas.getSelectedItem(list("listItems")));
		press(fire);
		waitPopup(9);
		press(fire);
		waitState(17);
		assertTrue(GameCanvas.isOwned(1));
		// Ship 1 costs exactly the 5 000 left after test4, leaves 0 money and becomes the selected
		// ship.
		assertEquals(0, GameCanvas.getMoney());
		assertEquals(1, GameCanvas.getSelectedShip());
		assertEquals("the list loses the ship bought", 152, GameCanvas.getSelectedItem(list("listItems")));
		// With no money, ship 152 gets popup 7, which fire closes.
		press(fire);
		waitPopup(7);
		press(fire);
		waitState(17);
		press(down);
		assertEquals(153, GameCanvas.getSelectedItem(list("listItems")));
		assertEquals("ship 3 is locked at the first tier", 0, GameCanvas.getSoftkeyLabel(softLeft));
		press(fire);
		// On a locked ship, fire opens no popup; the 300 ms sleep gives one a chance to appear
		// before checking.
		Thread.sleep(300);
		assertEquals(-1, num(menu(), "popupPhase"));
		press(softRight);
		waitState(7);
	}

	@Test
	public void test6OwnedShipsChangeTheCurrentShip() throws Exception {
		choose("hangarItems", 27);
		waitState(19);
		// Only owned ships are listed, in order; the current ship 1 is preselected, so up then
		// fire goes back to ship 0.
		assertArrayEquals(new short[] { 150, 151 }, items("listItems"));
		assertEquals(151, GameCanvas.getSelectedItem(list("listItems")));
		press(up);
		press(fire);
		waitState(7);
		assertEquals(0, GameCanvas.getSelectedShip());
		assertEquals(0, canvas().currentShip);
	}

	@Test
	public void test7CheatsAddMoneyOnceAndUnlockShips() throws Exception {
		// Money goes from 0 to 1 000 000; the 200 ms pause then shows that the cheat is not
		// applied again.
		type("1313");
		waitFor("the money", () -> GameCanvas.getMoney() == 1000000);
		Thread.sleep(200);
		assertEquals("once", 1000000, GameCanvas.getMoney());
		assertEquals("1 000 000", money());
		type("7979");
		choose("hangarItems", 101);
		waitState(17);
		press(down);
		assertEquals(153, GameCanvas.getSelectedItem(list("listItems")));
		assertEquals("cheat 0 unlocks ship 3", 16, GameCanvas.getSoftkeyLabel(softLeft));
		// Clears cheat 0 so that ship 3 is locked again for later runs of the same game.
		canvas().clearCheat(0);
		press(softRight);
		waitState(7);
	}

	@Test
	public void test8MaxedUpgradeOffersNoSelect() throws Exception {
		choose("hangarItems", 28);
		waitState(20);
		// Moves right until the category at index 4, the one left unbought in test4.
		while (GameCanvas.getSelectedIndex(list("categoryItems")) != 4) {
			category(right);
		}
		press(fire);
		waitPopup(4);
		press(fire);
		waitState(20);
		assertEquals(1, GameCanvas.getUpgradeLevel(0, 4));
		// 1 000 000 - 15 000 = 985 000; one level maxes this category, so selecting is no longer
		// offered.
		assertEquals(1000000 - 15000, GameCanvas.getMoney());
		assertFalse("maxed", (Boolean)get(menu(), "canConfirm"));
		assertEquals(0, GameCanvas.getSoftkeyLabel(softLeft));
		press(softRight);
		waitState(7);
	}

	@Test
	public void test9ProgressSurvivesARestartAndANewGameAsksFirst() throws Exception {
		// quit then start on the same home reloads everything from the record files.
		restart();
		enter(6, 6);
		assertArrayEquals("a save with a ship: the hangar item", new short[] { 19, 20, 21, 22, 25, 24, 14 }, items("menuItems"));
		assertEquals(1000000 - 15000, GameCanvas.getMoney());
		assertTrue(GameCanvas.isOwned(1));
		assertEquals(1, GameCanvas.getUpgradeLevel(0, 0));
		// With a save, item 21 first asks with popup 1 instead of starting at once.
		choose("menuItems", 21);
		waitPopup(1);
		final String text = ((String[])get(GameCanvas.class, "slotTexts"))[1];
		final int[] lines = ((int[][])get(GameCanvas.class, "slotLines"))[1];
		final int count = GameCanvas.getSlotLineCount(1);
		assertTrue("the question wraps", count > 1);
		// slotLines[1] holds start/end pairs, line i running from lines[2i] to lines[2i+1]; with 3
		// lines, lines[5] must equal the text length.
		assertEquals(text.length(), lines[(count << 1) - 1]);
		for (int i = 0; i < count; ++i) {
			assertTrue("line " + i + " fits the box", ((Font[])get(GameCanvas.class, "fonts"))[0].substringWidth(text, lines[i << 1], lines[(i << 1) + 1] - lines[i << 1]) <= num(menu(), "popupTextWidth"));
		}
		// The right key declines and keeps the progress; the second ask is confirmed with the left
		// key, which resets to 6 000 money, one ship and level 0.
		press(softRight);
		waitState(6);
		assertTrue(GameCanvas.isOwned(1));
		choose("menuItems", 21);
		waitPopup(1);
		press(softLeft);
		waitState(7);
		assertEquals(6000, GameCanvas.getMoney());
		assertEquals(1, GameCanvas.getOwnedCount());
		assertEquals(0, GameCanvas.getUpgradeLevel(0, 0));
	}
}
