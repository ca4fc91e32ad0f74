/*
 * Builds menu states directly through GameCanvas's static helpers. It checks that moving wraps at
 * both ends and keeps the selection inside the visible window (its top row is menu[6]), that
 * looking up a row by text id falls back to row 0, and that each row's flag is kept separately.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The list model behind every menu page: moving the selection and flipping toggles. */
public class MenuModelTest {
    /**
     * Items get text ids 300, 301 and so on; rows is the size of the visible window.
     */
    static short[] menu(int items, int rows) {
        short[] menu = GameCanvas.createMenuState(16);
        GameCanvas.resetMenuState(menu);
        for (int i = 0; i < items; i++) GameCanvas.addMenuItem(menu, 300 + i);
        GameCanvas.setMenuVisibleRows(menu, rows);
        return menu;
    }

    @Test(timeout = 5000)
    public void movesWrapAroundAndKeepTheSelectionInTheWindow() {
        short[] menu = menu(5, 3);
        // Moving up from row 0 wraps to row 4; the window's top becomes 2, so rows 2–4 show.
        GameCanvas.moveMenuPrevious(menu);
        assertEquals(4, GameCanvas.getMenuSelected(menu));
        assertEquals(2, menu[6]);
        // Moving down from row 4 wraps to row 0, and the window moves back to the top.
        GameCanvas.moveMenuNext(menu);
        assertEquals(0, GameCanvas.getMenuSelected(menu));
        assertEquals(0, menu[6]);
        GameCanvas.moveMenuNext(menu);
        GameCanvas.moveMenuNext(menu);
        GameCanvas.moveMenuNext(menu);
        // Three moves down reach row 3 (id 303); the window scrolls only one row, to show rows
        // 1–3.
        assertEquals(303, GameCanvas.getMenuCurrent(menu));
        assertEquals(1, menu[6]);
        GameCanvas.selectMenuValue(menu, (short) 301);
        assertEquals(1, GameCanvas.getMenuSelected(menu));
        // An id that no row has selects row 0.
        GameCanvas.selectMenuValue(menu, (short) 999);
        assertEquals(0, GameCanvas.getMenuSelected(menu));
    }

    @Test(timeout = 5000)
    public void togglesFlipOnlyTheirOwnRow() {
        short[] menu = menu(0, 3);
        // The last argument is the row's starting flag, as the asserts show: true, false, true.
        GameCanvas.addMenuItem(menu, 60, true, true);
        GameCanvas.addMenuItem(menu, 61, true, false);
        GameCanvas.addMenuItem(menu, 62, true, true);
        GameCanvas.setMenuRowFlag(menu, 1, !GameCanvas.isRowFlagSet(menu, 1));
        GameCanvas.setMenuRowFlag(menu, 0, !GameCanvas.isRowFlagSet(menu, 0));
        GameCanvas.setMenuRowFlag(menu, 0, false);
        assertFalse(GameCanvas.isRowFlagSet(menu, 0));
        assertTrue(GameCanvas.isRowFlagSet(menu, 1));
        assertTrue(GameCanvas.isRowFlagSet(menu, 2));
        // After a reset, a row added as false reads false, even though row 1 was set before the
        // reset.
        GameCanvas.resetMenuState(menu);
        GameCanvas.addMenuItem(menu, 300);
        GameCanvas.addMenuItem(menu, 60, true, false);
        assertFalse(GameCanvas.isRowFlagSet(menu, 1));
    }
}
