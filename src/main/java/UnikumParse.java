/*
 * Loads a page template and runs one of two passes over it. The template comes either from a file
 * under a home directory or from an HTTP/HTTPS URL, and its bytes are read one per character as
 * ISO-8859-1. scanPage walks the markup and adds to a UnikumData query the sections, records and
 * data fields ($NAME, [$NAME:format] and tag attributes) that the template uses. parsePage writes
 * the template to the client writer, filling those places from a UnikumReply, session attributes
 * and the session language table. Both passes share the section stack in sectionTag and tagLevel,
 * and each keeps its own IF stack that decides which text counts. All output goes through Print to
 * m_out, which only ParseHtmlFile assigns, and session attributes such as browsertags and
 * XMLUSERDATA that scanning writes are read back during rendering.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpSession;


/**
 * One instance holds the output writer, the template name and the section and IF stacks, so a
 * single template is processed at a time per instance.
 */
class UnikumParse {



   /**
    * The data-field marker, kept both as a string and as its character code 0x24; the scanners
    * compare each read character against iDI.
    */
   final String sDI = "$";
   final int iDI = 0x24;


   /**
    * Writer that Print sends all output to. It stays null until ParseHtmlFile assigns it, so
    * parsePage needs it set before it is called.
    */
   PrintWriter		m_out  = null;
   /**
    * Name of the current template. parsePage also tests it: a "sys_stat" prefix changes how
    * </BODY> is written and adds a language script, and tree or js suffixes add a root variable in
    * the head.
    */
   String		m_sHtmlTemplate = null;

   /**
    * Stream for the template being read. It is closed right after reading and again in each
    * finally block, with close errors ignored.
    */
   InputStream		m_in;

   /**
    * WML mode. In both passes "$(" is let through untouched and "$$" is read as a single "$", and
    * parsePage writes no BASE tag or scripts into the head.
    */
   boolean		bWml = false;

   String		m_lang;

   /**
    * Parameter string that replaces the first "[p]" in HEAD, META, INPUT, IMG, A, TEXTAREA, FORM,
    * DIV and SPAN tags; it is also passed to showSys_STAT.
    */
   String		m_sPar;

   boolean		m_bSSL = false;
   /**
    * URL of a template loaded over HTTP; it stays null when the template is read from a file.
    */
   URL                  m_documentBase = null;


   /**
    * Stack of open SECTION tags shared by scanPage and parsePage. tagLevel counts the open
    * sections, so the innermost one is sectionTag[tagLevel-1]. The array has room for 20 nesting
    * levels.
    */
   SECTIONTag   sectionTag[] = new SECTIONTag[20];
   int          tagLevel=0;


   /**
    * IF stack for parsePage only; scanPage keeps its own local copy. The top entry,
    * ifTag[ifLevel-1], is what Print asks whether output is currently on.
    */
   IFTag        ifTag[]  = new IFTag[20];
   int          ifLevel=0;

   /**
    * Whether content at a given IF depth is active. It is recomputed at each '<' tag from the
    * enclosing IFTag's UseSection, and at depth 0 it is true.
    */
   boolean      bIfelseOK[]  = new boolean[20];



   /**
    * Only stores the flags. No template is read until ParseHtmlFile or ScanHtmlFile is called.
    */
   UnikumParse( boolean bWml, String sLang, String sPar, boolean bSSL ) {
      this.bWml    = bWml;
      this.m_bSSL  = bSSL;
      this.m_lang  = sLang;
      this.m_sPar  = sPar;
   }

   /**
    * Builds an instance with WML off, language "sv", an empty parameter string and plain HTTP, and
    * does nothing else.
    */
   public static void main (String[] args) {
      new UnikumParse( false, "sv", "", false );
   }


   /**
    * Appends ".htm" only when the name has no dot after its first character. For example, "start"
    * gives ".htm", "page.html" gives "", and ".x" also gives ".htm" because indexOf returns 0,
    * which is not greater than 0.
    */
   private String Ext( String sFileName ) {
      if ( sFileName.indexOf(".") > 0  ) return "";
      else                               return ".htm";
   }


   /**
    * Resolves both the root and the requested file to canonical paths, which removes ".." parts
    * and links, and rejects any file whose path does not begin with the root. The separator added
    * to the root keeps a sibling such as "/web/siteX" from matching "/web/site". The file path is
    * sBase + sName joined directly, so sBase is expected to end in a separator. A rejected name
    * throws IOException, which the callers log before returning false.
    */
   private File templateFile( String sBase, String sName ) throws IOException {
      String base = new File( sBase ).getAbsoluteFile().getCanonicalPath();
      if ( !base.endsWith( File.separator ) ) base = base + File.separator;
      File file = new File( sBase + sName ).getAbsoluteFile().getCanonicalFile();
      if ( !file.getPath().startsWith( base ) ) {
         throw new IOException( "Template outside root: " + sName );
      }
      return file;
   }


   /**
    * Loads the template, reads it fully into a UniString and renders it with parsePage. It returns
    * parsePage's result, or false when loading fails. sHomedir "0" selects loading over HTTP from
    * sURL; any other value is a directory prefix joined with sRoot.
    */
   public boolean ParseHtmlFile( UnikumReply Reply, PrintWriter toClient, HttpSession session, String sURL, String sRoot, String sHtmlTemplate, String sHomedir, String sWtsStatus, boolean bUseDynacount ) {



      // Set before any output so that Print, which parsePage uses for every write, has a target.
      m_out = toClient;
      m_sHtmlTemplate = sHtmlTemplate;

      try {
         if ( !sHomedir.equals("0") ) {
            // For example, sHomedir "/web/", sRoot "site/" and template "start" give the file
            // "/web/site/start.htm", which must lie inside "/web/site/".
            File path = templateFile( sHomedir + sRoot, m_sHtmlTemplate + Ext( m_sHtmlTemplate ) );

            m_in = new FileInputStream( path );

         } else {
            String prefix;
            if (m_bSSL) {
                prefix = "https://";
            } else {
                prefix = "http://";
            }
            
            // Windows-style separators in the root become URL slashes. The converted sRoot is also
            // what parsePage receives and writes into the BASE HREF.
            sRoot = sRoot.replace( '\\', '/' );

            String path = prefix + sURL + "/" + sRoot + m_sHtmlTemplate + Ext( m_sHtmlTemplate );

            m_documentBase = new URL( path );

            m_in = m_documentBase.openStream();

         }

         // UniString gives the parsers read, unread, mark and reset over the whole text, which
         // parsePage needs in order to replay RECORD blocks.
         UniString sUniStr = new UniString( 6000 );

         // -1 tells readEverything to use its 10 KB default starting capacity.
         sUniStr.append( readEverything (m_in, -1) );

         m_in.close();


         // parsePage catches its own exceptions and returns false, so that result is passed
         // straight back.
         return parsePage( sURL, sRoot, Reply, sUniStr, sWtsStatus, session, bUseDynacount );

      } catch ( MalformedURLException ex) {
         // MalformedURLException is a subclass of IOException, so it has to be caught first to get
         // its own log entry.
         us_pyra.uLog.Log("X","UParse.ParseHtmlFile - MalformedURLException: " + ex );

      } catch ( IOException e ) {
         us_pyra.uLog.Log("S","UParse.ParseHtmlFile - IOException: " + e );

      } finally {
         try { if ( m_in != null ) m_in.close(); } catch ( IOException e ) {}
      }

      // Reached only after one of the caught exceptions.
      return false;
	}


   /**
    * Renders with status "0" and dynamic counts off. With status "0", </BODY> is written unchanged
    * unless the template name begins with "sys_stat".
    */
   public boolean ShowHtmlFile( UnikumReply Reply, PrintWriter  toClient, HttpSession session, String sURL, String sRoot, String sHtmlTemplate, String sHomedir ) {

      return ParseHtmlFile( Reply, toClient, session, sURL, sRoot, sHtmlTemplate, sHomedir, "0", false );
   }


