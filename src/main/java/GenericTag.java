// A tag (OPTION, SELECT, FRAME, PARAM, FRAMESET) whose data fields are written [$name]
class GenericTag {
	protected boolean m_bWml;
	protected String m_sTag;
	protected UnikumData m_Query;
	protected UnikumReply m_Reply;
	protected int m_index;
	protected int m_readrecords;

	GenericTag(boolean bWml, String tag, UnikumData Query, UnikumReply Reply, int index, int readrecords)
	{
		m_bWml = bWml;
		m_sTag = tag;
		m_Query = Query;
		m_Reply = Reply;
		m_index = index;
		m_readrecords = readrecords;
	}

	boolean hasData()
	{
		return m_sTag.indexOf("[$") != -1;
	}

	// Asks for each data field of the tag
	void toQuery()
	{
		int iPos = 0, iEnd;
		while((iPos = m_sTag.indexOf("[$",iPos)) != -1 && (iEnd = m_sTag.indexOf(']',iPos)) != -1)
		{
			m_Query.addParNoDuplDataFromIx("wts.RETFIELD", m_sTag.substring(iPos+1,iEnd), m_readrecords);
			iPos = iEnd;
		}
	}

	// The tag with each data field filled in from the reply
	String replace()
	{
		StringBuffer sb = new StringBuffer(m_sTag.length());
		int iFrom = 0, iPos, iEnd;
		while((iPos = m_sTag.indexOf("[$",iFrom)) != -1 && (iEnd = m_sTag.indexOf(']',iPos)) != -1)
		{
			String sValue = fill(m_Reply.findinRecord(m_sTag.substring(iPos+1,iEnd), m_index));
			// WML reads $ as a variable
			if(m_bWml) sValue = sValue.replace("$","$$");
			sb.append(m_sTag.substring(iFrom,iPos)).append(sValue);
			iFrom = iEnd+1;
		}
		sb.append(m_sTag.substring(iFrom));
		return sb.toString();
	}

	protected String fill(String sValue)
	{
		return sValue;
	}

	public String toString()
	{
		return replace();
	}
}
