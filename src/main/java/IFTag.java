import javax.servlet.http.HttpSession;

// <IF SRC=.. VALUE=..>, <ELSEIF SRC=.. VALUE=..>, <ELSE>, <ENDIF>: a branch holds
// when its two operands are equal. An operand is a data field ($name), a session
// attribute (<sess.NAME>), the section's record count (wts.COUNT) or the text itself.
class IFTag extends UniTag {
	String sSrc;
	String sValue;
	boolean bParentOK = true;
	boolean bOK = false;          // the current branch holds
	boolean bDone = false;        // an earlier branch held
	boolean bUndecided = false;   // in the scan, a branch needed the reply

	IFTag(String tag)
	{
		sSrc = getValue(tag,"SRC");
		sValue = getValue(tag,"VALUE");
	}

	// Decides in the scan, from the query
	IFTag(String tag, UnikumData Query, boolean bParentOK, HttpSession session)
	{
		this.bParentOK = bParentOK;
		ELIFTag(tag, Query, session);
	}

	// Decides in the parse, from the reply's record iSeq
	IFTag(String tag, UnikumReply Reply, int iSeq, int readrecords, boolean bParentOK, HttpSession session)
	{
		this.bParentOK = bParentOK;
		ELIFTag(tag, Reply, iSeq, readrecords, session);
	}

	void ELIFTag(String tag, UnikumData Query, HttpSession session)
	{
		sSrc = getValue(tag,"SRC");
		sValue = getValue(tag,"VALUE");
		decide(operand(sSrc, Query, session), operand(sValue, Query, session));
	}

	void ELIFTag(String tag, UnikumReply Reply, int iSeq, int readrecords, HttpSession session)
	{
		sSrc = getValue(tag,"SRC");
		sValue = getValue(tag,"VALUE");
		decide(operand(sSrc, Reply, iSeq, readrecords, session), operand(sValue, Reply, iSeq, readrecords, session));
	}

	void ELSETag()
	{
		bOK = !bDone;
		bDone = true;
	}

	boolean UseSection()
	{
		return bParentOK && bOK;
	}

	// A null operand cannot be decided in the scan: this branch and the
	// ones after it hold, so that every section the parse may need is asked for
	private void decide(String sOperand1, String sOperand2)
	{
		if(sOperand1 == null || sOperand2 == null) bUndecided = true;
		bOK = !bDone && (bUndecided || sOperand1.equals(sOperand2));
		if(bOK && !bUndecided) bDone = true;
	}

	private static String operand(String s, UnikumData Query, HttpSession session)
	{
		if(s.startsWith("$"))
		{
			for(int ix=0;ix<Query.getParCount();ix++)
				if(Query.getTag(ix).startsWith(s+"=")) return Query.find(s);
			return null;
		}
		if(s.equals("wts.COUNT")) return null;
		if(s.startsWith("<sess.")) return SECTIONTag.sessionValue(s, session);
		return s;
	}

	private static String operand(String s, UnikumReply Reply, int iSeq, int readrecords, HttpSession session)
	{
		if(s.startsWith("$")) return Reply.findinRecord(s, iSeq);
		if(s.equals("wts.COUNT")) return String.valueOf(readrecords);
		if(s.startsWith("<sess.")) return SECTIONTag.sessionValue(s, session);
		return s;
	}

	boolean isSrcDatafield()
	{
		return sSrc.startsWith("$");
	}

	String srcDataField()
	{
		return sSrc;
	}

	boolean isValueDatafield()
	{
		return sValue.startsWith("$");
	}

	String valueDataField()
	{
		return sValue;
	}
}
