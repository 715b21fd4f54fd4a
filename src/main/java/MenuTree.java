/*
 * Renders a list of menu entries as two HTML fragments: a nested, collapsible tree of groups and
 * links, and an alphabetical index with letter headings followed by the same links. Entries are
 * added in tree order through MenuItemsInit and MenuItemAdd, each with a level, a type, a key
 * value and display text that may contain markup. Build walks the entries in that order and closes
 * and opens nested lists as the level changes. In the _k mode it first runs SetMenuItemLevels,
 * which records each entry's parent and sibling position for the connector images. BuildWordlist
 * walks menuItemList instead, so MenuItemsSort must run before it.
 */
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class MenuTree {

	/**
	 * A positive value makes Build, BuildWordlist and MenuItemsSort echo their results to standard
	 * output.
	 */
	int m_iTest = 0;

	int iMaxLevels = 0;
	/**
	 * Count of added entries, which is also the next free slot in menuItems.
	 */
	int iMenuItems = 0;
	/**
	 * Null until MenuItemsInit allocates it.
	 */
	MenuItem[] menuItems = null;


	/**
	 * The constructor fills these link targets, and both builders put only m_sTarget[0] into the
	 * target attribute.
	 */
	String[] m_sTarget = new String[3];

	/**
	 * Build picks a layout mode from the suffix of its argument: _k gives KLASSISK, _r gives
	 * RUBRIKER, and anything else gives STANDARD.
	 */
	public static final int MENUTREEMODE_STANDARD = 0;
	public static final int MENUTREEMODE_KLASSISK = 1;
	public static final int MENUTREEMODE_RUBRIKER = 2;

	/**
	 * SetMenuItemLevels writes these sibling positions and the _k image helpers read them;
	 * MenuItemAdd starts every entry at NODE_TOP.
	 */
	private static final int NODE_TOP    = 0;
	private static final int NODE_FIRST  = 1;
	private static final int NODE_MIDDLE = 2;
	private static final int NODE_LAST   = 3;

	public MenuTree() {
		m_sTarget[0] = "w_main";
		m_sTarget[1] = "f_main";
		m_sTarget[2] = "_blank";
		
	}

	/**
	 * Used both for uppercasing heading letters and for building the sort collator.
	 */
	Locale m_locale = new Locale("sv", "SE");

	// sorted index into menuItems and the collator used for locale-aware sorting
	public Integer[] menuItemList;
	/**
	 * Stays null until MenuItemsSort, so AO_COMPARE works only after that call.
	 */
	Collator m_Collate;

	/**
	 * Demonstration run: it fills sample data, turns on console output, renders the classic tree,
	 * then sorts and renders the index; the sort has to come before BuildWordlist because that
	 * method reads menuItemList.
	 */
	public static void main(String[] args) {
		MenuTree m = new MenuTree();

		m.MenuItemsCreate();

		m.m_iTest = 1;
		m.Build("treeview_k");

		m.MenuItemsSort();

		m.BuildWordlist();
	}

	// skips leading markup tags and returns the text up to the next tag
	private String getPureText (String sText) {
		// Example: for "<font color="red"><b><i>WMadeleine</i></b></font>" the loop skips the
		// three opening tags and leaves iPos at W, so the result is "WMadeleine", cut at the
		// following "</i>".
		int iPos = 0;
		int iPos2 = -1;
		String sTmp = "";

		if (sText.length() == 0) {
			return "";
		}

		sTmp = sText.substring(iPos, iPos + 1);
		// Each pass jumps past one tag. If a '<' has no closing '>', iPos goes back to that '<'
		// and the text from there is returned.
		while (sTmp.equals("<")) {
			iPos2 = iPos;
			iPos  = sText.indexOf(">", iPos + 1);
			if (iPos > 0) {
				iPos ++;
			} else {
				iPos = iPos2;
				break;
			}
			// Guards the substring when tags run to the end of the string; "<b>" alone then yields
			// an empty result.
			sTmp = (iPos < sText.length()) ? sText.substring(iPos, iPos + 1) : "";
		}

		// Because the search starts at iPos + 1, the first returned character is never taken as a
		// tag start, which is how an unclosed '<' comes back as text.
		iPos2 = sText.indexOf("<", iPos + 1);
		if (iPos2 < 0) {
			iPos2 = sText.length();
		}
		sTmp = sText.substring(iPos, iPos2);

		return (sTmp);
	}

	/**
	 * Returns the first character of the tag-free text, uppercased with m_locale. For example,
	 * "åLiljor" gives "Å", and text that is empty or only tags gives "".
	 */
	private String getHeaderLetter (String sText) {
		String sTmp = getPureText(sText);
		if (sTmp.length() == 0) {
			return "";
		}

		return (sTmp.substring(0,1).toUpperCase(m_locale));
	}

	/**
	 * V and W count as one heading letter: when the current heading is V or W, either letter
	 * matches, so consecutive V and W entries share one heading. Other letters match only
	 * themselves, ignoring case.
	 */
	private boolean LetterCompare (String sHeaderLetter, String sLetter) {
		if (!sHeaderLetter.equalsIgnoreCase("V") && !sHeaderLetter.equalsIgnoreCase("W")) {
			return (sHeaderLetter.equalsIgnoreCase(sLetter));
		} else {
			return ("V".equalsIgnoreCase(sLetter) || "W".equalsIgnoreCase(sLetter));
		}
	}

	/**
	 * Shows W headings as V, so the anchor and the index link for a merged V/W run share the name
	 * V; the case-sensitive test is enough because heading letters arrive uppercased.
	 */
	private String LetterAdjust (String sLetter) {
		if (sLetter.equals("V") || sLetter.equals("W")) {
			return ("V");
		}

		return (sLetter);
	}

	/**
	 * Produces a hidden div with two lists built from the same sorted walk. indexlist holds one
	 * link per heading letter that sets the page hash, and wordlist holds a named anchor before
	 * the first entry of each letter, followed by one link per entry. Both loops use the same
	 * heading test, so every index link has an anchor to land on.
	 */
	public String BuildWordlist(){
		int iType;
		String sValue;
		String sText;
		
		String sHeaderLetter = null;
		StringBuffer sBuf = new StringBuffer();
		
		sBuf.append("<div id=\"abc\" style=\"display:none;\">");
		sBuf.append("<ul id=\"indexlist\">");
		
		for ( int ix=0; ix < iMenuItems; ix++ )
		{
			iType	  = menuItems[menuItemList[ix]].TY;
			sValue     = menuItems[menuItemList[ix]].VA;
			sText      = menuItems[menuItemList[ix]].TX;
			
			// Groups (type 0) never start a heading. A new heading opens at the first non-group
			// entry and whenever the letter changes, for any non-zero type, including types the
			// switch below does not render.
			if ( (iType !=	0) && (sHeaderLetter == null || !LetterCompare(sHeaderLetter, getHeaderLetter(sText))))
			{
				sHeaderLetter = getHeaderLetter(sText);

				sBuf.append("<li>");
				sBuf.append("<a href=\"javascript:;\" onclick=\"document.location.hash='" + LetterAdjust(sHeaderLetter) + "';\">");
				sBuf.append("<span>" + LetterAdjust(sHeaderLetter) + "</span>");
				sBuf.append("</a>");
				sBuf.append("</li>");
			}
		}
		sBuf.append("</ul>");

		// Reset so that the second pass regenerates exactly the headings of the first pass.
		sHeaderLetter = null;
		sBuf.append("<ul id=\"wordlist\">");
		for ( int ix=0; ix < iMenuItems; ix++ )
		{
			iType	  = menuItems[menuItemList[ix]].TY;
			sValue     = menuItems[menuItemList[ix]].VA;
			sText      = menuItems[menuItemList[ix]].TX;

			if ( (iType !=	0) && (sHeaderLetter == null || !LetterCompare(sHeaderLetter, getHeaderLetter(sText))))
			{
				sHeaderLetter = getHeaderLetter(sText);

				sBuf.append("<li class=\"wordletter\">");
				sBuf.append("<a name=\"" + LetterAdjust(sHeaderLetter) +"\">");
 				sBuf.append("<span>" + LetterAdjust(sHeaderLetter) + "</span>");
				sBuf.append("</a>");
				sBuf.append("</li>");
			}
		
			// Types 2 to 5 link to the h_skylt pages and pass sValue as both SELKEY and $22901.
			// Types 12 to 15 link to the h_varug pages with $VGRK=TRUE and pass sValue as SELKEY
			// and $22801. Types 5, 14 and 15 also pass their own type as $echoTXT, and type 4 adds
			// $COUNT=4.
			switch (iType)
			{
			case	2	: 	//  KG2 text winrad
				sBuf.append("<li>");
				sBuf.append("<a href=\"/servlet/us_pyra?wts.PAGE=h_skyltw.htm&$SELKEY=" + sValue + "&$22901=" + sValue + "&p=H\"");
				sBuf.append(" target=\"" + m_sTarget[0] + "\"");
				sBuf.append(">");
				sBuf.append("<span>" + sText + "</span>");
				sBuf.append("</a>");
				sBuf.append("</li>");
				break;
			case	3	: 	//  KG3 text
				sBuf.append("<li>");
				sBuf.append("<a href=\"/servlet/us_pyra?wts.PAGE=h_skyltl.htm&$SELKEY=" + sValue + "&$22901=" + sValue + "&p=H\"");
				sBuf.append(" target=\"" + m_sTarget[0] + "\"");
				sBuf.append(">");
				sBuf.append("<span>" + sText + "</span>");
				sBuf.append("</a>");
				sBuf.append("</li>");
				break;
			case	4	: 	//  KG4 more info
				sBuf.append("<li>");
				sBuf.append("<a href=\"/servlet/us_pyra?wts.PAGE=h_skyltu.htm&$SELKEY=" + sValue + "&$22901=" + sValue + "&p=H&$COUNT=4\"");
				sBuf.append(" target=\"" + m_sTarget[0] + "\"");
				sBuf.append(">");
				sBuf.append("<span>" + sText + "</span>");
				sBuf.append("</a>");
				sBuf.append("</li>");
				break;
			case	5	: 	//  KG5 text
				sBuf.append("<li>");
				sBuf.append("<a href=\"/servlet/us_pyra?wts.PAGE=h_skyltl.htm&$SELKEY=" + sValue + "&$22901=" + sValue + "&p=H&$echoTXT=" + iType + "\"");
				sBuf.append(" target=\"" + m_sTarget[0] + "\"");
				sBuf.append(">");
				sBuf.append("<span>" + sText + "</span>");
				sBuf.append("</a>");
				sBuf.append("</li>");
				break;
			case	12	: 	//  KG2 winrad
				sBuf.append("<li>");
				sBuf.append("<a href=\"/servlet/us_pyra?wts.PAGE=h_varugw.htm&$VGRK=TRUE&$SELKEY=" + sValue + "&$22801=" + sValue + "&p=H\"");
				sBuf.append(" target=\"" + m_sTarget[0] + "\"");
				sBuf.append(">");
				sBuf.append("<span>" + sText + "</span>");
				sBuf.append("</a>");
				sBuf.append("</li>");
				break;
			case	13	: 	//  KG3
				sBuf.append("<li>");
				sBuf.append("<a href=\"/servlet/us_pyra?wts.PAGE=h_varugl.htm&$VGRK=TRUE&$SELKEY=" + sValue + "&$22801=" + sValue + "&p=H\"");
				sBuf.append(" target=\"" + m_sTarget[0] + "\"");
				sBuf.append(">");
				sBuf.append("<span>" + sText + "</span>");
				sBuf.append("</a>");
				sBuf.append("</li>");
				break;
			case	14	: 	//  KG4
				sBuf.append("<li>");
				sBuf.append("<a href=\"/servlet/us_pyra?wts.PAGE=h_varugu.htm&$VGRK=TRUE&$SELKEY=" + sValue + "&$22801=" + sValue + "&p=H&$echoTXT=" + iType + "\"");
				sBuf.append(" target=\"" + m_sTarget[0] + "\"");
				sBuf.append(">");
				sBuf.append("<span>" + sText + "</span>");
				sBuf.append("</a>");
				sBuf.append("</li>");
				break;
			case	15	: 	//  KG5
				sBuf.append("<li>");
				sBuf.append("<a href=\"/servlet/us_pyra?wts.PAGE=h_varugl.htm&$VGRK=TRUE&$SELKEY=" + sValue + "&$22801=" + sValue + "&p=H&$echoTXT=" + iType + "\"");
				sBuf.append(" target=\"" + m_sTarget[0] + "\"");
				sBuf.append(">");
				sBuf.append("<span>" + sText + "</span>");
				sBuf.append("</a>");
				sBuf.append("</li>");
				break;
			// Any other type, including groups, adds nothing to the word list.
			default		:
				break;
		}
		}
		sBuf.append("</ul>");
		sBuf.append("</div>");
		
				// The returned string is the same whether or not this debug echo runs.
				if ( m_iTest > 0 )
		{
			System.out.println("**********************************");
			System.out.println(sBuf);
			System.out.println("**********************************");
		}
		return sBuf.toString();
	}
	
	/**
	 * Renders menuItems in insertion order as nested ul/li markup. A group (type 0) opens an li
	 * and a child ul, and both stay open until a later entry at the group's level or shallower, or
	 * the end of the list, closes them. The output does not depend on menuItemList, so Build can
	 * run before or after MenuItemsSort.
	 */
	public String Build(String sTreeViewName) {
		int iNodeIndex = 0;
		int iLevel;
		int iType;
		int iMenuItemType;
		// Stack of the child levels of the groups still open; iNodeIndex is its depth.
		int[] iNodeLevel = new int[100];
		String sValue;
		String sText;
		int ix;
		int iShowTree = 1;
		int iMenuTreeMode;
		StringBuffer sBuf = new StringBuffer();
		String sTreeViewClass;

		// Example: "treeview_k" selects KLASSISK and the class treeViewK.
		if (sTreeViewName.endsWith("_k")) {
			iMenuTreeMode  = MENUTREEMODE_KLASSISK;
			sTreeViewClass = "treeViewK";
		} else
		if (sTreeViewName.endsWith("_r")) {
			iMenuTreeMode  = MENUTREEMODE_RUBRIKER;
			sTreeViewClass = "treeViewR";
		} else {
			iMenuTreeMode  = MENUTREEMODE_STANDARD;
			sTreeViewClass = "treeViewS";
		}

		sBuf.append("<div id=\"tree\">");
		 
		sBuf.append("<ul id=\"treeView\" class=\"" + sTreeViewClass + "\">");

		// Parents and sibling positions must be set before the loop because the _k images read
		// them for every entry; this step is skipped when there are no items.
		if (iMenuTreeMode == MENUTREEMODE_KLASSISK &&
		    iMenuItems        >  0) {
			SetMenuItemLevels();
		}

		for ( ix=0; ix < iMenuItems; ix++ ) {
			iLevel	  = menuItems[ix].LE;
			iType	  = menuItems[ix].TY;
			sValue     = menuItems[ix].VA;
			sText      = menuItems[ix].TX;
			iMenuItemType = menuItems[ix].iMenuItemType;

			if ( iLevel < 0 ) {
				iShowTree = 0 ;
			}

			// Closes each open group whose children sit at this entry's level plus one or deeper.
			// Example: after groups at levels 0, 1 and 2 the stack holds 1, 2, 3; a level-1 entry
			// pops 3 and 2, emits two closers, and lands inside the level-0 group's list.
			while (iNodeIndex > 0 && iNodeLevel[iNodeIndex-1] >= iLevel + 1) {
				--iNodeIndex;
				sBuf.append("</ul></li>");
			}

			switch (iType) {
			case	0	: 	//  KG1
				// In RUBRIKER mode a top-level group becomes a plain heading with no toggle link,
				// but it still opens a child list below.
				if(iMenuTreeMode== MENUTREEMODE_RUBRIKER && iLevel == 0) {
					sBuf.append("<li class=\"rubriker\">");
					sBuf.append("<span>" + sText + "</span>");
				} else
				if (iMenuTreeMode == MENUTREEMODE_KLASSISK) {
					// The connector images come before the anchor and the folder images inside it,
					// so only the folder and the text are part of the showChildrenK link.
					sBuf.append("<li>");
					AddGroupImagesK_before(menuItems[ix], sBuf);
					sBuf.append("<a onclick=\"showChildrenK('node" + ix + "');\">");
					AddGroupImagesK(menuItems[ix], sBuf);
					sBuf.append("<span>" + sText + "</span>");
  					sBuf.append("</a>");
				} else {
					sBuf.append("<li>");
					sBuf.append("<a onclick=\"showChildren('node" + ix + "');\">");
					sBuf.append("<img src=\"../" + us_pyra.m_sRoot +  "images/user/fpnode2.gif\" alt=\"\" />");
					sBuf.append("<span>" + sText + "</span>");
					sBuf.append("</a>");
				}
				// The li is left open here. The id node plus ix lets the showChildren scripts find
				// this list, and the class records the level of its children.
				sBuf.append("<ul id=\"node" + ix + "\" class=\"level" + (iLevel + 1) + "\">");
				// Pushing iLevel + 1 lets the closing loop pop this group once an entry at iLevel
				// or shallower appears.
				iNodeLevel[iNodeIndex++] = iLevel + 1;
				break;
			// The leaf cases build the same URLs as in BuildWordlist, adding the li class, the _k
			// connector images and the document icon around each link.
			case	2	: 	//  KG2 text winrad
				AddLILine(iMenuTreeMode, iLevel, sBuf);
				if (iMenuTreeMode == MENUTREEMODE_KLASSISK) {
					AddItemImagesK(menuItems[ix], sBuf);
				}
				sBuf.append("<a href=\"/servlet/us_pyra?wts.PAGE=h_skyltw.htm&$SELKEY=" + sValue + "&$22901=" + sValue + "&p=H\"");
				sBuf.append(" target=\"" + m_sTarget[0] + "\"");
				sBuf.append(">");
				AddImageLine(iMenuTreeMode, iLevel, sBuf);
				sBuf.append("<span>" + sText + "</span>");
				sBuf.append("</a>");
				sBuf.append("</li>");
				break;
			case	3	: 	//  KG3 text
				AddLILine(iMenuTreeMode, iLevel, sBuf);
				if (iMenuTreeMode == MENUTREEMODE_KLASSISK) {
					AddItemImagesK(menuItems[ix], sBuf);
				}
				sBuf.append("<a href=\"/servlet/us_pyra?wts.PAGE=h_skyltl.htm&$SELKEY=" + sValue + "&$22901=" + sValue + "&p=H\"");
				sBuf.append(" target=\"" + m_sTarget[0] + "\"");
				sBuf.append(">");
				AddImageLine(iMenuTreeMode, iLevel, sBuf);
				sBuf.append("<span>" + sText + "</span>");
				sBuf.append("</a>");
				sBuf.append("</li>");
				break;
			case	4	: 	//  KG4 more info
				AddLILine(iMenuTreeMode, iLevel, sBuf);
				if (iMenuTreeMode == MENUTREEMODE_KLASSISK) {
					AddItemImagesK(menuItems[ix], sBuf);
				}
				sBuf.append("<a href=\"/servlet/us_pyra?wts.PAGE=h_skyltu.htm&$SELKEY=" + sValue + "&$22901=" + sValue + "&p=H&$COUNT=4\"");
				sBuf.append(" target=\"" + m_sTarget[0] + "\"");
				sBuf.append(">");
				AddImageLine(iMenuTreeMode, iLevel, sBuf);
				sBuf.append("<span>" + sText + "</span>");
				sBuf.append("</a>");
				sBuf.append("</li>");
				break;
			case	5	: 	//  KG5 text
				AddLILine(iMenuTreeMode, iLevel, sBuf);
				if (iMenuTreeMode == MENUTREEMODE_KLASSISK) {
					AddItemImagesK(menuItems[ix], sBuf);
				}
				sBuf.append("<a href=\"/servlet/us_pyra?wts.PAGE=h_skyltl.htm&$SELKEY=" + sValue + "&$22901=" + sValue + "&p=H&$echoTXT=" + iType + "\"");
				sBuf.append(" target=\"" + m_sTarget[0] + "\"");
				sBuf.append(">");
				AddImageLine(iMenuTreeMode, iLevel, sBuf);
				sBuf.append("<span>" + sText + "</span>");
				sBuf.append("</a>");
				sBuf.append("</li>");
				break;
			case	12	: 	//  KG2 winrad
				AddLILine(iMenuTreeMode, iLevel, sBuf);
				if (iMenuTreeMode == MENUTREEMODE_KLASSISK) {
					AddItemImagesK(menuItems[ix], sBuf);
				}
				sBuf.append("<a href=\"/servlet/us_pyra?wts.PAGE=h_varugw.htm&$VGRK=TRUE&$SELKEY=" + sValue + "&$22801=" + sValue + "&p=H\"");
				sBuf.append(" target=\"" + m_sTarget[0] + "\"");
				sBuf.append(">");
				AddImageLine(iMenuTreeMode, iLevel, sBuf);
				sBuf.append("<span>" + sText + "</span>");
				sBuf.append("</a>");
				sBuf.append("</li>");
				break;
			case	13	: 	//  KG3
				AddLILine(iMenuTreeMode, iLevel, sBuf);
				if (iMenuTreeMode == MENUTREEMODE_KLASSISK) {
					AddItemImagesK(menuItems[ix], sBuf);
				}
				sBuf.append("<a href=\"/servlet/us_pyra?wts.PAGE=h_varugl.htm&$VGRK=TRUE&$SELKEY=" + sValue + "&$22801=" + sValue + "&p=H\"");
				sBuf.append(" target=\"" + m_sTarget[0] + "\"");
				sBuf.append(">");
				AddImageLine(iMenuTreeMode, iLevel, sBuf);
				sBuf.append("<span>" + sText + "</span>");
				sBuf.append("</a>");
				sBuf.append("</li>");
				break;
			case	14	: 	//  KG4
				AddLILine(iMenuTreeMode, iLevel, sBuf);
				if (iMenuTreeMode == MENUTREEMODE_KLASSISK) {
					AddItemImagesK(menuItems[ix], sBuf);
				}
				sBuf.append("<a href=\"/servlet/us_pyra?wts.PAGE=h_varugu.htm&$VGRK=TRUE&$SELKEY=" + sValue + "&$22801=" + sValue + "&p=H&$echoTXT=" + iType + "\"");
				sBuf.append(" target=\"" + m_sTarget[0] + "\"");
				sBuf.append(">");
				AddImageLine(iMenuTreeMode, iLevel, sBuf);
				sBuf.append("<span>" + sText + "</span>");
				sBuf.append("</a>");
				sBuf.append("</li>");
				break;
			case	15	: 	//  KG5
				AddLILine(iMenuTreeMode, iLevel, sBuf);
				if (iMenuTreeMode == MENUTREEMODE_KLASSISK) {
					AddItemImagesK(menuItems[ix], sBuf);
				}
				sBuf.append("<a href=\"/servlet/us_pyra?wts.PAGE=h_varugl.htm&$VGRK=TRUE&$SELKEY=" + sValue + "&$22801=" + sValue + "&p=H&$echoTXT=" + iType + "\"");
				sBuf.append(" target=\"" + m_sTarget[0] + "\"");
				sBuf.append(">");
				AddImageLine(iMenuTreeMode, iLevel, sBuf);
				sBuf.append("<span>" + sText + "</span>");
				sBuf.append("</a>");
				sBuf.append("</li>");
				break;
			default		:
				break;
			}
		}

		// Close the groups still open after the last item
		while (iNodeIndex > 0) {
			--iNodeIndex;
			sBuf.append("</ul></li>");
		}

		sBuf.append("</ul>");

		sBuf.append("</div>");

		if (m_iTest > 0) {
			System.out.println("**********************************");
			System.out.println(sBuf);
			System.out.println("**********************************");
		}

		return sBuf.toString();
	}

	/**
	 * Top-level leaves in RUBRIKER mode get the rubriker class, matching the heading style of
	 * top-level groups in that mode.
	 */
	private void AddLILine (int iMenuTreeMode, int iLevel, StringBuffer sBuf) {
		if (iMenuTreeMode == MENUTREEMODE_RUBRIKER && iLevel == 0) {
			sBuf.append("<li class=\"rubriker\">");
		} else {
			sBuf.append("<li>");
		}
	}

	/**
	 * Adds a document icon to every leaf except top-level leaves in RUBRIKER mode; the _k mode
	 * uses its own icon file.
	 */
	private void AddImageLine (int iMenuTreeMode, int iLevel, StringBuffer sBuf) {
		if (iMenuTreeMode != MENUTREEMODE_RUBRIKER || iLevel != 0) {
			sBuf.append("<img src=\"../" + us_pyra.m_sRoot +  "images/user/");
			if (iMenuTreeMode == MENUTREEMODE_KLASSISK) {
				sBuf.append("kfdoc.gif");
			} else {
				sBuf.append("fdoc.gif");
			}
			sBuf.append("\" alt=\"\" />");
		}
	}

	/**
	 * Top-level groups get no connector lines; deeper groups get one image per ancestor level from
	 * AddVertLines.
	 */
	private void AddGroupImagesK_before(MenuItem m, StringBuffer sBuf) {
		if (m.iMenuItemType != NODE_TOP) {
			AddVertLines (m, sBuf);
		}
	}

	/**
	 * fpnode serves both NODE_FIRST and NODE_MIDDLE, so a first sibling is drawn like a middle
	 * one; only NODE_TOP and NODE_LAST get distinct branch images, and the folder image always
	 * follows.
	 */
	private void AddGroupImagesK(MenuItem m, StringBuffer sBuf) {
		if (m.iMenuItemType == NODE_TOP) {
			sBuf.append("<img src=\"../" + us_pyra.m_sRoot +  "images/user/fpnodet.gif\" alt=\"\" />");
		} else
		if (m.iMenuItemType == NODE_FIRST) {
			sBuf.append("<img src=\"../" + us_pyra.m_sRoot +  "images/user/fpnode.gif\" alt=\"\" />");
		} else
		if (m.iMenuItemType == NODE_LAST) {
			sBuf.append("<img src=\"../" + us_pyra.m_sRoot +  "images/user/fplastno.gif\" alt=\"\" />");
		} else {
			sBuf.append("<img src=\"../" + us_pyra.m_sRoot +  "images/user/fpnode.gif\" alt=\"\" />");
		}
		sBuf.append("<img src=\"../" + us_pyra.m_sRoot +  "images/user/ffolderc.gif\" alt=\"\" />");
	}

	/**
	 * Leaves always go through AddVertLines, which adds nothing at level 0, and then get fnode, or
	 * flastno for the last sibling.
	 */
	private void AddItemImagesK(MenuItem m, StringBuffer sBuf) {
		AddVertLines (m, sBuf);
		if (m.iMenuItemType == NODE_TOP) {
			sBuf.append("<img src=\"../" + us_pyra.m_sRoot +  "images/user/fnode.gif\" alt=\"\" />");
		} else
		if (m.iMenuItemType == NODE_LAST) {
			sBuf.append("<img src=\"../" + us_pyra.m_sRoot +  "images/user/flastno.gif\" alt=\"\" />");
		} else {
			sBuf.append("<img src=\"../" + us_pyra.m_sRoot +  "images/user/fnode.gif\" alt=\"\" />");
		}
	}

	/**
	 * Builds sMap with one digit per ancestor, outermost first: 1 when that ancestor is not
	 * NODE_LAST, so a vertical line continues past this row, and 0 for a blank. Example: a parent
	 * that is NODE_LAST, a grandparent that is NODE_MIDDLE and a root that is NODE_TOP give "110",
	 * which draws line, line, blank.
	 */
	private void AddVertLines(MenuItem m, StringBuffer sBuf) {
		int i;
		String sMap = "";

		// Entries without a parent (-1), such as top-level ones, leave sMap empty.
		if (m.iParentNode >= 0) {
			MenuItem mx = menuItems[m.iParentNode];
			while (mx.iParentNode >= 0) {
				sMap = (mx.iMenuItemType != NODE_LAST ? "1" : "0") + sMap;
				mx = menuItems[mx.iParentNode];
			}
			sMap = (mx.iMenuItemType != NODE_LAST ? "1" : "0") + sMap;
		}

		// Relies on sMap having at least m.LE digits, which holds when each entry's level is
		// exactly one deeper than its parent's.
		for (i = 0; i < m.LE; i++) {
			sBuf.append("<img src=\"../" + us_pyra.m_sRoot +  "images/user/");
			if (sMap.charAt(i) == '1') {
				sBuf.append("fvertlin.gif");
			} else {
				sBuf.append("fblank.gif");
			}
			sBuf.append("\" alt=\"\" />");
		}
	}

	/**
	 * Handles one run of consecutive siblings at ilevel, starting at ix_start. It sets their
	 * parent to ix_parent, marks groups and leaves separately as NODE_FIRST or NODE_MIDDLE, and
	 * recurses into each group so that its children are consumed before the next sibling. It
	 * returns the index of the first entry that is not at ilevel.
	 */
	private int SetMenuItemLevels (int ix_parent, int ix_start, int ilevel) {
		int ix = ix_start;
		int iFirstGroup = -1;
		int iFirstItem  = -1;
		int iLastGroup  = -1;
		int iLastItem   = -1;
		boolean bFirstGroup = true;
		boolean bFirstItem  = true;


		while (ix < iMenuItems &&
		       menuItems[ix].LE == ilevel) {
			menuItems[ix].iParentNode = ix_parent;
			if (menuItems[ix].TY == 0) {
				if (bFirstGroup) {
					menuItems[ix].iMenuItemType = NODE_FIRST;
					iFirstGroup = ix;
					bFirstGroup = false;
				} else {
					menuItems[ix].iMenuItemType = NODE_MIDDLE;
				}
				iLastGroup  = ix;
				// Continues after the whole subtree that the recursive call consumed.
				ix = SetMenuItemLevels(ix, ix + 1, menuItems[ix].LE + 1);
			} else {
				if (bFirstItem) {
					menuItems[ix].iMenuItemType = NODE_FIRST;
					iFirstItem = ix;
					bFirstItem = false;
				} else {
					menuItems[ix].iMenuItemType = NODE_MIDDLE;
				}
				iLastItem = ix;
				ix++;
			}
		}
		// When both kinds exist, whichever of the last group and the last leaf comes later ends as
		// NODE_LAST. Example: children group A, then leaves b and c, give A FIRST, b FIRST and c
		// MIDDLE; then A becomes MIDDLE and c becomes LAST.
		if (iLastGroup >= 0) {
			menuItems[iLastGroup].iMenuItemType = NODE_LAST;
			if (iLastItem  >  iLastGroup) {
				menuItems[iLastGroup].iMenuItemType = NODE_MIDDLE;
			}
		}
		if (iLastItem >= 0) {
			menuItems[iLastItem].iMenuItemType = NODE_LAST;
			if (iLastGroup  >  iLastItem) {
				menuItems[iLastItem].iMenuItemType = NODE_MIDDLE;
			}
		}

		return (ix);
	}

    /**
     * Top-level pass: it scans every entry but acts only on level 0, so the recursive helper's
     * return value is not needed, and index 0 gets NODE_TOP instead of NODE_FIRST. Example from
     * MenuItemsCreate: Möbler (index 0) becomes NODE_TOP, Växter (index 44) ends NODE_MIDDLE
     * because leaves follow it, and Bästsäljare notyp (index 61) becomes NODE_LAST.
     */
    private void SetMenuItemLevels () {
		int ix;
		int iFirstGroup = -1;
		int iFirstItem  = -1;
		int iLastGroup  = -1;
		int iLastItem   = -1;
		boolean bFirstGroup = true;
		boolean bFirstItem  = true;

		for (ix = 0; ix < iMenuItems; ix++) {
			if (menuItems[ix].LE == 0 ) {
				if (menuItems[ix].TY == 0) {
					if (bFirstGroup) {
						menuItems[ix].iMenuItemType = (ix == 0) ? NODE_TOP : NODE_FIRST;
						iFirstGroup = ix;
						bFirstGroup = false;
					} else {
						menuItems[ix].iMenuItemType = NODE_MIDDLE;
					}
					SetMenuItemLevels(ix, ix + 1, menuItems[ix].LE + 1);
					iLastGroup  = ix;
				} else {
					if (bFirstItem) {
						menuItems[ix].iMenuItemType = (ix == 0) ? NODE_TOP : NODE_FIRST;
						iFirstItem = ix;
						bFirstItem = false;
					} else {
						menuItems[ix].iMenuItemType = NODE_MIDDLE;
					}
					iLastItem = ix;
				}
			}
		}
		// A NODE_TOP mark is not replaced by NODE_LAST here.
		if (iLastGroup >= 0 && menuItems[iLastGroup].iMenuItemType != NODE_TOP) {
			menuItems[iLastGroup].iMenuItemType = NODE_LAST;
		}
		if (iLastGroup >= 0 && iLastItem  >  iLastGroup) {
			menuItems[iLastGroup].iMenuItemType = NODE_MIDDLE;
		}
		if (iLastItem >= 0 && menuItems[iLastItem].iMenuItemType != NODE_TOP) {
			menuItems[iLastItem].iMenuItemType = NODE_LAST;
		}
		if (iLastItem >= 0 && iLastGroup  >  iLastItem) {
			menuItems[iLastItem].iMenuItemType = NODE_MIDDLE;
		}
	}

	/**
	 * MenuItemAdd stores its iLevel, iType, sValue and sText arguments in LE, TY, VA and TX.
	 * SetMenuItemLevels fills iParentNode (-1 when there is no parent) and iMenuItemType for the
	 * _k layout.
	 */
	private static class MenuItem {
		int LE;
		int TY;
		String VA;
		String TX;
		int iParentNode;
		int iMenuItemType;
	}
				
	/**
	 * Must run before MenuItemAdd, which writes into this fixed array, so at most iCount entries
	 * fit.
	 */
	public void MenuItemsInit(int iCount) {
		menuItems = new MenuItem[iCount];
	}
				
	/**
	 * Appends at index iMenuItems, so entries must arrive in tree order, with each group directly
	 * followed by its children. New entries start with no parent and NODE_TOP until
	 * SetMenuItemLevels runs.
	 */
	public void MenuItemAdd(int iLevel, int iType, String sValue, String sText) {
		if (iLevel > iMaxLevels) {
			iMaxLevels = iLevel;
		}
		menuItems[iMenuItems] = new MenuItem();

		menuItems[iMenuItems].LE = iLevel;
		menuItems[iMenuItems].TY = iType;
		menuItems[iMenuItems].VA = sValue;
		menuItems[iMenuItems].TX = sText;
		menuItems[iMenuItems].iParentNode   = -1;
		menuItems[iMenuItems].iMenuItemType = NODE_TOP;

		iMenuItems ++;
	}

	// compares menu item indexes by the collated plain text of their items
	public final Comparator AO_COMPARE = new Comparator() {
		public int compare(Object o1, Object o2) {
			// Markup is stripped first, so the font-tagged Madeleine entry sorts as "WMadeleine".
			return(m_Collate.compare(getPureText(menuItems[((Integer)o1).intValue()].TX), 
			                         getPureText(menuItems[((Integer)o2).intValue()].TX)));
		}
	};

	// alphabetical sorting of the menu items into a sorted index array
	public void MenuItemsSort() {

		int i;

		// index array of the menu items
		menuItemList = new Integer[iMenuItems];
		for (i = 0; i < iMenuItems; i++) {
			menuItemList[i] = new Integer(i);
		}         

		// PRIMARY strength ignores case differences, among others. Arrays.sort on objects is
		// stable, so texts that compare equal keep insertion order; for example, the two "Bowie"
		// entries stay in the order index 5, then index 27.
		m_Collate = Collator.getInstance(m_locale);
		m_Collate.setStrength(Collator.PRIMARY);
		Arrays.sort(menuItemList, AO_COMPARE);

		// Lists the texts in sorted order for checking.
		if (m_iTest > 0) {
			for (i = 0; i < iMenuItems; i++) {
				System.out.println(menuItems[menuItemList[i]].TX);
			}
		}
	}

	/**
	 * Sample data for main: 62 entries, exactly the capacity passed to MenuItemsInit. Some texts
	 * contain markup or start with Å, Ä, Ö or lowercase å, ä, ö, which exercises tag stripping,
	 * heading letters and the sort.
	 */
	private void MenuItemsCreate()
	{
		MenuItemsInit(62);
		MenuItemAdd( 0, 0,  "" ,        "Möbler" );
            MenuItemAdd( 1, 0, "" ,      "Fåtöljer" );
            MenuItemAdd( 2, 0, "" ,      "Skinnfåtöljer" );
            MenuItemAdd( 3, 13,  "TRENOLL"     , "Trenoll" );
            MenuItemAdd( 3, 13,  "THESELIU"    , "Theselius" );
            MenuItemAdd( 3, 14,  "BOWIE"       , "Bowie" );
            MenuItemAdd( 3, 13,  "REX"         , "Rex" );
            MenuItemAdd( 3, 13,  "OXCHAIR"     , "Oxchair" );
            MenuItemAdd( 2, 0, "" ,      "Textilfåtöljer" );
            MenuItemAdd( 3, 13,  "NONSTOP"      , "Nonstop" );
            MenuItemAdd( 3, 13,  "EGG"          , "Egg" );
            MenuItemAdd( 3, 13,  "PLUT 1"       , "Plut 1" );
            MenuItemAdd( 3, 13,  "LAMIN"       , "Laminett" );
            MenuItemAdd( 1, 0, "" ,      "Stolar" );
            MenuItemAdd( 2, 13,  "MATSTOL"     , "Matstolar" );
            MenuItemAdd( 2, 13,  "UTESTOL"     , "Utestolar" );
            MenuItemAdd( 2, 0, "" ,      "Offentlig miljö" );
            MenuItemAdd( 3, 13,  "ALU"        , "Alu" );
            MenuItemAdd( 3, 13,  "PK"         , "PK" );
            MenuItemAdd( 3, 13,  "AXESS"      , "Axess" );
            MenuItemAdd( 3, 13,  "INDEPEND"   , "Independence" );
            MenuItemAdd( 3, 13,  "SWAN"       , "Swan" );
            MenuItemAdd( 3, 13,  "MYRAN"      , "Myran" );
            MenuItemAdd( 3, 13,  "SJUAN"      , "Sjuan" );
            MenuItemAdd( 1, 0, "" ,            "Designers" );
            MenuItemAdd( 2, 0, "" ,            "DD" );
            MenuItemAdd( 3, 3,  "HOCKNEY"     , "Hockney" );
            MenuItemAdd( 3, 5,  "BOWIE"       , "Bowie" );
            MenuItemAdd( 3, 3,  "MM2"         , "MM2" );
            MenuItemAdd( 3, 3,  "NONSTOP"     , "Noon" );
            MenuItemAdd( 3, 3,  "RUUD"         , "Ruud" );
            MenuItemAdd( 3, 3,  "JL"          , "JL" );
            MenuItemAdd( 3, 3,  "THESELIU"    , "Theselius" );
            MenuItemAdd( 3, 3,  "WALL"        , "Wallclock" );
            MenuItemAdd( 2, 3,  "FRITZ"       , "Fritz Hansen" );
            MenuItemAdd( 2, 3,  "KÄLLEMO"     , "Källemo" );
            MenuItemAdd( 2, 3,  "DKONTOR1"    , "Designkontor 1" );
            MenuItemAdd( 2, 0, "" ,            "Leverantör A" );
		MenuItemAdd( 3, 2,  "SKSTOL"      , "Stolar" );
		MenuItemAdd( 3, 13,  "NOON"        , "Soffor" );
		MenuItemAdd( 3, 13,  "OAK"         , "Bord för alla rummen" );
            MenuItemAdd( 1, 13,  "LAMPOR"      , "Lampor" );
            MenuItemAdd( 1, 13,  "INDETALJ"    , "Inredningsdetaljer" );
            MenuItemAdd( 1, 2,  "UTG"         , "Utgående artiklar" );
            MenuItemAdd( 0, 0,  "" ,           "Växter" );
            MenuItemAdd( 1, 0, "" ,           "Rosor" );
            MenuItemAdd( 2, 3,  "SYLVIA"      , "Sylvia" );
            MenuItemAdd( 2, 3,  "VICTORIA"    , "Victoria" );
            MenuItemAdd( 2, 3,  "MADELEIN"    , "<font color=\"red\"><b><i>WMadeleine</i></b></font>" );
            MenuItemAdd( 1, 0, "" ,           "Lökväxter" );
            MenuItemAdd( 2, 0, "" ,           "Tulpaner" );
            MenuItemAdd( 3, 3,  "MARGARET"    , "ÅMargareta" );
            MenuItemAdd( 3, 3,  "DESIREE"     , "ÄDesiree" );
            MenuItemAdd( 3, 3,  "BIRGITTA"    , "ÖBirgitta" );
            MenuItemAdd( 2, 4,  "PINGST"      , "åLiljor" );
            MenuItemAdd( 1, 4,  "ORKIDEE"     , "äOrkideer" );
            MenuItemAdd( 1, 3,  "TILLBH"      , "öTillbehör" );
            MenuItemAdd( 0, 4,  "REAJL"       , "REA" );
            MenuItemAdd( 0, 13,  "LEK"         , "Leksaker" );
            MenuItemAdd( 0, 13,  "KLÄDER"      , "Kläder" );
            MenuItemAdd( 0, 4,  "SPECBEN"     , "Specialtecken i benämning" );
            MenuItemAdd( 0, 2,  "BEST"        , "Bästsäljare notyp" );
	}
}