   /**
    * Loads the template the same way as ParseHtmlFile, including the root check and the "0"
    * home-directory switch, but passes the text to scanPage instead. It does not set m_out,
    * because scanning writes nothing to the client.
    */
   public boolean ScanHtmlFile( UnikumData Query, String sURL, String sRoot, String sHtmlTemplate, String sHomedir, HttpSession session, boolean bUseDynacount ) {

      m_sHtmlTemplate = sHtmlTemplate;

      try {
         if ( !sHomedir.equals("0") ) {
            File path = templateFile( sHomedir + sRoot, m_sHtmlTemplate + Ext( m_sHtmlTemplate ) );

            m_in = new FileInputStream( path );

         } else {
            String prefix;
            if (m_bSSL) {
                prefix = "https://";
            } else {
                prefix = "http://";
            }
            
            sRoot = sRoot.replace( '\\', '/' );

            String path = prefix + sURL + "/" + sRoot + m_sHtmlTemplate + Ext( m_sHtmlTemplate );

            m_documentBase = new URL( path );

            m_in = m_documentBase.openStream();
         }

         UniString sUniStr = new UniString( 6000 );

         sUniStr.append( readEverything (m_in, -1));

         m_in.close();

         // scanPage declares IOException; the catch below turns it into a false result.
         return scanPage( Query, sUniStr, session, bUseDynacount );


      } catch (MalformedURLException e) {
         us_pyra.uLog.Log( "ScanHtmlFile MalformedURLException: "+e.getMessage() );

      } catch (IOException e) {
         us_pyra.uLog.Log( "ScanHtmlFile IOException: "+e.getMessage() );

      } finally {
         try { if ( m_in != null ) m_in.close(); } catch ( IOException e ) {}
      }

      return false;
	}    


