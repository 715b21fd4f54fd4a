/*
 * Forwards browser requests from the servlet container to a backend engine over a socket and
 * renders the reply as a page. doPost builds the query from request parameters with clientPacket
 * and buildPacket. It picks a primary or secondary host per session and frames the query in send
 * as a marker character, a seven-digit length and a body. It reads the framed reply back in
 * receive and hands the parsed UnikumReply to UnikumParse, which fills a page template; every
 * failure goes through ShowErrorMessage with a numeric code. Per-user state (language table, login
 * listener, host alternation flag, page version) lives in HttpSession attributes, while settings
 * read once in init sit in fields shared by all requests, some of them static. Side entry points
 * handle payment returns, payment reports, diagnostic tests and logout of a session.
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class us_pyra extends HttpServlet {

        /**
         * Primary backend port; normal requests, AutomaticLogout and the w_wtscom test connect
         * here, and the w_ss service tests use this value plus one.
         */
        private int m_Port = 1024;
        /**
         * Secondary backend port; 0 means there is no secondary host, so doPost always uses the
         * primary and w_wtscom2 and w_ssbak2 fall back to it.
         */
        private int m_Port2 = 0;
        private String m_TryHost = "0";
        /**
         * Set only when the ssl init parameter is exactly "true"; it chooses the https prefix for
         * the session HOST attribute and for language files fetched by URL, and is handed to every
         * UnikumReply and UnikumParse.
         */
        private boolean m_bSSL = false;
        private String m_Host = "Unikum";
        private String m_Host2 = "";
        /**
         * Engine mode: 0 routes every backend exchange through the class-wide lock of
         * ExecuteSingle, so requests reach the backend one at a time; any other value lets each
         * request connect on its own.
         */
        private int m_Engine = 1;
        /**
         * Size in bytes of each read in receive; the first read must bring at least the
         * eight-character header, and larger replies are assembled from further reads of this
         * size.
         */
        private int m_nBufLen = 8 * 1024;
        /**
         * Attempt count and wait handed to UniAttach for full connection attempts; the quick first
         * attempt on an alternating host passes 1 and 1 instead.
         */
        private int m_iTryCount = 10;
        private int m_iTryWait = 100;
        /**
         * Socket timeout handed to UniAttach; init fills it from sockettimeout or the default
         * below, and one request can replace it for itself with a numeric wts.TIMEOUT parameter.
         */
        private int m_iSocketTimeout;
        private int m_iSocketTimeoutDefault = 30000;
        /**
         * Upper bound on registered sessions; 0, the default, turns the limit check in doPost off.
         */
        private int m_iMaxSessions = 0;
        /**
         * Static; the value "0" makes loadLanguage fetch language files over HTTP(S) from the
         * requesting host, any other value is used as a filesystem prefix in front of the root. It
         * is also passed to UnikumParse for templates.
         */
        private static String m_sHomedir = "0";
	/**
	 * Static web root; init appends a trailing "/" so that root + "hk_l_en.usp" forms a path, and
	 * the s_initpar test strips it again for display.
	 */
	public static String m_sRoot = "";
        /**
         * 0 makes sendPacket use marker character 0 and send in clear; any other value selects
         * marker 2, which send encrypts with m_sCryptKey.
         */
        private int m_iCrypt = 1;
        /**
         * Key for UniCrypt encrypt in send and decrypt in receive; both ends must hold the same
         * value, given through the cryptkey init parameter.
         */
        private String m_sCryptKey = "CHANGEME";
        private String m_sDefaultLang;
        /**
         * The only remote address from which action=payreport is accepted as a payment report; it
         * is compared as a string with getRemoteAddr, so it must be written in the form the
         * container reports.
         */
        private String m_sDtHost;
        private int m_iLogging;
        /**
         * Letters tested with indexOf; "G" turns on the extra crawler log in send. The whole
         * string is also passed to UniLog.
         */
        private String m_sLoglevel = "X";
        private String m_sLogDir;
        private String m_sLogFileName;
        /**
         * Handed to every UniAttach as its keep-alive flag; KeepConnection "true" or "1" sets it.
         */
        private boolean m_keepAlive = false;
        /**
         * Chooses the leading digit ShowErrorMessage puts before each error code: "1" when true,
         * "0" when false.
         */
        private boolean m_bPageInError = false;

        public static String m_sTmpLayoutPath;
        public static String m_sTmpImgPath;
        public static String m_sTmpImgDir;
	public static String 	m_fileSep = System.getProperty("file.separator");
        /**
         * Static session timeout shared by all requests; 0 makes doPost copy the container's max
         * inactive interval on the first request, after which that value is applied to every
         * session.
         */
        public static int m_iSessionTimeOut;
        /**
         * Static copy of the User-Agent header of the latest request that reached doPost, read by
         * send for logging and for choosing the crawler log.
         */
        public static String m_userAgent;

	/**
	 * Static guest-login setting: null disables automatic guest login, an empty string logs in as
	 * guest without an id, and any other value is sent as $GUEST.
	 */
	public	static String m_sAutoLoginId = null;

	/**
	 * Registry of sessions that went through createSession, with their creation times; its Size
	 * feeds the session limit and the s_curses test lists it.
	 */
	public SessionRegister sessionReg;

        /**
         * Static log opened in init and closed in destroy, shared by all requests and by the
         * static ExecuteSingle.
         */
        public static UniLog uLog;
        /**
         * Version label printed by the s_initpar test.
         */
        private String m_us_pyra_version = "3.41asp10F";
        

	public String getServletInfo() {
		return "Unikum servlet";
	}

  /**
   * Copies a text file to the writer in 4096-character chunks; an IOException while reading prints
   * the stack trace and writes a notice to the client, while one from opening the file reaches the
   * caller.
   */
  private void CopyTemplateToClient(String NameTemplate, PrintWriter pw) throws IOException {
	  FileReader fr;  // Define an input character stream
	  fr = new FileReader(NameTemplate); // create input stream
	  char c[];
	  c = new char[4096];  // create char array to hold file contents
	  int read = 0; // number of characters read
	  try {
            // Read to end-of-file, 4K at a time
	    while((read = fr.read(c)) != -1) 
	      pw.write(c,0,read);
            fr.close(); // close stream
        }
        catch (IOException e) {
            // If the IOException was thrown, display stack trace
            e.printStackTrace();  // tell user what happened
            pw.println("A problem occured while recording your answers.  Please try again.");
        }
 
  }
 

	/**
	 * Reads the init parameters once, before any request is served. Numeric parameters other than
	 * sessiontimeout, cache and cachenegative go through Integer.parseInt without a guard, so a
	 * malformed value makes init throw NumberFormatException. Absent parameters keep the field
	 * initialisers or the defaults set just below.
	 */
	public void init(ServletConfig config) throws ServletException {
             	super.init(config);
			sessionReg = new SessionRegister(100);
                // Defaults
                m_iLogging = 1;
		m_sLogDir = "C:\tmp";
                m_sLogFileName = "us_pyra";
                m_TryHost = "0";

                String sParam;
                int conTime;

                // Init-params
                if ((sParam = getInitParameter("port")) != null) {
                  m_Port = Integer.parseInt(sParam);
		}
                if ((sParam = getInitParameter("port2")) != null) {
                  m_Port2 = Integer.parseInt(sParam);
		}
                if ((sParam = getInitParameter("host")) != null) {
                  m_Host = sParam;
		}
                if ((sParam = getInitParameter("host2")) != null) {
                  m_Host2 = sParam;
		}
                // Only the exact string "true" turns SSL on; "1" or "TRUE" leave it off, unlike
                // pageinerror and KeepConnection, which also accept "1".
                if (((sParam = getInitParameter("ssl")) != null) && (sParam.equals("true")))
                  m_bSSL = true;
                else
                  m_bSSL = false;
                if ((sParam = getInitParameter("engine")) != null) {
                  m_Engine = Integer.parseInt(sParam);
		}
                if ((sParam = getInitParameter("trycount")) != null) {
                  m_iTryCount = Integer.parseInt(sParam);
		}
                if ((sParam = getInitParameter("trywait")) != null) {
                  m_iTryWait = Integer.parseInt(sParam);
		}
                if ((sParam = getInitParameter("maxsessions")) != null) {
                  m_iMaxSessions = Integer.parseInt(sParam);
		}
                if ((sParam = getInitParameter("sockettimeout")) != null) {
                  m_iSocketTimeout = Integer.parseInt(sParam);
		}
                else
                  m_iSocketTimeout = m_iSocketTimeoutDefault;
                if ((sParam = getInitParameter("buffersize")) != null) {
                  m_nBufLen = Integer.parseInt(sParam);
                }
                if ((sParam = getInitParameter("crypt")) != null) {
                  m_iCrypt = Integer.parseInt(sParam);
		}
                if ((sParam = getInitParameter("cryptkey")) != null) {
                  m_sCryptKey = sParam;
		}
                if ((sParam = getInitParameter("logging")) != null) {
                  m_iLogging = Integer.parseInt(sParam);
		}
                // With logging on, logdir and logfilename are both required; a missing one prints
                // the given parameter names to standard error and makes the servlet unavailable.
                // With logging 0 the defaults set above stay in place.
                if (m_iLogging != 0) {
                  if ((m_sLogDir = getInitParameter("logdir")) == null) {
		      Enumeration initParams = getInitParameterNames();
		      System.err.println("The init parameters were: ");
		      while (initParams.hasMoreElements())
		        System.err.println(initParams.nextElement());
		      System.err.println("Should have seen one parameter name");
                      throw new UnavailableException("Not given a directory to write the log!");
		  }
                  if ((m_sLogFileName = getInitParameter("logfilename")) == null) {
		      Enumeration initParams = getInitParameterNames();
		      System.err.println("The init parameters were: ");
		      while (initParams.hasMoreElements())
		        System.err.println(initParams.nextElement());
		      System.err.println("Should have seen one parameter name");
                      throw new UnavailableException("Not given a filename for the log!");
		  }
                  if ((sParam = getInitParameter("loglevel")) != null) {
                    m_sLoglevel = sParam;
		  }
		}

                if ((sParam = getInitParameter("homedir")) != null) {
                  m_sHomedir = sParam;
		}
                if ((sParam = getInitParameter("root")) != null) {
                  // The trailing slash is added here, so a root of "shop" is stored as "shop/".
                  if (!sParam.endsWith("/")) {sParam += "/";}
                  m_sRoot = sParam;
		}
                // layoutdir and imgdir fall back to relative defaults; the imgdir default is built
                // with the platform file separator.
                if ((sParam = getInitParameter("layoutdir")) == null) sParam = "layout_tmp";
                m_sTmpLayoutPath = sParam;
                if ((sParam = getInitParameter("imgdir")) == null) sParam = "images" + m_fileSep + "tmp";
                m_sTmpImgPath = sParam;
                m_sTmpImgDir = "images" + m_fileSep + "tmp";
                if ((sParam = getInitParameter("defaultlang")) != null) m_sDefaultLang = sParam;
                else {m_sDefaultLang = "sv";}
                // pageinerror accepts "true" or "1"; anything else gives false.
                if (((sParam = getInitParameter("pageinerror")) != null) && (sParam.equals("true") || sParam.equals("1")))
                  m_bPageInError = true;
                else
                  m_bPageInError = false;
                // Without dthost the built-in address becomes the only accepted payment-report
                // sender.
                if ((sParam = getInitParameter("dthost")) != null) m_sDtHost = sParam;
                else {m_sDtHost = "203.0.113.10";}
                if (((sParam = getInitParameter("KeepConnection")) != null) && (sParam.equals("true") || sParam.equals("1")))
                  m_keepAlive = true;
                else
                  m_keepAlive = false;
                // sessiontimeout absent, "0" or not a number all give 0, which makes doPost adopt
                // the container's own timeout.
                if (((sParam = getInitParameter("sessiontimeout")) != null) && (!sParam.equals("0"))) {
                  try {
	            m_iSessionTimeOut = Integer.parseInt(sParam);
		  }
		  catch (Exception e) {
		    m_iSessionTimeOut = 0;
		  }
                }
                else
                  m_iSessionTimeOut = 0;
                // autologinid absent or "default" in any case gives "", "off" in any case gives
                // null, and any other value is kept as the guest id; buildPacket acts on each of
                // the three.
                if ((sParam = getInitParameter("autologinid")) == null)
                  m_sAutoLoginId = "";
                else if (sParam.equalsIgnoreCase("default")) 
                  m_sAutoLoginId = ""; 
                else if (sParam.equalsIgnoreCase("off"))
                  m_sAutoLoginId = null;
                else
                  m_sAutoLoginId = sParam;
                

                // The log is opened after the log settings are final and before the cache
                // parameters below, whose failures are written to it.
                uLog = new UniLog(m_sLogDir,m_sLogFileName,m_iLogging,m_sLoglevel);
                uLog.Open();
	  
                // cache and cachenegative set the JVM-wide security properties for DNS cache
                // lifetime, so they affect every lookup in the process, not only this servlet's; a
                // non-numeric value is logged and ignored.
                if (((sParam = getInitParameter("cache")) != null) && (!sParam.equals("")))
                {
                  try {
                    conTime = Integer.parseInt(sParam);
                    try {
                      Security.setProperty("networkaddress.cache.ttl" , ""+conTime);
                    }
                    catch (Exception ex)
                    {
                      uLog.Log("X", "Cannot set property networkaddress.cache.ttl=" + conTime + " " + ex.getMessage());
                    }
                  }
                  catch(Exception e)
                  {
                    uLog.Log("X", "Bad property for networkaddress.cache.ttl=" + sParam + " " + e.getMessage());
                  }
                }
                if (((sParam = getInitParameter("cachenegative")) != null) && (!sParam.equals(""))) 
                {
                  try 
                  {
                    conTime = Integer.parseInt(sParam);
                    try {
                      Security.setProperty("networkaddress.cache.negative.ttl" , ""+conTime);
                    }
                    catch (Exception ex)
                    {
                      uLog.Log("X", "Cannot set property networkaddress.cache.negative.ttl=" + conTime + " " + ex.getMessage());
                    }
                  }
                  catch(Exception e)
                  {
                    uLog.Log("X", "Bad property for networkaddress.cache.negative.ttl=" + sParam + " " + e.getMessage());
                  }
                }

	}

	/**
	 * Closes the shared log when the container takes the servlet out of service.
	 */
	public void destroy() {
          uLog.Close();
	}

  	/**
  	 * GET is handled exactly like POST, so every parameter can also arrive in the query string.
  	 */
  	public void doGet(HttpServletRequest req, HttpServletResponse res)
    		throws ServletException, IOException {
		doPost(req, res);
 	}

  	/**
  	 * Handles one request end to end: session limit and timeout, payment returns, test actions,
  	 * language choice, building and sending the query, reading the reply and rendering the page or
  	 * an error. Each early exit writes its own response or, for a rejected payment report, none.
  	 * The writer is closed at the end, and a logout request then marks the session listener.
  	 */
  	public void doPost(HttpServletRequest req, HttpServletResponse res)
    		throws ServletException, IOException {

                PrintWriter toClient;
                String page, lang;
                String par = null;
		String PyLcode = null;
		boolean bWml = false;
		boolean bValidAction;
		boolean bLogoutSession = false;

                // Compact privacy policy header; the setHeader calls further down replace it on
                // the paths that render a page.
                res.addHeader("P3P", "CP=\"IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT\"");

                // getSession(true) creates a session when none exists, so every visitor has one
                // from the first request onward.
                HttpSession session = req.getSession(true);
                // getPage yields "" when no page parameter is present, which keeps page-less
                // requests out of the session-limit check.
                page = getPage(req);

                // Kolla om användaren är inloggad när max antal sessioner är nått

                m_userAgent = req.getHeader("User-Agent");

                // Limit check: when a limit is set, the session is not marked as logged in (2), a
                // page is asked for and the registry already holds the limit, error 905 is shown.
                // With maxsessions 50 and 50 registered sessions, a new visitor asking for a page
                // is refused while a logged-in user keeps working.
                if (m_iMaxSessions > 0 && thisSession(session) != 2 && (page != null && page != "") && m_iMaxSessions <= sessionReg.Size()) // NOT LOGGED IN
                {
                      res.setContentType("text/html");
                      res.setHeader("P3P", "CP=\"CAO PSA OUR\"");  
                      toClient = res.getWriter();
                      ShowErrorMessage("905",null,toClient, session,req.getHeader("Host"),m_sRoot, "sys_stat",page,m_sHomedir,"H",m_sDefaultLang, false);
		      return;
                } else {
                  // The first request with timeout 0 stores the container's interval in the static
                  // field, so every later request takes the else branch and sets that value.
                  if (m_iSessionTimeOut == 0) {
                    m_iSessionTimeOut = session.getMaxInactiveInterval();
                  }
                  else {
                    session.setMaxInactiveInterval(m_iSessionTimeOut);
		  }
                }

		/*
		 * Special handler for dibs payments
		 */
		if (DibsHandler(req, res)) {
			// A request carrying the payment-return parameter has already been answered by the
			// redirect in the handler below, so nothing else runs for it.
			return;
		}

		// isDT marks a verified payment report: it makes the query passthru, suppresses all error
		// pages and ends with a fixed acknowledgement instead of a rendered page.
		boolean  isDT = false; // is Debitech

                UnikumData.nCounter = 0;
                setUserInfo(req, session);

                // ROOT, ID and HOST are set once per session and kept for its lifetime; HOST joins
                // the scheme chosen by the ssl setting with the request's Host header.
                if (session.getAttribute("ROOT") == null) {
                  session.setAttribute("ROOT", m_sRoot);
		}
                if (session.getAttribute("ID") == null) {
                  session.setAttribute("ID", session.getId());
		}
                if (session.getAttribute("HOST") == null) {
                  if (m_bSSL) 
                    session.setAttribute("HOST", "https://" + req.getHeader("Host"));
                  else
		    session.setAttribute("HOST", "http://" + req.getHeader("Host"));
		}

	  	// action picks side entry points: test and showerr answer the request themselves, while
	  	// payreport goes on only when it passes every check below.
	  	if(req.getParameter("action") != null ) {
			if(req.getParameter("action").equals("test")){
                                uLog.Log("D", "action=test");
				runTest(req, res, session);
				return;
			}else if(req.getParameter("action").equals("showerr")){
                                uLog.Log("D", "action=showerr");
				showErr(req, res);
				return;
			}else if(req.getParameter("action").equals("payreport")){
				/*
				 * test Debitech call
				 */
			        if (req.getParameter("$DT_NR") != null &&
				 req.getParameter("wts.ACTION").equals("cart.ORDERBET") &&
				 req.getParameter("$ORDER_ID") != null &&
				 "POST".equals(req.getMethod().toUpperCase()) &&
				 m_sDtHost.equals(req.getRemoteAddr())) {
				 	// All five checks must hold: a $DT_NR parameter, wts.ACTION equal to
				 	// cart.ORDERBET, an $ORDER_ID parameter, a POST request and a sender address
				 	// equal to m_sDtHost.
				 	isDT = true;
				}
	
				// A payreport that fails the checks is logged field by field and the method
				// returns without writing any body.
				if (!isDT) {
	                                uLog.Log("S","Debitech payment not OK");
	                                uLog.Log("S","wts.ACTION=" + req.getParameter("wts.ACTION"));
	                                uLog.Log("S","$DT_NR=" + req.getParameter("$DT_NR"));
	                                uLog.Log("S","$ORDER_ID=" + req.getParameter("$ORDER_ID"));
	                                uLog.Log("S","method=" + req.getMethod().toUpperCase());
	                                uLog.Log("S","remaddr=" + req.getRemoteAddr());
	                                return;
	                        } 
			}
		}
                res.setContentType("text/html");
                // setHeader replaces the policy value added at the start of doPost.
                res.setHeader("P3P", "CP=\"CAO PSA OUR\"");  
                toClient = res.getWriter();

                try {
                  // Get specific data from client
                  UnikumData Client = clientPacket(req, session);

		  // Add language data if applicable
		  lang = req.getParameter("wts.LANGUAGE");

                  // An explicit wts.LANGUAGE wins; otherwise the PyElineLang cookie is consulted,
                  // but only on the listed entry pages. Either way newLang is added to Client, so
                  // buildPacket sends the language code along.
                  if ((lang != null) && (!lang.equals(""))) {
                    lang = lang.toLowerCase();
		    // Only load new language if it IS different from the previous!
		    if ((session.getAttribute("LANG") == null) || (!lang.equals(session.getAttribute("LANG")))) {
                      // Any code other than "sv" loads its own table, with "undefined" replaced by
                      // the default language. LANG and the cookie change only when a table was
                      // found, so an unknown code leaves the previous choice in place.
                      if (!lang.equals("sv")) {
			if(lang.equals("undefined")){
			  lang = m_sDefaultLang;
			  uLog.Log("D", "Språket är odefinierat. Förmodligen saknas cookien. Defaultvärdet används: " + lang );
  			}
                        Hashtable hLang = loadLanguage(lang,req.getHeader("Host"),m_sHomedir,m_sRoot);
                        if (hLang != null ) {
                          session.setAttribute("hLang",hLang);
                          session.setAttribute("LANG",lang);
			  // add lang-cookie
			  Cookie prefLang = new Cookie("PyElineLang", lang);
	                  // The cookie lives one year: 365*24*60*60 = 31536000 seconds.
	                  prefLang.setMaxAge(365*24*60*60);
	                  res.addCookie(prefLang);
                        }
                      }
		      else {
			// For "sv" the table of the configured default language is loaded, yet LANG and the
			// cookie are set to "sv"; if no table loads, any earlier table is removed from the
			// session.
			lang = m_sDefaultLang;
                        Hashtable hLang = loadLanguage(lang,req.getHeader("Host"),m_sHomedir,m_sRoot);
                        if (hLang != null ) session.setAttribute("hLang",hLang);
			else 
 			  session.removeAttribute("hLang");
                        session.setAttribute("LANG","sv");
			// add sv-cookie
			Cookie prefLang = new Cookie("PyElineLang", "sv");
	                prefLang.setMaxAge(365*24*60*60);
	                res.addCookie(prefLang);
                      }
                    }
                    // newLang is set even when the requested language equals the session's current
                    // one, so the code is still sent to the backend.
                    Client.addPar("newLang", "1");
	            
                  }
                  else if (Client.find("wts.PAGE").indexOf("h_ix1") != -1 || 
			   Client.find("wts.PAGE").indexOf("h_ix3") != -1 || 
			   Client.find("wts.PAGE").indexOf("k_ix3") != -1 ||
			   Client.find("wts.PAGE").indexOf("h_nav1") != -1 ||
			   Client.find("wts.PAGE").indexOf("k_nav1") != -1 ||
			   Client.find("wts.PAGE").indexOf("h_login") != -1 ||
			   Client.find("wts.PAGE").indexOf("k_login") != -1) {
			    // Read the preferred language from the language cookie
			    Cookie[] allCookies = req.getCookies();
                            // The first PyElineLang cookie decides, and its table is loaded only
                            // when it differs from LANG. Unlike the parameter path, a non-"sv"
                            // cookie value is stored as LANG even when no table loads, and "sv"
                            // stores the default language's code rather than "sv".
                            for (int i=0;allCookies != null && i<allCookies.length;i++) {
                               if (allCookies[i].getName().equals("PyElineLang")) 
                               {
                                  lang = allCookies[i].getValue();

		                  // Only load new language if it IS different from the previous
		                  if ((session.getAttribute("LANG") == null) || (!lang.equals(session.getAttribute("LANG")))) {
                                    if ((!lang.equals("sv"))) {
                                      session.setAttribute("hLang",loadLanguage(lang,req.getHeader("Host"),m_sHomedir,m_sRoot));
                                      uLog.Log("D","Laddat nytt språk");
			     	    } else {
			     	      lang = m_sDefaultLang;
                                      Hashtable hLang = loadLanguage(lang,req.getHeader("Host"),m_sHomedir,m_sRoot);
                                      if (hLang != null ) session.setAttribute("hLang",hLang);
			              else 
 			                session.removeAttribute("hLang");
                        
			     	    }
                                    session.setAttribute("LANG",lang);
                                  }
                                  // Whenever the cookie is found, newLang is set, even if the
                                  // language did not change.
                                  Client.addPar("newLang", "1"); // tells the us_pyra-parser to translate
                                  break;
			       } 
                            }
			  }

		  // Set page-parameter (passes page version between pages)
		  if (req.getParameterValues("p") != null) {
		    // The page version p is taken from its first value and remembered in the session;
		    // later requests without p reuse it, and "" is used when neither exists.
		    par = req.getParameterValues("p")[0];
		    session.setAttribute("par",par);
		  }
                  else {
                    if (session.getAttribute("par") != null) par = (String)session.getAttribute("par");
		  }

                  // par is never null past this point, which the toUpperCase and equals calls
                  // below rely on.
                  if (par == null) par = "";

		  // WML-test
                  if (bWml=Client.find("wts.PAGE").endsWith(".wml")) res.setContentType("text/vnd.wap.wml");
                  
                  // Build packet to server and send it

                  UnikumData Query = buildPacket(req, session, (Client.find("wts.PAGE").endsWith(".usp") || isDT) , par, lang,
                                                 bWml, Client.find("use_dynacount").equals("1"), 
					         Client.find("newLang").equals("1"));

		  // Make Reply and Login-session objects
		  UnikumReply Reply = new UnikumReply(session.getId(),m_bSSL);
                  // bLoginSession decides whether receivePacket is called in login mode and
                  // whether the session is registered with createSession after the reply.
                  boolean bLoginSession = false;

		  boolean bReceiveOK = false;

                  // These seven actions work without a logged-in session and mark the exchange as
                  // a login; guest autologin from buildPacket gets here through loginguest.
                  bValidAction = (Query.find("wts.ACTION").equals("loginoffice")) || (Query.find("wts.ACTION").equals("login")) ||
                                                                    (Query.find("wts.ACTION").equals("register")) ||
                                                                    (Query.find("wts.ACTION").equals("pwrecover")) ||
                                                                    (Query.find("wts.ACTION").equals("loginguest")) ||
                                                                    (Query.find("wts.ACTION").equals("loginsell")) ||
                                                                    (Query.find("wts.ACTION").equals("updateuser"));

                  if (!bValidAction) 
		  {
                        // Any other action from a session that thisSession reports as 0 is refused
                        // with error 802, unless the query is passthru (.usp pages and payment
                        // reports).
                        if ((thisSession(session) == 0) && (!Query.find("wts.ACCESS").equals("passthru"))) {
                          uLog.Log("802-fel: " + (thisSession(session) == 0) + " " + (!Query.find("wts.ACCESS").equals("passthru")));
                          ShowErrorMessage("802",Reply,toClient, session,req.getHeader("Host"),m_sRoot, "sys_stat", Client.find("wts.PAGE"),m_sHomedir,par,lang, bWml);
      		          return;

		        }
                        else if (Query.find("wts.ACTION").equals("logout"))
                          bLogoutSession = true;
                  }
                  else {
                    bLoginSession = true; // Activate login session
   	            uLog.Log("D","Query.find(wts.ACTION): " + Query.find("wts.ACTION"));

		  }

                // iTryHost records which host the quick first attempt went to, so the retry below
                // can turn to the other one.
                int iTryHost = 0;
                UniAttach uSock = null;
                int iSocketTimeout = m_iSocketTimeout; // this request's own, when it gives wts.TIMEOUT
                // A wts.TIMEOUT that is missing or not a number keeps the configured timeout.
                try { iSocketTimeout = Integer.parseInt(Client.find("wts.TIMEOUT")); } catch (NumberFormatException e) {}
                        // With a secondary port, consecutive requests of one session alternate: an
                        // unset or "0" flag sends this request to the primary with one quick
                        // attempt and sets the flag to "1"; flag "1" sends it to the secondary and
                        // resets the flag to "0". Without a secondary port both branches use the
                        // primary with the full attempt count.
                        if (session.getAttribute("m_TryHost") == null || session.getAttribute("m_TryHost") == "0") {
    		  	uLog.Log("D","m_TryHost = " + session.getAttribute("m_TryHost") + " port 1 alltså, portnr: " + m_Port);
                                 if (m_Port2 != 0) {
                             		uSock = new UniAttach(m_Port, m_Host, m_Engine, 1, 1, iSocketTimeout, m_keepAlive); 
                                        session.setAttribute("m_TryHost","1");
                                        iTryHost = 1;
                                 }
                                else {
                             		 uSock = new UniAttach(m_Port, m_Host, m_Engine, m_iTryCount, m_iTryWait, iSocketTimeout, m_keepAlive); 
				} 
		  }
		  else {
                        if ((m_Port2 != 0) ) {
    		  	     uLog.Log("D","m_TryHost = " + session.getAttribute("m_TryHost") + " port 2 alltså, portnr: " + m_Port2);
                             uSock = new UniAttach(m_Port2, m_Host2, m_Engine, 1, 1, iSocketTimeout, m_keepAlive); 
			}
		        else
                        {  
			       uLog.Log("D","m_TryHost = " + session.getAttribute("m_TryHost") + " port 1 alltså, portnr: " + m_Port);
                               uSock = new UniAttach(m_Port, m_Host, m_Engine, m_iTryCount, m_iTryWait, iSocketTimeout, m_keepAlive); 
			}
                        session.setAttribute("m_TryHost","0");
                        iTryHost = 0;
		  }

                // In single-engine mode the whole exchange runs inside ExecuteSingle; return 9
                // means connecting failed and the error page, if any, has been written, so nothing
                // more is done here.
                if (m_Engine==0) //Single wts engine mode
                {
		  int iSingleRet = ExecuteSingle(this,uSock,req,toClient,session,Query,Reply,par,lang,bWml,isDT, Client.find("wts.PAGE"));
                  if (iSingleRet == 9)
                    return;
		  bReceiveOK = iSingleRet == 0;
		  // A payment report needs a received reply that parses with type RESULT; anything less is
		  // logged and no body is sent.
		  if (isDT && !(bReceiveOK && Reply.parsePacket() && Reply.getType() == Reply.RESULT)) {
                          uLog.Log("X", "Error receivePacket, single engine, for Debitech payment report. DT id:" + Query.find("$DT_NR"));
                          return;
		  }
		  if (isDT) {
		  	/*
		  	 * Send Debitech OK-packet
		  	 */
		  	toClient.print("<html><head></head><body><!-- VerifyEasy_response:_OK --></body></html>");
		  	toClient.close();
                          uLog.Log("D", "Debitech payment report exit. DT id:" + Query.find("$DT_NR"));
                          return;
                  }
                }
                else
                {
		    // Connect to host  and send packet
		    if (!uSock.attachToHost()) {

			if (isDT) {
                            uLog.Log("X", "Error attachToHost for Debitech payment report. DT id:" + Query.find("$DT_NR"));
			}
			else {
                          // Retry after a failed connect: when the quick attempt went to the
                          // secondary (iTryHost 0) the primary is tried with full attempts and the
                          // flag becomes "1"; when it went to the primary (iTryHost 1) the
                          // secondary gets full attempts and the flag becomes "0". Without a
                          // secondary, the primary is tried again.
                          if (iTryHost == 0) 
                          {
                            uLog.Log("D","m_TryHost = " + session.getAttribute("m_TryHost") + " port 1 alltså, andra försök portnr: " + m_Port);
                            uSock = new UniAttach(m_Port, m_Host, m_Engine, m_iTryCount, m_iTryWait, iSocketTimeout, m_keepAlive); 
                            if (m_Port2 != 0) {
                                       session.setAttribute("m_TryHost","1");

                            }
                          }
                          else if (iTryHost == 1) 
                          {
                            if ((m_Port2 != 0) ) {
                               uLog.Log("D","m_TryHost = " + session.getAttribute("m_TryHost") + " port 2 alltså, andra försök portnr: " + m_Port2);
                               uSock = new UniAttach(m_Port2, m_Host2, m_Engine, m_iTryCount, m_iTryWait, iSocketTimeout, m_keepAlive); 
                            }
                            else {
				uLog.Log("D","m_TryHost = " + session.getAttribute("m_TryHost") + " port 1 alltså, andra försök portnr: " + m_Port);
                                uSock = new UniAttach(m_Port, m_Host, m_Engine, m_iTryCount, m_iTryWait, iSocketTimeout, m_keepAlive); 
                            }                                 
                            session.setAttribute("m_TryHost","0");
                          }  
                          // A second failed connect ends the request with error 903.
                          if (!uSock.attachToHost()) 
			  {
                             ShowErrorMessage("903",Reply,toClient, session,req.getHeader("Host"),m_sRoot, "sys_stat",Client.find("wts.PAGE"),m_sHomedir,par,lang, bWml);
      		             return;
                          }
			}
		    }

                    // **** Sending Packet ****
                    
                    if (!sendPacket(uSock.m_Socket, uSock.m_OutStream, Query, UnikumData.QUERY, Client.find("wts.PAGE")))
		    {
			// A failed send closes the connection; payment reports are only logged, other requests
			// get error 903.
			uSock.disconnectHost();
			if (isDT) {
                            uLog.Log("X", "Error sendPacket for Debitech payment report. DT id:" + Query.find("$DT_NR"));
                            return;
			}
                        ShowErrorMessage("903",Reply,toClient, session,req.getHeader("Host"),m_sRoot, "sys_stat",Client.find("wts.PAGE"),m_sHomedir,par,lang, bWml);
                        return;
                    }

                    // **** Receive output packet from UnikumIL and parse it ****
		    
                    bReceiveOK = receivePacket(uSock.m_InStream, Reply, bLoginSession, session, Client.find("wts.PAGE"));
                    
		    // receivePacket returns false only when reading threw; a reply marked as ERROR still
		    // counts as received and is judged by parsePacket below.
		    if (!bReceiveOK) {
			uSock.disconnectHost();
		    	if (isDT) {
                            uLog.Log("X", "Error receivePacket for Debitech payment report. DT id:" + Query.find("$DT_NR"));
                            return;
			}
			
	                ShowErrorMessage("903",Reply,toClient, session,req.getHeader("Host"),m_sRoot, "sys_stat",Client.find("wts.PAGE"),m_sHomedir,par,lang, bWml);
                        return;
	            }
		    // The connection is closed as soon as the reply is read; parsing works on the text
		    // already held in Reply.
		    uSock.disconnectHost();
		    if (isDT && !(Reply.parsePacket() && Reply.getType() == Reply.RESULT)) {
                          uLog.Log("X", "Error receivePacket for Debitech payment report. DT id:" + Query.find("$DT_NR"));
                          return;
		    }
		    if (isDT) {
		    	/*
		  	 * Send Debitech OK-packet
		  	 */
			toClient.print("<html><head></head><body><!-- VerifyEasy_response:_OK --></body></html>");
		  	toClient.close();
                          uLog.Log("D", "Debitech payment report exit. DT id:" + Query.find("$DT_NR"));
		  	return;
		    }
		}

		  // parsePacket turns the raw reply into fields; a reply that does not parse shows error
		  // 909 at the end of this block.
		  bReceiveOK = Reply.parsePacket();

		  if (bReceiveOK) {

                      // TIMEOUT and ERROR reply types map to errors 902 and 901; every other type
                      // is a normal reply judged by wts.STATUS.
                      switch (Reply.getType()){

                        case UnikumData.TIMEOUT:
                              ShowErrorMessage("902",Reply,toClient, session,req.getHeader("Host"),m_sRoot, "sys_stat",Client.find("wts.PAGE"),m_sHomedir,par,lang, bWml);
              			      return;
                        case UnikumData.ERROR:
                              ShowErrorMessage("901",Reply,toClient, session,req.getHeader("Host"),m_sRoot, "sys_stat",Client.find("wts.PAGE"),m_sHomedir,par,lang, bWml);
              			      return;
                        default:
                              // Any wts.STATUS other than "0" counts as failure, and that status
                              // then becomes the error code shown.
                              boolean bFail = !Reply.find("wts.STATUS").equals("0"); // Failed when wts.STATUS != 0


                              if (!bFail) { // if the reply is OK
                                if (session.getAttribute("LANG") == null) { // if we havn't set the (new) language yet
				  // On the first successful reply of a session without LANG, page version "O"
				  // fixes "sv"; otherwise the code comes from the reply's lang section, falling
				  // back to the default language when absent or empty. A non-"sv" code loads its
				  // table, while "sv" loads the default language's table.
				  if(par.toUpperCase().equals("O")){
				      PyLcode = "sv";
				  } else {
                                    try {
			  	      // Get the PyLcode-variable from the reply sent from WTS.
					PyLcode = Reply.findRecordInSection("lang","$22448",0);
                 	            } catch(Exception e) {
				    }

                                    if(PyLcode == null || PyLcode.equals("")){
				      PyLcode = m_sDefaultLang;
				    }
					
				    if (!PyLcode.toLowerCase().equals("sv")) {
                                      session.setAttribute("hLang",loadLanguage(PyLcode.toLowerCase(),req.getHeader("Host"),m_sHomedir,m_sRoot));
				    } else {
			     	      lang = m_sDefaultLang;
                                      Hashtable hLang = loadLanguage(lang,req.getHeader("Host"),m_sHomedir,m_sRoot);
                                      if (hLang != null ) session.setAttribute("hLang",hLang);
			              else 
 			                session.removeAttribute("hLang");				    
				    }
				  }
                                  // LANG is stored in lower case, matching the lowered
                                  // wts.LANGUAGE that the comparisons above test against.
                                  session.setAttribute("LANG",PyLcode.toLowerCase());
				}
			      }

                              // Login exchanges register the session with mode 2 whatever the
                              // status; a failed login then shows its status code as the error
                              // page.
                              if (bLoginSession) {
                                if(bFail) {
       		                  createSession(session,2);
                                  ShowErrorMessage(Reply.find("wts.STATUS"),Reply,toClient, session,req.getHeader("Host"),m_sRoot, "sys_stat",Client.find("wts.PAGE"),m_sHomedir,par,lang, bWml);
                                  break;
                                } else {
                                  createSession(session,2);
                                }
                              }

                              // On success the requested page is rendered from the reply with "0"
                              // as its error field; a template that cannot be parsed gives error
                              // 904.
                              if(!bFail) {

			        // Parse the file
			        UnikumParse uParse = new UnikumParse(bWml, lang, par,m_bSSL);
                                if (!uParse.ParseHtmlFile(Reply, toClient, session, req.getHeader("Host"),m_sRoot, Client.find("wts.PAGE"), m_sHomedir, "0", Client.find("use_dynacount").equals("1"))) {
                                  ShowErrorMessage("904",Reply,toClient, session,req.getHeader("Host"),m_sRoot, "sys_stat",Client.find("wts.PAGE"),m_sHomedir,par,lang, bWml);
                                }
                              break;
                              } else { // failed - show the error, or wts.PAGEX with the status
			        // Parse the file
  			        UnikumParse uParse = new UnikumParse(bWml, lang, par,m_bSSL);
                                // On failure without wts.PAGEX the status code is shown as an
                                // error; with wts.PAGEX that page is rendered instead, with the
                                // status passed in as its error field.
                                if (Client.find("wts.PAGEX").equals("")) {
	                          ShowErrorMessage(Reply.find("wts.STATUS"),Reply,toClient, session,req.getHeader("Host"),m_sRoot, "sys_stat",Client.find("wts.PAGE"),m_sHomedir,par,lang, bWml);
                                } else {
  			          if (!uParse.ParseHtmlFile(Reply, toClient, session, req.getHeader("Host"),m_sRoot, Client.find("wts.PAGEX"), m_sHomedir, Reply.find("wts.STATUS"), false)) {
                                    ShowErrorMessage("904",Reply,toClient, session,req.getHeader("Host"),m_sRoot, "sys_stat",Client.find("wts.PAGE"),m_sHomedir,par,lang, bWml);
		                  }
			        }

			        break;

			      }

		}
		  }
		  else {
	                  // The reply did not parse, so error 909 is shown.
	                  ShowErrorMessage("909",Reply,toClient, session,req.getHeader("Host"),m_sRoot, "sys_stat",Client.find("wts.PAGE"),m_sHomedir,par,lang, bWml);
		  }
                } catch (Exception e) {
                  // Any exception during the exchange ends with error 909 rendered from an empty
                  // reply with no page, version or language, and is logged together with the
                  // requested page.
                  ShowErrorMessage("909",new UnikumReply(m_bSSL),toClient, session,req.getHeader("Host"),m_sRoot, "sys_stat","",m_sHomedir,"",null, false);
                  uLog.Log("X","Annat fel..: " + e.getMessage() + " " + page);
                } 

                // Close session to client
                toClient.close();

                // After the response is closed, a logout request sets iLogUt to 1 on the session's
                // listener.
                if (bLogoutSession) { // logging off
                    BindingListener bind = (BindingListener)session.getAttribute("se.unikum.listener");                 
                    bind.iLogUt = 1; 
                }
	}

	/*
	 * DibsHandler:
	 *
	 * Handles returns from dibs payments. If the payment is 
	 * approved the user is redirected to h_kvitto.htm. If the payment
	 * is denied the user is redirected back to h_order.htm.
	 *
	 * @return True if we have handled reply from dibs, otherwise false.
	 */
	protected boolean DibsHandler(HttpServletRequest req, HttpServletResponse res) {

		// Returns false at once when the payment-return parameter is absent, so ordinary requests
		// pass through untouched. Redirect URLs start with the current request URL, so the
		// follow-up request comes back to this servlet and runs the normal path.
		String sUrl;

		String sDibsReply = req.getParameter("dibs_reply");

		if (sDibsReply == null ) {
			return false;
		}
		
		uLog.Log("S","dibs_reply-check");

		/*
		 * Check ACK code.
		 */
		if (sDibsReply.equals("A")) {
			/*
			 * Payment OK, redirect to h_kvitto.htm with an order-action.
			 */
			uLog.Log("S","dibs_reply Ack");
				
			try {
				
				// The verify id is sent twice, as $DT_NR and $echoDT_NR; the presence of $DT_NR
				// makes buildPacket add the order date and time.
				sUrl = "?wts.PAGE=h_kvitto.htm&wts.ACTION=cart.ORDER&sess.BONUS=0&$DT_NR=";
				
				res.sendRedirect(req.getRequestURL().toString() +
					sUrl + 
					req.getParameter("dibs_verifyId") +
					"&$echoDT_NR=" +
					req.getParameter("dibs_verifyId") 
					);
				return true;
			}
			catch (Exception e) {
				uLog.Log("X","dibs_reply Ack");

				uLog.Log("X",e.getMessage());
				return false;
			}
		}
		else if (sDibsReply.equals("D")) {
			/*
			 * Payment not OK, redirect back to the order page with the echoed values
			 */
		        uLog.Log("S","dibs_reply Denied");
				
			String sEchoPayType = req.getParameter("input_$echoPaytype");
			String sEchoPayMethod = req.getParameter("input_$echoPaymethod");
			String sEchoLev = req.getParameter("input_$echoLev");
			String sEchoBet = req.getParameter("input_$echoBet");
			String sEchoExp = req.getParameter("input_$echoExp");
			String sEchoFrakt = req.getParameter("input_$echoFrakt");
			String sEchoBonus = req.getParameter("input_$echoBONUSCHB");

			try {
				// Each echoed input_$ value is put back under the name the order page reads;
				// values are appended as received, and a missing one appears as the text null
				// because string concatenation renders null that way.
				res.sendRedirect(req.getRequestURL().toString() + 
					"?wts.PAGE=h_order.htm" + "&p=H " + "&" +
					"$echoPaytype=" + sEchoPayType +
					"&$echoPaymethod=" + sEchoPayMethod +
					"&$12373=" + sEchoLev +
					"&$12370=" + sEchoBet +
					"&$SERVICEFEE=" + sEchoExp +
					"&$FREIGHTFEE=" + sEchoFrakt +
					"&wts.ACTION=cart.MODIFYINFO" +
					"&$BONUSCHB=" + sEchoBonus +
					"&$echoBONUSCHB=" + sEchoBonus  
				);
				return true;
			}
			catch (Exception e) {
				uLog.Log("S","dibs_reply Denied");

				uLog.Log("X", e.getMessage());
				return false;
			}
		}
		
		// Any code other than A or D is logged, and the request then carries on through normal
		// processing.
		uLog.Log("S","dibs_reply unknown code. Code:" + sDibsReply);
		return false;
	}

	/*
         * Utför anrop till WTS då us_pyra körs i singlemode.
	 */
	
	static synchronized int ExecuteSingle(us_pyra us, UniAttach uSock,HttpServletRequest req,PrintWriter toClient, 
                                      HttpSession session,
			              UnikumData Query,
				      UnikumReply Reply,
				      String par,String lang, 
				      boolean bWml,
				      boolean isDT,
                                      String sWTSpage) {

		// static synchronized locks on the class, so in single-engine mode every backend exchange
		// from any request and from AutomaticLogout runs one after another. It returns 9 when
		// connecting failed, 0 when a reply was received and 1 when sending or receiving failed,
		// and it closes the connection before returning 0 or 1.
		boolean bReceiveOK = false;
		
		if (!uSock.attachToHost()) {
		    if (isDT) {
			uLog.Log("X", "Error attachToHost, single engine, for Debitech payment report. DT id:" + Query.find("$DT_NR"));
		    }
		    else if (toClient != null && !isDT) {
                        us.ShowErrorMessage("903",Reply,toClient, session,req.getHeader("Host"),m_sRoot, "sys_stat",sWTSpage,m_sHomedir,par,lang, bWml);
    		    }
		    return 9;
                }

                // **** Sending Packet ****
                    
                 if (us.sendPacket(uSock.m_Socket, uSock.m_OutStream, Query, UnikumData.QUERY, sWTSpage))
		 {
                    // **** Receive output packet from UnikumIL and parse it ****
                    bReceiveOK = us.receivePacket(uSock.m_InStream, Reply, false, null, sWTSpage);
		 }
		 else {
			if (isDT) {
			    uLog.Log("X", "Error sendPacket, single engine, for Debitech payment report. DT id:" + Query.find("$DT_NR"));
			}
			else if (toClient != null) {
                            us.ShowErrorMessage("903",Reply,toClient, session,req.getHeader("Host"),m_sRoot, "sys_stat",sWTSpage,m_sHomedir,par,lang, bWml);
			}
		}

		 uSock.disconnectHost();
		 return bReceiveOK ? 0 : 1;
	}
	
	/*
	 * ShowErrorMessage:
	 *
	 * Handle for when there is a FATAL error while retrieving or serving a page
	 *
	 * @param	error 		Error code to show to client.
	 * @param	Reply		Reply to parse.
	 * @param	toClient	Pipe for writing to client.
	 * @param	session		Unikum session. (needed for parser)
	 * @param	sURL		Host of the request.
	 * @param	sHomedir	Directory of error pages (instead of sURL root)
	 * @param	par		Page version.
	 * @param	lang		Language of page (and error message to show to client)
         * @param       bWml            Is WML browser?
	 */
	protected void ShowErrorMessage(String error, UnikumReply Reply, PrintWriter toClient, HttpSession session,
					  String sURL, String sRoot, String sHtmlTemplate, String sOrigfile, String sHomedir, String par, String lang, boolean bWml) {
		// The error string handed to the parser is the page-in-error digit, the code, ";" and the
		// original page: with pageinerror off, code 903 on h_order.htm gives "0903;h_order.htm".
		// The sys_stat template renders it, and exceptions are logged and printed instead of
		// reaching the caller.
		try {

		  if(m_bPageInError){
		    error = "1" + error + ";" + sOrigfile;
		  } else {
  		    error = "0" + error + ";" + sOrigfile;
		  }

			UnikumParse uParse = new UnikumParse(bWml, lang, par, m_bSSL);

			uParse.ParseHtmlFile(Reply, toClient, session, sURL,sRoot, "sys_stat",sHomedir, error, false);
			// The writer is closed here, so nothing can follow an error page; doPost returns right
			// after each call.
			toClient.close();

                }
                catch (Exception e) {
			uLog.Log("X","Exception i us_pyra.ShowErrorMessage(): " + e.getMessage());
                	System.out.println(e.getMessage());
                }

	}

	/**
	 * Echoes the page parameter HTML-escaped: & is replaced first so the entities made by the
	 * later replacements are not escaped again, turning "<b>" into "&lt;b&gt;". A missing page
	 * parameter throws and is only logged, leaving an empty response.
	 */
	protected void showErr(HttpServletRequest req, HttpServletResponse res) {
		try{
			res.setContentType("text/html");
			PrintWriter out = res.getWriter();

			String html = req.getParameter("page").replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");

			out.print(html);
			out.flush();
			out.close();

		}catch (Exception e){
			uLog.Log("error in showErr()");
			uLog.Log("X",e.getMessage());
		}
	}

        /**
         * Shows a template through UnikumParse with a fresh reply whose wts.STATUS is "0". WML
         * requests get ".wml" appended to the file name and no fallback; for HTML a failed show
         * writes a minimal page naming the file.
         */
        protected void ShowHtmlFile(PrintWriter toClient, HttpSession session,HttpServletRequest req, String FileName,String par,String lang, boolean bWml) {
           // Load and show an html-file
           UnikumParse uParse = new UnikumParse(bWml, lang, par,m_bSSL);
   	   UnikumReply ErrReply = new UnikumReply(m_bSSL);
	   ErrReply.addPar("wts.STATUS","0");
	   if (bWml) {
	       uParse.ShowHtmlFile(ErrReply, toClient, session, req.getHeader("Host"),m_sRoot, FileName + ".wml", m_sHomedir);
	   } else {
	        if (!uParse.ShowHtmlFile(ErrReply, toClient, session, req.getHeader("Host"),m_sRoot, FileName, m_sHomedir)) {
                   toClient.println("<html>");
        	   toClient.println("Could not show HTML-file " + FileName);
        	   toClient.println("</html>");
        	}
	   }
        }

        /**
         * Registers the session id with the current time and attaches a BindingListener built with
         * this servlet and iMode, at most once per session; a second call registers the id again
         * but keeps the first listener. Registry errors are logged and do not stop the listener
         * from being attached.
         */
        protected void createSession(HttpSession session, int iMode) {
                Date now = new Date();
   		try {
	        sessionReg.addSession(session.getId(), now);
 		} catch (Exception e) {
		  uLog.Log("X","error adding session to sessreg: " + e.getMessage());
		}
		if (session.getAttribute("se.unikum.listener") == null) {
            BindingListener bind = new BindingListener(this, iMode, 0);
            session.setAttribute("se.unikum.listener", bind);
		}
	}

	/**
	 * Reads iLogIn from the session's listener, and any failure, such as no listener, counts as 0.
	 * doPost treats 0 as not logged in for error 802 and 2 as logged in for the session limit.
	 */
	protected int thisSession(HttpSession session) {
	        int iVal;
		try {
			BindingListener bind = (BindingListener)session.getAttribute("se.unikum.listener");
		    
                        iVal = bind.iLogIn;
 			
		}
		catch (Exception e) {
	   	    iVal = 0;
		}		
		return iVal;
	}
        // Login authentication - with UniCrypt class
        protected boolean LoginCheck(String sName, String sPass)     
        {
	        // The name and password check is left entirely to UniCrypt.passwordOK.
	        UniCrypt u = new UniCrypt();
                return u.passwordOK(sName,sPass);
        }
        
        // Get requested page from client packet
        protected String getPage(HttpServletRequest req) {
    		// Returns the first value of the first page parameter the container enumerates
    		// (wts.PAGE, wts.PAGE(...) or wts.PAGEX), or "" when none is present; doPost uses it
    		// only for the session limit and the exception log.
    		Enumeration nameandvalues = req.getParameterNames();
                while (nameandvalues.hasMoreElements()) {
              		String name = (String) nameandvalues.nextElement();
                        if ((name.startsWith("wts.PAGE(") || name.equals("wts.PAGE") || name.equals("wts.PAGEX"))) {
                          String value = req.getParameterValues(name)[0];
                          if (value == null) value = "";
			  return value;
			}
		}
		return "";
	}

        // Build packet for client-info, only page info and session-specifik variables are collected
        protected UnikumData clientPacket(HttpServletRequest req, HttpSession session) {

                // Collects only the values doPost itself needs, from the first value of each
                // parameter; everything bound for the backend is gathered by buildPacket.
                UnikumData ClientPacket = new UnikumData();
                ClientPacket.setInit(0);

            // Assign values
    		Enumeration nameandvalues = req.getParameterNames();

                while (nameandvalues.hasMoreElements()) {
              		String name = (String) nameandvalues.nextElement();
              		String value = req.getParameterValues(name)[0];

        		// Check for session-specifik variables
                        if (name.toLowerCase().startsWith("sess.")) {
                           // sess. parameters become session attributes named by the upper-cased
                           // text after the first dot, so sess.bonus=0 sets attribute BONUS to
                           // "0"; the prefix test ignores case.
                           String sessionVar = name.substring(name.indexOf(".")+1).toUpperCase();
                           // Set sessionvariable
                           session.setAttribute(sessionVar,value);
                        } else if (name.startsWith("wts.TIMEOUT")) {
                          // Any parameter whose name starts with wts.TIMEOUT is stored under the
                          // plain name wts.TIMEOUT.
                          ClientPacket.addPar("wts.TIMEOUT", value);
                        } // Check for page-variables
			else if ((name.startsWith("wts.PAGE(") || name.equals("wts.PAGE") || name.equals("wts.PAGEX"))) {
        			// wts.PAGE(x) is stored without its parenthesised suffix, so wts.PAGE(2)=a.htm
        			// is read back as wts.PAGE.
        			if (name.indexOf("(") >= 0) {
              				ClientPacket.addPar(name.substring(0,name.indexOf("(")), value);
                        	}
				else
                                	ClientPacket.addPar(name, value);
                        } else if (name.equals("use_dynacount")) {
                            // use_dynacount is recorded only when it equals "1", so absence and
                            // any other value look the same to doPost.
                            if (value.equals("1")) {
                        	ClientPacket.addPar(name, value);
			    }
                      }          	      
                }
                
                return ClientPacket;
	}

        public void AutomaticLogout(HttpSession session) {
				UnikumReply Reply;
			
                                // Sends a logout for the session outside any request: always the
                                // primary host with the full attempt count and configured timeout,
                                // and the single-engine lock when engine mode is 0.
                                UnikumData Query = buildLogoutPacket(session);
                                Reply = new UnikumReply(m_bSSL);
		   
		                UniAttach uSock = new UniAttach(m_Port, m_Host, m_Engine, m_iTryCount, m_iTryWait, m_iSocketTimeout, m_keepAlive);

                // A failed connect in either mode returns at once, skipping closeDown below.
                if (m_Engine==0) //Single wts engine mode
                {
		  int iSingleRet = ExecuteSingle(this,uSock,null,null,null,Query,Reply,"",m_sDefaultLang,false,false,"");
                  if (iSingleRet == 9)
                    return;
                }
                else
                {
                                if (!uSock.attachToHost()) {
				    return;
				}
	                    // **** Sending Packet ****
		  
                                if (sendPacket(uSock.m_Socket, uSock.m_OutStream, Query, UnikumData.QUERY, "automaticLogout"))
				{
		                    // **** Receive output packet from UnikumIL and parse it ****
                                    receivePacket(uSock.m_InStream, Reply, false, null, "automaticLogout");
		    		}

		 		uSock.disconnectHost();
		}
		           // The reply is parsed but its result is not inspected; closeDown then releases
		           // the connection object.
		           Reply.parsePacket();
                           uLog.Log("D","closeDown UniAttach nedan");
                           uSock.closeDown();
                           uSock = null;
	}

        // Build packet when user logs out 
        protected UnikumData buildLogoutPacket(HttpSession session) {

            // Make a UnikumData object
            Date CurrentDate = new Date();

            // Date and time formats
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // SS is milliseconds in SimpleDateFormat, padded to at least two digits: 7 ms prints
            // as 07 and 123 ms as 123.
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss:SS");

            // Add default values to packet
            UnikumData UnikumPacket = new UnikumData();
            UnikumPacket.setInit(0);
            // Only session, date, time and the logout action are sent; wts.END closes the list as
            // it does in buildPacket.
            UnikumPacket.addPar("wts.SESSION", session.getId());
            UnikumPacket.addPar("wts.DATE", dateFormat.format(CurrentDate));
            UnikumPacket.addPar("wts.TIME", timeFormat.format(CurrentDate));
            UnikumPacket.addPar("wts.ACTION", "logout");
            UnikumPacket.addPar("wts.END","");
                
            return UnikumPacket;
	}

	   /**
	    * Builds the query in three passes: fixed header fields, then every parameter with its
	    * special cases and multivalue pairing, then a scan of each requested template that lets
	    * UnikumParse add fields to the packet. Guest autologin and the closing wts.END come last.
	    * Each pass catches and logs its own exceptions, so a failing pass leaves whatever it had
	    * added so far.
	    */
	   protected UnikumData buildPacket(HttpServletRequest req, HttpSession session, boolean bPassThru, String par, String lang, boolean bWml, boolean bUseDynacount, boolean newLang) {

            // Make a UnikumData object
    			Date CurrentDate = new Date();

                        // Date and time formats
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss:SS");

                        // Add default values to packet

			UnikumData UnikumPacket = new UnikumData();
			// multivalue lists the base names that repeat per row, and multiValueRow[0] names the
			// one whose values key the rows. The arrays below hold 100 row entries and 100 other
			// entries; one more raises an exception that ends this pass.
			String[] multivalue = req.getParameterValues("multivalue");
			String[] multiValueRow = req.getParameterValues("multiValueRow");
			MultiValue row [] = new MultiValue[100];
			MultiValue multi [] = new MultiValue[100];
			int rowIndex = 0;
			int multiIndex = 0;
   
   
                        UnikumPacket.setInit(0);
                        UnikumPacket.addPar("wts.SESSION", session.getId());
                        UnikumPacket.addPar("wts.DATE", dateFormat.format(CurrentDate));
                        UnikumPacket.addPar("wts.TIME", timeFormat.format(CurrentDate));
                        // passthru is set for .usp pages and payment reports; doPost then skips
                        // the login requirement, and the autologin step below is skipped.
                        if (bPassThru) UnikumPacket.addPar("wts.ACCESS","passthru");
			String lng;
			if(newLang){
    			    lng = (lang == null) ? "" : lang;
			    // On a language change the code is sent under $13065, as "" when lang is null.
			    UnikumPacket.addPar("$13065",lng);
			}

                        // Assign values
                        try {
			    	String name2;
    	                Enumeration nameandvalues = req.getParameterNames();
        	        while (nameandvalues.hasMoreElements()) {
                	        	String name = (String) nameandvalues.nextElement();
                        	        String value = req.getParameterValues(name)[0];
                                
                        	        // $21 values get their line breaks turned into <BR> before
                        	        // being added below.
                        	        if(name.equals("$21")){// check if it is a question
					  value = encodeLineBreaks(value);
                       			}
                                        else if (name.toLowerCase().startsWith("dynacount")) {
                                        // dynacount_<section>=n stores n and the text after the
                                        // first underscore in the session, so dynacount_news=5
                                        // stores "5" and "news"; the value off clears both, and an
                                        // empty value leaves them alone. The parameter itself is
                                        // still added to the packet below.
                                        if (value != null && !value.equals("")) { 
				  	  if (value.equals("off")) {
					     session.removeAttribute("dyncnt_count");
					     session.removeAttribute("dyncnt_sect");
			          }
				  	  else {
                                            try {
  					      String s_dynacount_sect = name.substring(name.indexOf("_")+1);
					      session.setAttribute("dyncnt_count", value);
					      session.setAttribute("dyncnt_sect", s_dynacount_sect);
					    }
				            catch (Exception ex) {
				              session.removeAttribute("dyncnt_count");
				              session.removeAttribute("dyncnt_sect");
				            }
                                          }
			      }
                         }
			 else if ((name.equals("login_NAME") || name.equals("login_PASSWORD"))) {
                	  // Login name and password arrive encoded from HTML clients and are decoded
                	  // before going into the packet; WML requests pass them unchanged.
                	  if (!bWml) value = decryptLogin(value);
			}
			else if(name.equals("$DT_NR")) {
			    // A payment id adds $ORDER_DATE as yyyyMMdd with its first two digits dropped and
			    // $ORDER_TIME as HH.mm.ss, both from the same timestamp as wts.DATE.
			    SimpleDateFormat dateF = new SimpleDateFormat("yyyyMMdd");
                            SimpleDateFormat timeF = new SimpleDateFormat("HH.mm.ss");
			    UnikumPacket.addParNoDupl("$ORDER_DATE", dateF.format(CurrentDate).substring(2));
                            UnikumPacket.addParNoDupl("$ORDER_TIME", timeF.format(CurrentDate));
			}

                        // Page parameters are skipped because the scan below handles them; names
                        // with parentheses go through the multivalue check, and all others are
                        // added once.
                        if ((name.startsWith("wts.PAGE(") || name.equals("wts.PAGE") || name.equals("wts.PAGEX"))) {}
        			else if (name.indexOf("(") >= 0) {
					if(multivalue != null) {
						for(int i=0; i<multivalue.length; i++) {
							// Om namnet är lika med ett multivalue-namn, ta det som ett multivalue.
							// Ej lika, annat namn.
							
							if (multivalue[i].equals (name.substring(0,name.indexOf("(")))) {
								// For a name listed in multivalue and a non-empty multiValueRow,
								// the number in parentheses is the row index. With multivalue ROW
								// and QTY and multiValueRow ROW, ROW(1)=A7 and QTY(1)=3 give
								// QTY(A7)=3 in the pairing loop. Each listed name that differs
								// also adds the value under the bare base name.
								if(multiValueRow != null && ! multiValueRow[0].equals("")) {
									name2 = name.substring(0,name.indexOf("("));
									
									// The text between the parentheses must be a number; anything
									// else throws and ends this pass.
									int index = Integer.parseInt(name.substring(name.indexOf("(") + 1, name.indexOf(")")));
									
									if (name2.equals (multiValueRow[0])) {
										row[rowIndex] = new MultiValue();
										row[rowIndex].addNew(index, name2, value);
										rowIndex++;
									}
									else {
										multi[multiIndex] = new MultiValue();
										multi[multiIndex].addNew(index, name2, value);
										multiIndex++;
									}
								}
								else
									UnikumPacket.addPar(name, value);
							}	
							else
								UnikumPacket.addParNoDupl(name.substring(0,name.indexOf("(")), value);	 
						}
					}
					else 
						UnikumPacket.addParNoDupl(name.substring(0,name.indexOf("(")), value);	 
				}
				else  {
					UnikumPacket.addParNoDupl(name, value);
				}
			}

				// Pair multivalues with the row values that have the same index
				for (int i=0;i<rowIndex;i++) {
					// Each row entry is paired with every other entry of the same index, and the
					// row's value takes the place of the index in the name.
					for(int j=0;j<multiIndex;j++) {
						if( row[i].index == multi[j].index)
							UnikumPacket.addPar(multi[j].name + "(" + row[i].value + ")", multi[j].value);
					}
				}
			}
			catch (Exception e) {
			   uLog.Log("X","ERROR 2:" + e.getMessage());
			}

                        try{                    
                          Enumeration nameandvalues = req.getParameterNames();
                          while (nameandvalues.hasMoreElements()) {
                		String name = (String) nameandvalues.nextElement();
                		String value = req.getParameterValues(name)[0];
                          
                                // Only parse us_pyra-pages
                                if (name.startsWith("wts.PAGE(") || name.equals("wts.PAGE"))
				{
                                        // Only wts.PAGE and wts.PAGE(...) are scanned, not
                                        // wts.PAGEX; ScanHtmlFile gets the packet itself and the
                                        // dynacount flag.
                                        UnikumParse uScan = new UnikumParse(bWml, lang, par, m_bSSL);
					uScan.ScanHtmlFile(UnikumPacket, req.getHeader("Host"),m_sRoot, value, m_sHomedir, session, bUseDynacount);

					// Page names whose characters 3 to 6 read "btre", for example hk_btre.htm,
					// also send the VA parameter as wts.KEY.
					if (value.length() > 7 && value.substring(3,7).equals("btre")) {
						UnikumPacket.setParNoDupl("wts.KEY", req.getParameter("VA"));
					}				
                                }
		   	} // end while
                       }
                       catch (Exception e) {
                          uLog.Log("X","ERROR 3:" + e.getMessage());
                       }
                        
                        // Guest autologin: for a request that is not passthru, from a session
                        // without login, and with autologinid not "off", the action becomes
                        // loginguest and a non-empty id is sent as $GUEST; doPost then handles the
                        // request as a login.
                        if (!UnikumPacket.find("wts.ACCESS").equals("passthru") && thisSession(session) == 0 && m_sAutoLoginId != null) {
                            UnikumPacket.addParNoDupl("wts.ACTION","loginguest");
			    if (m_sAutoLoginId.length() > 0) {
                                UnikumPacket.addParNoDupl("$GUEST",m_sAutoLoginId);
			    }
                            uLog.Log("D","Query.find(wts.ACTION): " + UnikumPacket.find("wts.ACTION") + " ** AUTOLOGIN as guest=" + m_sAutoLoginId + " **");
                        }

                        

                        // wts.END is added last, after the page scan, so it ends the parameter
                        // list.
                        UnikumPacket.addPar("wts.END","");

                        return UnikumPacket;
	}

        // Builds, sends a packet to WTS - used from us_pyra
        protected boolean sendPacket(Socket sSocket, DataOutputStream OutStream, UnikumData UnikumPacket, int type, String page) {
		String outgoing = null;
		
                if (sSocket != null ) {
			outgoing = UnikumPacket.buildPacket(type); // ** Build Packet **
			uLog.Log("S", "sendPacket, ska skicka data till wtse portnr: " + sSocket.getPort());
		}
                if (outgoing==null) return false;
		char firstByte = (m_iCrypt == 0) ? (char) 0 : (char) 2; 

                return send(OutStream, outgoing, firstByte, page);
	}

	  /**
	   * Maps receive's sentinels: "ERROR" marks the reply as an error yet returns true, so doPost
	   * goes on to parsePacket; "FALSE" marks it and returns false, which doPost shows as 903; any
	   * other text becomes the reply.
	   */
	  public boolean receivePacket(DataInputStream InStream, UnikumReply Reply, boolean bLogin, HttpSession session, String page) {
      
            String Packet = receive(InStream, bLogin, session, page);
            if (Packet.equals("ERROR")) {
                    Reply.setPacketERROR();
	    	    return true;
            }
            else if (Packet.equals("FALSE")) {
                Reply.setPacketERROR();
             	return false;
            }
            else {
                Reply.setPacket(Packet);
	    	return true;
            }

	  }
	  
          /**
           * Frames and writes one packet as a marker character, a seven-digit total length and the
           * body, encrypting the body only for marker 2. Any exception is logged and returns
           * false. The markers runTest passes ('0' to '4', '7', 4 and 8) all send the body in
           * clear.
           */
          public boolean send(DataOutputStream OutStream, String outgoing, char firstByte, String page) {
            
            try{
            // Calculate packet size and add PacketSpecifik-code
            String aux = "000000" + String.valueOf(outgoing.length() + 8);
            // The length counts the eight header characters plus the body before encryption, cut
            // to its last seven digits: a 120-character body gives "000000128" and then "0000128".
            String scode = aux.substring(aux.length() - 7);

            // Encrypt or not            

		      if(firstByte == (char) 2){
			  // Only marker 2 encrypts; the header stays in clear so the receiver can read the
			  // marker and length first.
			  UniCrypt uCrypt = new UniCrypt();
		          outgoing = firstByte + scode + uCrypt.encrypt(m_sCryptKey, outgoing);
                        }
                          else
                              // Add packet-specifik code infront of it
			      outgoing = firstByte + scode + outgoing;


                uLog.Log("D","***********Send (" + page + ") ***********************************************" );
				uLog.Log("D", "User-Agent: " + m_userAgent);
				uLog.Log("D",outgoing);

				// With G in the log level and a user agent containing the lower-case literal
				// below, the page name is also written to a separate log whose file name gets a
				// _google suffix.
				if (m_sLoglevel.indexOf("G") > -1 && m_userAgent != null && m_userAgent.toLowerCase().indexOf("google") > -1)  { // Extra logfil för GOOGLE
				    UniLog googleLog = new UniLog(m_sLogDir,m_sLogFileName + "_google",m_iLogging,m_sLoglevel);
				    googleLog.Log(page);
				}

                          	    try {
				 	        uLog.Log("S", "Skickar data till wtse");
				 	        // Bytes are written as ISO-8859-1, one byte per character, so the
				 	        // count written equals outgoing.length(); characters outside that set
				 	        // become '?'.
				 	        OutStream.write(outgoing.getBytes(StandardCharsets.ISO_8859_1), 0, outgoing.length());
				 	        OutStream.flush();
                                            }
				
				    catch (IOException e2) {
				        uLog.Log("X","Cryptation-no");
				        uLog.Log("X","Server no longer responding (in send), shutting down " + e2.getMessage());
				        return false;
				    }
				return true; // OK!

                  } catch(Exception e)
		    {
		    	uLog.Log("X", "Server no longer responding (in send), shutting down " + e.getMessage());
		    	return false;
  		    }

 	  }

          /**
           * Variant for string keys: the header is the key plus enough length digits to fill eight
           * characters, and no encryption is applied.
           */
          public boolean send(DataOutputStream OutStream, String outgoing, String key, String page) {
            try{
            // Calculate packet size and add PacketSpecifik-code
            String aux = "000000" + String.valueOf(outgoing.length() + 8);
            // For an empty body and key "57", aux is "0000008", its last 6 digits are "000008",
            // and the header is "57000008".
            String scode = aux.substring(aux.length() - (8 - key.length()));

		    // Add packet-specifik code infront of it
			    outgoing = key + scode + outgoing;

                    uLog.Log("D","***********Send (" + page + ") ***********************************************" );
		    uLog.Log("D",outgoing);

                          	    try {
				 	        OutStream.write(outgoing.getBytes(StandardCharsets.ISO_8859_1), 0, outgoing.length());
				 	        OutStream.flush();
                                            }
				    catch (IOException e2) {
				        uLog.Log("X","Server no longer responding (in send), shutting down " + e2.getMessage());
				        return false;
				    }		    	
				return true; // OK!

                  } catch(Exception e)
		    {
		    	uLog.Log("X", "Server no longer responding (in send), shutting down " + e.getMessage());
		    	return false;
  		    }
 	  }

          /**
           * Reads one framed reply: the first read must bring the marker and the seven-digit total
           * length, further reads are appended until the body reaches that total minus 8, and a
           * body marked 2 is decrypted. It returns "ERROR" when a read yields no data, "FALSE" on
           * any exception, and the body otherwise.
           */
          public String receive(DataInputStream InStream, boolean bLogin, HttpSession session, String page) {

                    UniCrypt uCrypt = new UniCrypt();

        	    boolean eop = false;

                    try {
                      BufferedInputStream buffStream = new BufferedInputStream(InStream);

                      String Packet;
        	     
		  try {
		     byte Stream[] = new byte[m_nBufLen]; 
		     // The first read is a single call and may return less than the whole packet; the loop
		     // below collects the rest.
		     int iLen = buffStream.read( Stream, 0, m_nBufLen );
                     if (iLen == 0) return "ERROR";
		     String Block = new String(Stream, StandardCharsets.ISO_8859_1);
                     char charAt = Block.charAt(0);
		     // Characters 1 to 7 hold the total length, header included, and the body starts at
		     // character 8. A total of 20000 with an 8192-byte buffer gives 8184 body characters
		     // from the first read, then more reads until 19992.
		     int iPacketSize = Integer.parseInt(Block.substring( 1, 8 ));
		     Block = Block.substring( 8, iLen );
		     Packet = Block;
                     // iLen equal to the total means the whole packet arrived in the first read.
                     if (iLen != iPacketSize) {
                     while(!eop)
            		    	{  
                                        Stream= new byte[m_nBufLen];
					iLen = buffStream.read( Stream, 0, m_nBufLen );
		                        if (iLen <= 0 ) return "ERROR";
					Block = new String(Stream, StandardCharsets.ISO_8859_1);
					Block = Block.substring(0,iLen);
					Packet = Packet + Block;
			                
					// The loop ends when the body length reaches iPacketSize - 8.
					if (Packet.length() == iPacketSize - 8) {
						eop = true;
					}
				
				}
                       } else eop = true;

                     // Decryption follows the marker in the reply's first byte, not the m_iCrypt
                     // setting.
                     if (charAt == (char) 2)
                     	Packet = uCrypt.decrypt(m_sCryptKey,Packet);                   

                  }
                  catch(IOException f)
		    {
                        uLog.Log("X","receive: IOException " + f.getMessage());
        		return "FALSE";
  		    }

                uLog.Log("D","******Reply (" + page + ") **************************************************" );
		uLog.Log("D",Packet);

                 return Packet;
		    }
		    catch (Exception f)
		      {
			uLog.Log("X","receivePacket error");
                	uLog.Log("X","receive: Exception " +f.getMessage());
	        	return "FALSE";
	    	      }
	    }

    /**
     * Loads hk_l_<lang>.usp from the filesystem when homedir is set, otherwise over HTTP(S) from
     * the request's host, and turns lines of the form key = [value] into a table. It returns null
     * when the file cannot be read; errors are logged except for "sv".
     */
    private Hashtable loadLanguage(String lang,String sURL, String sHomedir,String sRoot) {

      
      String path = null;
      InputStream m_in = null;
      URL m_documentBase = null;
      StringBuffer sBuff = null;
      int c;
      Hashtable hLang = null;
      

  	try {		
          // The code may hold only letters, digits, underscore and hyphen, so "en" or "pt-br" pass
          // and "../x" is refused before any path is built.
          if (!lang.matches("[\\w-]+")) throw new IOException("Bad language: " + lang);
          if (!sHomedir.equals("0")) {
            // With homedir /data/, root site/ and lang en the file read is /data/site/hk_l_en.usp.
            path = sHomedir + sRoot + "hk_l_" + lang + ".usp";
	    m_in = new FileInputStream(path);
	  } else {         
		 String prefix;

		if (m_bSSL)
		  prefix = "https://";
		else
		  prefix = "http://";

                // Backslashes in the root become slashes for the URL; the scheme follows the ssl
                // setting and the host is the request's Host header.
                sRoot = sRoot.replace('\\','/');
		path = prefix + sURL + "/" + sRoot + "hk_l_" + lang + ".usp";
	  	
		m_documentBase = new URL(path);

                m_in = m_documentBase.openStream();
	  }
	  sBuff = new StringBuffer(6000);
 	  // Each byte becomes one char, so the file is read as ISO-8859-1.
 	  while((c = m_in.read()) != -1) {
	           sBuff.append((char)c);
	  }
	  m_in.close();
          StringTokenizer st = new StringTokenizer(sBuff.toString(),"\r\n");
	  hLang = new Hashtable(st.countTokens());
          String row = "";
	  String key = "";
          String value = "";
	  while(st.hasMoreTokens())
	  {
	       row = st.nextToken().trim();

	       int ix1;

	       // Lines starting with // and lines without "=" are skipped. The key is the text before
	       // the first "=", and the value is the trimmed text between the first "[" and the first
	       // "]" after it, so TITLE = [ Hello ] gives TITLE -> Hello. A line with "=" but no
	       // brackets throws and ends the parse, and the entries read so far are still returned.
	       if( ((ix1 = row.indexOf("=")) != -1) && !row.startsWith("//"))
 	       {
                 key = row.substring(0,ix1).trim();
		 value = row.substring(row.indexOf("[",ix1)+1, row.indexOf("]",ix1)).trim();
        	 hLang.put(key,value);
	       }
  	  }
  	}         
 	catch(Exception e) {
            if (!lang.equals("sv")) 
              uLog.Log("X","Exception i us_pyra.loadLanguage(): " + e.getMessage());
	}
	return hLang;
    }

    /**
     * Joins the text between line breaks with <BR>; runs of CR and LF count as one break, so
     * "a\r\n\r\nb" becomes "a<BR>b", and text made only of breaks comes back unchanged.
     */
    private String encodeLineBreaks(String message)
    {
      StringTokenizer toker = new StringTokenizer(message, "\r\n");
      String newMessage;
      try{
        newMessage = toker.nextToken();
      }catch(NoSuchElementException e){return message;}
      while(toker.hasMoreTokens()){
        newMessage = newMessage + "<BR>";
        newMessage = newMessage + toker.nextToken();
      }
      return newMessage;
    }

    /**
     * Diagnostic entry for action=test, chosen by test_type: s_ tests report local state, w_ss
     * tests send a command to the backend service port, and w_wtscom and b_betacom run an echo
     * test. Exceptions are only logged.
     */
    private void runTest(HttpServletRequest req, HttpServletResponse res, HttpSession session){
      try{
        res.setContentType("text/plain");
        PrintWriter out = res.getWriter();

        String sType[] = req.getParameterValues("test_type");
        if (sType[0] == null) {showTestMessage(out,"Bad parameter values: test_type=null"); return;}

        // Next, every s_ test except s_alive and every w_ss test is answered only when the
        // caller's address is loopback; s_alive, w_wtscom and b_betacom answer any caller.
        String sTestOut = "", sTestIn = "";

        // sessions, the log, the settings and the server's service data only to this machine
        if (((sType[0].startsWith("s_") && !sType[0].equals("s_alive")) || sType[0].startsWith("w_ss")) && !InetAddress.getByName(req.getRemoteAddr()).isLoopbackAddress()) {
          showTestMessage(out, "Test not allowed from " + req.getRemoteAddr());
          return;
        }

        if (sType[0].equals("s_initpar")) {
           try {
             out.println("us_pyra version: " + m_us_pyra_version + "<br>");
             out.println("host=" + m_Host);
             out.println("port=" + m_Port);
             out.println("ssl=" + m_bSSL);
             out.println("engine=" + m_Engine);
             out.println("homedir=" + m_sHomedir);
             out.println("autologinid=" + m_sAutoLoginId);
             out.println("logging=" + m_iLogging);
             out.println("logdir=" + m_sLogDir);
             out.println("logfilename=" + m_sLogFileName);
             out.println("loglevel=" + m_sLoglevel);
             out.println("trycount=" + m_iTryCount);
             out.println("trywait=" + m_iTryWait);
             out.println("sockettimeout=" + m_iSocketTimeout);
             out.println("buffersize=" + m_nBufLen);
             // root is shown without the slash init appended, or as 0 when empty.
             if (m_sRoot.equals("")) { out.println("root=0");} 
             else {out.println("root=" + m_sRoot.substring(0,m_sRoot.length()-1));}
             out.println("crypt=" + m_iCrypt);
             out.println("defaultlang=" + m_sDefaultLang);
             out.println("pageinerror=" + m_bPageInError);
             out.println("layoutdir=" + m_sTmpLayoutPath);
             out.println("imgdir=" + m_sTmpImgPath);
             if (m_Port2 != 0) out.println("port2=" + m_Port2);
             if (!m_Host2.equals("")) out.println("host2=" + m_Host2);

             out.flush();
             out.close();
	   } catch(Exception e) {
	     showTestMessage(out, "Could not retrieve init parameters.\n" + e.getMessage());
	   }
        } else if (sType[0].equals("s_log")) {
           try {
             // Reads the file at logdir + separator + logfilename + ".log" line by line and copies
             // it to the client.
             FileReader frLog = new FileReader(m_sLogDir + m_fileSep + m_sLogFileName + ".log");
             BufferedReader in = new BufferedReader(frLog);
      	     String rad;
	     while ((rad = in.readLine()) != null) {
               out.println(rad + "\n");
	     }
             in.close();
             out.flush();
             out.close();
	   } catch(Exception e) {
	     showTestMessage(out, "Could not retrieve logfile.\n" + e.getMessage());
	   }
        } else if (sType[0].equals("s_curses")) {
           try {
            StringBuffer buff = new StringBuffer();
            buff.append("<table><tr><th>Nr.</th><th>Session id</th><th>Creation time</th></tr>");
            
            int i = 0;
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss:SS");
  
            // Lists each registered session with a running number, its id and its creation time of
            // day.
            Enumeration ids = sessionReg.sessIds();
		
            while (ids.hasMoreElements()){
		buff.append("<tr>");
		i++;
		
                                String id = (String) ids.nextElement();
                                
				Date creation = sessionReg.getCreationTime(id);

    	        buff.append("<td>" + String.valueOf(i) + "</td>");
                                buff.append("<td>" + id + "</td>");
                                buff.append("<td>" + timeFormat.format(creation) + "</td>");

                                buff.append("</tr>");
			
            }
            buff.append("</table>");
            out.println(buff.toString());

             out.flush();
             out.close();
	   } catch(Exception e) {
	     showTestMessage(out, "Could not retrieve current sessions.\n" + e.getMessage());
	   }
        } else if (sType[0].equals("s_alive")) {
           try {
             out.println("OK");
             out.flush();
             out.close();
	   } catch(Exception e) {
	     showTestMessage(out, "Alive-test failed");
	   }
        } else if (sType[0].equals("w_ssinfo") || sType[0].equals("w_sslog") || sType[0].equals("w_sspyr1") || 
                   sType[0].equals("w_sspyr2") || sType[0].equals("w_ssdumplist") || sType[0].equals("w_ssgetdump") ||
                   sType[0].equals("w_ssinfo2") || sType[0].equals("w_sslog2") || sType[0].equals("w_ssbak") ||
                   sType[0].equals("w_ssbak2") || sType[0].equals("w_ssdumplist2") ) 
        { sTestOut = "";
	 int iPort;
         // Service commands go to the port after the backend port with engine mode 0; the variants
         // ending in 2 use the secondary host's port plus one, w_ssbak2 only when a secondary port
         // is set.
         iPort = m_Port + 1;
         int iPort2;
         iPort2 = m_Port2 + 1;
	 UniAttach uSock;
	 if (sType[0].equals("w_ssinfo2") || sType[0].equals("w_sslog2") || sType[0].equals("w_ssdumplist2") || (sType[0].equals("w_ssbak2") && m_Port2 != 0))
	 	uSock = new UniAttach(iPort2, m_Host2, 0, m_iTryCount, m_iTryWait, m_iSocketTimeout, m_keepAlive);
	 else 
	 	uSock = new UniAttach(iPort, m_Host, 0, m_iTryCount, m_iTryWait, m_iSocketTimeout, m_keepAlive);

         if (!uSock.attachToHost()) {
                             showTestMessage(out, "Could not attach to host - WTS down");          	  
		      	     return;
		}
          if (sType[0].equals("w_ssinfo") || sType[0].equals("w_ssinfo2")) 
          {
	    // Each command is an empty body with a one-character marker: info '0', log '1', pyr1 '2',
	    // pyr2 '3', dumplist '4', bak '7'. The reply is copied to the client as received.
	    if (!send(uSock.m_OutStream, sTestOut, '0', "w_ssinfo")) {
                             showTestMessage(out, "Service_info send failure");          	  
                             uSock.disconnectHost();
		      	     return;
	    }
            sTestIn = receive(uSock.m_InStream, false, null, "w_ssinfo");
	    if (sTestIn.equals("ERROR") || sTestIn.equals("FALSE")) {
                             showTestMessage(out, "Service_info receive failure");          	  
                             uSock.disconnectHost();
		      	     return;
                    }
 	    out.println(sTestIn);
            out.flush();
            out.close();
            uSock.disconnectHost();
	  } else if (sType[0].equals("w_sslog") || sType[0].equals("w_sslog2")) 
          {
	    if (!send(uSock.m_OutStream, sTestOut, '1', "w_sslog")) {
                             showTestMessage(out, "Service_log send failure");          	  
                             uSock.disconnectHost();
		      	     return;
	    }
            sTestIn = receive(uSock.m_InStream, false, null, "w_sslog");
	    if (sTestIn.equals("ERROR") || sTestIn.equals("FALSE")) {
                             showTestMessage(out, "Service_log receive failure");                             
                             uSock.disconnectHost();
		      	     return;
                    }
 	    out.println(sTestIn);
            out.flush();
            out.close();
            uSock.disconnectHost();

         } else if (sType[0].equals("w_ssbak") || sType[0].equals("w_ssbak2")) 
          {
	    if (!send(uSock.m_OutStream, sTestOut, '7', "w_sslog")) {
                             showTestMessage(out, "Service_log send failure");          	  
                             uSock.disconnectHost();
		      	     return;
	    }
            sTestIn = receive(uSock.m_InStream, false, null, "w_sslog");
	    if (sTestIn.equals("ERROR") || sTestIn.equals("FALSE")) {
                             showTestMessage(out, "Service_log receive failure");          	  
                             uSock.disconnectHost();
		      	     return;
                    }
 	    out.println(sTestIn);
            out.flush();
            out.close();
            uSock.disconnectHost();

         } else if (sType[0].equals("w_sspyr1")) 
          {
	    if (!send(uSock.m_OutStream, sTestOut, '2', "w_sspyr1")) {
                             showTestMessage(out, "Service_log send failure");          	  
                             uSock.disconnectHost();
		      	     return;
	    }
            sTestIn = receive(uSock.m_InStream, false, null, "w_sspyr1");
	    if (sTestIn.equals("ERROR") || sTestIn.equals("FALSE")) {
                             showTestMessage(out, "Service_log receive failure");          	  
                             uSock.disconnectHost();
		      	     return;
                    }
 	    out.println(sTestIn);
            out.flush();
            out.close();
            uSock.disconnectHost();
         } else if (sType[0].equals("w_sspyr2")) 
          {
	    if (!send(uSock.m_OutStream, sTestOut, '3', "w_sspyr2")) {
                             showTestMessage(out, "Service_log send failure");          	  
                             uSock.disconnectHost();
		      	     return;
	    }
            sTestIn = receive(uSock.m_InStream, false, null, "w_sspyr2");
	    if (sTestIn.equals("ERROR") || sTestIn.equals("FALSE")) {
                             showTestMessage(out, "Service_log receive failure");          	  
                             uSock.disconnectHost();
		      	     return;
                    }
 	    out.println(sTestIn);
            out.flush();
            out.close();
            uSock.disconnectHost();
         } else if (sType[0].equals("w_ssdumplist") || sType[0].equals("w_ssdumplist2")) 
          {
	    if (!send(uSock.m_OutStream, sTestOut, '4', "w_ssdumplist")) {
                             showTestMessage(out, "w_ssdumplist send failure");          	  
                             uSock.disconnectHost();
		      	     return;
	    }
            sTestIn = receive(uSock.m_InStream, false, null, "w_ssdumplist");
	    if (sTestIn.equals("ERROR") || sTestIn.equals("FALSE")) {
                             showTestMessage(out, "w_ssdumplist failure");          	  
                             uSock.disconnectHost();
		      	     return;
                    }
 	    out.println(sTestIn);
            out.flush();
            out.close();
            uSock.disconnectHost();
         } else if (sType[0].equals("w_ssgetdump")) 
              {
                // The dump id is the second test_type value, with one leading zero dropped when
                // more follows: "07" is sent under key "57", while "0" stays and gives "50".
                if (sType[1].charAt(0) == '0' && sType[1].length() > 1)
                  sType[1] = sType[1].substring(1); 
	        if (!send(uSock.m_OutStream, sTestOut, "5" + sType[1], "w_ssgetdump")) {
                                 showTestMessage(out, "w_ssgetdump send failure");          	  
                                 uSock.disconnectHost();
		      	         return;
	        }
                sTestIn = receive(uSock.m_InStream, false, null, "w_ssgetdump");
	        if (sTestIn.equals("ERROR") || sTestIn.equals("FALSE")) {
                                 showTestMessage(out, "w_ssgetdump failure");          	  
                                 uSock.disconnectHost();
		      	         return;
                        }
 	        out.println(sTestIn);
                out.flush();
                out.close();
                uSock.disconnectHost();
             } 
          return;

        } else if (sType[0].equals("w_wtscom") || sType[0].equals("w_wtscom2") || sType[0].equals("b_betacom")) 
        { 
           int iPort;
	   iPort = m_Port;
	   // Default echo sizes are 50, 2000 and 16000 characters; size parameters replace them, each
	   // raised to at least 50.
	   int defTestSeries[] = {50,2000,16000};
	   String sSize[] = req.getParameterValues("size");
           int testseries[];
           if( sSize == null)
           {
              testseries = new int[defTestSeries.length];
              for(int i=0; i < defTestSeries.length; i++)
                  testseries[i] = defTestSeries[i];
           }else {
              testseries = new int[sSize.length];
              for(int i=0; i < sSize.length; i++)
              {
                int size = Integer.parseInt(sSize[i]);
                if(size < 50)
                  size = 50;
                testseries[i] = size;
              }
           }

           StringBuffer buff = new StringBuffer();

           char c = 0;
           buff.append("<table><tr><th>Nr.</th><th>Storlek (byte)</th><th>Status</th><th>Tid (ms)</th></tr>");

           for (int i = 0;i < testseries.length;i++)
           {
               boolean testOK = true;

               // The body is n copies of 'W', sent with marker 4 for w_wtscom and w_wtscom2 or 8
               // for b_betacom.
               char cBuff[] = new char[testseries[i]];
               for (int j = 0;j < testseries[i];j++)	  
                 cBuff[j] = 'W';
               sTestOut = new String(cBuff);

               if (sType[0].equals("w_wtscom") || sType[0].equals("w_wtscom2")) { c = 4;} else if (sType[0].equals("b_betacom")) { c = 8;}

               UniAttach uSock;
	       // w_wtscom2 uses the secondary host when one is set, and iPort keeps that port for the
	       // remaining sizes.
	       if (sType[0].equals("w_wtscom2") && m_Port2 != 0) { 
                      iPort = m_Port2;
		      uSock = new UniAttach(iPort, m_Host2, 1, m_iTryCount, m_iTryWait, m_iSocketTimeout, m_keepAlive);
	       } else uSock = new UniAttach(iPort, m_Host, 1, m_iTryCount, m_iTryWait, m_iSocketTimeout, m_keepAlive);

               if (!uSock.attachToHost()) { 
				      testOK = false;
				}

	       // The elapsed time covers send and receive but not connecting.
	       Date time1 = new Date();
               if (testOK && !send(uSock.m_OutStream, sTestOut, c, "w_wtscom/b_betacom")) {
				    testOK = false;
	       }

               if (testOK) {
			   sTestIn = receive(uSock.m_InStream, false, null, "w_wtscom/b_betacom");
		       }

	       Date time2 = new Date();
               if (testOK) { 
                    uSock.disconnectHost();
                    }

               // A size passes only when a reply arrived, its length equals the size sent and
               // characters 10 to 39 are all 'X'.
               if (sTestIn.equals("ERROR") || sTestIn.equals("FALSE")) {
				    testOK = false;
	       }

               if (sTestIn.length() != testseries[i]) {
				    testOK = false;
	       }

               // A reply shorter than 50 characters, including the empty text left after a failed
               // first connection, is printed as is and ends the test without the table.
               if (sTestIn.length() < 50) {
			    out.println(sTestIn);
                	    out.flush();
		            out.close();
                	    return;
		       }

               for (int k = 10;k < 40;k++) {
				       if (sTestIn.charAt(k) != 'X') {testOK = false;}
		   }

  	       buff.append("<tr><td>" + String.valueOf(i+1) + "</td>");
	       buff.append("<td>" + String.valueOf(testseries[i]) + "</td>");
	       if (testOK) { 
         		     buff.append("<td>OK</td><td>" + String.valueOf(time2.getTime() - time1.getTime()) + "</td>");
		} else buff.append("<td>FAIL</td>");

	       buff.append("</tr>");
	}
	buff.append("</table>");

            out.println(buff.toString());
            out.flush();
            out.close();

         } else { showTestMessage(out,"Bad parameter values: test_type");}
      }catch (Exception e){
			uLog.Log("error in runTest()");
			uLog.Log("X", e.getMessage());
      }
    }

    /**
     * Writes one message and closes the writer, so each test answer is final.
     */
    private void showTestMessage(PrintWriter out, String message){
	  	out.println(message);
        out.flush();
        out.close();
    }

    /**
     * Writes a result the same way as showTestMessage and closes the writer.
     */
    private void showTestResult(PrintWriter out, String result){
      out.println(result);
      out.flush();
      out.close();
    }

    /**
     * Turns pairs of hex digits into characters, so "4142" becomes "AB"; an odd length or a
     * non-hex pair returns the input unchanged.
     */
    private static String FromHex(String sHex){
      try{
        StringBuffer output = new StringBuffer();
        for (int i = 0;i < sHex.length();i+=2) {
   	  String str = sHex.substring(i, i+2);
	  output.append((char)Integer.parseInt(str, 16));
        }
        return output.toString();
      }catch(Exception e){return sHex;}
    }

    /**
     * Decodes login fields in two passes: hex to text with three-digit character entities
     * restored, then a shift of each character that depends on its position and the text length.
     */
    private String decryptLogin(String inX) {
      /* Decrypt login data sent from the client */
      
      int c, y;
      StringBuffer out;

      out = new StringBuffer();
      String in = FromHex(inX);
      for (int i=0; i < in.length(); i++) {  /* Remove html-codes */
        c = in.charAt(i);
	// An entity of the form &#ddd; with exactly three digits and ';' at i+5 becomes one char, so
	// &#065; gives 'A', and i skips the other five characters.
	if(in.length() > i + 5)
	  if(in.charAt(i) == '&' && in.charAt(i+1) == '#' && in.charAt(i+5) == ';'){
            out.append((char)Integer.parseInt(in.substring(i+2,i+5)));
            i += 5;
	  }else{
	    out.append((char)c);
	  }
	else{
	  out.append((char)c);
        }
      }

      in = out.toString();
      out = new StringBuffer();
      for (int i=0; i < in.length(); i++) {
        // y = length - length % (i+1): for a 10-character string, i=0 gives 10, i=2 gives 9 and
        // i=3 gives 8.
        y = (in.length() - in.length() % (i + 1)); 
	c = in.charAt(i);
        // The twelve listed character codes pass through unchanged.
        if(c == 228 || c == 229 || c == 246 || c == 214 || c == 197 || c == 196 ||
           c == 198 || c == 216 || c == 220 || c == 230 || c == 248 || c == 252){
            out.append((char)c);
        }else{
          // Every other char is lowered by y, after adding 95 when the result would fall under 32:
          // c=40 with y=10 gives 40+95-10=125.
          if((c - y) < 32){
            c += 95;
          }
          c -= y;
          out.append((char)c);
        }
      }
      return out.toString();

    }
  
    // Collect user info
    private void setUserInfo(HttpServletRequest req, HttpSession session) {
        // Runs on every request and stores the user agent plus two coarse tags: OS is WIN when the
        // header contains Windows and MAC otherwise, including an empty header, and BROWSER is
        // IE45, IEOK, N4 or NOK by substring tests.
        String sUserAgent = req.getHeader("User-Agent");
        if (sUserAgent == null) sUserAgent = "";

        session.setAttribute("UA", sUserAgent);
        if (sUserAgent.indexOf("Windows") != -1)
            session.setAttribute("OS", "WIN");
        else
            session.setAttribute("OS", "MAC");
	
        if (sUserAgent.indexOf("MSIE") != -1) {
            if (sUserAgent.indexOf("MSIE 4") != -1)
                session.setAttribute("BROWSER", "IE45");
            else
                session.setAttribute("BROWSER", "IEOK");
        }
        else if (sUserAgent.indexOf("Mozilla/4") != -1)
            session.setAttribute("BROWSER", "N4");
        else
            session.setAttribute("BROWSER", "NOK");
    }


}
