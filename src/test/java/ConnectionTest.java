import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The ways us_pyra reaches the transaction server
public class ConnectionTest {

	@Test
	public void singleEngine() throws Exception {
		try (Pyra pyra = new Pyra(false, "engine", "0")) {
			pyra.wts = new WtsStandIn("src/test/resources/wts.tsv", pyra.wtsPort, false);
			assertTrue(pyra.get("wts.PAGE=t_page.htm").contains("Lampa"));
		}
	}

	@Test
	public void keptConnection() throws Exception {
		try (Pyra pyra = new Pyra(false, "KeepConnection", "true")) {
			// a server that is down at first is used once it is up
			assertTrue(pyra.get("wts.PAGE=t_page.htm").contains("showSys_STAT('0903;t_page.htm'"));
			pyra.wts = new WtsStandIn("src/test/resources/wts.tsv", pyra.wtsPort, true);
			assertTrue(pyra.get("wts.PAGE=t_page.htm").contains("Lampa"));
			assertTrue(pyra.get("wts.PAGE=t_page.htm").contains("Lampa"));
			assertTrue(pyra.get("action=test&test_type=w_ssinfo").contains("\nhandshakes=2\nqueries=2\n"));
			// closing the kept connection twice
			UniAttach uSock = new UniAttach(pyra.wtsPort, "localhost", 1, 1, 1, 1000, true);
			// Closing an already closed UniAttach must not throw.
			uSock.closeDown();
			uSock.closeDown();
		}
	}

	@Test
	public void secondServerTakesOver() throws Exception {
		int iPort2 = Pyra.freePortPair();
		WtsStandIn wts2 = new WtsStandIn("src/test/resources/wts.tsv", iPort2, true);
		try (Pyra pyra = new Pyra(false, "port2", "" + iPort2, "host2", "localhost")) {
			assertTrue(pyra.get("wts.PAGE=t_page.htm").contains("Lampa"));
			// No server listens on wtsPort, so the one packet must have gone to the second server.
			assertEquals(1, wts2.packets().size());
		} finally {
			wts2.stop();
		}
	}
}
