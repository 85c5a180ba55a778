/*
 * Sits in front of the request chain. It forces UTF-8, performs a handshake with the upstream
 * server at sfsAddr:sfsPort, and then decides for each request whether to pass it on. The sfsHttp
 * parameter is decoded by the codec created in init. A valid message is attached to the request,
 * while an invalid one reading 'connect' opens a new upstream socket session and is answered
 * directly with its id. GET requests always continue down the chain; other requests continue only
 * with a valid message.
 */
package it.ixnetec.smartfoxserver.httpbox.filter;

import it.ixnetec.smartfoxserver.httpbox.ConnectionManager;
import it.ixnetec.smartfoxserver.httpbox.SFSConnectionHandler;
import it.ixnetec.smartfoxserver.httpbox.data.SFSClient;
import it.ixnetec.smartfoxserver.httpbox.protocol.IMessage;
import it.ixnetec.smartfoxserver.httpbox.protocol.IProtocolCodec;
import it.ixnetec.smartfoxserver.httpbox.protocol.StringProtocolCodec;
import it.ixnetec.smartfoxserver.httpbox.util.LibUtil;
import it.ixnetec.smartfoxserver.httpbox.util.SFSHandshake;
import it.ixnetec.utils.net.xmlsocket.XMLSocket;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SessionIDFilter implements Filter
{
	public static final String DEFAULT_ENCODING = "UTF-8";
	private FilterConfig filterConfig;
	private IProtocolCodec codec;
	
	private boolean inited = false;
	/**
	 * Stays false until an upstream reply starting with "hs" arrives, so every request retries the
	 * handshake until one succeeds.
	 */
	private boolean handShake = false;

	public void init( FilterConfig cfg ) throws ServletException
	{
		showSignature();
		LibUtil.initLogger();
		
		filterConfig = cfg;		
		codec = new StringProtocolCodec();

		ServletContext context = cfg.getServletContext();
		context.setAttribute("codec", codec);

		try
		{
			// In embedded mode detect the SmartFoxServer configuration
			if (LibUtil.getConfiguration().get("serverMode").equals("embedded"))
			{
				LibUtil.detectSmartFoxConfig();
			}
			
			inited = true;
		}
		catch (IllegalStateException error)
		{
			throw new ServletException( error );
		}
	}

	public void destroy()
	{}

	public void doFilter( ServletRequest req, ServletResponse res, FilterChain chain ) throws IOException, ServletException
	{
		// ===== ENCODING SETTINGS ========================
		// ================================================
		req.setCharacterEncoding( DEFAULT_ENCODING );
		// The request encoding must be set before the first getParameter call below, or the
		// container may already have decoded the parameters with its default charset.
		res.setCharacterEncoding( DEFAULT_ENCODING );
		
		
		// ===== HANDLE SFS <-> BBOX HANDSHAKE ============
		// ================================================
		if( ! handShake )
		{
			LibUtil.logger.fine( "Handshake: " + LibUtil.getConfiguration().getProperty("sfsAddr") + ":" + LibUtil.getConfiguration().getProperty("sfsPort") );
			long startTime = System.currentTimeMillis();
			
			SFSHandshake handshakeReq = new SFSHandshake();
			String sfsRes = handshakeReq.getResponse();            
			
			LibUtil.logger.fine( "Handshake done: " + (System.currentTimeMillis() - startTime) + "ms.");
			
			// A null or non-"hs" reply leaves handShake false, and the request is still processed
			// below.
			if( sfsRes != null && sfsRes.startsWith("hs") )
			{
				String[] values = sfsRes.split(",");
				LibUtil.logger.fine( "Tokens: " + Arrays.deepToString( values ) );
				
				// The text after the first three characters of the first comma-separated token is
				// parsed as an integer. Only 0 stores ConnectionManager.BBC_BUFFER under "bbc";
				// any other value stores null.
				filterConfig.getServletContext().setAttribute( "bbc", parseHsResponse( Integer.parseInt( values[0].substring(3) ) == 0 ) );
				// The second token replaces client_idle_request_time. A reply without a comma
				// throws ArrayIndexOutOfBoundsException here.
				LibUtil.getConfiguration().setProperty( "client_idle_request_time", values[1] );
				
				handShake = true;
			}
			else
			{
				LibUtil.logger.warning("BlueBox<->SFS Handshake failure!");
			}
			
		}
		
		// ===== SFS HTTP REQUESTS HANDLING ===============
		// ================================================

		// Determine if this is a valid request
		boolean proceed = false;
		
		// Try to read the raw content of the request
		String rawData = req.getParameter( "sfsHttp" );
		
		//Define the prinwriter for common responses
		PrintWriter out = res.getWriter();

		// Make sure the default content type is html
		res.setContentType( "text/html" );
		
		// -----------------------------------------
		// Test if this is a GET request
		HttpServletRequest request = ( HttpServletRequest ) req;
		if( request.getMethod().equalsIgnoreCase( "get" ) )
		{
			proceed = true;
		}
		
		// Handle the sfsHttp payload, if any
		if( rawData != null )
		{

			// Try to decode the raw string into a message
			IMessage message = codec.decode( rawData );

			// Test the validity of a message
			if( message.isValid() )
			{
				req.setAttribute( StringProtocolCodec.REQUEST_DECODED_MESSAGE, message );
				proceed = true;
			}
			else
			{	
				// Test for the connection handshake
				if( message.getMessage().equals( "connect" ) )
				{
					try
					{
						// StringProtocolCodec marks any payload of 32 characters or fewer invalid
						// and keeps the whole text as the message, so the bare 7-character
						// "connect" lands here. The reply is '#' plus the session id, and for
						// non-GET requests the chain is not called.
						handleConnectionHandshake(req, out);

					}
					catch( RuntimeException re )
					{
						// ArrayIndexOutOfBoundsException is not logged
						if(!(re instanceof ArrayIndexOutOfBoundsException))
						{
							// An out-of-range index in handleBbcBuffer surfaces as
							// ArrayIndexOutOfBoundsException and is dropped silently. Other
							// runtime failures, such as an unparsable sfsPort, are logged.
							LibUtil.logger.warning( "Connection handshake problems: " + re.getMessage() );
						}
					}
				}            
				else
				{
						LibUtil.logger.warning( "Invalid request: " + message.toString() );
				}

			}
		}
		
		// When nothing sets proceed, as with a POST that has no sfsHttp or carries an invalid
		// non-connect payload, only what was written above is sent.
		if( proceed )
		{
			chain.doFilter( req, res );
		}
	}
	
	private void handleConnectionHandshake(ServletRequest req, PrintWriter out)
	{
		LibUtil.logger.fine("CONNECTION HANDSHAKE");					
		
		// Indexes the buffer stored under ConnectionManager.BBC with the manager's status value.
		// With no buffer stored it returns -1 without reading the array.
		handleBbcBuffer( ConnectionManager.getInstance().getStatus() );			
		
		XMLSocket socket = new XMLSocket();
		SFSClient client = new SFSClient(socket);
		
		client.setIpAddress( req.getRemoteHost() );
		
		// The client is registered under its session id before the socket connects, so the id
		// written to the response can already be found through ConnectionManager.
		ConnectionManager.getInstance().add( client.getSessionId(), client );
		socket.setEventHandler( new SFSConnectionHandler(client) );

		String addr = LibUtil.getConfiguration().getProperty("sfsAddr");
		int port = Integer.parseInt( LibUtil.getConfiguration().getProperty("sfsPort") );
		
		socket.connect( addr, port );
		
		out.println("#" + client.getSessionId());
		out.flush();
	}
	
	private byte handleBbcBuffer( int index )
	{
		byte[] bbcBuffer = (byte[]) filterConfig.getServletContext().getAttribute( ConnectionManager.BBC );
		
		if(bbcBuffer == null) return -1;
		
		return bbcBuffer[index];
	}
	
	private byte[] parseHsResponse(boolean b)
	{
        byte[] buffer = (byte[]) null;
        
        if(b) buffer = ConnectionManager.BBC_BUFFER;
        
        return buffer;	
	}
	
	private void showSignature()
	{
		System.out.println("::::::::::: { BlueBox INITED } ::::::::::::");
		System.out.println(":                                         :");
		System.out.println(": Version 1.0.5 -- (c) 2008 Example Corp. :");
		System.out.println(":                                         :");
		System.out.println(":::::::::::::::::::::::::::::::::::::::::::");
	}
}
