import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

// action=test, action=showerr, the payment returns and reports
public class DiagnosticsTest {

	@Test
	public void testActions() throws Exception {
		try (Pyra pyra = new Pyra("loglevel", "D")) {
			assertEquals("OK\n", pyra.get("action=test&test_type=s_alive"));
			assertTrue(pyra.get("action=test&test_type=s_initpar").contains("port=" + pyra.wtsPort + "\nssl=false\nengine=1\n"));
			pyra.get("wts.PAGE=t_page.htm");
			String sessions = pyra.get("action=test&test_type=s_curses");
			assertTrue(sessions, sessions.contains("<tr><td>1</td><td>node0"));
			assertTrue(pyra.get("action=test&test_type=s_log").contains(">action=test<\n"));
			String com = pyra.get("action=test&test_type=w_wtscom&size=60&size=5000");
			assertTrue(com, com.matches("<table>.*<tr><td>1</td><td>60</td><td>OK</td><td>\\d+</td></tr><tr><td>2</td><td>5000</td><td>OK</td>.*\n"));
			String info = pyra.get("action=test&test_type=w_ssinfo");
			assertTrue(info, info.contains("\nqueries=1\ntests=2\n"));
		}
	}

	@Test
	public void showErrAndPayments() throws Exception {
		try (Pyra pyra = new Pyra()) {
			assertEquals("<b>fel</b>", pyra.get("action=showerr&page=%3Cb%3Efel%3C%2Fb%3E"));

			HttpResponse<String> res = pyra.request("dibs_reply=A&dibs_verifyId=77");
			assertEquals(302, res.statusCode());
			assertTrue(res.headers().firstValue("Location").get().endsWith("/servlet/us_pyra?wts.PAGE=h_kvitto.htm&wts.ACTION=cart.ORDER&sess.BONUS=0&$DT_NR=77&$echoDT_NR=77"));
			res = pyra.request("dibs_reply=D&input_$echoLev=3");
			assertTrue(res.headers().firstValue("Location").get().contains("?wts.PAGE=h_order.htm&p=H &$echoPaytype=null&$echoPaymethod=null&$12373=3&"));

			String report = "action=payreport&wts.PAGE=t_page.htm&wts.ACTION=cart.ORDERBET&$DT_NR=5&$ORDER_ID=9";
			assertEquals("<html><head></head><body><!-- VerifyEasy_response:_OK --></body></html>", pyra.request(report, "POST").body());
			assertEquals(1, pyra.received("$ORDER_ID=9"));
		}
		try (Pyra pyra = new Pyra("dthost", "127.0.0.2")) {
			assertEquals("", pyra.request("action=payreport&wts.PAGE=t_page.htm&wts.ACTION=cart.ORDERBET&$DT_NR=5&$ORDER_ID=9", "POST").body());
			assertEquals(0, pyra.received("$ORDER_ID=9"));
		}
	}
}
