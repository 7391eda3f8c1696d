/*
 * Checks the main menu's panels on one game started with the JAD, so the link property is set and
 * item 26, the extra service, is offered. The tests run in name order and most begin and end in
 * state 6. test1 changes settings and resets progress across a restart, and test7 ends the game,
 * so it must run last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The main menu's panels: options, languages, help and about, the extra service, pausing and quitting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTest
{
	@BeforeClass
	public static void startGame() throws Exception {
		start(true);
		waitState(0);
		// Fire takes the highlighted language at state 0, and enter then jumps to the main menu
		// past the splash.
		press(fire);
		enter(6, 6);
	}

	private static boolean checked(final int item) {
		final short[] options = list("optionItems");
		// Moves the option selection to the item as a side effect, then reads the checked flag at
		// that index.
		GameCanvas.selectItem(options, item);
		return GameCanvas.isItemChecked(options, GameCanvas.getSelectedIndex(options));
	}

	@Test
	public void test1OptionsToggleAndKeepTheSettings() throws Exception {
		choose("menuItems", 22);
		waitState(8);
		final boolean sound = canvas().sound.enabled;
		final boolean vibration = GameCanvas.isVibrationEnabled();
		choose("optionItems", 60);
		assertEquals(!sound, canvas().sound.enabled);
		assertEquals(!sound, checked(60));
		choose("optionItems", 61);
		assertEquals(!vibration, GameCanvas.isVibrationEnabled());
		assertEquals(!vibration, checked(61));
		choose("optionItems", 62);
		// The extra option is expected to start off, so one toggle turns it on.
		assertTrue(GameCanvas.isExtraOption());
		// Saving 6 500 makes the reset visible: after the restart the money must be back at 6 000
		// with no save game.
		GameCanvas.addMoney(500);
		canvas().save();
		choose("optionItems", 143);
		waitPopup(2);
		press(softLeft);
		waitState(8);
		restart();
		assertEquals(!sound, canvas().sound.enabled);
		assertEquals(!vibration, GameCanvas.isVibrationEnabled());
		assertTrue(GameCanvas.isExtraOption());
		assertEquals("the reset was saved", 6000, GameCanvas.getMoney());
		assertFalse(GameCanvas.hasSaveGame());
		enter(6, 6);
	}

	@Test
	public void test2TutorialStartsFromTheOptions() throws Exception {
		choose("menuItems", 22);
		waitState(8);
		choose("optionItems", 63);
		// Option 63 asks first with popup 5; the left key starts the tutorial on the last planet,
		// node 0, with ship 0.
		waitPopup(5);
		press(softLeft);
		waitFor("the race", () -> screen() instanceof RaceScreen);
		assertEquals("the training ground", canvas().planetCount - 1, canvas().lastPlanet);
		assertEquals(0, canvas().lastNode);
		assertEquals(GameCanvas.getLevelId(canvas().planetCount - 1, 0), canvas().pendingLevel);
		assertEquals(0, canvas().currentShip);
		press(softRight);
		waitState(6);
	}

	@Test
	public void test3LanguageFromOptionsPreviewsAndSaves() throws Exception {
		choose("menuItems", 22);
		waitState(8);
		choose("optionItems", 1);
		waitState(9);
		// Highlighting alone changes the loaded texts; the right soft key discards that and
		// reloads the saved language.
		press(down);
		assertEquals("Deutsch", Localization.text(0));
		press(softRight);
		waitState(8);
		assertEquals("back restores the saved language", "English", Localization.text(0));
		choose("optionItems", 1);
		waitState(9);
		press(down);
		// Fire saves language 1, and labels built afterwards, such as the price, come out in it.
		press(fire);
		waitState(8);
		assertEquals(1, GameCanvas.getLanguage());
		final TextBuffer price = (TextBuffer)get(menu(), "priceText");
		assertEquals("Preis: ", new String(price.chars, 0, price.length));
		press(softRight);
		waitState(6);
	}

	@Test
	public void test4HelpAndAboutScroll() throws Exception {
		choose("menuItems", 25);
		waitState(10);
		assertEquals(Localization.text(31), ((String[])get(GameCanvas.class, "slotTexts"))[2]);
		press(down);
		press(down);
		assertEquals(2, num(canvas(), "scrollLine"));
		press(up);
		press(up);
		press(up);
		assertEquals("the page stops at its top", 0, num(canvas(), "scrollLine"));
		press(softRight);
		waitState(6);
		choose("menuItems", 24);
		waitState(11);
		assertEquals(Localization.text(30), ((String[])get(GameCanvas.class, "slotTexts"))[2]);
		press(softRight);
		waitState(6);
	}

	@Test
	public void test5ExtraServiceRunsThenTheMenuReturns() throws Exception {
		choose("menuItems", 26);
		// Waits until the service has made its request; only then does the menu come back, with
		// both the running and active flags cleared.
		waitFor("the service", () -> get(canvas().extraService, "request") != null);
		waitState(6);
		assertFalse(canvas().extraService.running);
		assertFalse(canvas().extraActive);
	}

	@Test
	public void test6PauseAndResumeKeepTheGame() throws Exception {
		final GameCanvas canvas = canvas();
		final MIDletAccess access = MIDletBridge.getMIDletAccess();
		// A pause then resume through the emulator must keep the same canvas and still move the
		// selection by exactly one.
		access.pauseApp();
		access.startApp();
		assertSame(canvas, canvas());
		final short selected = GameCanvas.getSelectedIndex(list("menuItems"));
		press(down);
		assertEquals(selected + 1, GameCanvas.getSelectedIndex(list("menuItems")));
	}

	@Test
	public void test7QuitAsksThenEndsTheGame() throws Exception {
		// The right soft key on the main menu opens quit popup 8, and a second right key cancels
		// it without stopping the loop.
		press(softRight);
		waitPopup(8);
		press(softRight);
		waitState(6);
		assertTrue((Boolean)get(canvas(), "running"));
		choose("menuItems", 14);
		waitPopup(8);
		// Confirming with the left key stops the game loop in state 13, while the MIDlet itself
		// stays current.
		press(softLeft);
		waitFor("the end", () -> !(Boolean)get(canvas(), "running"));
		assertEquals(13, state());
		assertNotNull(MIDletBridge.getCurrentMIDlet());
	}
}
