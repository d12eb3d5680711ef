/*
 * Sends a request object over HTTP or HTTPS to one configured server and turns the reply into a
 * response object whose class the request names. The public execute retries connection failures.
 * It delegates each try to a private execute that builds the URL and writes the request, resending
 * once on a fresh connection if no status line came back. That method maps non-200 replies to
 * HttpErrorResponse and, on an IP-change authentication failure, asks the registered listener and
 * may retry once. Every HTTPS connection gets the shared static hostname verifier.
 */
package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class MaynstallClient
{
	/**
	 * Created once in the static block; it stays null if construction throws, since that error is
	 * only printed.
	 */
	private static MaynstallHostnameVerifier	s_hostnameVerifier;
	
	private final String m_serverHost;
	private final int m_serverPort;
	private final String m_serverScheme;
	/**
	 * Total attempts the public execute makes for retryable connection errors; zero or a negative
	 * value still gives one attempt.
	 */
	private int m_numberOfAttemptsOnIOError = 3;
	
	/**
	 * Consulted only when the server reports that the client's IP address changed; when null, such
	 * failures are rethrown.
	 */
	private IMaynstallIPChangeListener m_ipChangeListener;
	/**
	 * Opaque caller-owned value held only for setData and getData.
	 */
	private Object data;
	
	static
	{
		try
		{
			s_hostnameVerifier = new MaynstallHostnameVerifier();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	public MaynstallClient (String serverHost, int serverPort, String serverScheme)
	{
		m_serverHost = serverHost;
		m_serverPort = serverPort;
		// A null scheme falls back to plain HTTP.
		m_serverScheme = (serverScheme != null) ? serverScheme : "http";
	}
	
	public MaynstallClient (URL serverURL)
	{
		m_serverHost = serverURL.getHost();
		// URL.getPort() returns -1 when no port is given; the scheme's default port is used then.
		m_serverPort = serverURL.getPort() == -1 ? serverURL.getDefaultPort() : serverURL.getPort();
		m_serverScheme = serverURL.getProtocol();
	}

	public void setAttemptsOnConnectError (int n)
	{
		m_numberOfAttemptsOnIOError = n;
	}
	
	/**
	 * Makes up to m_numberOfAttemptsOnIOError attempts, and always at least one.
	 */
	public IMaynstallResponse execute(IMaynstallRequest req) throws HttpErrorResponse, IOException
	{
		int attemptCount = 0;
		IOException lastException = null;
		
		// With the default of 3 and every attempt refused, attempts 0, 1 and 2 run, a sleep
		// follows only the first two, and the third failure is thrown after the loop.
		while (attemptCount == 0 || attemptCount < m_numberOfAttemptsOnIOError)
		{
			try
			{
				if (attemptCount > 0)
				{
					// Every attempt after the first clears the request's retry flag before it is
					// sent again.
					req.setAttemptRetry(false);
				}
				
				return execute(req, true);
			}
			catch (IOException e)
			{
				lastException = e;
				
				String m = e.getMessage();
				if (m != null)
				{
					// A refused connection is retried after a 150 ms pause, but no pause follows
					// the final attempt.
					if (m.toLowerCase().indexOf("connection refused") >= 0)
					{
						if ((attemptCount + 1) < m_numberOfAttemptsOnIOError)
						{
							try
							{
								Thread.sleep(150);
							}
							catch (InterruptedException ie)
							{
								throw new IOException("Interrupted exception");
							}
						}
					}
					else if (!(e instanceof ConnectException))
					{
						throw e;
					}
				}
			}
	
			attemptCount++;
		}
		
		throw lastException;
	}

    public String getHost ()
    {
        return m_serverHost;
    }

    public int getPort ()
    {
        return m_serverPort;
    }

    public String getScheme ()
    {
        return m_serverScheme;
    }
    
    public void setIPAddressChangedListener (IMaynstallIPChangeListener ipChangeListener)
    {
    	m_ipChangeListener = ipChangeListener;
    }
    
    private IMaynstallResponse execute (IMaynstallRequest req, boolean allowRetryOnIPChange) throws HttpErrorResponse, IOException
    {
	IMaynstallResponse res;
	URL url;
    	
    try
	    {
		    // The response instance is made before anything is sent, so a response class that
		    // cannot be instantiated fails with no network traffic.
		    res = (IMaynstallResponse)req.getResponseClass().newInstance();
	    }
	    catch (Throwable t)
	    {
	    	IOException ioEx = new IOException("Error preparing for response [" + req.getResponseClass().getName() + "]");
	    	ioEx.initCause(t);
	    	throw ioEx;
	    }

	    String absURI = null;
	    	            
	    if ((req instanceof IMaynstallRequestWithURI))
	    {
	    	absURI = ((IMaynstallRequestWithURI)req).getAbsoluteURI(this);
	    }
	            
	    // An absolute URI from the request takes precedence; otherwise the relative URL is
	    // resolved against this client's scheme, host and port.
	    if (absURI != null)
	    {
	    	url = new URL(absURI);
	    }
	    else
	    {
	    	url = new URL (getScheme(), getHost(), getPort(), req.getRelativeURL());
	    }
        
        HttpURLConnection conn = (HttpURLConnection)openURLConnection(url);
	    
        if (conn instanceof HttpsURLConnection)
        {
        	HttpsURLConnection ssl = (HttpsURLConnection)conn;
        	ssl.setHostnameVerifier(s_hostnameVerifier);
        }
        
        conn.setDoInput (true);
        conn.setDoOutput (true);
        conn.setUseCaches (false);

        // On the IP-change resend the request's retry flag is cleared before the request is
        // written.
        if (!allowRetryOnIPChange)
        {
        	req.setAttemptRetry(false);
        }
        
	    req.toWire(new HttpURLConnectionRequest(conn));
	    
	    int statusCode = conn.getResponseCode();
        
        // getResponseCode returns -1 when the reply has no valid HTTP status line; the first line
        // is kept for the error message, and the stream is drained and the connection dropped
        // before one resend.
        if (statusCode == -1)
        {
        	String initialRespStatusLine = conn.getHeaderField(0);
        	if (initialRespStatusLine == null)
        	{
        		initialRespStatusLine = "<no status line returned>";
        	}
        	
        	consumeDataIfAny (conn);
        	conn.disconnect();
        	
        	//no valid status line, so try once more on a fresh connection
        	HttpURLConnection conn2 = (HttpURLConnection)openURLConnection(url);
            if (conn2 instanceof HttpsURLConnection)
            {
            	HttpsURLConnection ssl = (HttpsURLConnection)conn2;
            	ssl.setHostnameVerifier(s_hostnameVerifier);
            }
            conn2.setDoInput (true);
            conn2.setDoOutput (true);
            conn2.setUseCaches (false);

            req.setAttemptRetry(false);
            
        	req.toWire(new HttpURLConnectionRequest(conn2));

        	int statusCode2 = conn2.getResponseCode();

        	// A second missing status line is reported with the text of the first attempt's status
        	// line.
        	if (statusCode2 == -1)
        	{
	        	consumeDataIfAny(conn2);
	        	throw new InvalidStatusLineException(initialRespStatusLine);
        	}
        	else
        	{
        		Logger.getLogger(MaynstallClient.class.getName()).log(Level.WARNING, "Connection returned -1 response code, reconnecting allowed a successful HTTP response");
        		conn = conn2;
        		statusCode = statusCode2;
        	}
        }

        // Any code other than 200, including other 2xx codes, becomes an HttpErrorResponse built
        // from the reply, and the body is drained after it is read.
        if(statusCode != HttpURLConnection.HTTP_OK)
{
    		HttpErrorResponse errorResponse = new HttpErrorResponse();
    		errorResponse.fromWire(new HttpURLConnectionResponse(conn), url);
    		consumeDataIfAny(conn);
    		throw errorResponse;
        }

        try
        {
        	res.fromWire(new HttpURLConnectionResponse(conn));
	    	return res;
        }
        catch (RemoteCoreException e)
        {
        	// RemoteCoreException is unchecked, so it is rethrown here so that the catch-all below
        	// does not wrap it.
        	throw e;
        }
        catch (MaynstallActionException e)
        {
        	String errMsg = e.getMessage();
        	Pattern p = Pattern.compile(".*IP address of client changed; can't reuse existing credentials.  Reauthenticate.*");
        	Matcher m = p.matcher(errMsg);
        	// The recursive call passes false, so an IP-change failure triggers at most one
        	// resend, and only when the listener returns true.
        	if (m.matches() && allowRetryOnIPChange)
        	{
        		if ((m_ipChangeListener != null) && m_ipChangeListener.authenticationFailedDueToIPChange())
        		{
        			//the listener handled the IP change, so try once more
        			return execute(req, false);
        		}
        	}
        	throw e;
        }
        catch (IOException ioEx)
        {
	    	throw ioEx;
	    }
        catch (Throwable t)
	    {
        	// Any other failure while reading the reply is wrapped in an IOException, with the
        	// original kept as its cause.
        	IOException ioEx = new IOException("Error processing [" + req.getClass().getName() + "]'s toWire() for IMaynstallResponse");
	    	ioEx.initCause(t);
	    	throw ioEx;
	    }
    }

    /**
     * Reads and discards both the normal and error streams so the reply is fully read; either
     * stream may be absent, and read errors are ignored.
     */
    private void consumeDataIfAny(HttpURLConnection conn)
    {
    	try		{ consume(conn.getInputStream());	}	catch(IOException e) {}		//don't use first IOEX to generate second
    	consume(conn.getErrorStream());
    }
    
    private void consume(InputStream in)
    {
    	if (in == null)
    		return;
    	byte[] buffer = new byte[1024];
    	try	
    	{ 
    		while (in.read(buffer) != -1) {/* consume data */} 
    	}
    	catch(IOException e) {}
    }
    
    /**
     * Subclasses can override this to supply their own connection for a URL.
     */
    protected URLConnection openURLConnection(URL url) throws IOException
    {
    	return url.openConnection();
    }

	public void setData(Object data) 
	{
		this.data = data;
	}

	public Object getData() 
	{
		return data;
	}
	
	private static final class MaynstallHostnameVerifier implements HostnameVerifier
	{
		public boolean verify(String hostname, SSLSession session)
		{
			// Delegates to whatever default verifier is installed at the time of each check, so
			// later changes to the default take effect.
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	}

}