   // Collects the sections, records and data fields the template refers to into the query.
   public boolean scanPage( UnikumData Query, UniString in, HttpSession session, boolean bUseDynacount ) throws IOException {

		int c1,c2;

      // A separate IF stack so that scanning leaves parsePage's ifTag and ifLevel, which Print
      // reads, untouched. Sections use the shared sectionTag and tagLevel fields.
      IFTag        ifTag_sp[]  = new IFTag[20];
      int          ifLevel_sp=0;

      boolean      bIfelseOK_sp[]  = new boolean[20];

      // Reads one character at a time. Only '<' (0x3c), '$' and '[' (0x5b) can start a tag. A
      // following space (0x20) is consumed and the pair is ignored, and plain text is skipped
      // because this pass writes nothing.
      while((c1 = in.read()) != -1) {

         if (c1 == 0x3c || c1 == iDI || c1 == 0x5b) {
            if ( (c2 = in.read()) != 0x20 ) {

               if (bWml) {
                  // In WML "$(" is passed over and scanning continues after the '('; "$$" reads
                  // one more character so that "$$X" is handled like "$X".
                  if (c1 == iDI && c2 == 0x28) {
                     continue;
                  }
                  if (c1 == iDI && c2 == iDI) {
                     c2 = in.read();
                  }
               }

               if (c1 == 0x3c) {
                  // scanTag returns the whole tag up to its balancing '>'. Each of the tests below
                  // upper-cases it and compares prefixes.
                  String tag = scanTag( c2, in );

                  // The active flag for the current depth comes from the innermost open IF.
                  // Because it is recomputed at every tag, an ELSE or ELSEIF takes effect from the
                  // next tag on.
                  if (ifLevel_sp > 0) bIfelseOK_sp[ifLevel_sp] = ifTag_sp[ifLevel_sp-1].UseSection();
                  else                bIfelseOK_sp[ifLevel_sp] = true;

                  if (tag.toUpperCase().startsWith("<SECTION ")) {
                     if (bIfelseOK_sp[ifLevel_sp])
                     {


                        // SECTIONTag reads the tag's attributes with the query and session
                        // available. Its name, command, database, index and key are then added to
                        // the query as wts.* parameters in this order.
                        sectionTag[tagLevel] = new SECTIONTag( tag, Query, session );


                        Query.addPar( "wts.SECTION", sectionTag[tagLevel].sName );
                        Query.addPar( "wts.COMMAND", sectionTag[tagLevel].sCommand );
                        Query.addPar( "wts.DATABASE", sectionTag[tagLevel].sDatabase );
                        Query.addPar( "wts.INDEX", sectionTag[tagLevel].sIndex );
                        Query.addPar( "wts.KEY", sectionTag[tagLevel].sKey );


                        // With dynamic counts on, wts.COUNT is sent only when the session's
                        // "dyncnt_sect" names this section, and its value is the session's
                        // "dyncnt_count". Otherwise the section's own count is sent.
                        if ( bUseDynacount ) {
                           String sect = (String)session.getAttribute("dyncnt_sect");
                           if ( sect != null && sect.equals(sectionTag[tagLevel].sName) ) {
                              String cnt = (String)session.getAttribute("dyncnt_count");
                              Query.addPar( "wts.COUNT", cnt );
                           }
                        } else {
                           Query.addPar( "wts.COUNT", String.valueOf( sectionTag[tagLevel].count ) );
                        }
                        Query.addPar( "wts.BETA", sectionTag[tagLevel].sBeta );


                        // XML sections other than "xmlgraphic" send their layout name and store it
                        // in the session as LAYOUTNAME. The layout is requested with
                        // wts.LAYOUT=get only when hasLayout finds no stored file for this
                        // session. A keyed section sets XMLUSERDATA, which parsePage's XMLBLOCK
                        // branch reads and removes.
                        if ( sectionTag[tagLevel].isXMLSection()
                        && !sectionTag[tagLevel].getXMLName().equals("xmlgraphic") ) {
                           Query.addPar( "wts.XMLNAME", sectionTag[tagLevel].getXMLName() );
                           session.setAttribute("LAYOUTNAME", sectionTag[tagLevel].getXMLName() );
                           if ( !hasLayout( session.getId(), sectionTag[tagLevel].getXMLName() ) ) {
                              Query.addPar( "wts.LAYOUT","get" );
                           }
                           if ( sectionTag[tagLevel].hasKey() ) {
                              session.setAttribute("XMLUSERDATA", "true" );
                           }
                        }


                        // Stores the query's current parameter count on the section. Every later
                        // field request inside this section passes that number to
                        // addParNoDuplDataFromIx.
                        sectionTag[tagLevel].setreadrecords(Query.getParCount());

                        tagLevel++;
                     }
                  } else if (tag.toUpperCase().startsWith("<RECORD ")) {
                     // RECORD and </RECORD count only inside an open, active section. Each adds
                     // its marker and moves the section's stored parameter count past it.
                     if (tagLevel > 0 && bIfelseOK_sp[ifLevel_sp]) {
                        Query.addPar( "wts.RECORD", "1" );


                        sectionTag[tagLevel-1].setreadrecords(Query.getParCount());
                     }
                  } else if (tag.toUpperCase().startsWith("<IF ")) {


                     // The new IF is evaluated against the query and is told whether its enclosing
                     // level is active; at the outer level it is told true.
                     ifTag_sp[ifLevel_sp] = new IFTag( tag, Query, (ifLevel_sp > 0) ? bIfelseOK_sp[ifLevel_sp] : true, session );
                     ifLevel_sp++;

                     // A second parse of the same tag, without query or session, used only to find
                     // which data fields the condition refers to.
                     IFTag ifTag = new IFTag( tag );

                     // Condition fields are requested only inside a section, because the request
                     // needs the section's stored parameter count.
                     if ( tagLevel > 0 && ifTag.isSrcDatafield() ) {
                        Query.addParNoDuplDataFromIx( "wts.RETFIELD", ifTag.srcDataField(), sectionTag[tagLevel-1].getreadrecords() );
                     }
                     if ( tagLevel > 0 && ifTag.isValueDatafield() ) {
                        Query.addParNoDuplDataFromIx( "wts.RETFIELD", ifTag.valueDataField(), sectionTag[tagLevel-1].getreadrecords() );
                     }

                  } else if (tag.toUpperCase().startsWith("<ELSEIF ") && ifLevel_sp > 0) {
                     // ELSEIF is matched before the "<ELSE" test, which would also match it.
                     // Without an open IF neither branch applies.
                     ifTag_sp[ifLevel_sp-1].ELIFTag( tag, Query, session );

                     IFTag ifTag = new IFTag( tag );

                     if ( tagLevel > 0 && ifTag.isSrcDatafield() ) {
                        Query.addParNoDuplDataFromIx( "wts.RETFIELD", ifTag.srcDataField(), sectionTag[tagLevel-1].getreadrecords() );
                     }
                     if ( tagLevel > 0 && ifTag.isValueDatafield() ) {
                        Query.addParNoDuplDataFromIx( "wts.RETFIELD", ifTag.valueDataField(), sectionTag[tagLevel-1].getreadrecords() );
                     }

                  } else if (tag.toUpperCase().startsWith("<ELSE") && ifLevel_sp > 0) {
                     ifTag_sp[ifLevel_sp-1].ELSETag();

                  } else if (tag.toUpperCase().startsWith("<ENDIF") || tag.toUpperCase().startsWith("</IF")) {
                     // A closing IF with no open IF leaves the depth at 0.
                     if (ifLevel_sp > 0) {
                        ifLevel_sp--;
                     }

                  } else if (tag.toUpperCase().startsWith("<!AUTH")) {


                     // The auth code is the text between the first '=' and the first '>'. A
                     // leading double quote is removed by dropping the first and last characters;
                     // for example, <!AUTH="abc"> gives "abc".
                     String authcode = tag.substring( tag.indexOf("=")+1, tag.indexOf(">") );
                     if ( authcode.trim().startsWith("\"") ) {
                        authcode = authcode.substring( 1, authcode.length()-1 );
                     }

                     Query.addPar( "wts.AUTH", authcode );


                  } else if (tag.toUpperCase().startsWith("<XMLGRAPHIC ")
                    && tagLevel > 0 && bIfelseOK_sp[ifLevel_sp] )
                    {
                        // The graphic tag is built with the section's current record index and the
                        // query. The layout it asks for is its name in lower case, sent under the
                        // XMLNAME "XMLGRAPHIC".
                        XMLGRAPHICTag xmlgraphictag = new XMLGRAPHICTag( tag, sectionTag[tagLevel-1].index, Query );
                        Query.addPar( "wts.XMLNAME", "XMLGRAPHIC" );
                        Query.addPar( "wts.LAYOUT", xmlgraphictag.getName().toLowerCase() );



                  } else if (tag.toUpperCase().startsWith("<BROWSER ")
                    && bIfelseOK_sp[ifLevel_sp] )
                    {
                      // The parsed BROWSER tag is stored in the session table "browsertags", keyed
                      // by the session's BROWSER attribute. The table is created with capacity 5
                      // on first use, and XMLBLOCK rendering looks it up again by the same key. A
                      // Hashtable rejects null keys, so the session needs a BROWSER attribute
                      // here.
                      BROWSERTag browserTag_sp = new BROWSERTag( tag );
                      browserTag_sp.m_browser = (String) session.getAttribute("BROWSER");
                      browserTag_sp.m_OS = (String) session.getAttribute("OS");
                      Hashtable hBrowsers = (Hashtable)session.getAttribute("browsertags");
                      if ( hBrowsers == null) {
                        hBrowsers = new Hashtable(5);
                        session.setAttribute("browsertags", hBrowsers );
                      }
                      hBrowsers.put( browserTag_sp.m_browser, browserTag_sp );

                  } else if (tag.toUpperCase().startsWith("<INPUT ") && tagLevel > 0 && bIfelseOK_sp[ifLevel_sp]) {

                     // An input's own name is requested when it is a hidden data field or its
                     // value is a data field. Its source field is requested as well, unless it is
                     // the same name, so the field is not asked for twice.
                     INPUTTag inputTag = new INPUTTag( tag, sectionTag[tagLevel-1].index );

                     if ( (inputTag.isHidden() && inputTag.isDatafield())
                        || inputTag.isValueDatafield() ) {
                        Query.addParNoDuplDataFromIx( "wts.RETFIELD", inputTag.name(), sectionTag[tagLevel-1].getreadrecords() );
                     } else {
							if ( inputTag.name.equals("$12214") ) {
                        Query.addParNoDuplDataFromIx( "wts.RETFIELD", inputTag.name(), sectionTag[tagLevel-1].getreadrecords() );
                     }
						}
                     if ( inputTag.isSrcDatafield() ) {
								if ( !inputTag.name().equals( inputTag.srcDataField() ) ) {
									Query.addParNoDuplDataFromIx( "wts.RETFIELD", inputTag.srcDataField(), sectionTag[tagLevel-1].getreadrecords() );
								}
                     }

                  } else if (tag.toUpperCase().startsWith("<IMG ") && tagLevel > 0 && bIfelseOK_sp[ifLevel_sp]) {

                     // Each of the image's src, alt and title attributes that is a data field adds
                     // one field request.
                     IMGTag imgTag = new IMGTag( tag );

                     if ( imgTag.isSrcDatafield() ) {
                        Query.addParNoDuplDataFromIx( "wts.RETFIELD", imgTag.srcDataField(), sectionTag[tagLevel-1].getreadrecords() );
                     }
                     if ( imgTag.isAltDatafield() ) {
                        Query.addParNoDuplDataFromIx( "wts.RETFIELD", imgTag.altDataField(), sectionTag[tagLevel-1].getreadrecords() );
                     }
                     if ( imgTag.isTitleDatafield() ) {
                        Query.addParNoDuplDataFromIx( "wts.RETFIELD", imgTag.titleDataField(), sectionTag[tagLevel-1].getreadrecords() );
                     }

                  } else if (tag.toUpperCase().startsWith("</RECORD")) {
                     if (tagLevel > 0 && bIfelseOK_sp[ifLevel_sp]) {
                        Query.addPar( "wts.RECORDEND", "1" );


                        sectionTag[tagLevel-1].setreadrecords(Query.getParCount());
                     }
                  } else if (tag.toUpperCase().startsWith("</SECTION") && tagLevel > 0 && bIfelseOK_sp[ifLevel_sp]) {
                     // The section is popped first, so sectionTag[tagLevel] is the one being
                     // closed and its name goes into wts.SECTIONEND.
                     tagLevel--;

                     Query.addPar( "wts.SECTIONEND", sectionTag[tagLevel].sName );

                  } else if (     (tag.toUpperCase().startsWith("<OPTION ")
                                || tag.toUpperCase().startsWith("<SELECT ")
                                || tag.toUpperCase().startsWith("<FRAME ")
                                || tag.toUpperCase().startsWith("<PARAM ")
                                || tag.toUpperCase().startsWith("<FRAMESET "))
                              && tagLevel > 0 && bIfelseOK_sp[ifLevel_sp] ) {
                     // Here the tag classes are built with the query and a null reply, plus the
                     // section's parameter count. In parsePage the same classes get the reply and
                     // a record index instead.
                     GenericTag genericTag = new GenericTag( bWml, tag, Query, null, 0, sectionTag[tagLevel-1].getreadrecords() );
                     genericTag.toQuery();

                  } else if ( (tag.toUpperCase().startsWith("<A ")
                                || tag.toUpperCase().startsWith("<TEXTAREA ")
                                || tag.toUpperCase().startsWith("<FORM "))
                              && tagLevel > 0 && bIfelseOK_sp[ifLevel_sp] ) {

                     // A, TEXTAREA and FORM tags add to the query only when hasData reports data
                     // fields in them. DIV, SPAN and META tags below follow the same rule.
                     HREFTag hrefTag = new HREFTag( bWml, tag, Query, null, 0, sectionTag[tagLevel-1].getreadrecords() );
                     if ( hrefTag.hasData() ) {
                        hrefTag.toQuery();
                     }

                  } else if ( (tag.toUpperCase().startsWith("<DIV ")
                                || tag.toUpperCase().startsWith("<SPAN "))
                              && tagLevel > 0 && bIfelseOK_sp[ifLevel_sp] ) {

                     DIVTag divTag = new DIVTag( bWml, tag, Query, null, 0, sectionTag[tagLevel-1].getreadrecords() );
                     if ( divTag.hasData() ) {
                        divTag.toQuery();
                     }

                  } else if (tag.toUpperCase().startsWith("<META ") && tagLevel > 0 && bIfelseOK_sp[ifLevel_sp]) {

                     METATag metaTag = new METATag( bWml, tag, Query, null, 0, sectionTag[tagLevel-1].getreadrecords() );
                     if ( metaTag.hasData() ) {
                        metaTag.toQuery();
                     }

                  }

               } else if (c1 == iDI) {

                  // A bare field such as "$NAME" is requested as "$" plus its first character plus
                  // the rest. That first character is added here because scanTagField's result
                  // does not include it.
                  String tag = scanTagField( c2, in );
                  if ( tagLevel > 0 && bIfelseOK_sp[ifLevel_sp] ) {
                     Query.addParNoDuplDataFromIx( "wts.RETFIELD", "$" + (char) c2 + tag, sectionTag[tagLevel-1].getreadrecords() );
                  }

               } else {

                  if (c1 == 0x5b) {

                     // Only "[$...]" brackets request fields. The name runs from the '$' to the
                     // ':' or to the closing ']'; for example, "[$AMT:2.]" and "[$AMT]" both
                     // request "$AMT".
                     String tag = scanTagBracket( c2, in );

                     if (tag.startsWith("[$")) {

                        if ( tagLevel > 0 ) {
                           
                           int fi0;

                           if ( ( fi0 = tag.indexOf(":") ) != -1 ) {
                              if ( bIfelseOK_sp[ifLevel_sp] ) {
                                 Query.addParNoDuplDataFromIx( "wts.RETFIELD", tag.substring( 1, tag.indexOf(":") ), sectionTag[tagLevel-1].getreadrecords() );
                              }
                           } else if ( bIfelseOK_sp[ifLevel_sp] ) {
                              Query.addParNoDuplDataFromIx( "wts.RETFIELD", tag.substring( 1, tag.length()-1 ), sectionTag[tagLevel-1].getreadrecords() );
                           }
                        }

                     }

                  }

               }

            }

         }

		}

      // Returns true whenever the text is read to its end; errors reach the caller as exceptions.
      return true;
   }


