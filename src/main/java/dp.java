/**
 * Holds header fields as one record of name/value pairs, plus named sections kept in the order
 * they were added.
 */
class dp
{
	protected dpdb m_Header;
	protected dpdb m_Sections;

	/**
	 * Constructs a dp object. 
	 */
    public dp()
    {
        // These are only starting capacities. The vectors grow as needed, and trim() shrinks them.
        m_Header=new dpdb(20,20);
        m_Sections=new dpdb(10,10);
    }

	/**
	 * Adds a new header fieldvalue.
	 *
	 * @param sName specifies fieldname.
	 * @param sData specifies fieldvalue.
	 */
    public void add(String sName, String sData)
    {
      // Name and value are appended together, so header field i is index i of record 0. A repeated
      // name adds another field, and get returns the first one.
      m_Header.addDesc(sName);
      m_Header.addData(sData);
    }

	/**
	 * Returns a header fieldvalue.
	 *
	 * @param sName specifies fieldname.
	 */
    public String get(String sName)
    {
      return m_Header.get(sName);
    }

	/**
	 * Resets the header enumerator and returns the first index, -1 if none.
	 */
    public int firsttag()
    {
      return m_Header.firsttag();
    }

	/**
	 * Returns the next header enumerator index, -1 when done.
	 */
    public int nexttag()
    {
      return m_Header.nexttag();
    }

	/**
	 * Returns an enumerated header entry as "name=value".
	 * 
	 * @param ix is the enumerator index.
	 */
    public String gettag(int ix)
    {
      return m_Header.gettag(ix);
    }

	/**
	 * Removes any unused space from dp header.
	 */
    public void trim()
    {
      m_Header.trim();
    }
	
	/**
	 * Adds new dp section.
	 *
	 * @param sName specifies section name.
	 */
    public dpsection addSection(String sName)
    {
        dpsection sect= new dpsection();
        // Name and section go in at the same index of the two vectors, and getSection relies on
        // that pairing. With a duplicate name, only the earlier section is found.
        m_Sections.m_Desc.addElement(sName);
        m_Sections.m_Data.addElement(sect);
        return sect;
    }

	/**
	 * Returns a dpsection object by its name, null if not found.
	 * 
	 * @param sName specifies section name.
	 */
    public dpsection getSection(String sName)
    {
        int iIndex=m_Sections.m_Desc.indexOf(sName);
        if (iIndex<0) return null;
        return (dpsection)m_Sections.m_Data.elementAt(iIndex);
    }

	/**
	 * Returns the index of a section by its name, -1 if not found.
	 * 
	 * @param sName specifies section name.
	 */
    public int getSectionIndex(String sName)
    {
        return m_Sections.m_Desc.indexOf(sName);
    }

	/**
	 * Returns a dpsection object by its index.
	 * 
	 * @param iIndex specifies zero-based section.
	 */
    public dpsection getSectionObject(int iIndex)
    {
        // An index outside the added sections makes Vector.elementAt throw instead of returning
        // null.
        return (dpsection)m_Sections.m_Data.elementAt(iIndex);
    }

    public static void main(String args[])
    {
       dp MAIN=new dp();
           
        // create 
        MAIN.add("wts.SESSION","XYZ");
        // remove left over space 
        MAIN.trim();

        // create new section A
        dpsection SECT=MAIN.addSection("TEST");

        // get from main
        System.err.println("data is "+MAIN.get("wts.SESSION"));
        
        // create strings data in section
        SECT.s.add("$10000","tiotusen");
        SECT.s.add("$10001","tiotusen och ett");
        SECT.s.add("$10002","tiotusen och två");

        // remove left over space 
        SECT.s.trim();

        // create recordset
        SECT.r.addDesc("A1");
        SECT.r.addDesc("A2");

        // add first record
        SECT.r.addData("dataA1");
        SECT.r.addData("dataA2");

        // add second record
        SECT.r.addData("dataA3");
        SECT.r.addData("dataA4");

        // add third record
        SECT.r.addData("dataA5");
        SECT.r.addData("dataA6");

        // remove left over space 
        SECT.r.trim();

        // create new section B
        SECT=MAIN.addSection("TEST2");
        SECT.s.add("$10000","BBBtiotusen");
        SECT.s.add("$10001","BBBtiotusen och ett");
        SECT.s.add("$10002","BBBtiotusen och två");

        // remove left over space 
        SECT.s.trim();

        // create recordset
        SECT.r.addDesc("A1");
        SECT.r.addDesc("A2");

        // add first record
        SECT.r.addData("BBBdataA1");
        SECT.r.addData("BBBdataA2");

        // add second record
        SECT.r.addData("BBBdataA3");
        SECT.r.addData("BBBdataA4");

        // add third record
        SECT.r.addData("BBBdataA5");
        SECT.r.addData("BBBdataA6");

        // remove left over space 
        SECT.r.trim();

        // get object
        SECT=MAIN.getSection("TEST2");
        System.err.println("SECT="+SECT.s.get("$10001"));
        System.err.println("SECT="+SECT.r.get("A1",0));


        // get object
        SECT=MAIN.getSection("TEST");
        System.err.println("SECT="+SECT.s.get("$10002"));
        System.err.println("SECT="+SECT.r.get("A1",0));

        // Record 1 of field A2 is at 1*2+1=3 in the flat data, giving "BBBdataA4".
        System.err.println("SECT="+MAIN.getSection("TEST2").r.get("A2",1));
        // An unknown section name yields null, which prints as "null".
        System.err.println("SECT="+MAIN.getSection("TEST3"));

        int iCol=0;
        int iMax=1000000;
        int iN=0;
        System.err.println("START "+iMax);
        System.err.flush();
        for(int ix=0;ix<iMax;ix++) {
            // Even passes read TEST2 and odd passes read TEST.
            if (ix%2==0)
                SECT=MAIN.getSection("TEST2");
            else
                SECT=MAIN.getSection("TEST");
            SECT.r.get("A2",iCol++);
            // iCol cycles through 0, 1 and 2, the three records stored in each section.
            if (iCol>2) iCol=0;
            iN++;
            System.err.print(""+iN+",");
        }
        System.err.println("STOP "+iN);
    }
}
