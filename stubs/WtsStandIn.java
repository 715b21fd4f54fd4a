/*
 * WtsStandIn: a small stand-in for the transaction server (WTS) that us_pyra talks to. It is
 * not that server: it answers the packets that UniAttach and us_pyra send from a plain data
 * file, and keeps just enough state for us_pyra's communication and service tests.
 *
 *   java WtsStandIn <datafile> <port> [engine]     (engine 1, the default, or 0)
 *
 * Data file (ISO-8859-1): one record a line, tab-separated: the table, then field=value
 * columns. Table "users" holds login_NAME and login_PASSWORD, table "layouts" name and xml;
 * every other table is data for sections. Lines starting with # are comments.
 *
 * Ports: <port> gives an engine's port to a connection that sends nothing (engine 1), answers
 * "CMD:P" with "CMD:P<engine port>" on a kept connection, or takes a query itself (engine 0);
 * the engine port takes one query packet; <port>+1 is the service port.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WtsStandIn {
	static final String KEY = "CHANGEME";
	static final int KEPT = 9;

	final Path m_dataFile;
	final List<String[]> m_rows = new ArrayList<>();
	final boolean m_bEngine;
	final ServerSocket m_main, m_service, m_engine;
	final List<String> m_log = new ArrayList<>();
	final LinkedList<String> m_packets = new LinkedList<>();
	int m_iHandshakes, m_iQueries, m_iTests, m_iBusy;

	public WtsStandIn(String sDataFile, int iPort, boolean bEngine) throws IOException {
		m_dataFile = Paths.get(sDataFile);
		for (String sLine : Files.readAllLines(m_dataFile, StandardCharsets.ISO_8859_1))
			if (!sLine.trim().isEmpty() && !sLine.startsWith("#")) m_rows.add(sLine.split("\t"));
		m_bEngine = bEngine;
		m_main = new ServerSocket(iPort);
		m_service = new ServerSocket(iPort + 1);
		m_engine = bEngine ? new ServerSocket(0) : m_main;
		accept(m_main, bEngine ? this::handshake : this::query);
		accept(m_service, this::service);
		if (bEngine) accept(m_engine, this::query);
	}

	public static void main(String[] args) throws IOException {
		new WtsStandIn(args[0], Integer.parseInt(args[1]), args.length < 3 || !args[2].equals("0"));
		System.out.println("WtsStandIn on port " + args[1] + " and service port " + (Integer.parseInt(args[1]) + 1));
	}

	public void stop() throws IOException {
		m_main.close();
		m_service.close();
		m_engine.close();
	}

	// The query packets kept, oldest first
	public synchronized List<String> packets() {
		return new ArrayList<>(m_packets);
	}

	interface Handler {
		void handle(Socket s) throws IOException;
	}

	void accept(ServerSocket server, Handler handler) {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> {
						try (Socket c = s) {
							handler.handle(c);
						} catch (IOException e) {
							log("connection: " + e.getMessage());
						}
					}).start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		t.start();
	}

	synchronized void log(String sText) {
		m_log.add(new java.util.Date() + " " + sText);
	}

	static String readN(InputStream in, int n) throws IOException {
		byte[] b = in.readNBytes(n);
		return b.length < n ? null : new String(b, StandardCharsets.ISO_8859_1);
	}

	static void write(OutputStream out, String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	// type byte, 7 digits of the whole length, the body
	static void reply(OutputStream out, char cType, String sBody) throws IOException {
		String sLen = "000000" + (sBody.length() + 8);
		write(out, cType + sLen.substring(sLen.length() - 7) + (cType == 2 ? new UniCrypt().encrypt(KEY, sBody) : sBody));
	}

	void handshake(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		s.setSoTimeout(200);
		int c;
		try {
			c = in.read();
		} catch (SocketTimeoutException e) {
			synchronized (this) { m_iHandshakes++; }
			write(s.getOutputStream(), String.valueOf(m_engine.getLocalPort()));
			return;
		}
		s.setSoTimeout(0);
		// a kept connection: "CMD:P" and five blanks, each answered with the engine's port
		while (c != -1 && readN(in, 9) != null) {
			synchronized (this) { m_iHandshakes++; }
			write(s.getOutputStream(), "CMD:P" + m_engine.getLocalPort());
			c = in.read();
		}
	}

	void query(Socket s) throws IOException {
		String sHead = readN(s.getInputStream(), 8);
		if (sHead == null) return;
		char cType = sHead.charAt(0);
		String sBody = readN(s.getInputStream(), Integer.parseInt(sHead.substring(1)) - 8);
		if (sBody == null) return;
		if (cType == 4 || cType == 8) {
			synchronized (this) { m_iTests++; }
			reply(s.getOutputStream(), cType, "X".repeat(sBody.length()));
			return;
		}
		if (cType == 2) sBody = new UniCrypt().decrypt(KEY, sBody);
		synchronized (this) {
			m_iQueries++;
			m_iBusy++;
			m_packets.add(sBody);
			if (m_packets.size() > KEPT) m_packets.removeFirst();
		}
		try {
			reply(s.getOutputStream(), cType, answer(sBody));
		} finally {
			synchronized (this) { m_iBusy--; }
		}
	}

	// 2, the status, then for each section its table's records; a login that does not match
	// the users table, or a section of a table that the data lacks, fails
	String answer(String sBody) {
		Map<String, String> top = new LinkedHashMap<>();
		List<Map<String, String>> sections = new ArrayList<>();
		Map<String, String> section = null;
		for (String sLine : sBody.split("\r")) {
			int ix = sLine.indexOf('=');
			if (ix < 0) continue;
			String sName = sLine.substring(0, ix), sValue = sLine.substring(ix + 1);
			if (sName.equals("wts.SECTION")) {
				section = new LinkedHashMap<>();
				sections.add(section);
			}
			if (sName.equals("wts.SECTIONEND")) section = null;
			else (section != null ? section : top).putIfAbsent(sName, sValue);
		}

		String sAction = top.getOrDefault("wts.ACTION", "");
		String sStatus = "0";
		if (sAction.equals("login") || sAction.equals("loginoffice") || sAction.equals("loginsell")) {
			sStatus = "801";
			for (Map<String, String> user : table("users"))
				if (user.get("login_NAME").equals(top.get("login_NAME")) && user.get("login_PASSWORD").equals(top.get("login_PASSWORD")))
					sStatus = "0";
		}
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> sect : sections) {
			String sDatabase = sect.getOrDefault("wts.DATABASE", "");
			if (!sDatabase.isEmpty() && table(sDatabase).isEmpty()) sStatus = "810";   // no such table
			String sKey = sect.getOrDefault("wts.KEY", "");
			int iCount = 0;
			try {
				iCount = Integer.parseInt(sect.getOrDefault("wts.COUNT", "0"));
			} catch (NumberFormatException e) {
				// every record
			}
			List<Map<String, String>> records = new ArrayList<>();
			for (Map<String, String> record : table(sDatabase))
				// a tree menu's KEY asks for the word list, not for a record
				if ((sKey.isEmpty() || sect.getOrDefault("wts.COMMAND", "").startsWith("treeview") || record.containsValue(sKey))
						&& (iCount <= 0 || records.size() < iCount))
					records.add(record);

			sb.append("wts.SECTION=" + sect.get("wts.SECTION") + "\rwts.COUNT=" + records.size() + "\r");
			if (sect.containsKey("wts.XMLNAME") && "get".equals(sect.get("wts.LAYOUT")))
				for (Map<String, String> layout : table("layouts"))
					if (layout.get("name").equalsIgnoreCase(sect.get("wts.XMLNAME")))
						sb.append("wts.XMLNAME=" + sect.get("wts.XMLNAME") + "\rwts.LAYOUT=" + layout.get("xml") + "\r");
			for (int i = 0; i < records.size(); i++) {
				sb.append("wts.RECORD=" + (i + 1) + "\r");
				for (Map.Entry<String, String> field : records.get(i).entrySet())
					sb.append(field.getKey() + "=" + field.getValue() + "\r");
			}
			sb.append("wts.SECTIONEND=" + sect.get("wts.SECTION") + "\r");
		}
		log("query " + top.get("wts.SESSION") + " action=" + sAction + " status=" + sStatus);
		return "2\rwts.STATUS=" + sStatus + "\r" + sb;
	}

	List<Map<String, String>> table(String sTable) {
		List<Map<String, String>> records = new ArrayList<>();
		for (String[] row : m_rows)
			if (row[0].equals(sTable)) {
				Map<String, String> record = new LinkedHashMap<>();
				for (int i = 1; i < row.length; i++) {
					int ix = row[i].indexOf('=');
					if (ix > 0) record.put(row[i].substring(0, ix), row[i].substring(ix + 1));
				}
				records.add(record);
			}
		return records;
	}

	// 0 info, 1 log, 2/3 engines, 4 kept packets, 5n packet n, 7 copy of the data
	void service(Socket s) throws IOException {
		String sHead = readN(s.getInputStream(), 8);
		if (sHead == null) return;
		String sAnswer;
		synchronized (this) {
			switch (sHead.charAt(0)) {
			case '0':
				sAnswer = "WTS stand-in\nport=" + m_main.getLocalPort() + "\nengine=" + (m_bEngine ? 1 : 0)
					+ "\nhandshakes=" + m_iHandshakes + "\nqueries=" + m_iQueries + "\ntests=" + m_iTests + "\nrecords=" + m_rows.size();
				break;
			case '1':
				sAnswer = String.join("\n", m_log);
				break;
			case '2':
			case '3':
				sAnswer = "engine 1 port=" + m_engine.getLocalPort() + " state=" + (m_iBusy > 0 ? "busy" : "idle") + " queries=" + m_iQueries;
				break;
			case '4':
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < m_packets.size(); i++)
					sb.append(i + 1).append(": ").append(m_packets.get(i).length()).append(" bytes\n");
				sAnswer = sb.toString();
				break;
			case '5':
				int n = sHead.charAt(1) - '0';
				sAnswer = (n >= 1 && n <= m_packets.size()) ? m_packets.get(n - 1).replace('\r', '\n') : "no packet " + n;
				break;
			case '7':
				Path copy = Paths.get(m_dataFile + ".bak");
				Files.copy(m_dataFile, copy, StandardCopyOption.REPLACE_EXISTING);
				sAnswer = "data copied to " + copy;
				break;
			default:
				sAnswer = "unknown command " + sHead.charAt(0);
			}
		}
		reply(s.getOutputStream(), '0', sAnswer);
	}
}
