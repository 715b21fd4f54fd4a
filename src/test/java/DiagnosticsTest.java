/*
 * Exercises the servlet's diagnostic and payment paths. testActions runs at log level D and uses
 * X-Forwarded-For, honoured by Pyra's connector, to ask from another address, where only s_alive
 * answers. showErrAndPayments checks three things: showerr escapes its page parameter; dibs_reply
 * redirects to the receipt or order page; payreport answers with the OK marker only when dthost
 * matches the client and the server's answer is complete.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpResponse;

import org.junit.Test;

// action=test, action=showerr, the payment returns and reports
public class DiagnosticsTest {

	@Test
	public void testActions() throws Exception {
		try (Pyra pyra = new Pyra("loglevel", "D")) {
			assertEquals("OK\n", pyra.get("action=test&test_type=s_alive"));
			// from another machine only the alive test
			assertEquals("OK\n", pyra.request("action=test&test_type=s_alive", "GET", "X-Forwarded-For", "192.0.2.9").body());
			for (String sType : new String[] { "s_curses", "s_log", "s_initpar", "w_ssgetdump&test_type=1" })
				assertEquals("Test not allowed from 192.0.2.9\n", pyra.request("action=test&test_type=" + sType, "GET", "X-Forwarded-For", "192.0.2.9").body());
			// a request's time-out is its own
			assertTrue(pyra.get("wts.PAGE=t_page.htm&wts.TIMEOUT=5000").contains("Lampa"));
			String initpar = pyra.get("action=test&test_type=s_initpar");
			// sockettimeout is not among Pyra's parameters, so 30000 is the servlet's own value.
			assertTrue(initpar, initpar.contains("port=" + pyra.wtsPort + "\nssl=false\nengine=1\n") && initpar.contains("\nsockettimeout=30000\n"));
			String sessions = pyra.get("action=test&test_type=s_curses");
			assertTrue(sessions, sessions.contains("<tr><td>1</td><td>node0"));
			assertTrue(pyra.get("action=test&test_type=s_log").contains(">action=test<\n"));
			String com = pyra.get("action=test&test_type=w_wtscom&size=60&size=5000");
			// Two size parameters give two rows, one per packet size, each OK with a time in
			// digits.
			assertTrue(com, com.matches("<table>.*<tr><td>1</td><td>60</td><td>OK</td><td>\\d+</td></tr><tr><td>2</td><td>5000</td><td>OK</td>.*\n"));
			String info = pyra.get("action=test&test_type=w_ssinfo");
			assertTrue(info, info.contains("\nqueries=1\ntests=2\n"));
		}
	}

	@Test
	public void showErrAndPayments() throws Exception {
		try (Pyra pyra = new Pyra()) {
			// The decoded page parameter comes back HTML-escaped.
			assertEquals("&lt;b&gt;fel&lt;/b&gt;", pyra.get("action=showerr&page=%3Cb%3Efel%3C%2Fb%3E"));

			HttpResponse<String> res = pyra.request("dibs_reply=A&dibs_verifyId=77");
			assertEquals(302, res.statusCode());
			// dibs_verifyId 77 appears both as $DT_NR and as $echoDT_NR in the receipt redirect.
			assertTrue(res.headers().firstValue("Location").get().endsWith("/servlet/us_pyra?wts.PAGE=h_kvitto.htm&wts.ACTION=cart.ORDER&sess.BONUS=0&$DT_NR=77&$echoDT_NR=77"));
			res = pyra.request("dibs_reply=D&input_$echoLev=3");
			// A D reply leads back to the order page, and the value 3 of input_$echoLev appears as
			// $12373=3.
			assertTrue(res.headers().firstValue("Location").get().contains("?wts.PAGE=h_order.htm&p=H &$echoPaytype=null&$echoPaymethod=null&$12373=3&"));

			String report = "action=payreport&wts.PAGE=t_page.htm&wts.ACTION=cart.ORDERBET&$DT_NR=5&$ORDER_ID=9";
			assertEquals("<html><head></head><body><!-- VerifyEasy_response:_OK --></body></html>", pyra.request(report, "POST").body());
			assertEquals(1, pyra.received("$ORDER_ID=9"));
		}
		try (Pyra pyra = new Pyra("dthost", "127.0.0.2")) {
			assertEquals("", pyra.request("action=payreport&wts.PAGE=t_page.htm&wts.ACTION=cart.ORDERBET&$DT_NR=5&$ORDER_ID=9", "POST").body());
			assertEquals(0, pyra.received("$ORDER_ID=9"));
		}
		// a server that breaks off its answer gets no OK
		try (Pyra pyra = new Pyra(false, "engine", "0"); ServerSocket server = new ServerSocket(pyra.wtsPort)) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					byte[] head = s.getInputStream().readNBytes(8);
					// Bytes 1 to 7 of the 8-byte header give the packet's total length, so the
					// rest is read before answering.
					s.getInputStream().readNBytes(Integer.parseInt(new String(head, 1, 7)) - 8);
					// By the same layout this header claims 100 bytes, but only 21 are sent before
					// the socket closes.
					s.getOutputStream().write("20000100\rwts.STATUS=0".getBytes());
				} catch (IOException e) {
					// the test sees no answer
				}
			}).start();
			assertEquals("", pyra.request("action=payreport&wts.PAGE=t_page.htm&wts.ACTION=cart.ORDERBET&$DT_NR=5&$ORDER_ID=9", "POST").body());
		}
	}
}