   // Writes the template to the client, filling in data fields from the reply.
   public boolean parsePage( String sURL, String sRoot, UnikumReply Reply, UniString in, String sWtsStatus, HttpSession session, boolean bUseDynacount ) throws IOException {

		// c1 is the current character and c2 the one after it, read ahead to tell a tag from plain
		// text.
		int c1,c2;

 		String at = null;

      // Makes sure at most one charset declaration is rewritten or inserted per page.
      boolean bFoundCharset = false;

      try {

         // Language table from the session. When it is null, language tags are replaced by their
         // own text and no charset handling happens.
         Hashtable hLang = (Hashtable)session.getAttribute("hLang");

         // Characters that start no tag are printed one by one. Print drops them while the
         // innermost IF is false.
         while((c1 = in.read()) != -1) {

            if (c1 == 0x3c || c1 == iDI || c1 == 0x5b) {
               if ( (c2 = in.read()) != 0x20 ) {

                  if (bWml) {
                     // WML "$(" sequences are copied to the output unchanged.
                     if (c1 == iDI && c2 == 0x28) {
                        Print( (char)c1 );
                        Print( (char)c2 );
                        continue;
                     }

                     if (c1 == iDI && c2 == iDI) {
                        c2 = in.read();
                     }
                  }

                  if (c1 == 0x3c) {
                     String tag = scanTag( c2, in );

                     if (ifLevel > 0) bIfelseOK[ifLevel] = ifTag[ifLevel-1].UseSection();
                     else             bIfelseOK[ifLevel] = true;


                     // Language tags inside any tag are replaced before the tag is classified, so
                     // the tests below see the translated text.
                     tag = scanAndReplaceLangTag( tag, hLang );

                     if (tag.toUpperCase().startsWith("<WML") && bIfelseOK[ifLevel]) {
                        Print( tag );

                     } else if (tag.startsWith("<sess.") && bIfelseOK[ifLevel]) {
                        String sessionVar = (String)session.getAttribute(tag.substring( tag.indexOf(".")+1
                                                                                       ,tag.length()-1 ) );  
                        if ( sessionVar != null ) Print( sessionVar );

                     } else if (tag.toUpperCase().startsWith("<SCRIPT") && bIfelseOK[ifLevel]) {

                        // getSessionVariables replaces every "<sess.>" reference, plain or in
                        // brackets, from the first one found onward.
                        int inx=tag.indexOf("<sess.");
                        if ( inx != -1 ) {
                           tag = getSessionVariables( tag, inx, session, Reply );
                        }
                        Print( tag );

                     } else if (tag.toUpperCase().startsWith("<HEAD") && bIfelseOK[ifLevel]) {

                        tag = GenericReplace( tag, "[p]", m_sPar );
                        int inx=tag.indexOf("<sess.");
                        if ( inx != -1 ) {
                           tag = getSessionVariables( tag, inx, session, Reply );
                        }

                        Print( tag );

                        if (!bWml) {
                           String prefix;
                           if (m_bSSL) {
                              prefix = "https://";
                           } else {
                              prefix = "http://";
                           }

                           Print("<BASE HREF=\""+prefix+sURL+"/"+sRoot+"\">\n");


                           if ( m_sHtmlTemplate.toLowerCase().startsWith("sys_stat") ) {
                              // sys_stat pages load a language script named after the session's
                              // LANG, or the "sv" script when LANG is not set.
                              String lng = (String)session.getAttribute("LANG");
                              if (lng == null)
                                 Print("<script src=\"../"+sRoot+"script/uj_ln_sv.js\"></script>\n");
                              else
                                 Print("<script src=\"../"+sRoot+"script/uj_ln_"+lng+".js\"></script>\n");
                           }


                           // Tree and script templates get a JavaScript variable root holding the
                           // template root.
                           if (m_sHtmlTemplate.toLowerCase().endsWith("tree")
                              || m_sHtmlTemplate.toLowerCase().endsWith("tree.htm")
                              || m_sHtmlTemplate.toLowerCase().endsWith("treem.htm")
                              || m_sHtmlTemplate.toLowerCase().endsWith("tree2.htm")
                              || m_sHtmlTemplate.toLowerCase().endsWith("tree.html")
                              || m_sHtmlTemplate.toLowerCase().endsWith("js")
                              || m_sHtmlTemplate.toLowerCase().endsWith("js.htm")
                              || m_sHtmlTemplate.toLowerCase().endsWith("js.html") ) {

                              Print("<script language=\"JavaScript\">\n");
                              Print("var root=\""+sRoot+"\";\n");
                              Print("</script>\n");

                           }
                        }

                     } else if (tag.toUpperCase().startsWith("<BODY") && bIfelseOK[ifLevel]) {

                        int inx=tag.indexOf("<sess.");
                        if ( inx != -1 ) {
                           tag = getSessionVariables( tag, inx, session, Reply );
                        }

                        Print( tag );

                     } else if (tag.toUpperCase().startsWith("</BODY") && bIfelseOK[ifLevel]) {

                        // With a nonzero status, or on a sys_stat page, the closing body tag is
                        // replaced by a showSys_STAT call and a lowercase </body>. The call passes
                        // the status, parameter string, root, the session's ERRET (removed once
                        // used, or "" if absent) and the session timeout divided by 60 with
                        // integer division, so 1800 gives 30.
                        if ( sWtsStatus.equals("0") && !m_sHtmlTemplate.toLowerCase().startsWith("sys_stat") ) {
                           Print( tag );

                        } else {
                           String sErret = (String)session.getAttribute("ERRET");
                           if ( sErret == null)
                              sErret = "";
                           else
                              session.removeAttribute("ERRET");

                           Print( "<script>showSys_STAT('" + sWtsStatus + "','" + m_sPar
                                    + "','" + sRoot + "','" + sErret + "','" + (us_pyra.m_iSessionTimeOut/60)
                                    + "');</script></body>" );
                        }

                     } else if (tag.toUpperCase().startsWith("<META ") && bIfelseOK[ifLevel] && !bFoundCharset && hLang != null) {

                        // The charset value runs from just after "charset=" (8 characters) to the
                        // next double quote, or to the next single quote if there is none. For
                        // example, in CONTENT="text/html; charset=iso-8859-1" the value before the
                        // closing quote is replaced with the table's charset. The flag is set even
                        // when no replacement is made.
                        int inx = tag.toLowerCase().indexOf("charset=");
                        if (inx != -1) {
                           
                           int inx2 = tag.indexOf("\"", inx);
                           if (inx2 == -1) inx2 = tag.indexOf("'", inx);
                           bFoundCharset = true;
                           
                           String sCharset = (String)hLang.get("charset");
                           
                           if (sCharset != null && inx2 != -1 ) {
                              tag = tag.substring(0, inx + 8) + sCharset + tag.substring(inx2);
                           }
                        }

                        Print( tag );

                     } else if (tag.toUpperCase().startsWith("<META ")) {

                        tag = GenericReplace(tag, "[p]", m_sPar);

                        int inx=tag.indexOf("<sess.");
                        if ( inx != -1 ) {
                           tag = getSessionVariables( tag, inx, session, Reply );
                        }

                        if ( tagLevel > 0 ) {
								    
                           // Inside a section, META data fields are filled from the current
                           // record; otherwise the tag is printed as it is.
                           METATag metaTag = new METATag( bWml, tag, null, Reply, sectionTag[tagLevel-1].index, 0 );
                           if ( metaTag.hasData() ) {
                              Print(metaTag.toString());
                           } else {
                              Print(tag);
                           }
                        } else {
                           Print(tag);
                        }

                     } else if (tag.toUpperCase().startsWith("</HEAD")) {
                        // If no charset META appeared in the head, one built from the language
                        // table is inserted just before </HEAD>.
                        if ( bIfelseOK[ifLevel] && !bFoundCharset && hLang != null) {
                           String sCharset = (String)hLang.get("charset");
                           if (sCharset != null) {
                              Print( "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html;CHARSET="
                                     + sCharset + "\">\r\n" );
                              bFoundCharset = true;
                           }
                        }
                        Print( tag );

                     } else if (tag.toUpperCase().startsWith("<SECTION ") && bIfelseOK[ifLevel]) {



                        // In this pass the section is parsed without query or session.
                        // find_SectionInit then points the reply at that section's data for the
                        // lookups that follow.
                        sectionTag[tagLevel] = new SECTIONTag( tag );


                        Reply.find_SectionInit( sectionTag[tagLevel].sName );


                        // A command that starts with "treeview" and has more after it builds a
                        // menu from the section's records. It reads level $LE, type $TY, value $VA
                        // and text $TX from records 1 to the record count. A non-numeric level or
                        // type throws NumberFormatException, which makes the page return false.
                        if ( sectionTag[tagLevel].sCommand.toLowerCase().startsWith("treeview") ) {

                           String sTreeViewName = sectionTag[tagLevel].sCommand.toLowerCase();
                           if ( !sTreeViewName.equals("treeview") ) {
                              us_pyra.uLog.Log("D","Bygger tr\u00e4d");

                              MenuTree mt = new MenuTree();
                              int iCount = Reply.getSectionRecordCount();

                              mt.MenuItemsInit( iCount );

                              // The record index doubles as the loop counter and ends at iCount+1.
                              // A following RECORD tag sets it back to 1.
                              for ( sectionTag[tagLevel].index=1; sectionTag[tagLevel].index <= iCount; sectionTag[tagLevel].index++) {
                                 int iMLevel = Integer.parseInt( Reply.findinRecord("$LE",sectionTag[tagLevel].index) );
                                 int iMType  = Integer.parseInt( Reply.findinRecord("$TY",sectionTag[tagLevel].index) );
                                 String sMValue = Reply.findinRecord("$VA",sectionTag[tagLevel].index);
                                 String sMText = Reply.findinRecord("$TX",sectionTag[tagLevel].index);

                                 us_pyra.uLog.Log("D",""+sectionTag[tagLevel].index+" LE="+iMLevel+" TY="+iMType+" VA="+sMValue+" TX"+sMText);

                                 mt.MenuItemAdd( iMLevel, iMType, sMValue, sMText );

                              }

                              Print( mt.Build(sTreeViewName) );

                              // A key of "1" also sorts the menu items and writes a word list
                              // after the tree.
                              if (sectionTag[tagLevel].sKey != null && sectionTag[tagLevel].sKey.equals("1")) {
                                 mt.MenuItemsSort();

                                 Print( mt.BuildWordlist() );
                              }
                           }
                        }

                        // The session's "dyncnt_count" overrides the section's count when
                        // "dyncnt_sect" names this section. A missing or non-numeric count makes
                        // parseInt throw, which ends the page with false.
                        if ( bUseDynacount ) {
                           String sect = (String)session.getAttribute("dyncnt_sect");
                           if ( sect != null && sect.equals(sectionTag[tagLevel].sName) ) {
                              String cnt = (String)session.getAttribute("dyncnt_count");
                              sectionTag[tagLevel].count = Integer.parseInt( cnt );
                           }

                        }

                        if (m_sHtmlTemplate.equals("h_ix8.htm"))
                        us_pyra.uLog.Log("4");
                        // In this pass the section stores the wts.COUNT value found in record 0 of
                        // the reply.
                        sectionTag[tagLevel].setreadrecords( Reply.findinRecord("wts.COUNT", 0) );
                        tagLevel++;
                        if (m_sHtmlTemplate.equals("h_ix8.htm"))
                        us_pyra.uLog.Log("5");

                     } else if (tag.toUpperCase().startsWith("<RECORD ") && tagLevel > 0 && bIfelseOK[ifLevel]) {
                        // the record block is replayed from this mark for every record
                        if ( sectionTag[tagLevel-1].count > 0 || sectionTag[tagLevel-1].count == -1 ) {
                           // The mark is stored under the section's depth, so nested sections each
                           // keep their own replay point. With a count of 0 no mark is set, and
                           // </RECORD does nothing for that section, so the block's text goes out
                           // once.
                           sectionTag[tagLevel-1].index = 1;
                           in.mark(tagLevel-1);
                        }
                     } else if (tag.toUpperCase().startsWith("<XMLBLOCK") && bIfelseOK[ifLevel]) {
                        String html = "";

                        Hashtable hBrowsers = (Hashtable)session.getAttribute("browsertags");
							
                        // Uses the tag that scanPage stored for this browser. With no table, a
                        // plain BROWSERTag is built from the session's BROWSER and OS; with a
                        // table that has no entry for the browser, get returns null.
                        BROWSERTag browsertag;
                        if (hBrowsers != null ) {
                           browsertag = (BROWSERTag)hBrowsers.get(session.getAttribute("BROWSER"));
                        }
                        else {
                           browsertag = new BROWSERTag();
                           browsertag.m_browser = (String) session.getAttribute("BROWSER");
                           browsertag.m_OS = (String) session.getAttribute("OS");
                        }
                     
                        LDProcessor ldproc = new LDProcessor( session.getId(), m_bSSL );
                        // XMLUSERDATA is removed when used, so a filled layout, built from the
                        // current record's wts.XMLDATA, is produced once per scan. Otherwise the
                        // empty layout named by LAYOUTNAME is written.
                        if ( session.getAttribute("XMLUSERDATA") == null ) {
                           html = ldproc.emptyLayout( (String)session.getAttribute("LAYOUTNAME"), browsertag );
                        } else {
                           session.removeAttribute("XMLUSERDATA");
                           html = ldproc.filledLayout( Reply.findinRecord("wts.XMLDATA",sectionTag[tagLevel-1].index), browsertag );
                        }
                        Print( html );

                     } else if (tag.toUpperCase().startsWith("<XMLGRAPHIC ") && tagLevel > 0 && bIfelseOK[ifLevel]) {

                        String html = "";
                        LDProcessor ldproc = new LDProcessor( session.getId(), m_bSSL );
                        // Only sections whose XML name is "xmlgraphic" produce output for this
                        // tag.
                        if ( sectionTag[tagLevel-1].getXMLName().equals("xmlgraphic") ) {
                           html = ldproc.doXmlGraphic( Reply.findinRecord("wts.XMLDATA",sectionTag[tagLevel-1].index) );
                           Print( html );
                        }

                     } else if (tag.toUpperCase().startsWith("<INPUT ") && tagLevel > 0 && bIfelseOK[ifLevel]) {

                        tag = GenericReplace(tag, "[p]", m_sPar);

                        int inx=tag.indexOf("<sess.");
                        if ( inx != -1 ) {
                           tag = getSessionVariables( tag, inx, session, Reply );
                        }

                        INPUTTag inputTag = new INPUTTag( tag, sectionTag[tagLevel-1].index );
                        // A checkbox takes its value from the record only when its value attribute
                        // is a data field; other inputs do so when the input itself is a data
                        // field. Both look up the input's name in the current record.
                        if ( inputTag.type().toLowerCase().equals("checkbox") ) {
                           if ( inputTag.isValueDatafield() ) {
                              String sValue = Reply.findinRecord( inputTag.name(), sectionTag[tagLevel-1].index );
                              inputTag.setvalue(sValue);
                           }
                        } else {
                           if ( inputTag.isDatafield() ) {
                              String sValue = Reply.findinRecord( inputTag.name(), sectionTag[tagLevel-1].index );
                              inputTag.setvalue(sValue);
                           }
                        }

                        if ( inputTag.isSrcDatafield() ) {
                           String sValue = Reply.findinRecord( inputTag.srcDataField(), sectionTag[tagLevel-1].index );
                           inputTag.setSrcDataValue(sValue);
                        }

                        Print( inputTag.toString() );

                     } else if (tag.toUpperCase().startsWith("<IMG ") && tagLevel > 0 && bIfelseOK[ifLevel]) {
                        tag = GenericReplace(tag, "[p]", m_sPar);

                        int inx=tag.indexOf("<sess.");
                        if ( inx != -1 ) {
                           tag = getSessionVariables( tag, inx, session, Reply );
                        }

                        IMGTag imgTag = new IMGTag( tag );

                        if ( imgTag.isAltDatafield() ) {
                           String sValue = Reply.findinRecord( imgTag.altDataField(), sectionTag[tagLevel-1].index );
                           imgTag.setAltDataValue(sValue);
                        }

                        if ( imgTag.isTitleDatafield() ) {
                           String sValue = Reply.findinRecord( imgTag.titleDataField(), sectionTag[tagLevel-1].index );
                           imgTag.setTitleDataValue(sValue);
                        }

                        // The three image attributes are filled separately, so an image can mix
                        // data-field and literal attributes.
                        if ( imgTag.isSrcDatafield() ) {
                           String sValue = Reply.findinRecord( imgTag.srcDataField(), sectionTag[tagLevel-1].index );
                           imgTag.setSrcDataValue(sValue);
                        }

                        Print( imgTag.toString() );

                     } else if (tag.toUpperCase().startsWith("<RECIX>")) {
                        // Prints the current record number of the innermost section. The tag is
                        // expected inside a section, because sectionTag[tagLevel-1] is read.
                        Print( String.valueOf(sectionTag[tagLevel-1].index) );

                     } else if (tag.toUpperCase().startsWith("<TIMESTAMP>")) {
                        // Prints milliseconds since the epoch, for example to make URLs unique.
                        Date now = new Date();
                        Print( String.valueOf(now.getTime()) );

                     } else if (tag.toUpperCase().startsWith("<IF ")) {


                        // The condition is evaluated against the reply at the innermost section's
                        // current record, or record 0 outside any section, and it gets the
                        // enclosing level's active flag.
                        int iSeq = (tagLevel > 0) ? sectionTag[tagLevel-1].index : 0;
                        ifTag[ifLevel] = new IFTag( tag, Reply, iSeq, (tagLevel > 0) ? sectionTag[tagLevel-1].getreadrecords() : 0, (ifLevel > 0) ? bIfelseOK[ifLevel] : true, session );
                        ifLevel++;


                     } else if (tag.toUpperCase().startsWith("<ELSEIF ") && ifLevel > 0) {
                        int iSeq = (tagLevel > 0) ? sectionTag[tagLevel-1].index : 0;
                        // ELSEIF is evaluated at the same record as the IF, and the result is
                        // stored on the open IF.
                        ifTag[ifLevel-1].ELIFTag( tag, Reply, iSeq, (tagLevel > 0) ? sectionTag[tagLevel-1].getreadrecords() : 0, session );

                     } else if (tag.toUpperCase().startsWith("<ELSE") && ifLevel > 0) {
                        ifTag[ifLevel-1].ELSETag();

                     } else if ((tag.toUpperCase().startsWith("<ENDIF") || tag.toUpperCase().startsWith("</IF")) && ifLevel > 0) {
                        // Without an open IF, ENDIF and </IF fall through to the last branch and
                        // are printed as ordinary text.
                        ifLevel--;

                     } else if (tag.toUpperCase().startsWith("</RECORD") && tagLevel > 0 && bIfelseOK[ifLevel]) {

                        // Ends the loop when the index reaches the section's count (unless the
                        // count is -1) or the reply's record count. Otherwise it advances the
                        // index and rewinds to the RECORD mark. For example, a count of 3 with 5
                        // records outputs records 1 to 3, and a count of -1 outputs all 5. Setting
                        // the index to 0 leaves it at 0 for anything after the block.
                        if ( sectionTag[tagLevel-1].count > 0 || sectionTag[tagLevel-1].count == -1) {
                           if ( (sectionTag[tagLevel-1].index >= sectionTag[tagLevel-1].count && sectionTag[tagLevel-1].count != -1) || sectionTag[tagLevel-1].index >= Reply.getSectionRecordCount() ) {
                              sectionTag[tagLevel-1].index = 0;
                           } else {
                              sectionTag[tagLevel-1].index++;
                              in.reset(tagLevel-1);
                           }
                        }

                     } else if (tag.toUpperCase().startsWith("</SECTION") && tagLevel > 0 && bIfelseOK[ifLevel]) {
                        // Points the reply back at the enclosing section so field lookups after
                        // the nested section read that section's data.
                        tagLevel--;
                        if ( tagLevel > 0 ) {
                           Reply.find_SectionInit( sectionTag[tagLevel-1].sName );
                        }

                     } else if (     (tag.toUpperCase().startsWith("<SELECT ")
                                   || tag.toUpperCase().startsWith("<OPTION ")
                                   || tag.toUpperCase().startsWith("<FRAME ")
                                   || tag.toUpperCase().startsWith("<PARAM ")
                                   || tag.toUpperCase().startsWith("<FRAMESET "))
                                 && tagLevel > 0 && bIfelseOK[ifLevel] ) {

                        int inx=tag.indexOf("<sess.");
                        if ( inx != -1 ) {
                           tag = getSessionVariables( tag, inx, session, Reply );
                        }
                        // The tag classes receive the reply and the current record index, so their
                        // data fields are filled for the record being written.
                        GenericTag genericTag = new GenericTag( bWml, tag, null, Reply, sectionTag[tagLevel-1].index, 0 );
                        Print(genericTag.replace());

                     } else if ( (tag.toUpperCase().startsWith("<A ")
                                   || tag.toUpperCase().startsWith("<TEXTAREA ")
                                   || tag.toUpperCase().startsWith("<FORM "))
                                 && tagLevel > 0 && bIfelseOK[ifLevel] ) {

                        tag = GenericReplace(tag, "[p]", m_sPar);
                        int inx=tag.indexOf("<sess.");
                        if ( inx != -1 ) {
                           tag = getSessionVariables( tag, inx, session, Reply );
                        }
                        HREFTag hrefTag = new HREFTag( bWml, tag, null, Reply, sectionTag[tagLevel-1].index, 0 );
                        if ( hrefTag.hasData() ) {
                           Print(hrefTag.toString());
                        } else {
                           Print(tag);
                        }

                     } else if ( (tag.toUpperCase().startsWith("<DIV ")
                                   || tag.toUpperCase().startsWith("<SPAN "))
                                 && tagLevel > 0 && bIfelseOK[ifLevel] ) {

                        tag = GenericReplace(tag, "[p]", m_sPar);
                        int inx=tag.indexOf("<sess.");
                        if ( inx != -1 ) {
                           tag = getSessionVariables( tag, inx, session, Reply );
                        }
                        DIVTag divTag = new DIVTag( bWml, tag, null, Reply, sectionTag[tagLevel-1].index, 0 );
                        if ( divTag.hasData() ) {
                           Print(divTag.toString());
                        } else {
                           Print(tag);
                        }

                     } else if ( tag.toUpperCase().startsWith("<!--") && bIfelseOK[ifLevel] ) {


                        int inx=tag.indexOf("<sess.");
                        if ( inx != -1 ) {
                           tag = getSessionVariables( tag, inx, session, Reply );
                        }
                        Print( tag );
                     } else {

                        // Any other tag is written unchanged while active. BROWSER tags are kept
                        // out of the output because only scanning uses them.
                        if (bIfelseOK[ifLevel]) {
                           if (!tag.toUpperCase().startsWith("<BROWSER")) {
                              Print( tag );
                           }
                        }

                     }

                  } else if (c1 == 0x5b) {

                     // Brackets can hold a language tag "['text':id]", a session value
                     // "[<sess.NAME>:format]" or a field "[$NAME:format]". Anything else is
                     // printed unchanged.
                     String tag = scanTagBracket( c2, in );
                     if ( tag.startsWith( "['" ) ) {
                        Print( replaceLangTag( tag, hLang ) );

                     } else if (tag.startsWith("[<sess.") ) {

                        if ( tagLevel > 0 ) {

                           int fi0, fi1, fi2;

                           if ( ( fi0 = tag.indexOf(":") ) != -1 ) {

                              // The attribute name runs from after "<sess." to one character
                              // before the ':', which drops the '>'. For example, "[<sess.AMT>:2]"
                              // reads the attribute "AMT".
                              String sessionVar = (String)session.getAttribute(tag.substring( tag.indexOf(".")+1
                                                                                             ,fi0-1 ) );  
                              fi1=fi0; 
                              Vector fcodes = new Vector(4);
                              // Splits the text after ':' into format codes, each made of one
                              // character followed by any digits or dots. For example, "[$F:a12b]"
                              // gives the codes "a12" and "b".
                              for ( fi2 = fi1+1; fi2 < tag.length()-1; fi2++ ) {
                                 if ( fi2 < tag.length()-2 ) {
                                    if ( Character.isDigit( tag.charAt(fi2+1) ) || tag.charAt(fi2+1) == '.' ) 	continue;
                                 }
                                 fcodes.addElement( tag.substring( fi1+1, fi2+1 ) );
                                 fi1 = fi2;
                              }

                              if ( sessionVar !=null) Print( Reply.formatVariable( sessionVar, fcodes ) );  
                           } else {
                              // Without a format, the name ends two characters before the end,
                              // dropping ">]"; for example, "[<sess.X>]" reads "X".
                              String sessionVar = (String)session.getAttribute(tag.substring( tag.indexOf(".")+1
                                                                                             ,tag.length()-2 ) );  
                              if ( sessionVar !=null ) Print( sessionVar );  
                           }
 
                        } else Print( tag );

                     } else if (tag.startsWith("[$")) {

                        if ( tagLevel > 0 ) {

                           int fi0, fi1, fi2;

                           if ( ( fi0 = tag.indexOf(":") ) != -1 ) {

                              fi1=fi0; 
                              Vector fcodes = new Vector(4);
                              for ( fi2 = fi1+1; fi2 < tag.length()-1; fi2++ ) {
                                 if ( fi2 < tag.length()-2 ) {
                                    if ( Character.isDigit( tag.charAt(fi2+1) ) || tag.charAt(fi2+1) == '.' ) 	continue;
                                 }
                                 fcodes.addElement( tag.substring( fi1+1, fi2+1 ) );
                                 fi1 = fi2;
                              }

                              // The field name runs from the '$' to the ':', and its value from
                              // the current record is formatted with the codes.
                              Print( Reply.formatVariable( Reply.findinRecord( tag.substring( 1, fi0 ), sectionTag[tagLevel-1].index ), fcodes ) );
                           } else {
                              // Without a format, the name is everything between the brackets; for
                              // example, "[$AMT]" prints $AMT from the current record.
                              Print( Reply.findinRecord( tag.substring( 1, tag.length()-1 ), sectionTag[tagLevel-1].index ) );
                           }

                        } else {
                           // Outside a section the bracket is printed unchanged, because no record
                           // is selected.
                           Print(tag);
                        }

                     } else Print( tag );

                  } else {


                     // tg is the field name without '$'. Three names print fixed English text when
                     // the session language is "en"; in every other case the value is looked up in
                     // the current record.
                     String tag = scanTagField( c2, in );

                     if ( tagLevel > 0 ) {
                        String tg = (char) c2 + tag;

                        if (  !"MESS_1".equals( tg )
                           && !"RUB_6".equals( tg )
                           && !"RUB_7".equals( tg ) ) {
                           Print ( Reply.findinRecord( "$" + (char) c2 + tag, sectionTag[tagLevel-1].index ) );
                        } else {
                           String lng = (String)session.getAttribute("LANG");
                           if ( lng != null && lng.equals("en") ) {
                              if ( tg.equals("MESS_1") )
                                 Print("This is not your total amount, there are more currencies."); 
                              else if ( tg.equals("RUB_6") )
                                 Print("Credit"); 
                              else if ( tg.equals("RUB_7") )
                                 Print("Dispute"); 
                           } else {
                              Print ( Reply.findinRecord( "$" + tg, sectionTag[tagLevel-1].index ) );
                           }
                        }
                     } else {
                        // Outside any section the field reference is printed back with its '$'.
                        Print( "$" + (char) c2 + tag );
                     }

                  }

               } else {
                  // A tag-start character followed by a space is ordinary text; for example, "a <
                  // b" keeps both characters.
                  Print( (char) c1 + " " );
               }

            } else {
               Print( (char) c1 );
            }

         }

         // Runs only after the whole page has been written without an exception.
         session.removeAttribute("dyncnt_use");

         return true;

      } catch (Exception e) {
         // Any exception, such as a bad number or an index outside a stack, ends rendering with
         // false. Text already printed stays written to the client.
         us_pyra.uLog.Log("X","UParse.parsePage - Exception: " + e );
         us_pyra.uLog.Log("X","UParse.parsePage - Exception: msg=" + e.getMessage() );
         us_pyra.uLog.Log("X","UParse.parsePage - Exception: url=" + sURL );
         us_pyra.uLog.Log("X","UParse.parsePage - Exception: root=" + sRoot );
         us_pyra.uLog.Log("X","UParse.parsePage - Exception: wtsstatus=" + sWtsStatus );
         return false;
      }
	}


