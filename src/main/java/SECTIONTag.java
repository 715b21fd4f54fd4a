import javax.servlet.http.HttpSession;

// <SECTION NAME=.. COMMAND=.. DATABASE=.. INDEX=.. KEY=.. COUNT=.. BETA=.. XMLNAME=..>
class SECTIONTag extends UniTag {
	String sName;
	String sCommand;
	String sDatabase;
	String sIndex;
	String sKey;
	String sBeta;
	String sXMLName;
	int count = -1;       // -1: every record
	int index = 0;        // the current record, 0 at section level
	int readrecords = 0;

	SECTIONTag(String tag)
	{
		sName = getValue(tag,"NAME");
		sCommand = getValue(tag,"COMMAND");
		sDatabase = getValue(tag,"DATABASE");
		sIndex = getValue(tag,"INDEX");
		sKey = getValue(tag,"KEY");
		sBeta = getValue(tag,"BETA");
		sXMLName = getValue(tag,"XMLNAME");
		try
		{
			count = Integer.parseInt(getValue(tag,"COUNT").trim());
		} catch(NumberFormatException e)
		{
			count = -1;
		}
	}

	// A KEY written $name takes the query's value, <sess.NAME> the session's
	SECTIONTag(String tag, UnikumData Query, HttpSession session)
	{
		this(tag);
		if(sKey.startsWith("$"))
			sKey = Query.find(sKey);
		else if(sKey.startsWith("<sess."))
			sKey = sessionValue(sKey, session);
	}

	// The session attribute of <sess.NAME>, "" when it is not set
	static String sessionValue(String sOperand, HttpSession session)
	{
		int iEnd = sOperand.indexOf('>');
		Object oValue = session.getAttribute(sOperand.substring(6, (iEnd == -1) ? sOperand.length() : iEnd));
		return (oValue == null) ? "" : oValue.toString();
	}

	boolean isXMLSection()
	{
		return !sXMLName.equals("");
	}

	String getXMLName()
	{
		return sXMLName.toLowerCase();
	}

	boolean hasKey()
	{
		return !sKey.equals("");
	}

	void setreadrecords(int iReadRecords)
	{
		readrecords = iReadRecords;
	}

	void setreadrecords(String sReadRecords)
	{
		try
		{
			readrecords = Integer.parseInt(sReadRecords.trim());
		} catch(NumberFormatException e)
		{
			readrecords = 0;
		}
	}

	int getreadrecords()
	{
		return readrecords;
	}
}
