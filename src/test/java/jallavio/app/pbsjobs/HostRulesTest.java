/*
 * Checks host rules directly on Gateway, Cluster and Host objects. A cluster inserted under a
 * gateway takes its username and password, counts as verified and refuses children. Changing a
 * credential on a verified host makes it unverified, and an open host refuses a new hostname. A
 * failed verifyLogin keeps its error message, and a read that throws during execute leaves the
 * session open for the next command.
 */
package jallavio.app.pbsjobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host state rules that login, adding clusters and running commands rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRulesTest extends AppTestBase {
	@Test
	public void anAddedClusterTakesTheGatewaysLoginAndCountsAsVerified() {
		Gateway gateway = new Gateway();
		gateway.setUsername("watcher");
		gateway.setPassword("secret");
		Cluster cluster = new Cluster();
		cluster.setHostname("c1");
		gateway.insertChild(cluster);
		assertSame(gateway, cluster.getParent());
		assertEquals("watcher", cluster.getUsername());
		assertEquals("secret", cluster.getPassword());
		assertTrue(cluster.isLoginValid());
		try {
			cluster.insertChild(new Cluster());
			fail("A cluster takes no children");
		} catch (ChildOperationException e) {
			// expected
		}
	}

	@Test
	public void aCredentialChangeNeedsANewLoginAndAnOpenHostRefusesIt() {
		Host host = new Host();
		// Starting from the verified state, setting a new password drops the host back to
		// unverified.
		host.setState(LoginVerified.instance());
		host.setPassword("other");
		assertFalse(host.isLoginValid());
		// In OpenState, setHostname throws HostException and the host stays open.
		host.setState(OpenState.instance());
		try {
			host.setHostname("elsewhere");
			fail("An open host keeps its name");
		} catch (HostException e) {
			assertTrue(host.isOpen());
		}
	}

	@Test
	public void aFailedLoginCheckKeepsItsMessageAndStaysUnverified() {
		Host host = new Host();
		host.setUsername("watcher");
		// With no hostname set, verifyLogin throws SessionException and keeps the message it
		// failed with.
		try {
			host.verifyLogin();
			fail("No host to log into");
		} catch (SessionException e) {
			assertEquals("Host needs to be initialized!", host.getErrorMessage());
			assertFalse(host.isLoginValid());
		}
	}

	@Test
	public void aFailedReadLeavesTheHostReadyForItsNextCommand() throws Exception {
		Host host = new Host(USER, CLUSTER);
		host.setPassword(PASSWORD);
		host.verifyLogin();
		host.open();
		// Overrides readStdOut to throw, as a lost connection would partway through a read.
		Command lost = new Command("echo lost") {
			@Override
			public void readStdOut(Channel channel) throws IOException {
				throw new IOException("connection lost");
			}
		};
		try {
			host.execute(lost);
			fail("The read failed");
		} catch (IOException e) {
			assertTrue(host.isOpen());
		}
		// The same open host then runs the next command normally.
		Command echo = new Command("echo again");
		host.execute(echo);
		assertEquals("again\n", echo.getStdOut());
		host.close();
	}
}