   /**
    * Reads from after the '<' up to the '>' that balances it, counting nested '<' characters. For
    * example, <A HREF='<sess.U>'> ends at the final '>', not the one after U. At end of input the
    * partial tag is returned.
    */
   String scanTag( int c, UniString in ) throws IOException {
      int ix=1;

      StringBuffer sb = new StringBuffer(255);
      sb.append("<"+(char)c);

      while ( (c = in.read()) != -1 ) {
         sb.append((char)c);

         if (c == 0x3c) ix++;
         if (c == 0x3e) if (--ix == 0) break;
      }
      return sb.toString();
   }


   // StringBuffer(char) takes the char as capacity, so the first character is not part of the result.
   String scanTagField( int c, UniString in ) throws IOException {

      StringBuffer sb = new StringBuffer((char)c);
      int c1 = 0;
      while ( (c = in.read()) != -1 ){
         // Remembers a double quote once one is read. A double quote that stops the field is
         // consumed, while any other stopping character is pushed back with unread so the caller
         // reads it next.
         if (c1 == 0) if (c == 0x22) c1 = c;

         if (UniDnr.CharOK((char)c)) sb.append((char)c);
         else                        { if (c != c1) in.unread(); break; }
      }
      return sb.toString();
   }

   /**
    * Works like scanTag but for square brackets; for example, "['Save':S1]" ends at the first ']'
    * because no other '[' opens inside it.
    */
   String scanTagBracket( int c, UniString in ) throws IOException {
      int ix = 1;

      StringBuffer sb = new StringBuffer( "["+(char) c );

      while ( (c = in.read()) != -1) {
         sb.append((char)c);

         if (c == 0x5b) ix++;
         if (c == 0x5d) if (--ix == 0) break;
      }

      return sb.toString();
   }


