// <IMG SRC=.. ALT=.. TITLE=..> whose attributes may be data fields
class IMGTag extends UniTag {
	protected String m_sTag;
	protected String m_sSrc;
	protected String m_sAlt;
	protected String m_sTitle;

	/**
	 * The three attributes are read once; the setters rewrite only m_sTag, so the fields keep the
	 * original $name afterwards.
	 */
	IMGTag(String tag)
	{
		m_sTag = tag;
		m_sSrc = getValue(tag,"SRC");
		m_sAlt = getValue(tag,"ALT");
		m_sTitle = getValue(tag,"TITLE");
	}

	boolean isSrcDatafield()
	{
		return m_sSrc.startsWith("$");
	}

	String srcDataField()
	{
		return m_sSrc;
	}

	void setSrcDataValue(String s)
	{
		// setValue rewrites the attribute within m_sTag, and repeated calls build on the last
		// result.
		m_sTag = setValue(m_sTag,"SRC",s);
	}

	boolean isAltDatafield()
	{
		return m_sAlt.startsWith("$");
	}

	String altDataField()
	{
		return m_sAlt;
	}

	void setAltDataValue(String s)
	{
		m_sTag = setValue(m_sTag,"ALT",s);
	}

	boolean isTitleDatafield()
	{
		return m_sTitle.startsWith("$");
	}

	String titleDataField()
	{
		return m_sTitle;
	}

	void setTitleDataValue(String s)
	{
		m_sTag = setValue(m_sTag,"TITLE",s);
	}

	/**
	 * The tag as the setters left it, or unchanged if none ran.
	 */
	public String toString()
	{
		return m_sTag;
	}
}
