package ZalsaTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Exit in the main menu with a yes ends the MIDlet. It runs last.
 */
public class ExitTest {
    @Test
    public void exitWithYesEndsTheMidlet() throws Exception {
        Host.choose(4);
        assertEquals(37, Host.screen.state);
        Host.choose(1);
        // The frame thread sees the request and leaves.
        Host.screen.startThread();
        for (int i = 0; i < 40 && GameScreen.cuiStrings != null; i++) {
            Thread.sleep(50);
        }
        assertEquals(null, GameScreen.cuiStrings);
        assertFalse(GameScreen.active);
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() == Host.midlet);
    }
}
