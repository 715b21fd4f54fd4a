import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

class UnikumData {
	protected int m_Type;
	protected int m_iParCount;
	protected int m_iParCountMax;
	protected String[] m_sTag;
	protected String m_Packet = null;

	protected int m_find_from = 0;	 // Start position for findinRecord operations
	protected int m_find_to = 0;   // Stop position for findinRecord operations
	protected int m_record_count = 0; // Number of records in the section found by find_SectionInit

	public final int DEF_NPARS = 2000;
	protected final String SEP = "\r";

	public static final int QUERY=1;
	public static final int RESULT=2;
	public static final int TIMEOUT=3;
	public static final int ERROR=4;
	public static final int GETFILE=5;

    public static int nCounter=0;

    public UnikumData(String PacketData)
    {
        m_Packet = PacketData;
    }

    public UnikumData()
    {
    }

	public void setPacket(String PacketData)
	{
		m_Packet = PacketData;
	}

	public void setPacketERROR()
	{
		m_Packet = ERROR+SEP;
	}

	public boolean parsePacket()
	{
	StringTokenizer Parser;

		if(null!=m_Packet)
		{
			Parser = new StringTokenizer(m_Packet,SEP);
			while(Parser.hasMoreElements()) {
				switch(m_Type = getType(getString(Parser)))
				{
					case QUERY : setInit(0);
						while(Parser.hasMoreElements()) {
							String sTag = getString(Parser);
							addPar(sTag);
						}
						return(true);

					case RESULT: setInit(0);
						while(Parser.hasMoreElements()) {
							String sTag = getString(Parser);
							addPar(sTag);
						}
						return(true);

					case TIMEOUT:
					case ERROR	:
						// Parse the rest of the packet
					    setInit(40);
						while(Parser.hasMoreElements())
						{
							String sTag = getString(Parser);
							addPar(sTag);
						}
						return(true);

					case GETFILE:
					    setInit(40);
						{
						boolean bEnd = false;
						String sFileName = "",sFileType = "";
						String sBaseDir =
							System.getProperty("file.separator")+
							"JavaWebServer1.1.3"+
							System.getProperty("file.separator")+
							"public_html";

							while(Parser.hasMoreElements())
							{
							String sTag = getString(Parser);
							boolean bAddPar = true;
								if(sTag.startsWith("$FILENAME")) {
									// Special record information received,
									// setup the filename from FILETYPE packet
									// and ignore $FILENAME
									bAddPar = false;
								} else if(sTag.startsWith("wts.FILETYPE")) {
									sFileType = sTag.substring(sTag.indexOf('=')+1);
									sFileName =
										System.getProperty("file.separator")+
										"tmp"+
										System.getProperty("file.separator")+
										"xxx"+
										"."+
										sFileType.toLowerCase();

									// Set up the correct filename to packet
									addPar("$FILENAME",sFileName);
									sFileName =
										sBaseDir+
										sFileName;
									// Do not duplicate
									bAddPar = false;
								} else if(sTag.startsWith("wts.END")) {
									bEnd = true;
								}
								if(bAddPar)
								{
									addPar(sTag);
								}
								if(bEnd) break;
 							}

							if(bEnd) {
								// We must deal with image at the end of packet
								String sEndPattern = "wts.END=\r";
								int iSize;
								try
								{
									iSize = Integer.parseInt(find("wts.SIZE"));
								} catch(Exception e)
								{
									iSize = 0;
								}
								// Find the location on last occurence of End Pattern
								int iFromPos = m_Packet.lastIndexOf(sEndPattern);
								int iChks,iCheckSum = 0;
								try
								{
									iChks = Integer.parseInt(find("wts.CHECKSUM"));
								} catch(Exception e)
								{
									iChks = 0;
								}
								if(iFromPos > 0)
								{
									iFromPos += sEndPattern.length();

									// Verify checksum
									if(iChks != 0)
									{
										for(int ix=iFromPos;ix<iFromPos+iSize && ix<m_Packet.length();ix++)
											iCheckSum += m_Packet.charAt(ix);
									}
									if(iCheckSum != iChks && iChks != 0)
									{
										us_pyra.uLog.Log("X","Checksum error: file="+sFileName+"Checksum="+iCheckSum+"Given checksum="+iChks);
									} else {
										try{
										if(!isInsideDir(sBaseDir,sFileName))
											throw new IOException(sFileName);
										try (FileWriter fw = new FileWriter(sFileName)) {
											for(int ix=iFromPos;ix<m_Packet.length();ix++)
											{
												fw.write(m_Packet.charAt(ix));
											}
										}
										} catch(IOException e)
										{
											us_pyra.uLog.Log("X","Error writing to "+ sFileName);
										}
									}
								}
							} else {
								us_pyra.uLog.Log("A","Filewrite type 5 error");
							}
							return(true);
						}
					default:
						break;
				}
			}
		}
		return(false);
	}

