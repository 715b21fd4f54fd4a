// <XMLGRAPHIC NAME=..>
class XMLGRAPHICTag extends UniTag {
	protected String m_sName;

	XMLGRAPHICTag(String tag, int index, UnikumData Query)
	{
		// The name as written, without the lower-casing SECTIONTag.getXMLName applies.
		m_sName = getValue(tag,"NAME");
	}

	String getName()
	{
		return m_sName;
	}
}
