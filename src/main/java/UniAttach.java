/*
 * Connects a client socket to an engine, either straight to a configured host and port or by first
 * asking a dispatcher at that address for a port number and then connecting there. attachToHost
 * and attachToHost2 retry attachHost or attachHost2 up to m_iTryCount times, and each of those
 * calls GetNewPort or GetNewPort2 when m_Engine is 1 before opening m_Socket and its streams. In
 * keep-connected mode the port request goes over one static socket shared by all instances and
 * guarded by the static bBusy flag; otherwise a short-lived socket is opened for each request. A
 * port of 0 signals failure throughout.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.Socket;

class UniAttach
{
	private	int		m_Port;
	private String	m_Host;
	/**
	 * Second address, used only by attachToHost2; the first constructor leaves it at port 0 and an
	 * empty host.
	 */
	private	int		m_Port2  = 0;
	private String	m_Host2  = "";
	/**
	 * Only the value 1 makes attachHost and attachHost2 ask for a port first; any other value
	 * connects straight to m_Port or m_Port2.
	 */
	private	int		m_Engine;
	private int		m_iTryCount;
	private int		m_iTryWait;
	/**
	 * Read timeout in milliseconds, applied to every socket this class opens, the shared one
	 * included.
	 */
	private	int		m_iSocketTimeout;
	/**
	 * Selects the port-request protocol: true sends a command over the shared socket and parses
	 * the reply from index 5, false reads a bare number from a fresh connection.
	 */
	private boolean m_KeepConnected;
	
	/**
	 * Engine connection opened by attachHost or attachHost2 and closed by disconnectHost.
	 */
	Socket			m_Socket;
	
	/**
	 * Static, so one dispatcher connection is shared by every instance, and closeDown on any
	 * instance closes it for all of them.
	 */
	private static Socket	m_GlobalSocket;

	
	/**
	 * Marks the shared socket as in use; volatile so waiting threads see the release done in
	 * GetNewPort's finally block.
	 */
	private static volatile boolean	bBusy = false;
	
	/**
	 * Streams over m_Socket, replaced on each successful attach.
	 */
	DataInputStream	m_InStream;			
	DataOutputStream	m_OutStream;
    
 public UniAttach(int Port, String Host, int Engine, int iTryCount, int iTryWait,int iSocketTimeout, boolean bKeepConnected)
 {
    m_Port=Port;
    m_Host=Host;
    m_Engine=Engine;
    m_iTryCount=iTryCount;
    m_iTryWait=iTryWait;
	m_iSocketTimeout=iSocketTimeout;
	m_KeepConnected=bKeepConnected;
 }
 public UniAttach(int Port, String Host, int Port2, String Host2, int Engine, int iTryCount, int iTryWait,int iSocketTimeout, boolean bKeepConnected)
 {
	m_Port=Port;
	m_Host=Host;
	m_Port2=Port2;
	m_Host2=Host2;
	m_Engine=Engine;
	m_iTryCount=iTryCount;
	m_iTryWait=iTryWait;
	m_iSocketTimeout=iSocketTimeout;
	m_KeepConnected=bKeepConnected;
 }
 /**
  * Example with m_iTryCount 3: tries 1 and 2 run with terminateFault false, the counter drops to 1
  * after the second, so try 3 runs with true, and if it fails the counter reaches 0 and false is
  * returned. A pause follows every failed try, the last one included, and at least one try is made
  * even when m_iTryCount is 0 or less.
  */
 public boolean attachToHost()
 {
    // m_iTryCount holds the number of times a connection will be tried,
    // with a pause of m_iTryWait milliseconds between the tries
    int attachCount = m_iTryCount;
    boolean		terminateFault=false;
    boolean 	attached = false;

    try
    {
       while (true) // continue as long as attachCount > 0
       {
          attached = attachHost(terminateFault);

          if (attached)
             return attached;

		attachCount--;

		try
		{
			// An interrupt during the pause ends the retries and returns false, since attached is
			// false at this point.
			Thread.sleep(m_iTryWait);
		}
		catch( InterruptedException e)
		{
 			us_pyra.uLog.Log("X","attachToHost: Server no longer responding, shutting down" + e.getMessage());
			return attached;
		}	
		// terminateFault is set only for the last try
		if (attachCount < 2)
			terminateFault = true;
	
		if (attachCount <= 0)
			return attached;
       }
    }
    catch(Exception e)
    {
		us_pyra.uLog.Log("X","attachToHost: Other exception" + e.getMessage());
		return false;
    }

 }
 /**
  * Same retry loop as attachToHost, but each try goes through attachHost2 to the second address.
  */
 public boolean attachToHost2()
 {
    // m_iTryCount holds the number of times a connection will be tried,
    // with a pause of m_iTryWait milliseconds between the tries
    int attachCount = m_iTryCount;
    boolean		terminateFault=false;
    boolean 	attached = false;

    	try
		{
			while (true) // continue as long as attachCount > 0
			{
				attached = attachHost2(terminateFault);

				if (attached)
					return attached;

				attachCount--;

				try
				{
					Thread.sleep(m_iTryWait);
				}
				catch( InterruptedException e)
				{
					us_pyra.uLog.Log("X","attachToHost2: Server no longer responding, shutting down" + e.getMessage());
					return attached;
				}	
				// terminateFault is set only for the last try
				if (attachCount < 2)
					terminateFault = true;
	
				if (attachCount <= 0)
					return attached;
         }
	
       }
    	catch(Exception e)
		{
			us_pyra.uLog.Log("X","attachToHost: Other exception" + e.getMessage());
		return false;
		}

 }

 // takes the shared connection when no other caller has it
 private static synchronized boolean takeBusy()
 {
	// Being synchronized makes the test and the set of bBusy one atomic step, so only one caller
	// gets true while the flag is set.
	if (bBusy)
		return false;
	return bBusy = true;
 }
 /**
  * Asks the dispatcher at m_Host:m_Port for an engine port and returns it, or 0 on any failure. In
  * keep-connected mode it first waits for the bBusy flag, trying up to m_iTryCount times with
  * m_iTryWait pauses, and returns 0 if it never gets it; the finally block then clears the flag on
  * every path through the try.
  */
 private int GetNewPort(boolean terminateFault)
 {
	int		iNewPort=0;
	int attachCount = m_iTryCount;
	boolean bTaken = false;
	// setup handshake
   byte		Stream[] = new byte[100];
	// wait while another caller is using the shared connection
	if (m_KeepConnected)
	{
		do
		{
			attachCount--;
			if (bTaken = takeBusy())
			{
				break;
			}	
			try
			{
				Thread.sleep(m_iTryWait);
			}
			catch( InterruptedException e)
			{
				us_pyra.uLog.Log("X","GetNewPort: WTS no longer responding, shutting down" + e.getMessage());
				break;
			}
		}
		while (attachCount > 0);
		if (!bTaken)
			return 0;
	}
 	try
	{
		bBusy=true;
		// The shared socket is made only once and reused by later calls; keep-alive is enabled
		// because it stays open between requests.
		if(null==m_GlobalSocket && m_KeepConnected)
		{
			us_pyra.uLog.Log("S","i GetNewPort,  m_GlobalSocket SKA skapas");
			m_GlobalSocket = new Socket(m_Host,m_Port);
			if (m_KeepConnected) // setKeepAlive kan bara göras med en connection
				m_GlobalSocket.setKeepAlive(true);
		}
		else
		if (!m_KeepConnected)
		{
		   us_pyra.uLog.Log("S","i GetNewPort, skapar lokal socket");
		   // Without keep-connected mode the dispatcher sends the port number as plain text once
		   // the connection opens; up to 100 bytes are read and the whole text is parsed.
		   try (Socket sSocket = new Socket(m_Host,m_Port))
		   {
				sSocket.setSoTimeout(m_iSocketTimeout);	
	    	   	DataInputStream very_first_inet_stream = new DataInputStream(sSocket.getInputStream());
				int		iLen=0;
		   		us_pyra.uLog.Log("S","i GetNewPort, ska göra 'InStream.read' nu!");
				iLen = very_first_inet_stream.read(Stream,0,Stream.length);
				// If the stream ends at once, read returns -1 and the String constructor throws
				// StringIndexOutOfBoundsException, which is caught below, so 0 is returned.
				String		sNewPort = new String(Stream,0,iLen);
				iNewPort = Integer.parseInt(sNewPort);
		   		us_pyra.uLog.Log("S","i GetNewPort, stänger lokal socket nu!");
				sSocket.close();
		   }
		   catch ( IOException f )
		   {
 			us_pyra.uLog.Log("X","GetNewPort: IOException " + f.getMessage() + " portnr: " + iNewPort);
			return 0;
		   }
		   catch ( NumberFormatException | StringIndexOutOfBoundsException n )
		   {
 			us_pyra.uLog.Log("X","GetNewPort: NumberFormatException <" + n.getMessage() + ">" +
			"portnr: " + iNewPort);
			return 0;
		   }
			
		}
		if (m_KeepConnected)
		{
			try	
			{		
				// A failure to set the timeout is only logged, and the request still goes ahead.
				m_GlobalSocket.setSoTimeout(m_iSocketTimeout);	
			}
			catch (Exception e)	
			{		
	 			us_pyra.uLog.Log("X","m_GlobalSocket.setSoTimeout GetNewPort, m_iSocketTimeout = " + m_iSocketTimeout + " (Host=" + m_Host + " Port=" + iNewPort + ") " + 
					e.getMessage());
			}		
		}
	    try
		{
	    	if (m_KeepConnected)
			{
				DataInputStream inet_stream = new DataInputStream(m_GlobalSocket.getInputStream());
				DataOutputStream	out_stream = new DataOutputStream (m_GlobalSocket.getOutputStream());
				// The ten-character command is sent and at most 10 bytes of the reply are read
				// into the buffer.
				String		sNewPort = "CMD:P     ";
				try			
				{	
					out_stream.write(sNewPort.getBytes());
				} 			
				catch (Exception e)			
				{				
					// A failed write is taken as a closed shared socket: it is replaced by a new
					// connection, given the timeout, and the command is sent once more; a second
					// failure reaches the IOException handler below.
					us_pyra.uLog.Log("S","i GetNewPort,  skapar ny m_GlobalSocket eftersom gamla stängd");
					m_GlobalSocket.close();
					m_GlobalSocket = new Socket(m_Host,m_Port);
					m_GlobalSocket.setSoTimeout(m_iSocketTimeout);	
	    	   		inet_stream = new DataInputStream(m_GlobalSocket.getInputStream());
					out_stream = new DataOutputStream (m_GlobalSocket.getOutputStream());
					out_stream.write(sNewPort.getBytes());
				}
		   		int		iLen = inet_stream.read(Stream,0,10);
				sNewPort = new String(Stream,0,iLen);
				// The port is parsed from the reply's characters after the first five; a reply of
				// five characters or fewer, or with non-digits there, gives 0 through the handlers
				// below.
				iNewPort = Integer.parseInt(sNewPort.substring(5));
			}
		}
	   	catch ( IOException f )
	   	{
 			us_pyra.uLog.Log("X","GetNewPort: IOException " + f.getMessage() + " portnr: " + iNewPort);
			return 0;
	   	}
	   	catch ( NumberFormatException | StringIndexOutOfBoundsException n )
	   	{
 			us_pyra.uLog.Log("X","GetNewPort: NumberFormatException <" + n.getMessage() + ">" +
			"portnr: " + iNewPort);
			return 0;
	   	}
		if (0==iNewPort)
			us_pyra.uLog.Log("S","Multiengine: WTS returned a zero Port");
	}
	catch (IOException e)
	{
	    // Connection failures are logged only on the last try, so earlier retries stay quiet.
	    if (terminateFault)
			    us_pyra.uLog.Log("X","Could not attach to host in GetNewPort, shutting down: (Host=" + m_Host + " Port=" + iNewPort + ") " + e.getMessage());
		iNewPort=0;
	}
	finally
	{
		bBusy=false;
	}
	us_pyra.uLog.Log("S","i GetNewPort engin port nr: " + iNewPort);
	return iNewPort;
 }
 /**
  * Same request against m_Host2:m_Port2, always on a new socket; receiveNewPort picks the protocol
  * from m_KeepConnected and returns 0 on its own errors.
  */
 private int GetNewPort2(boolean terminateFault)
 {
	int		iNewPort=0;
	try (Socket sSocket = new Socket(m_Host2,m_Port2))
	{
		sSocket.setSoTimeout(m_iSocketTimeout);	
		DataInputStream inet_stream = new DataInputStream(sSocket.getInputStream());
		DataOutputStream out_stream = new DataOutputStream (sSocket.getOutputStream());

		// read port number from server
		iNewPort=  receiveNewPort(inet_stream,out_stream);

		inet_stream.close();
		sSocket.close();
		if (0==iNewPort)
			us_pyra.uLog.Log("S","Multiengine: WTS returned a zero Port");
	}
	catch (IOException e)
	{
	     if (terminateFault)
		us_pyra.uLog.Log("X","Could not attach to host2 in GetNewPort, shutting down: (Host2=" + m_Host2 + " Port2=" + iNewPort + ") " + e.getMessage());
		iNewPort=0;
	}
	us_pyra.uLog.Log("D","engin port nr: " + iNewPort);
	return iNewPort;
 }
 // a new port is only requested when m_Engine is 1
 private boolean attachHost(boolean terminateFault)
 {
	// Without the engine lookup the configured m_Port is the engine port itself; with it, a 0 from
	// GetNewPort ends the try without opening a socket.
	int		iNewPort=m_Port;
 	try
	{
		if (m_Engine==1)
			iNewPort=GetNewPort(terminateFault);

		if (0==iNewPort)
			return false;
	    // Open the socket and its streams to the engine port
	  	us_pyra.uLog.Log("S","attachHost - skapar socket till portnr: " + iNewPort);
		// Each successful try replaces m_Socket and both streams.
		m_Socket = new Socket(m_Host,iNewPort);
		m_Socket.setSoTimeout(m_iSocketTimeout);	
	    m_InStream = new DataInputStream(m_Socket.getInputStream());
	    m_OutStream = new DataOutputStream ( m_Socket.getOutputStream());
		m_OutStream.flush ();
	}
	catch (IOException e)
	{
	    // Only I/O failures follow terminateFault; any other exception is always logged.
	    if (terminateFault)
			    us_pyra.uLog.Log("X","Could not attach to port within trycount, shutting down: " + 
			    		"(Host=" + m_Host + " Port=" + iNewPort + ") " + e.getMessage());
		return false;
	}
    catch ( Exception f )
    {
 			us_pyra.uLog.Log("X","Other exception in attachHost: (Host=" + m_Host + " Port=" + iNewPort + ") " + f.getMessage());
			return false;
    }
	return true;
 }

 private boolean attachHost2(boolean terminateFault)
 {

	// Mirror of attachHost for the second address.
	int		iNewPort=m_Port2;
	try
	{
		if (m_Engine==1)
			iNewPort=GetNewPort2(terminateFault);

		if (0==iNewPort)
			return false;
	     // Open the socket and its streams to the engine port
	     m_Socket = new Socket(m_Host2,iNewPort);
		 m_Socket.setSoTimeout(m_iSocketTimeout);	
	     m_InStream = new DataInputStream(m_Socket.getInputStream());
	     m_OutStream = new DataOutputStream ( m_Socket.getOutputStream());
		 m_OutStream.flush ();
	}
	catch (IOException e)
	{
	    if (terminateFault)
			    us_pyra.uLog.Log("X","Could not attach to port2 within trycount, shutting down: " + 
			    		"(Host2=" + m_Host2 + " Port2=" + iNewPort + ") " + 
			    		e.getMessage());
		return false;
	}
	      catch ( Exception f )
    {
 			us_pyra.uLog.Log("X","Other exception in attachHost2: (Host2=" + m_Host2 + " Port2=" + iNewPort + ") " + f.getMessage());
			return false;
    }

	return true;
 }


 /**
  * Reads a port number from the given streams, or returns 0 if reading or parsing fails. Without
  * keep-connected mode the whole reply, up to 100 bytes, must be a number; otherwise the command
  * is written first and the text after the reply's first five characters is parsed.
  */
 public int	receiveNewPort(FilterInputStream InStream, FilterOutputStream OutStream)
 {
   try
   {
   	byte		Stream[] = new byte[100];
	int		iLen=0;
	if (!m_KeepConnected)
	{
		// read port number from server
   		iLen = InStream.read(Stream,0,Stream.length);
		String		sNewPort = new String(Stream,0,iLen);
		return Integer.parseInt(sNewPort);
	}
	else
	{
		String		sNewPort = "CMD:P     ";
		OutStream.write(sNewPort.getBytes());
   		iLen = InStream.read(Stream,0,Stream.length);
		sNewPort = new String(Stream,0,iLen);
		
		return Integer.parseInt(sNewPort.substring(5));
	}
   }
   catch ( IOException f )
   {
 			us_pyra.uLog.Log("X","receiveNewPort: IOException " + f.getMessage());
			return 0;
   }
   catch ( NumberFormatException | StringIndexOutOfBoundsException n )
   {
 			us_pyra.uLog.Log("X","receiveNewPort: NumberFormatException <" + n.getMessage() + ">");
			return 0;
   }

 }

 /**
  * Closes only the engine connection; the shared dispatcher socket stays open for later attaches.
  */
 public boolean disconnectHost()
 {
    try
    {
       if (m_Socket != null)
          m_Socket.close();
       m_Socket=null;
    }
    catch (IOException e)
    {
 			us_pyra.uLog.Log("X","disconnectHost: IOException " + e.getMessage());
       return false;
    }
    return true;
 }
 /**
  * Closes the static shared socket and clears it, so the next keep-connected GetNewPort opens a
  * new one.
  */
 public void   closeDown()
 {
	try
	{
		if (m_GlobalSocket != null)
			m_GlobalSocket.close();
		m_GlobalSocket=null;
	}
    catch (IOException e)
    {
 			us_pyra.uLog.Log("X","closeDown: IOException " + e.getMessage());
    }

 }
}