   /**
    * Replaces only the first occurrence; for example, "x?[p]&[p]" becomes "x?P&[p]" when sReplace
    * is "P".
    */
   String GenericReplace(String tag, String sFind, String sReplace)
   {
      int iPos = tag.indexOf(sFind);

      if (iPos < 0)
        return tag;

      StringBuffer sb = new StringBuffer( tag.length()+sReplace.length() );
      sb.append( tag.substring(0, iPos) );
      sb.append( sReplace );
      sb.append( tag.substring(iPos+sFind.length(), tag.length()) );

      return sb.toString();
   }


   // Replaces <sess.NAME> and [<sess.NAME>:format] with the session attribute values.
   private String getSessionVariables( String tag, int iPos,  HttpSession  session, UnikumReply Reply )
   {

      // iPos points at a "<sess." reference inside tag. Text before each reference is copied, and
      // each name runs from after the six characters of "<sess." up to the next '>'. Missing
      // attributes add nothing.
      StringBuffer sb = new StringBuffer( tag.length() + 10 );
      String sessionVar = null;
      int endbracket = -1;

      int i0 = -1;
      while( iPos != -1 ) {
         // A reference with '[' just before it is in bracket form, and the '[' is left out of the
         // copied text.
         boolean bracket=(tag.charAt(iPos-1) == '[');
         if (bracket) {
            sb.append( tag.substring(i0+1, iPos-1) );
         }
         else sb.append(tag.substring(i0+1, iPos));

         i0 = tag.indexOf(">",iPos+6);
         if (bracket) {
            endbracket = tag.indexOf("]",i0);

            // A ':' right after the '>' carries format codes that end at the ']'. They are split
            // the same way as in parsePage.
            if ( tag.charAt(i0+1) == ':') {
               int fi1, fi2;
               fi1=i0+1;
               Vector fcodes = new Vector(4);
               for ( fi2 = fi1+1; fi2 < endbracket; fi2++ ) {
                  if ( fi2 < endbracket-1 ) {
                     if ( Character.isDigit( tag.charAt(fi2+1) ) || tag.charAt(fi2+1) == '.' )   continue;
                  }
                  fcodes.addElement( tag.substring( fi1+1, fi2+1 ) );
                  fi1 = fi2;
               }

               sessionVar = (String)session.getAttribute(tag.substring( iPos+6,i0 ));
               if ( sessionVar != null ) sb.append( Reply.formatVariable(sessionVar,fcodes) );
            } else {
               sessionVar = (String)session.getAttribute(tag.substring( iPos+6,i0 ));
               if ( sessionVar != null ) sb.append(sessionVar);
            }
         }
         else {
            sessionVar = (String)session.getAttribute(tag.substring( iPos+6,i0 ));
            if ( sessionVar != null ) sb.append(sessionVar);
         }

         // After a bracket reference, copying continues after its ']' rather than after its '>'.
         iPos = tag.indexOf("<sess.",i0);
         if ( iPos != -1 ) {
            if (bracket) i0 = endbracket;
         }
         else {
            if (bracket) sb.append(tag.substring(endbracket+1));
            else         sb.append(tag.substring(i0+1));
            break;
         }
      }

      return sb.toString();
   }


