/*
 * Renders an HTML status page for the servlet layer. handleDebugRequest writes a fixed header,
 * dispatches on the debugCmd parameter and always closes with the footer. The only recognised
 * command, 'main', prints three logging and idle-time settings from LibUtil's configuration,
 * followed by a table of every client that ConnectionManager currently holds.
 */
package it.ixnetec.smartfoxserver.httpbox.debug;

import it.ixnetec.smartfoxserver.httpbox.ConnectionManager;
import it.ixnetec.smartfoxserver.httpbox.data.SFSClient;
import it.ixnetec.smartfoxserver.httpbox.util.LibUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SimpleDebugger
{
	public static final String HTML_BR = "<br />";
	public static final String  htmlHead = "<html><head><title>BlueBox Debug</title></head><body style='font-size:12px; font-family:TrebuchetMS, \"Trebuchet MS\", Verdana, Arial;'>";
	public static final String  htmlSignature = "<h2 style='color:#cc0000'>BlueBox Debugging Page</h2><hr>\n";
	public static final String  htmlFoot = "</body><p>&nbsp;</p><hr><p style='font-size:80%; color:#999999'>( BlueBox beta debugger )</p></html>";
	
	public void handleDebugRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		String cmd = req.getParameter("debugCmd");
		PrintWriter out = res.getWriter();
		
		res.setContentType("text/html");
		out.println(htmlHead + htmlSignature);
		
		// Any other value, including a missing parameter (null), gets the unknown-command notice;
		// calling equals on the literal avoids a null check.
		if ("main".equals(cmd)) showMainDebug(req, out);
		else out.println("<h2>Unknown debug command</h2>");
		
		out.println(htmlFoot);
	}
	
	private void showMainDebug(HttpServletRequest req, PrintWriter out)
	{
		ConnectionManager cm = ConnectionManager.getInstance();
		SFSClient[] clients = cm.getClients();
		
		// client_idle_request_time shows the value SessionIDFilter copies from the upstream
		// handshake reply, once that handshake has succeeded.
		out.println("Logging level: " + LibUtil.getConfiguration().getProperty("log_level") + "<br>" );
		out.println("Client idle time: " + LibUtil.getConfiguration().getProperty("client_idle_time") + "<br>" );
		out.println("Client idle request time: " + LibUtil.getConfiguration().getProperty("client_idle_request_time") + "<br><br>" );
		
		StringBuilder html = new StringBuilder("Active sessions: " + clients.length );

        // With no sessions only the count line is printed, and the whole table, header row
        // included, is left out.
        if (clients.length > 0)
        {
        	html.append("<br><br><table cellpadding='4' cellspacing='1' border='0' style='font-size:100%'>");

        	html.append("<tr bgcolor='#f0f0f0'>");
        	html.append("<td>SessionId</td>");
        	html.append("<td>Q Size</td>");
        	html.append("<td>Creation</td>");
        	html.append("<td>Last Act.</td>");
        	html.append("<td>Last Req.</td>");
        	html.append("</tr>");

	        for (SFSClient client : clients)
	        {
	        	html.append("<tr>");
	        	html.append("<td>").append(client.getSessionId()).append("</td>");
	        	html.append("<td>").append(client.getMessageQueueSize()).append("</td>");
	        	html.append("<td>").append(formatTime(client.getCreationTime())).append("</td>");
	        	html.append("<td>").append(formatTime(client.getLastActivityTime())).append("</td>");
	        	html.append("<td>").append(formatTime(client.getLastRequestTime())).append("</td>");
	        	html.append("</tr>");
	        }
	        
	        html.append("</table>");
        }
		
		out.println(html);
	}
	
	private String formatTime(long millis)
	{
		// A new formatter per call keeps concurrent requests from sharing one, since
		// SimpleDateFormat is not thread-safe. The unpadded 'H:m:s' pattern uses the JVM's default
		// time zone, prints 09:05:03 as 9:5:3 and drops the date.
		SimpleDateFormat sdf = new SimpleDateFormat("H:m:s");
		return sdf.format(new Date(millis));
	}
	
}
