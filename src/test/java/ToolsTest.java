/*
 * Exercises the helper classes on their own, without a server: UniCrypt's password hashes and
 * ciphers, the dp/dpsection store of name-value pairs and records, and the HTML that MenuTree
 * builds for a tree menu and a word list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The first commit's own tools
public class ToolsTest {

	@Test
	public void uniCrypt() {
		UniCrypt u = new UniCrypt();
		String sPass = u.passwordMake("Kalle");
		// The check accepts the name with its first letter in another case but not with a letter
		// changed, and an empty password never passes, even against its own hash.
		assertTrue(u.passwordOK("kalle", sPass));
		assertFalse(u.passwordOK("kalla", sPass));
		assertFalse(u.passwordOK("", u.passwordMake("")));

		String sText = "1\rwts.SESSION=abc\r$NAMN=Stol & bord\r";
		String sCrypt = u.encrypt("CHANGEME", sText);
		assertFalse(sCrypt.equals(sText));
		// The first '\r' separator stays in place, so the encrypted packet still splits at the
		// same point.
		assertEquals(sText.indexOf('\r'), sCrypt.indexOf('\r'));
		assertEquals(sText, u.decrypt("CHANGEME", sCrypt));

		String s0z = u.encrypt0z("nyckel", "Abc_123");
		// encrypt0z keeps the length and stays within letters, digits and '_'.
		assertTrue(s0z, s0z.matches("[A-Za-z0-9_]{7}"));
		assertEquals("Abc_123", u.decrypt0z("nyckel", s0z));

		byte[] y = "Stol\u00e5".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		u.encrypt127("nyckel", y);
		// encrypt127 changes the array in place and leaves a byte above 127 as it was.
		assertEquals((byte) 0xe5, y[4]);
		u.decrypt127("nyckel", y);
		assertEquals("Stol\u00e5", new String(y, java.nio.charset.StandardCharsets.ISO_8859_1));
	}

	@Test
	public void dpSectionsAndRecords() {
		dp main = new dp();
		main.add("wts.SESSION", "XYZ");
		dpsection sect = main.addSection("A");
		sect.r.addDesc("A1");
		sect.r.addDesc("A2");
		// Five values over two columns fill the records row by row: (a1, a2), (b1, b2), and c1
		// with no A2, which reads back as the empty string.
		for (String s : new String[] { "a1", "a2", "b1", "b2", "c1" }) sect.r.addData(s);
		main.addSection("B").s.add("$1", "ett");

		assertEquals("XYZ", main.get("wts.SESSION"));
		assertEquals("b2", main.getSection("A").r.get("A2", 1));
		assertEquals("", main.getSection("A").r.get("A2", 2));
		assertEquals(2, sect.r.count());
		assertEquals(0, sect.r.findBeginsWith(0, "A1"));
		assertEquals(-1, sect.r.findBeginsWith(0, "X"));
		// gettag takes a flat data index: counting a1, a2, b1, b2, index 3 lands on b2, which sits
		// in the second column, A2.
		assertEquals("A2=b2", sect.r.gettag(3));
		assertEquals("ett", main.getSectionObject(main.getSectionIndex("B")).s.get("$1"));
		assertNull(main.getSection("C"));
	}

	@Test
	public void menuTreeKlassiskAndWordList() {
		// An empty root makes the built links start at /servlet.
		us_pyra.m_sRoot = "";
		MenuTree mt = new MenuTree();
		mt.MenuItemsInit(6);
		mt.MenuItemAdd(0, 0, "", "Grupp");
		mt.MenuItemAdd(1, 13, "W1", "Wok");
		mt.MenuItemAdd(1, 13, "V1", "Vas");
		mt.MenuItemAdd(0, 0, "", "Sist");
		mt.MenuItemAdd(1, 3, "B1", "<b>");
		mt.MenuItemAdd(1, 3, "A1", "\u00c5ra");
		String tree = mt.Build("treeview_k");
		// a line runs past the first group's items, the last group's get a blank
		assertTrue(tree, tree.contains("<li><img src=\"../images/user/fvertlin.gif\" alt=\"\" /><img src=\"../images/user/flastno.gif\" alt=\"\" /><a href=\"/servlet/us_pyra?wts.PAGE=h_varugl.htm&$VGRK=TRUE&$SELKEY=V1"));
		assertTrue(tree, tree.contains("<li><img src=\"../images/user/fblank.gif\" alt=\"\" /><img src=\"../images/user/flastno.gif\" alt=\"\" /><a href=\"/servlet/us_pyra?wts.PAGE=h_skyltl.htm&$SELKEY=A1"));

		mt.MenuItemsSort();
		String list = mt.BuildWordlist();
		// a text that is only a tag has an empty letter, V and W share one header, and \u00c5 sorts after them
		assertTrue(list, list.contains("<ul id=\"indexlist\"><li><a href=\"javascript:;\" onclick=\"document.location.hash='';\"><span></span></a></li><li><a href=\"javascript:;\" onclick=\"document.location.hash='V';\"><span>V</span></a></li><li><a href=\"javascript:;\" onclick=\"document.location.hash='\u00c5';\">"));
	}
}
