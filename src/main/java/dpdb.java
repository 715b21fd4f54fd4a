/*
 * Keeps field names and their values in two parallel vectors: values are stored record after
 * record, so with n names the value at position k belongs to name k mod n. Lookups by name and
 * record number compute that flat position, and count divides values by names. A single shared
 * cursor, reset by firsttag and advanced by nexttag, walks every value position in order.
 */
import java.util.Vector;

class dpdb
{
    protected Vector m_Desc;
    protected Vector m_Data;
    protected int    m_ix;

    public dpdb(int iMaxDesc,int iMaxData)
    {
        m_Desc=new Vector(iMaxDesc);
        m_Data=new Vector(iMaxData);
    }
    
    public void addDesc(String sName)
    {
        m_Desc.addElement(sName);
    }
    
    public void addData(String sData)
    {
        m_Data.addElement(sData);
    }
    
    public void add(String sName,String sData)
    {
        addDesc(sName);
        addData(sData);
    }
    
    public void trim()
    {
        m_Desc.trimToSize();
        m_Data.trimToSize();
    }
    
    public int count()
    {
      if (m_Desc.size()==0) return 0;
        
      // Integer division drops an incomplete trailing record, e.g. 2 names and 5 values give 2.
      return (m_Data.size()/m_Desc.size());
    }
    
    public String get(String sName)
    {
      return get(sName,0);
    }
    
    public String get(String sName,int iIndex)
    {
        int iField=m_Desc.indexOf(sName);
        if (iField<0) return "";
        
        // data is stored record after record, one value per field name
        int iRecordField=(iIndex * m_Desc.size()) + iField;
        
        // E.g. names A1,A2 and record 1 put A2 at 1*2+1=3; a position past the end returns an
        // empty string.
        if (iRecordField>=m_Data.size()) return "";
        
        return (String)m_Data.elementAt(iRecordField);
    }
    
    public String gettag(int ix)
    {
      int iDescRows=m_Desc.size();
      if (iDescRows==0) return null;
        
      if (ix>=m_Data.size()) return null;

      return ((String)m_Desc.elementAt(ix%iDescRows))+"="+((String)m_Data.elementAt(ix));
    }

    // returns row where the field name begins with sPattern if found, -1 if invalid or not found
    public int findBeginsWith(int ix,String sPattern)
    {
      int iDescRows=m_Desc.size();
      if (iDescRows==0) return -1;
        
      int iDataRows=m_Data.size();
  
      String sDesc;
      while( ix < iDataRows ) {
          // The returned result is a value position, not a name index.
          sDesc= (String)m_Desc.elementAt(ix%iDescRows);
          if( sDesc.startsWith(sPattern)) return ix;
          ix++;
      }
      return -1;
    }

    public int firsttag()
    {
      m_ix=0;
      return nexttag();
    }
    
    public int nexttag()
    {
      int iDescRows=m_Desc.size();
      if (iDescRows==0) return -1;
        
      // The cursor is post-incremented, so firsttag must run before the first nexttag.
      if (m_ix>=m_Data.size()) return -1;
      
      return m_ix++;
    }
}
