package ZalsaTia;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The program starts once; the tests then follow it in this order.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({StartUpTest.class, MenusTest.class, NewGameTest.class, PlayTest.class, RulesTest.class, ExitTest.class})
public class GameSuiteTest {
}
