/*
 * Checks UnikumParse's template rules on short template strings against one fixed reply packet.
 * parse() renders a template with a parsed UnikumReply and a map-backed session and returns the
 * HTML that was written. scan() runs the scan pass and returns the query packet it builds, which
 * shows the sections and fields a later parse would need. The remaining tests call UnikumReply and
 * SECTIONTag directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

// The template rules of UnikumParse, on template strings
public class UnikumParseTest {
	/**
	 * One '\r'-separated reply holding section s with three records, each with $A and $B set from
	 * its own number.
	 */
	static final String REPLY = "2\rwts.STATUS=0\rwts.SECTION=s\rwts.COUNT=3\r"
		+ "wts.RECORD=1\r$A=a1\r$B=1\rwts.RECORD=2\r$A=a2\r$B=2\rwts.RECORD=3\r$A=a3\r$B=3\rwts.SECTIONEND=s\r";

	@BeforeClass
	public static void log() {
		// Sets the static us_pyra.uLog before any test runs, writing under target.
		us_pyra.uLog = new UniLog("target", "test", 0, "");
	}

	static HttpSession session() {
		Map<String, Object> attributes = new HashMap<>();
		attributes.put("USER", "anna");
		// The proxy keeps attributes in a map with USER preset, so <sess.USER> has a value; every
		// other method answers "id", which suits getId.
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class },
			(proxy, method, args) -> {
				switch (method.getName()) {
				case "getAttribute": return attributes.get(args[0]);
				case "setAttribute": return attributes.put((String) args[0], args[1]);
				case "removeAttribute": return attributes.remove(args[0]);
				default: return "id";
				}
			});
	}

	static UniString template(String sText) {
		UniString s = new UniString(100);
		s.append(sText);
		return s;
	}

	static String parse(String sTemplate) throws Exception {
		UnikumReply reply = new UnikumReply(false);
		reply.setPacket(REPLY);
		reply.parsePacket();
		StringWriter out = new StringWriter();
		UnikumParse p = new UnikumParse(false, "sv", "", false);
		p.m_out = new PrintWriter(out);
		p.m_sHtmlTemplate = "t.htm";
		// parsePage must report success; its output goes to the StringWriter that is read below.
		assertTrue(p.parsePage("localhost", "", reply, template(sTemplate), "0", session(), false));
		p.m_out.flush();
		return out.toString();
	}

	static String scan(String sTemplate, String... query) throws Exception {
		UnikumData q = new UnikumData();
		// The scan adds the sections and RETFIELD lines it needs to this query, and buildPacket(1)
		// gives the packet text that the tests search.
		q.setInit(0);
		for (String s : query) q.addPar(s);
		new UnikumParse(false, "sv", "", false).scanPage(q, template(sTemplate), session(), false);
		return q.buildPacket(1);
	}

	@Test
	public void recordsAreReplayedUpToCount() throws Exception {
		assertEquals("a1,a2,a3,", parse("<SECTION NAME=s><RECORD >[$A],</RECORD></SECTION>"));
		// A COUNT on the tag stops after two records, though the reply holds three.
		assertEquals("a1,a2,", parse("<SECTION NAME=s COUNT=2><RECORD >[$A],</RECORD></SECTION>"));
	}

	@Test
	public void ifElseifElseInTheParse() throws Exception {
		assertEquals("(1:one)(2:two)(3:else)", parse("<SECTION NAME=s><RECORD >($B:<IF SRC=$B VALUE=1>one<ELSEIF SRC=$B VALUE=2>two<ELSE>else</IF>)</RECORD></SECTION>"));
		// a branch inside one that does not hold writes nothing
		assertEquals("(1)(2x)(3)", parse("<SECTION NAME=s><RECORD >($B<IF SRC=$B VALUE=2><IF SRC=<sess.USER> VALUE=anna>x<ELSE>y</IF></IF>)</RECORD></SECTION>"));
		// Outside a RECORD, wts.COUNT is the section's count, which is 3 here.
		assertEquals("3", parse("<SECTION NAME=s><IF SRC=wts.COUNT VALUE=3>3</IF></SECTION>"));
	}

	@Test
	public void scanAsksForWhatTheParseMayNeed() throws Exception {
		String sPage = "<SECTION NAME=s><IF SRC=$X VALUE=1><SECTION NAME=t></SECTION><ELSE><SECTION NAME=u></SECTION></IF></SECTION>";
		// $X comes with the reply: both branches are asked for
		String q = scan(sPage);
		assertTrue(q, q.contains("wts.SECTION=t\r") && q.contains("wts.SECTION=u\r") && q.contains("wts.RETFIELD=$X\r"));
		// $X is in the query: only the branch that holds
		q = scan(sPage, "$X=2");
		assertTrue(q, !q.contains("wts.SECTION=t\r") && q.contains("wts.SECTION=u\r"));
		q = scan(sPage.replace("$X", "wts.COUNT"), "$X=2");
		// With SRC on wts.COUNT, the $X in the query no longer decides the branch, and both
		// sections are asked for again.
		assertTrue(q, q.contains("wts.SECTION=t\r") && q.contains("wts.SECTION=u\r"));
	}

	/**
	 * The timeout fails the test if a cut-short tag keeps the parse from ending.
	 */
	@Test(timeout = 10000)
	public void tagsCutShortOrOutsideASection() throws Exception {
		// a value that is empty at the end, a name with no '='
		assertEquals("", new SECTIONTag("<SECTION NAME=s KEY=").sKey);
		assertEquals("", new SECTIONTag("<SECTION NAME=s KEY ").sKey);
		assertEquals("(x)(z)", parse("(<IF SRC=<sess.USER> VALUE=anna>x<ELSE>y</IF>)(<IF SRC=a VALUE=b>x<ELSEIF SRC=a VALUE=a>z</IF>)"));
		String q = scan("<IF SRC=$X VALUE=1>a<ELSEIF SRC=$Y VALUE=2>b</IF>");
		// Conditions outside any section ask for no returned field.
		assertTrue(q, !q.contains("wts.RETFIELD"));
		// a language marker with no closing bracket
		assertEquals("<A TITLE=\"['x\">a</A>", parse("<A TITLE=\"['x\">a</A>"));
	}

	@Test
	public void selectionFieldInItsOwnRecord() {
		UnikumReply reply = new UnikumReply(false);
		reply.setPacket("2\rwts.STATUS=0\rwts.SECTION=s\rwts.COUNT=2\rwts.RECORD=1\r$A=1\rwts.RECORD=2\r$SEL=x\rwts.SECTIONEND=s\r");
		reply.parsePacket();
		reply.find_SectionInit("s");
		// After find_SectionInit("s"), record 1 has no selection field and gives 0, while record
		// 2's index leads to its "$SEL=x" line.
		assertEquals(0, reply.thereIsASelectionField(0, 1));
		assertEquals("$SEL=x", reply.getSelectionField(reply.thereIsASelectionField(0, 2)));
	}

	@Test
	public void formatVariable() {
		UnikumReply r = new UnikumReply(false);
		Vector<String> codes = new Vector<>();
		codes.add("D2");
		// D2 rounds to two decimals, turning 1234.567 into 1234.57, and leaves a value that is not
		// a number as it is.
		assertEquals("1234.57", r.formatVariable("1234.567", codes));
		assertEquals("abc", r.formatVariable("abc", codes));
		codes.add("L4");
		codes.add("X9");
		// With L4 added the results are four characters long: 3 becomes 3.00 and 12.345 comes out
		// as 12.3.
		assertEquals("3.00", r.formatVariable("3", codes));
		assertEquals("12.3", r.formatVariable("12.345", codes));
	}

	@Test
	public void inputInsideARecord() throws Exception {
		// Inside a RECORD, an INPUT's name gets the record number in brackets, and its VALUE gets
		// that record's value of the named field, quoted.
		assertEquals("<INPUT NAME=\"$A(2)\" VALUE=\"a2\">",
			parse("<SECTION NAME=s><RECORD ><IF SRC=$B VALUE=2><INPUT NAME=$A></IF></RECORD></SECTION>"));
		// Outside any record the checkbox keeps its bare name and VALUE=$A gives an empty value;
		// inside record 1 it gets "$B(1)", the value 1 and CHECKED.
		assertEquals("<INPUT TYPE=checkbox NAME=$A VALUE=\"\"><INPUT TYPE=checkbox NAME=\"$B(1)\" VALUE=\"1\" CHECKED>",
			parse("<SECTION NAME=s><INPUT TYPE=checkbox NAME=$A VALUE=$A><RECORD ><IF SRC=$B VALUE=1><INPUT TYPE=checkbox NAME=$B VALUE=$B></IF></RECORD></SECTION>"));
	}
}
