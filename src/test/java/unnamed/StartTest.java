/*
 * Follows the first start of the game with the JAD in an empty home, through loading, the language
 * choice, the splash with its sound question and logos, and the tutorial question shown when there
 * is no save. The tests run in name order, each one going on from the step where the last one
 * stopped. startGame spins through the loading state 99, records the bar's values and notes
 * whether input was ever enabled, and test1 judges what it saw.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.m3g.Node;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first start of the game, from loading to the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameTest
{
	private static final List<Integer> progress = new ArrayList<Integer>();
	/**
	 * ORs in inputEnabled at every look during state 99, so a single moment with keys enabled is
	 * kept.
	 */
	private static boolean keysWhileLoading;

	@BeforeClass
	public static void startGame() throws Exception {
		start(true);
		// Follows the loading bar as it fills.
		while (!(screen() instanceof MenuScreen) || state() == 99 || !(Boolean) get(GameCanvas.class, "inputEnabled"))
		{
			// Samples only while the menu is in state 99 and keeps a value only when it changes:
			// 0, 0, 30, 30, 100 is stored as [0, 30, 100].
			if (screen() instanceof MenuScreen && state() == 99) {
				keysWhileLoading |= (Boolean)get(GameCanvas.class, "inputEnabled");
				final Integer value = (Integer)get(menu(), "loadProgress");
				if (progress.isEmpty() || !progress.get(progress.size() - 1).equals(value)) {
					progress.add(value);
				}
			}
			Thread.yield();
		}
	}

	@Test
	public void test1LoadsEverythingBeforeTakingKeys() throws Exception {
		// Adds the final value, which must be 100; at least three distinct values means the bar
		// was seen climbing.
		progress.add((Integer)get(menu(), "loadProgress"));
		assertTrue("the bar climbs: " + progress, progress.size() >= 3);
		for (int i = 1; i < progress.size(); ++i) {
			assertTrue("the bar never goes back: " + progress, progress.get(i) >= progress.get(i - 1));
		}
		assertEquals(100, get(menu(), "loadProgress"));
		assertTrue("full screen", canvas().getHeight() > 200);
		final Node[][] models = (Node[][])get(menu(), "shipModels");
		for (int model = 0; model < models.length; ++model) {
			assertNotNull("ship model " + model, models[model]);
		}
		assertEquals(canvas().getShipCount(), models.length);
		final Object[] images = (Object[])get(Sprites.class, "images");
		// resourceTable holds id and kind pairs; every id whose kind is 2L must already have its
		// image loaded.
		for (int i = 0; i < GameCanvas.resourceTable.length; i += 2) {
			assertTrue("resource " + GameCanvas.resourceTable[i], GameCanvas.resourceTable[i + 1] != 2L || images[(int)GameCanvas.resourceTable[i]] != null);
		}
		assertTrue("the logos load only when shown", images[49] == null && images[18] == null);
		assertFalse("no keys while loading", keysWhileLoading);
	}

	@Test
	public void test2FirstRunAsksForTheLanguage() throws Exception {
		waitState(0);
		assertEquals("English", Localization.text(0));
		press(down);
		// Down only previews the language; fire keeps language 1 and moves on to the splash in
		// state 1.
		assertEquals("highlighting previews the language", "Deutsch", Localization.text(0));
		press(fire);
		waitFor("the splash", () -> state() == 1);
		assertEquals(1, GameCanvas.getLanguage());
	}

	@Test
	public void test3SplashAsksForSoundThenShowsTheLogos() throws Exception {
		waitPopup(0);
		// The right key answers no to sound; each logo is then shown for at least 3 000 ms, so the
		// title comes at least 6 000 ms after the first logo.
		press(softRight);
		assertFalse(canvas().sound.enabled);
		waitFor("the first logo", () -> state() == 2);
		final long shown = System.currentTimeMillis();
		waitFor("the second logo", () -> state() == 3);
		assertTrue(System.currentTimeMillis() - shown >= 3000);
		waitFor("the title", () -> state() == 4);
		assertTrue(System.currentTimeMillis() - shown >= 6000);
	}

	@Test
	public void test4NoSaveAsksForTheTutorial() throws Exception {
		// With no save, state 5 asks about the tutorial with popup 6; the right key skips it.
		waitPopup(6);
		assertEquals(5, state());
		press(softRight);
		waitState(6);
		final short[] items = list("menuItems");
		assertEquals("no save: no hangar item", 7, GameCanvas.getItemCount(items));
		// Item 26 sits at the sixth item slot, after the six leading shorts, which is index 11.
		assertEquals("the link is set: the extra service is offered", 26, items[6 + 5]);
	}
}