   /**
    * "['text':id]" looks the id up in the language table, while "['text']" looks the text itself
    * up. The text is returned when the table is null or has no entry for the key; for example,
    * "['Save':S1]" looks up "S1" and falls back to "Save". A tag without a closing quote after
    * position 1 is returned unchanged.
    */
   String replaceLangTag( String tag, Hashtable hLang ) {
      int iPos1 = tag.lastIndexOf("'");
      if (iPos1 > 1) {
         String sText = tag.substring(2, iPos1);


         if (hLang == null) {
            return sText;
         }


         int iPos2 = tag.indexOf(":", iPos1);
         String sTxid;
         if (iPos2 > iPos1)
            sTxid = tag.substring(iPos2+1, tag.length()-1);
         else
            sTxid = sText;


         if (hLang.containsKey(sTxid))
            return hLang.get(sTxid).toString();
         else
            return sText;

      } else {
         return tag;
      }
   }


   // Replaces the ['text':id] language tags found inside a tag.
   String scanAndReplaceLangTag(String tag, Hashtable hLang) {
      int iPos3;
      int iPos4;
      int iPos0 = 0;
      int iPos2 = 0;

      // Tags without "['" are returned at once, so ordinary tags cost a single search.
      int iPos1 = tag.indexOf("['");
      if (iPos1 < 0)
        return tag;

      StringBuffer sb = new StringBuffer( tag.length()+200 );

      // Each round copies the text before a language tag, appends its replacement and moves past
      // it. The loop ends once indexOf finds no further "['" and returns -1.
      while (iPos1 >= iPos2) {

         iPos2 = tag.indexOf("]", iPos1+2);
         if (iPos2 < 0)
            break;
         iPos3 = iPos2;
         iPos4 = tag.indexOf("[", iPos1+2);
         // While another '[' opens before the current ']', the end moves to the next ']'. This way
         // a nested bracket inside the language tag stays part of it.
         while (iPos4 > iPos1 && iPos4 < iPos3) {
            iPos3 = tag.indexOf("]", iPos3+1);
            if (iPos3 > 0)
               iPos2 = iPos3;
            iPos4 = tag.indexOf("[", iPos3+1);
         }

         if (iPos2 > iPos1) {
            sb.append( tag.substring(iPos0, iPos1) );
            sb.append( replaceLangTag( tag.substring(iPos1, iPos2+1), hLang ) );
            iPos0 = iPos2+1;
         }

         iPos1 = tag.indexOf("['", iPos2+1);
      }

      // Copies whatever follows the last replaced language tag.
      sb.append( tag.substring(iPos0, tag.length()) );
      return sb.toString();
   }