    public String buildPacket(int type)
    {
    int ix;
    StringBuffer newPacket = new StringBuffer();

        switch(type)
        {
            case QUERY :
            case RESULT: newPacket.append(type+SEP);
                      for(ix=0;ix<m_iParCount;ix++)
                      {
                          newPacket.append(m_sTag[ix]); newPacket.append(SEP);
                      }
                      break;
             default:
				break;
        }
        return(newPacket.toString());
    }

	public void setInit(int nPars)
	{
		if(nPars == 0) nPars = DEF_NPARS;
		m_iParCountMax = nPars;
		m_sTag = new String[nPars];
		m_iParCount = 0;
	}

	public void addPar(String sTag)
	{
		if(m_iParCount>=m_iParCountMax) {
			us_pyra.uLog.Log("S","MaxParCount reached "+m_iParCount+" Max="+m_iParCountMax);
			return;
		}
		m_sTag[m_iParCount] = sTag.trim();
		m_iParCount++;
	}

	public void addPar(String sTag,String sTagValue)
	{
		if(m_iParCount>=m_iParCountMax) {
			us_pyra.uLog.Log("S","MaxParCount reached "+m_iParCount+" Max="+m_iParCountMax);
			return;
		}
		m_sTag[m_iParCount] = (sTag+'='+sTagValue).trim();
		m_iParCount++;
	}

	public void addParNoDupl(String sTag,String sTagValue)
	{
		if(m_iParCount>=m_iParCountMax) {
			us_pyra.uLog.Log("S","MaxParCount reached "+m_iParCount+" Max="+m_iParCountMax);
			return;
		}
		for(int ix=0;ix<m_iParCount;ix++) {
			if(m_sTag[ix].startsWith(sTag+"=")) {
				return;
			}
		}
		m_sTag[m_iParCount] = (sTag+'='+sTagValue).trim();
		m_iParCount++;
	}

	public void addParNoDuplDataFromIx(String sTag,String sTagValue,int iFromIndex)
	{
		if(m_iParCount>=m_iParCountMax) {
			us_pyra.uLog.Log("S","MaxParCount reached "+m_iParCount+" Max="+m_iParCountMax);
			return;
		}
		for(int ix=iFromIndex;ix<m_iParCount;ix++) {
			if(sTagValue.equals(
			    m_sTag[ix].substring(m_sTag[ix].indexOf('=')+1)
				))
			{
				return;
			}
		}
		m_sTag[m_iParCount] = (sTag+'='+sTagValue).trim();
		m_iParCount++;
	}

	public void setParNoDupl(String sTag,String sTagValue)
	{
		for(int i=0;i<m_iParCount;i++)
	 		if(m_sTag[i].startsWith(sTag+"=")) {
				m_sTag[i] = (sTag+"="+sTagValue).trim();
				return;
		}
	}


	// Scan linear search through search arguments and return the
	// data portion of it
	public String find(String sTag)
	{
		for(int ix=0;ix<m_iParCount;ix++)
			if(m_sTag[ix].startsWith(sTag+"=")) return(m_sTag[ix].substring(m_sTag[ix].indexOf('=')+1));
		return("");
	}

	// Scan linear search through search arguments and return the
	// data portion of it
	public String find(String sTag,int index)
	{
		for(int ix=0;ix<m_iParCount;ix++)
			if(m_sTag[ix].startsWith(sTag+"("+index+")=")) return(m_sTag[ix].substring(m_sTag[ix].indexOf('=')+1));
		return("");
	}


	// Scan for section, remembering its length and initializing the record count
	public void find_SectionInit(String sSection)
	{
		m_find_from = 0;
		m_find_to = 0;
		m_record_count = 0;

		for(int ix=0;ix<m_iParCount;ix++)
		{
			if(m_sTag[ix].equals("wts.SECTION="+sSection))
				m_find_from = ix + 1;
			if((m_find_from>0)&&(m_find_to==0)&&(m_sTag[ix].startsWith("wts.RECORD=")))
				m_record_count++;
			if(m_sTag[ix].equals("wts.SECTIONEND="+sSection))
			{
				m_find_to = ix;
				return;
			}
 		}
		if((m_find_from>0)&&(m_find_to==0))
			m_find_to = m_iParCount;
 	}

