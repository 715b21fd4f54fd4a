/*
 * Maps session ids to creation Dates in a synchronized Hashtable; BindingListener.valueUnbound
 * removes an id when its session ends.
 */
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

// The sessions that have logged in, with their creation times
class SessionRegister
{
	protected Hashtable m_hSessions;

	public SessionRegister(int iSize)
	{
		m_hSessions = new Hashtable(iSize);
	}

	public void addSession(String sId,Date dCreated)
	{
		m_hSessions.put(sId,dCreated);
	}

	public void removeSession(String sId)
	{
		m_hSessions.remove(sId);
	}

	public int Size()
	{
		return m_hSessions.size();
	}

	public Enumeration sessIds()
	{
		return m_hSessions.keys();
	}

	/**
	 * Null for an id that was never added or was removed; adding an id again replaces its time.
	 */
	public Date getCreationTime(String sId)
	{
		return (Date)m_hSessions.get(sId);
	}
}
