import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Vector;

// The transaction server's reply to a query
class UnikumReply extends UnikumData {
	protected String m_sSessionId = null;
	protected boolean m_bSSL;

	public UnikumReply(String sSessionId, boolean bSSL)
	{
		m_sSessionId = sSessionId;
		m_bSSL = bSSL;
		setInit(0);
	}

	public UnikumReply(boolean bSSL)
	{
		m_bSSL = bSSL;
		setInit(0);
	}

	public String findRecordInSection(String sSection, String sTag, int index)
	{
		find_SectionInit(sSection);
		return findinRecord(sTag, index);
	}

	// Applies the format codes of [$field:codes] in order: Dn gives n decimals,
	// Ln keeps at most n characters; other codes leave the value as it is
	public String formatVariable(String sValue, Vector fcodes)
	{
		for(int ix=0;ix<fcodes.size();ix++)
		{
			String sCode = (String)fcodes.elementAt(ix);
			int iArg;
			try
			{
				iArg = Integer.parseInt(sCode.substring(1));
			} catch(Exception e)
			{
				continue;
			}
			switch(sCode.charAt(0))
			{
				case 'D':
					try
					{
						sValue = new BigDecimal(sValue.trim()).setScale(iArg, RoundingMode.HALF_UP).toPlainString();
					} catch(NumberFormatException e)
					{
					}
					break;
				case 'L':
					if(sValue.length() > iArg) sValue = sValue.substring(0, iArg);
					break;
				default:
					break;
			}
		}
		return sValue;
	}

	// As UnikumData's; a layout in the reply is stored for this session,
	// where UnikumParse.hasLayout and LDProcessor look for it
	public boolean parsePacket()
	{
		boolean bOK = super.parsePacket();
		String sLayout = find("wts.LAYOUT");

		if(bOK && m_sSessionId != null && !sLayout.equals(""))
		{
			try
			{
				FileWriter fw = new FileWriter(us_pyra.m_sTmpLayoutPath + us_pyra.m_fileSep + m_sSessionId + "." + find("wts.XMLNAME"));
				fw.write(sLayout);
				fw.close();
			} catch(IOException e)
			{
				us_pyra.uLog.Log("X","Error writing layout " + find("wts.XMLNAME") + ": " + e.getMessage());
			}
		}
		return bOK;
	}
}
