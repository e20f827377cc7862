/*
 * Drives the script-built menu directly: adding, selecting and removing rows, and how hidden rows
 * affect moving and the selection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules of the script-built screens that the engine's menus rest on.
 */
public class MenuTest {
    /**
     * Row 0 holds the text; ids 5 to 8 fill the rows below it, and activate makes the menu ready
     * for keys.
     */
    private static Menu list(String text) {
        Menu menu = new Menu();
        menu.setKind((byte) 1);
        menu.setText(text);
        menu.setItem(5, "Play");
        menu.setItem(6, "Sound: on");
        menu.setItem(7, "Sound: off");
        menu.setItem(8, "About");
        menu.activate();
        return menu;
    }

    /** Added rows select their action. */
    @Test
    public void addedRowsResolveToActions() {
        Menu menu = list("Choose a game");
        menu.clearItems();
        // After clearing, row 0 keeps the text and the two added rows become rows 1 and 2, each
        // with its own action.
        menu.addItem(1, "Built-in game", (short) 40);
        menu.addItem(1, "Pack", (short) 53);
        menu.rebuild();
        // Key 2 moves down from row 1 to row 2, whose action is 53; removing that row leaves two
        // rows.
        menu.handleKey(2);
        assertEquals(2, menu.selectedIndex);
        assertEquals(53, menu.resolveAction((short) menu.getSelected()));
        menu.removeItem(menu.getSelected());
        assertEquals("Choose a game", menu.getItem(0));
        assertEquals(2, menu.itemCount);
    }

    /** Up and down skip hidden rows, and a row shown in a refresh takes a hidden selection. */
    @Test
    public void hiddenRowsAreSkippedAndPassTheSelectionOn() {
        Menu menu = list("");
        menu.setItemEnabled(7, false);
        // With Sound: off hidden, down from Play reaches Sound: on, the next down skips to About,
        // and up returns to Sound: on.
        menu.handleKey(2);
        assertEquals("Sound: on", menu.labels[menu.selectedIndex]);
        menu.handleKey(2);
        assertEquals("About", menu.labels[menu.selectedIndex]);
        menu.handleKey(1);
        menu.refreshing = true;
        menu.setItemEnabled(6, false);
        menu.setItemEnabled(7, true);
        menu.refreshing = false;
        // Hiding the selected row while refreshing and then laying out passes the selection on to
        // the newly shown Sound: off.
        menu.layout();
        assertEquals("Sound: off", menu.labels[menu.selectedIndex]);
        menu.setWrapping(false);
        // Without wrapping, the second down stays on About, the last row.
        menu.handleKey(2);
        menu.handleKey(2);
        assertEquals("About", menu.labels[menu.selectedIndex]);
    }
}
