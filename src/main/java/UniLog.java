/*
 * Writes timestamped lines to a log file, to standard error or to both, chosen by the bits of
 * m_iLog, and drops typed messages whose type is not in the type list. Each file write reopens the
 * file in append mode and closes it again, so no handle is held between calls.
 */
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UniLog
{
	protected	String		m_sLogDir;
	protected	String		m_sLogName;
	/**
	 * Type letters to accept, matched with indexOf; an empty list accepts every type.
	 */
	protected	String		m_sTypes;
	/**
	 * Bit 1 writes to the file and bit 2 to standard error; 0 disables both logging and opening.
	 */
	protected	int			m_iLog;
	protected	boolean		m_bOpen=false;
	protected	boolean		m_bLog=false;
	protected	PrintWriter	m_pwFile;
	
	public UniLog()
	{
		// Defaults to file-only logging with every type accepted.
		m_sLogDir="c:\\tmp";
		m_sLogName="unilog";
		m_iLog=1;
		m_sTypes="";
		if(m_iLog > 0)
		{
			m_bLog = true;
			Open();
		}
	}
	public UniLog(String sDir, String sFilename, int iLog, String sTypes)
	{
		m_sLogDir=sDir;
		m_sLogName=sFilename;
		m_sTypes=sTypes;
		m_iLog=iLog;
		if(m_iLog > 0)
		{
			m_bLog = true;
			Open();
		}
	}
	
	/**
	 * SetTypes("DA") lets only the A and D lines through, while the untyped Log call is always
	 * written.
	 */
	public static void main(String[] argv)
	{
		UniLog u = new UniLog();
		u.Open();
		u.SetTypes("DA");
		u.Log("test 1test 2");
		u.Log("A","ett A");
		u.Log("B","ett B");
		u.Log("D","ett D");
		u.Log("C","ett C");
		u.Close();
	}
	public void Open()
	{
	 	if(m_iLog == 0)
			return;
	 	if(m_bOpen == true)
			return;
	 	// Logging stays off unless the writer opens without error, so a failed open leaves m_bLog
	 	// false and silences Log until On succeeds.
	 	m_bOpen = false;
	 	m_bLog = false;
		try
		{
			FileWriter resultsFile= new FileWriter(m_sLogDir + System.getProperty("file.separator") + m_sLogName + ".log", true); // append
			m_pwFile= new PrintWriter(resultsFile, true); // autoflush 
			// Check for errors
			m_bLog = !m_pwFile.checkError();
			if(m_bLog)
			{
				m_bOpen = true;
			}
		}
		catch (IOException e)
       	{
			System.err.println("UniLog Open failure: " + e.getMessage() );
		}
	}
	public void Close() 
	{ 
		if(m_bOpen ==true)
		{
			m_bOpen= false;
			m_pwFile.close();
		}
	}
	/**
	 * On has no effect when m_iLog is 0.
	 */
	public void On() { if(m_iLog > 0) { m_bLog = true;if(m_bOpen==false)Open(); } }
	public void Off() { m_bLog = false; }
	public void Log(String sType, String sText) 
	{ 
		if(m_bLog&&(m_iLog != 0))
		{
			// an empty type list logs every type
			if(m_sTypes.length()>0 && m_sTypes.indexOf(sType)<0)
				return;
			Log(sText); 
		}
	}
	public void Log(String sText) 
	{ 
		if(m_bLog&&(m_iLog != 0))
		{
			Date CurrentDate = new Date();
	        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	        // Each line is the date, the time with milliseconds, then the text between > and <.
	        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss:SS");
			// bit 1: log to file
			if((m_iLog&1)!=0)
			{
				Open();
				m_pwFile.println(dateFormat.format(CurrentDate) + " " + timeFormat.format(CurrentDate) + " " + 
				">" + sText + "<"); 
				Close();
			}
			// bit 2: log to stderr
			if((m_iLog&2)!=0)
				System.err.println(dateFormat.format(CurrentDate) + " " + timeFormat.format(CurrentDate) + " " + 
				">" + sText + "<"); 
		}
	}
	public void AddType(String sType) { m_sTypes += sType; }
	/**
	 * Removes one character at the first match, which suits single-letter types; a type not in the
	 * list is ignored.
	 */
	public void DelType(String sType) 
	{  
		int ix=m_sTypes.indexOf(sType);
		if(ix>=0)
		{
			int len=m_sTypes.length();
			m_sTypes = m_sTypes.substring(0,ix) + m_sTypes.substring(ix+1,len);
		}

	} 
	public void ClearTypes() { m_sTypes=""; }
	public void SetTypes(String sTypes) { m_sTypes=sTypes; }

}
