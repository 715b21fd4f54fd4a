import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.net.http.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Pages as the servlet writes them from the stand-in's records
public class PageTest {
	Pyra pyra;

	@Before
	public void start() throws Exception {
		pyra = new Pyra();
	}

	@After
	public void stop() throws Exception {
		pyra.close();
	}

	@Test
	public void sectionRecordsAreFilledIn() throws Exception {
		String page = pyra.get("wts.PAGE=t_page.htm");
		// Record 1 shows three things: & kept in the text, the hidden INPUT renamed $NR(1) by
		// INPUTTag, and the link value URL-encoded by HREFTag as Stol+%26+bord.
		assertTrue(page, page.contains("<p>Stol & bord 12.50 <INPUT TYPE=hidden NAME=\"$NR(1)\" VALUE=\"1\"> <a href=\"t_page.htm?namn=Stol+%26+bord\">x</a>\nslut</p>"));
		assertTrue(page, page.contains("<p>Lampa 3.00 <INPUT TYPE=hidden NAME=\"$NR(2)\" VALUE=\"2\"> <a href=\"t_page.htm?namn=Lampa\">x</a>\nsista</p>"));
		assertTrue(page, page.contains("<p>Matta x <INPUT TYPE=hidden NAME=\"$NR(3)\" VALUE=\"3\"> <a href=\"t_page.htm?namn=Matta\">x</a>\nfinns</p>"));
		// the template asks for each field once
		assertEquals(1, pyra.received("wts.RETFIELD=$NAMN"));
		// a browser that sends no User-Agent
		try (Socket s = new Socket("127.0.0.1", pyra.port())) {
			// A raw socket, because Pyra.request always sends a User-Agent; HTTP/1.0 closes after
			// the response, so readAllBytes returns.
			s.getOutputStream().write("GET /servlet/us_pyra?wts.PAGE=t_page.htm HTTP/1.0\r\n\r\n".getBytes());
			assertTrue(new String(s.getInputStream().readAllBytes()).contains("Lampa"));
		}
	}

	@Test
	public void treeMenuInItsThreeModesAndWordList() throws Exception {
		String page = pyra.get("wts.PAGE=t_tree.htm");
		assertTrue(page, page.contains("class=\"treeViewK\"><li><a onclick=\"showChildrenK('node0');\">"));
		assertTrue(page, page.contains("<li class=\"rubriker\"><span>M\u00f6bler</span>"));
		assertTrue(page, page.contains("class=\"treeViewS\"><li><a onclick=\"showChildren('node0');\">"));
		// the word list only for KEY 1
		assertEquals(1, page.split("id=\"wordlist\"").length - 1);
		assertTrue(page, page.contains("<li class=\"wordletter\"><a name=\"S\"><span>S</span></a></li><li><a href=\"/servlet/us_pyra?wts.PAGE=h_varugl.htm&$VGRK=TRUE&$SELKEY=STOL"));
	}

	@Test
	public void xmlLayoutIsStoredShownEmptyThenFilled() throws Exception {
		String page = pyra.get("wts.PAGE=t_xml.htm");
		assertTrue(page, page.contains("<tr><td>Namn</td><td><input name=\"$100\" value=\"\"></td></tr>"));
		// The first request fetches the layout once, and UnikumReply.parsePacket stores it for
		// this session.
		assertEquals(1, pyra.received("wts.LAYOUT=get"));

		// The same session, kept by Pyra's cookie-handling client, finds the stored file, so the
		// page is filled without another wts.LAYOUT=get.
		page = pyra.get("wts.PAGE=t_xml.htm&$LEV=2");
		assertTrue(page, page.contains("<tr><td>Namn</td><td><input name=\"$100\" value=\"Bo\"></td></tr>"));
		// the stored layout is not asked for again
		assertEquals(1, pyra.received("wts.LAYOUT=get"));

		// 21 is the length of <img src="images/tmp/, and +4 keeps .png in the file name.
		String img = page.substring(page.indexOf("<img src=\"images/tmp/") + 21, page.indexOf(".png\">") + 4);
		assertTrue(img, new File(pyra.home + "/images/tmp/" + img).length() > 0);
	}

	@Test
	public void languageSetsCookieTextsAndCharset() throws Exception {
		HttpResponse<String> res = pyra.request("wts.PAGE=t_page.htm&wts.LANGUAGE=en");
		assertTrue(res.headers().allValues("Set-Cookie").toString(), res.headers().allValues("Set-Cookie").toString().contains("PyElineLang=en"));
		assertTrue(res.body(), res.body().contains("<title>Products</title><META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html;CHARSET=UTF-8\">"));
		// Without wts.LANGUAGE the English texts stay, through the PyElineLang cookie the client
		// kept.
		assertTrue(pyra.get("wts.PAGE=t_page.htm").contains("<title>Products</title>"));
	}

	@Test
	public void formValuesReachTheServer() throws Exception {
		// multiValueRow=$NR puts the row's $NR value in place of the index, so $ANTAL(1)=5 is sent
		// as $ANTAL(A7)=5.
		pyra.get("wts.PAGE=t_page.htm&multivalue=$NR&multivalue=$ANTAL&multiValueRow=$NR&$NR(1)=A7&$ANTAL(1)=5&$ANTAL(2)=6");
		assertEquals(1, pyra.received("$ANTAL(A7)=5"));

		// dynacount_varor=2 limits the section to two records, sent as wts.COUNT=2, so Matta, the
		// third, is left out.
		String page = pyra.get("wts.PAGE=t_page.htm&use_dynacount=1&dynacount_varor=2");
		assertTrue(page, page.contains("Lampa") && !page.contains("Matta"));
		assertEquals(1, pyra.received("wts.COUNT=2"));
	}
}
