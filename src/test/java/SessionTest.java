/*
 * Drives the servlet through the Pyra harness and counts the packets the server receives: one
 * guest login per session, one logout when a session ends, and password logins encoded as the
 * login page sends them. It also checks the status pages shown for failures and for full sessions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.HttpCookie;

import javax.servlet.http.HttpSession;

import org.junit.Test;

// Logins, session ends and the error pages
public class SessionTest {

	// The login fields as the login page encodes them for us_pyra.decryptLogin
	static String encodeLogin(String s) {
		// Each character is shifted by the length minus the length modulo its 1-based position,
		// then written as two hex digits; for "fel" (length 3) the shifts are 3, 2 and 3, giving
		// 69 67 6f.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
			sb.append(String.format("%02x", s.charAt(i) + s.length() - s.length() % (i + 1)));
		return sb.toString();
	}

	/**
	 * Finds the client's JSESSIONID cookie and looks up its id, the value up to its first '.', in
	 * the server's session handler; returns null when there is no such cookie.
	 */
	static HttpSession session(Pyra pyra) {
		for (HttpCookie c : ((CookieManager) pyra.client.cookieHandler().get()).getCookieStore().getCookies())
			if (c.getName().equals("JSESSIONID"))
				return pyra.context.getSessionHandler().getSession(c.getValue().substring(0, c.getValue().indexOf('.')));
		return null;
	}

	@Test
	public void guestLoginAndLogoutAtSessionEnd() throws Exception {
		try (Pyra pyra = new Pyra()) {
			assertTrue(pyra.get("wts.PAGE=t_page.htm").contains("Lampa"));
			assertEquals(1, pyra.received("wts.ACTION=loginguest"));
			// A second page in the same session must not log in again, so the count stays at one;
			// ending the session from the server side then sends the logout.
			pyra.get("wts.PAGE=t_page.htm");
			assertEquals(1, pyra.received("wts.ACTION=loginguest"));
			session(pyra).invalidate();
			assertEquals(1, pyra.received("wts.ACTION=logout"));
		}
	}

	@Test
	public void noLogoutPacketAfterLogout() throws Exception {
		try (Pyra pyra = new Pyra()) {
			pyra.get("wts.PAGE=t_page.htm");
			pyra.get("wts.PAGE=t_page.htm&wts.ACTION=logout");
			// the servlet marks the logout after the page is written
			while (((BindingListener) session(pyra).getAttribute("se.unikum.listener")).iLogUt == 0) Thread.sleep(10);
			// Ending a session that has already logged out must not send a second logout packet.
			session(pyra).invalidate();
			assertEquals(1, pyra.received("wts.ACTION=logout"));
		}
	}

	@Test
	public void loginWithRightAndWrongPassword() throws Exception {
		try (Pyra pyra = new Pyra("autologinid", "off")) {
			assertTrue(pyra.get("wts.PAGE=t_page.htm").contains("showSys_STAT('0802;t_page.htm'"));
			// A wrong password gives the page with the language script and a different status from
			// the first page.
			String page = pyra.get("wts.PAGE=t_page.htm&wts.ACTION=login&login_NAME=" + encodeLogin("anna") + "&login_PASSWORD=" + encodeLogin("fel"));
			assertTrue(page, page.contains("<script src=\"../script/uj_ln_sv.js\"></script>") && page.contains("showSys_STAT('0801;t_page.htm'"));
		}
		try (Pyra pyra = new Pyra("autologinid", "off")) {
			assertTrue(pyra.get("wts.PAGE=t_page.htm&wts.ACTION=login&login_NAME=" + encodeLogin("anna") + "&login_PASSWORD=" + encodeLogin("hemligt")).contains("Lampa"));
			// The packet sent on must carry the password in plain form, decoded from the hex
			// fields.
			assertEquals(1, pyra.received("login_PASSWORD=hemligt"));
			assertTrue(pyra.get("wts.PAGE=t_page.htm").contains("Lampa"));
		}
	}

	@Test
	public void errorPages() throws Exception {
		try (Pyra pyra = new Pyra(false)) {
			assertTrue(pyra.get("wts.PAGE=t_page.htm").contains("showSys_STAT('0903;t_page.htm'"));
		}
		try (Pyra pyra = new Pyra("maxsessions", "1")) {
			pyra.get("wts.PAGE=t_page.htm");
			((CookieManager) pyra.client.cookieHandler().get()).getCookieStore().removeAll();
			assertTrue(pyra.get("wts.PAGE=t_page.htm").contains("showSys_STAT('0905;t_page.htm'"));
		}
		try (Pyra pyra = new Pyra()) {
			pyra.get("wts.PAGE=t_page.htm");
			String page = pyra.get("wts.PAGE=t_pagex.htm&wts.PAGEX=t_pagex.htm");
			assertTrue(page, page.contains("Felsida<script>showSys_STAT('810'"));
		}
	}
}
