/*
 * Checks the codes that Main.initConnectionDetails gives for a wrong password, an unknown name, a
 * host other than this machine and a good login, and that isAlive follows a session from connect
 * to close.
 */
package jalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SessionTest {
    @Test
    public void connectAnswersOneOnlyForAnAccountOnThisMachine() throws Exception {
        Main main = new Main();
        // -2 is expected when the name or password is refused, even though the host is this
        // machine.
        assertEquals(-2, main.initConnectionDetails("localhost", "alice", "wrong"));
        assertEquals(-2, main.initConnectionDetails("localhost", "nobody", "alice-pass"));
        // A name under the reserved .invalid domain never resolves, so -1 is expected even with
        // good credentials.
        assertEquals(-1, main.initConnectionDetails("elsewhere.invalid", "alice", "alice-pass"));
        assertEquals(1, main.initConnectionDetails("127.0.0.1", "alice", "alice-pass"));
    }

    @Test
    public void sessionIsAliveUntilClosed() throws Exception {
        Main main = new Main();
        // A fresh Main has no session yet, so isAlive must be false before any connect.
        assertFalse(main.isAlive());
        main.initConnectionDetails("localhost", "bob", "bob-pass");
        assertTrue(main.isAlive());
        main.closeConnection();
        assertFalse(main.isAlive());
    }
}
