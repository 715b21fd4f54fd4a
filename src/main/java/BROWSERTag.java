// <BROWSER CLASS=..>: the CSS class of the page's XML layouts
class BROWSERTag extends UniTag {
	String m_browser;
	String m_OS;
	String m_sClass = "";

	BROWSERTag()
	{
	}

	BROWSERTag(String tag)
	{
		m_sClass = getValue(tag,"CLASS");
	}
}
