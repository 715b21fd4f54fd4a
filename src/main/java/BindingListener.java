import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

// Kept in the session while the user is logged in; when the session ends
// without a logout, the server is told.
class BindingListener implements HttpSessionBindingListener
{
	public int iLogIn;
	public int iLogUt;
	protected us_pyra m_us;

	public BindingListener(us_pyra us,int iLogIn,int iLogUt)
	{
		m_us = us;
		this.iLogIn = iLogIn;
		this.iLogUt = iLogUt;
	}

	public void valueBound(HttpSessionBindingEvent event)
	{
	}

	public void valueUnbound(HttpSessionBindingEvent event)
	{
		m_us.sessionReg.removeSession(event.getSession().getId());
		if(iLogUt == 0)
			m_us.AutomaticLogout(event.getSession());
	}
}