   /**
    * Output is dropped while the innermost IF of parsePage's stack is not using its section. This
    * gating applies to every write, including inserted BASE, script and charset text.
    */
   void Print( String sOut ) {
      boolean bOK;
      if (ifLevel > 0) {
         bOK = ifTag[ifLevel-1].UseSection();
      } else {
         bOK = true;
      }

      if (bOK) {
         m_out.print(sOut);
      }
   }

   void Print( char c ) {
      boolean bOK;
      if (ifLevel > 0) {
         bOK = ifTag[ifLevel-1].UseSection();
      } else {
         bOK = true;
      }

      if (bOK) {
         m_out.print(c);
      }
   }


   /**
    * The layout file is named tmp-layout-path + separator + session id + "." + layout name; for
    * example, session "ABC" and layout "order" give ".../ABC.order".
    */
   boolean hasLayout(String sessionId, String layoutName) {
      String sLayoutFileName = us_pyra.m_sTmpLayoutPath
                               + us_pyra.m_fileSep
                               + sessionId
                               + "."
                               + layoutName;

      File fLayoutFile = new File(sLayoutFileName);

      if (fLayoutFile.exists())
         return true;
      else
         return false;
   }


   /**
    * Reads until the stream reports end of input and returns the bytes as ISO-8859-1 characters,
    * one character per byte. A non-positive estimate becomes 10240, and reads use chunks of at
    * most 4096 bytes.
    */
   public static String readEverything (InputStream is, int estimatedLength) throws IOException {
      if ( estimatedLength <= 0 )   estimatedLength = 10 * 1024;

      StringBuffer buf = new StringBuffer(estimatedLength);
      int chunkSize = Math.min(estimatedLength, 4096);
      byte []ba = new byte[ chunkSize ];
      int bytesRead;

      while (true) {
         bytesRead = is.read (ba, 0, chunkSize);
         if (bytesRead < 0) {
            break;
         }
         else if (bytesRead == 0) {
            try {
               Thread.sleep (100);
            }
            catch (InterruptedException ex) {
               Thread.currentThread().interrupt();
            }
         }
         else {
            buf.append (new String (ba, 0, bytesRead, "8859_1"));
         }
      }

      return buf.toString();

   }

}
