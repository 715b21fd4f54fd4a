// <INPUT TYPE=.. NAME=.. VALUE=.. SRC=..>; inside a record (index > 0) a data
// field NAME is written name(index), as us_pyra.buildPacket reads it back
class INPUTTag extends UniTag {
	String name;
	protected String m_sTag;
	protected String m_sType;
	protected String m_sValue;
	protected String m_sSrc;

	INPUTTag(String tag, int index)
	{
		m_sTag = tag;
		m_sType = getValue(tag,"TYPE");
		name = getValue(tag,"NAME");
		m_sValue = getValue(tag,"VALUE");
		m_sSrc = getValue(tag,"SRC");
		if(index > 0 && isDatafield())
			m_sTag = setValue(m_sTag,"NAME",name+"("+index+")");
	}

	String type()
	{
		return m_sType;
	}

	String name()
	{
		return name;
	}

	boolean isHidden()
	{
		return m_sType.equalsIgnoreCase("hidden");
	}

	boolean isDatafield()
	{
		return name.startsWith("$");
	}

	boolean isValueDatafield()
	{
		return m_sValue.startsWith("$");
	}

	boolean isSrcDatafield()
	{
		return m_sSrc.startsWith("$");
	}

	String srcDataField()
	{
		return m_sSrc;
	}

	// VALUE becomes s; a checkbox is CHECKED when s is not empty
	void setvalue(String s)
	{
		m_sTag = setValue(m_sTag,"VALUE",s);
		if(m_sType.equalsIgnoreCase("checkbox") && !s.equals(""))
		{
			int iPos = endOfTag(m_sTag);
			m_sTag = m_sTag.substring(0,iPos)+" CHECKED"+m_sTag.substring(iPos);
		}
	}

	void setSrcDataValue(String s)
	{
		m_sTag = setValue(m_sTag,"SRC",s);
	}

	public String toString()
	{
		return m_sTag;
	}
}