 	// Return the number of found records
	public int getSectionRecordCount()
	{
		return(m_record_count);
	}

	// Scan linear search through RECORD Section
	public String findinRecord(String sTag,int index)
	{
	int counted = 0;

		if(index==0)
			for(int ix=m_find_from;ix<m_find_to;ix++)
			{
				if(	(m_sTag[ix].startsWith("wts.RECORD=")) ||
					(m_sTag[ix].startsWith("wts.SECTIONEND=")) )
					return("");
				if(	(m_sTag[ix].startsWith(sTag+'=')) ||
					(m_sTag[ix].startsWith(sTag+'(')) )
					return(m_sTag[ix].substring(m_sTag[ix].indexOf('=')+1));
			}
		else

			for(int ix=m_find_from;ix<m_find_to;ix++)
			{
				if(m_sTag[ix].startsWith("wts.RECORD="))
				{
					if(++counted == index)
					{
						for(int ik=ix+1;ik<m_find_to;ik++)
						{
							if(	(m_sTag[ik].startsWith(sTag+'=')) ||
								(m_sTag[ik].startsWith(sTag+'(')) )
								return(m_sTag[ik].substring(m_sTag[ik].indexOf('=')+1));
						}
						return("");
					}
				}
			}
		return("");
	}

	// Scan linear search through RECORD Section to find if specified record contains
	// selection field ($SEL and upcoming bytes). Parameter iFromWhere is wts.RECORD index
	// no if scan of whole section is wanted otherwise it is start point of index
	// if scan is wanted only throughout the resepective record.
    //
    // Function returns *zero* if no selection field found which is desired and the
	// implied condition is that it is an unselective field.
    //
    // Return value is equal to array index of selection field if it is found

	public int thereIsASelectionField(int iFromWhere,int index)
	{
	int counted = 0,from;

		if(iFromWhere==0)
		{
			from = m_find_from;
		} else {
			from = iFromWhere;
		}
		if(index==0)
			for(int ix=from;ix<m_find_to;ix++)
			{
				if(m_sTag[ix].startsWith("$SEL"))
					return ix;
			}
		else
			for(int ix=from;ix<m_find_to;ix++)
			{
				if(m_sTag[ix].equals("wts.RECORD="+index))
				{
					for(int ik=ix+1;ik<m_find_to && !m_sTag[ik].startsWith("wts.RECORD=");ik++)
					{
						if(m_sTag[ik].startsWith("$SEL"))
							return ik;
					}
				}
			}
		return 0;
	}

	public String getSelectionField(int iFromWhere)
	{
		return(m_sTag[iFromWhere]);
	}



	// Scan linear search through Section
	public String findInSection(String sTag)
	{
		for(int ix=m_find_from;ix<m_find_to;ix++)
			if(m_sTag[ix].startsWith(sTag+"=")) return(m_sTag[ix].substring(m_sTag[ix].indexOf('=')+1));
		return("");
	}

	// Scan linear search through Section (with index)
	public String findInSection(String sTag,int index)
	{
		for(int ix=m_find_from;ix<m_find_to;ix++)
			if(m_sTag[ix].startsWith(sTag+"("+index+")=")) return(m_sTag[ix].substring(m_sTag[ix].indexOf('=')+1));
		return("");
	}

	public int getType()
	{
		return m_Type;
	}

	public int getParCount()
	{
		return m_iParCount;
	}

	// Get the parameter specified by index. Will return empty string if
	// inexistent index is used
	public String getTag(int iIndex)
	{
		if(iIndex >= m_iParCount) return("");
		return m_sTag[iIndex];
	}

	private int getType(String Token)
	{
		return Integer.parseInt(Token);
	}

	private int getLength(String Token)
	{
		return Integer.parseInt(Token);
	}

	private String getString(StringTokenizer Token)
	{
		return Token.nextToken();
	}

	private static boolean isInsideDir(String sBase,String sPath) throws IOException
	{
		String base = new File(sBase).getCanonicalPath();
		String path = new File(sPath).getCanonicalPath();
		return path.startsWith(base + File.separator);
	}

}
