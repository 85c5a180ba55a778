/*
 * Reads the server's XML configuration from the classpath with NanoXML and copies each recognised
 * setting into static fields of ConfigData, MailManager and BadWordsFilter, or into setters on the
 * server singleton. The configuration is read in two steps that must run in order:
 * readServerConfig parses the file, keeps the tree in sfsXmlConfig and applies the ServerSetup
 * block, and then readZoneConfig walks the Zones block of that same tree to set up zones and
 * register their extensions. parse_ServerSetup sends each child tag to a dedicated branch or
 * helper, and turns number and null failures into messages that name the offending tag.
 * reload_Zones parses the file again and sets up only the zones, this time in reload mode.
 */
package it.ixnetec.smartfoxserver.lib;

import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.config.ConfigData;
import it.ixnetec.smartfoxserver.exceptions.ConfigurationException;
import it.ixnetec.smartfoxserver.extensions.ExtensionItem;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.logging.Level;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLParserFactory;

public class ConfigReader
{
	public static String xmlFile = "config.xml";	
	
    private static final String licProType = "7BF627CEDE8A99485A92F707FA4E9EEB8FDFB7F88D3ACD8DB8E7A22BDB8A08BD30526C18FD9CB90EDF82E10C4E60BD6A0DB7B79AC898CE6E18F1384ADD";	
    private static final String licMaxClient = "3747E67A56DAD9C7A896C6348716A8D9DDD4B1613A61B778D729624EA2FF214E0E7C48D1C0D8523F60184B6222B2913C285BD7C2EBFCBE3BED5D381B50";
    private static final String licAddresses = "3708EF562E2C3837375680FE2746117C3F4614286230072E941E12FFEFD089FADBDCE91D09FF22E77AC12B8A8890EF0E8BA25A502B78F1FA121F";
    
	/**
	 * Starts false in the constructor and becomes true only once readZoneConfig has parsed every
	 * Zones block, which makes it the value that method returns.
	 */
	private boolean success;
	
	private TLC tlc;
	
	// Singleton
	private static ConfigReader _instance = null;
	
	/**
	 * Root of the most recently parsed configuration file; readCfgFile sets it, and readZoneConfig
	 * and reload_Zones read it, so readServerConfig or reload_Zones must run before
	 * readZoneConfig.
	 */
	private IXMLElement sfsXmlConfig;
	/**
	 * The Zones element last picked up by readZoneConfig or reload_Zones; as a field it keeps its
	 * earlier value when a re-read file has no Zones child.
	 */
	private IXMLElement zonesXml;
	private IXMLParser cfgParser;
		
	/**
	 * Private so that getInstance is the only way to obtain the object.
	 */
	private ConfigReader()
	{
		success = false;
	}
	
	
	/**
	 * Builds the single instance lazily on the first call and returns that same object on every
	 * later call.
	 */
	public static ConfigReader getInstance()
	{
		if (_instance == null)
			_instance = new ConfigReader();
		
		return _instance;
	}
	
	
	/**
	 * Loads a configuration xml file and creates the XML document tree
	 */
	public static IXMLElement loadConfigFile(String xmlFile) throws Exception
	{
		// Works like readCfgFile but neither stores the parser nor keeps the tree, so other
		// callers can parse any classpath XML file without touching this object's state.
		IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
		// The bytes are turned into text with the platform default charset before parsing.
		String xmlCfgData = new String(SmartFoxLib.readFileInClassPath(xmlFile));
		
		IXMLReader reader = StdXMLReader.stringReader(xmlCfgData);
		parser.setReader(reader);
		
		return (IXMLElement) parser.parse();
	}
	
	/**
	 * Calls the "do" function of the Python class registered as taskGenHelper through the server's
	 * Python helper, passing a one-element array that holds null; any failure prints the trace and
	 * ends the whole process with status -1.
	 */
	public void readHelper()
	{
		try
		{
			IXMLElement result = (IXMLElement) SmartFoxServer.getInstance().getPyHelper().getPyClass("taskGenHelper").call("do", new Object[1]);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			System.exit(-1);
		}
	}
	
	/**
	 * Parses the file named by the static xmlFile field, which is "config.xml" unless it has been
	 * reassigned, and stores both the parser and the resulting tree in fields for later reads.
	 */
	private void readCfgFile() throws Exception
	{
		cfgParser = XMLParserFactory.createDefaultXMLParser();
		String xmlCfgData = new String(SmartFoxLib.readFileInClassPath(xmlFile));
		 
        IXMLReader reader = StdXMLReader.stringReader(xmlCfgData);
        cfgParser.setReader(reader);
        
        sfsXmlConfig = (IXMLElement) cfgParser.parse();
	}
	
	public void readServerConfig() throws ConfigurationException
	{
		try
		{
			// Each call re-reads the file, so the stored tree always matches the file's contents
			// at the moment of this call.
			this.readCfgFile();
			
			// Only the first ServerSetup child is applied; any later ServerSetup block is ignored.
			IXMLElement cfgNode = sfsXmlConfig.getFirstChildNamed("ServerSetup");
			
			if (cfgNode != null)
			{
				this.parse_ServerSetup(cfgNode);
			}
			else
				throw new ConfigurationException("<ServerSetup></ServerSetup> block is missing!");
		}
		catch (FileNotFoundException fnfe)
		{
			// All three catch blocks turn failures into ConfigurationException; a
			// ConfigurationException thrown inside the try is caught by the last block and wrapped
			// again, keeping its message.
			fnfe.printStackTrace();
			throw new ConfigurationException("Can't open configuration file.");
		}
		catch (NumberFormatException nfe)
		{
			throw new ConfigurationException(nfe.getMessage());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new ConfigurationException(e.getMessage());
		}
	}
	
	
	/**
	 * Expects sfsXmlConfig to have been filled by readServerConfig; otherwise the null access is
	 * caught below and reported as a ConfigurationException. The method either returns true or
	 * throws, so it never returns false.
	 */
	public boolean readZoneConfig() throws Exception
	{
		try
		{
			IXMLElement zoneXml = sfsXmlConfig.getFirstChildNamed("Zones");
			
			if (zoneXml == null)
				throw new ConfigurationException("<Zones></Zones> block is missing!");
			
	        // Every child whose name matches Zones in any letter case is parsed, so when several
	        // Zones blocks exist their zones are all set up, one block after another.
	        Enumeration cfgNodes = sfsXmlConfig.enumerateChildren();
	        
	        while (cfgNodes.hasMoreElements())
	        {
	        	IXMLElement cfgNode = (IXMLElement) cfgNodes.nextElement();
				String nodeName = cfgNode.getName();

				if (nodeName.equalsIgnoreCase("Zones"))
				{
					zonesXml = cfgNode;
					this.parse_Zones(zonesXml);
				}
	        }
	        
	        success = true;
		}
		catch (FileNotFoundException fnfe)
		{
			fnfe.printStackTrace();
			throw new ConfigurationException("Can't open configuration file.");
		}
		catch (NumberFormatException nfe)
		{
			nfe.printStackTrace();
			throw new ConfigurationException(nfe.getMessage());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new ConfigurationException(e.getMessage());
		}
		
		return success;
	}
	
	
	/**
	 * Handles one child tag at a time and matches tag names without regard to case; tags that
	 * match no branch are skipped silently, and when a tag appears twice the later one overwrites
	 * the earlier.
	 */
	private void parse_ServerSetup(IXMLElement node) throws Exception
	{	
		// parse each sub section
		
		Enumeration subNodes = node.enumerateChildren();
		
		while (subNodes.hasMoreElements())
		{
			IXMLElement option = (IXMLElement) subNodes.nextElement();
			
			String tagName = option.getFullName();					
			// The content may be null for a tag without text; branches that call methods on it
			// then raise NullPointerException, which the catch below reports as a missing
			// parameter for that tag.
			String tagValue = option.getContent();
			
			// The try wraps only the branch dispatch, so exceptions of other types, such as the
			// password and separator errors or a bad logging level, pass through unchanged to
			// readServerConfig.
			try
			{		
				if (tagName.equalsIgnoreCase("ServerIP"))
					ConfigData.SERVER_ADDR = tagValue;
				
				else if (tagName.equalsIgnoreCase("ServerPort"))
					ConfigData.SERVER_PORT = Integer.parseInt(tagValue);
				
				else if (tagName.equalsIgnoreCase("AutoSendPolicyFile"))
				{
					if (tagValue.equalsIgnoreCase("true"))
						ConfigData.AUTO_CROSSDOMAIN = true;
					else
						ConfigData.AUTO_CROSSDOMAIN = false;
				}
				
				else if (tagName.equalsIgnoreCase("PolicyAllowedDomains"))
					this.parse_AllowedDomains(option);
					
				else if (tagName.equalsIgnoreCase("OutQueueThreads"))
					ConfigData.OUT_QUEUE_THREADS = Integer.parseInt(tagValue);
				
				else if (tagName.equalsIgnoreCase("ExtHandlerThreads"))
					ConfigData.EXT_HANDLER_THREADS = Integer.parseInt(tagValue);
				
				else if (tagName.equalsIgnoreCase("MaxUserIdleTime"))
					ConfigData.MAX_USER_IDLETIME = Integer.parseInt(tagValue);
				
				else if (tagName.equalsIgnoreCase("MaxSocketIdleTime"))
					ConfigData.MAX_SOCKET_IDLETIME = Integer.parseInt(tagValue);
				
				else if (tagName.equalsIgnoreCase("MinMsgTime"))
					ConfigData.MIN_MSG_TIME = Integer.parseInt(tagValue);
				
				else if (tagName.equalsIgnoreCase("MaxMsgLen"))
					ConfigData.MAX_MSG_LEN = Integer.parseInt(tagValue);
				
				else if (tagName.equalsIgnoreCase("LogMaxSize"))
					ConfigData.LOG_MAX_SIZE = Integer.parseInt(tagValue);
				
				else if (tagName.equalsIgnoreCase("LogMaxFiles"))
					ConfigData.LOG_MAX_FILES = Integer.parseInt(tagValue);
				
				else if (tagName.equalsIgnoreCase("MaxWriterQueue"))
					ConfigData.MAX_CHANNEL_QUEUE = Integer.parseInt(tagValue);
				
				else if (tagName.equalsIgnoreCase("SysHandlerThreads"))
					ConfigData.SYS_HANDLER_THREADS = Integer.parseInt(tagValue);
				
				else if (tagName.equalsIgnoreCase("AdminLogin"))
					SmartFoxServer.getInstance().setAdminLogin(tagValue);
				
				else if (tagName.equalsIgnoreCase("AdminPassword"))
				{
					// For example "abc12" has 5 characters and stops the whole configuration load,
					// while "abc123" is accepted.
					if (tagValue.length() < 6)
						throw new Exception("Admin password must be at least 6 characters long!");
						
					SmartFoxServer.getInstance().setAdminPassword(tagValue);
				}
				
				else if (tagName.equalsIgnoreCase("AdminAllowedAddresses"))
					this.setAdminAddresses(option);
				
				else if (tagName.equalsIgnoreCase("BanCleaning"))
					ConfigData.BAN_CLEAN_MODE = tagValue;
				
				else if (tagName.equalsIgnoreCase("BanDuration"))
					ConfigData.BAN_DURATION = Long.parseLong(tagValue);
				
				else if (tagName.equalsIgnoreCase("BannedLoginMessage"))
					ConfigData.BANNED_LOGIN_MESSAGE = tagValue;	
				
				else if (tagName.equalsIgnoreCase("AntiFlood"))
					this.parse_AntiFlood(option);
				
				else if (tagName.equalsIgnoreCase("BadWordsFilter"))
					this.parse_badWordFilter(option);
					
				else if (tagName.equalsIgnoreCase("FileLoggingLevel"))
					ConfigData.FILE_LOGGIN_LEVEL = this.parseLogginLevel(tagValue);
				
				else if (tagName.equalsIgnoreCase("ConsoleLoggingLevel"))
					ConfigData.CONSOLE_LOGGIN_LEVEL = this.parseLogginLevel(tagValue);
				
				else if (tagName.equalsIgnoreCase("IpFilter"))
					ConfigData.MAX_USERS_PER_IP = Integer.parseInt(tagValue);
				
				else if (tagName.equalsIgnoreCase("Mailer"))
					this.parse_Mailer(option);
					
				else if (tagName.equalsIgnoreCase("ExtensionRemoteDebug"))
				{
					// Only the text "false" changes the flag; any other value leaves its existing
					// default in place.
					if (tagValue.equalsIgnoreCase("false"))
						ConfigData.EXTENSION_REMOTE_DEBUGGING = false;
				}
				
				else if (tagName.equalsIgnoreCase("AllowAnonXtRequests"))
				{
					if (tagValue.equalsIgnoreCase("false"))
						ConfigData.ALLOW_ANON_XT_MESSAGES = false;
					else
						ConfigData.ALLOW_ANON_XT_MESSAGES = true;
				}
						
				
				else if (tagName.equalsIgnoreCase("MaxRoomVars"))
				{
					// A value that is not a number is swallowed here and -1 is passed on, unlike
					// most numeric tags, which abort the load.
					int val = -1;
					
					try
					{
						val = Integer.parseInt(tagValue);
					}
					catch (NumberFormatException nfe) {}
					
					SmartFoxServer.setMAX_ROOM_VARS(val);
				}
				
				else if (tagName.equalsIgnoreCase("MaxUserVars"))
				{
					int val = -1;
					
					try
					{
						val = Integer.parseInt(tagValue);
					}
					catch (NumberFormatException nfe) {}
					
					SmartFoxServer.setMAX_USER_VARS(val);
				}
				
				else if (tagName.equalsIgnoreCase("MaxIncomingQueue"))
				{
					// Bad numbers become -1, and zero or negative values are ignored entirely, so
					// "0" leaves the server's existing incoming queue limit unchanged.
					int val = -1;
					
					try
					{
						val = Integer.parseInt(tagValue);
					}
					catch (NumberFormatException nfe) {}
					
					if (val > 0)
						SmartFoxServer.setMAX_INCOMING_QUEUE(val);
				}
					
				else if (tagName.equalsIgnoreCase("WebServer"))
					this.parse_webServer(option);
				
				else if (tagName.equalsIgnoreCase("AutoReloadExtensions"))
				{
					if (tagValue.equalsIgnoreCase("true"))
						ConfigData.EXTENSIONS_AUTORELOAD = true;
				}
				
				else if (tagName.equalsIgnoreCase("EnableZoneInfo"))
				{
					if (tagValue.equalsIgnoreCase("true"))
						ConfigData.ALLOW_ZONE_INFO = true;
				}
				
				else if (tagName.equalsIgnoreCase("DeadChannelsPolicy"))
				{
					// 1 = strict, 0 = lenient
					if (tagValue.equalsIgnoreCase("strict"))
						ConfigData.DEAD_CHANNELS_POLICY = 1;
						
					else
						ConfigData.DEAD_CHANNELS_POLICY = 0;
				}
				
				else if (tagName.equalsIgnoreCase("DisconnectIdleSpectators"))
				{
					if (tagValue.equalsIgnoreCase("true"))
						ConfigData.DISCONNECT_IDLE_SPECTATORS = true;
				}
				
				else if (tagName.equalsIgnoreCase("RawProtocolSeparator"))
				{
					// Only the first character is used, so "|x" becomes "|"; an empty value raises
					// StringIndexOutOfBoundsException, which is not caught here and fails the load
					// through readServerConfig.
					String separator = tagValue.substring(0, 1);
					
					if (separator.equals("<")  || separator.equals("{"))
						throw new ConfigurationException("The RawProtocolSeparator is invalid. The following characters are forbidden: '<' and '{'");
					else
						ConfigData.STR_DELIMITER = separator;
				}
				
				else if (tagName.equalsIgnoreCase("PM_MissingRecipientAlert"))
				{
					if (tagValue.equalsIgnoreCase("true"))
						ConfigData.PM_MISSING_RECIPIENT_ALERT = true;
				}
				
				else if (tagName.equalsIgnoreCase("ClientMessagQueue"))
				{
					Enumeration children = option.enumerateChildren();
					
					while (children.hasMoreElements())
					{
						IXMLElement item = (IXMLElement) children.nextElement();
						String nodeName = item.getName();
						String nodeValue = item.getContent();
						
						// QueueSize writes the same field as the MaxWriterQueue tag, so whichever
						// of the two is processed later decides the value.
						if (nodeName.equalsIgnoreCase("QueueSize"))
							ConfigData.MAX_CHANNEL_QUEUE = Integer.parseInt(nodeValue);
							
						else if (nodeName.equalsIgnoreCase("MaxAllowedDroppedPackets"))
							ConfigData.MAX_DROPPED_PACKETS = Integer.parseInt(nodeValue);
					}
					
				}
				
				else if (tagName.equalsIgnoreCase("buddyListAutoSaveInterval"))
					ConfigData.BUDDY_LIST_AUTOSAVE_INTERVAL = Integer.parseInt(tagValue);
					
				else if (tagName.equalsIgnoreCase("buddyListPermissionCleanInterval"))
					ConfigData.BUDDY_LIST_PERMISSION_CLEAN_INTERVAL = Integer.parseInt(tagValue);
				
				else if (tagName.equalsIgnoreCase("schedulerResolution"))
					ConfigData.SCHEDULER_RESOLUTION = Integer.parseInt(tagValue);
				
				else if (tagName.equalsIgnoreCase("DynamicPropertiesClass"))
					ConfigData.dynamicPropertiesClass = tagValue;
				
				else if (tagName.equalsIgnoreCase("H2EnginePort"))
				{
					// The port text goes into the H2 argument slot at index H2_PORT_CONFIG and is
					// also inserted into the local TCP connection string, both without being
					// checked as a number.
					ConfigData.H2_ARGS[ConfigData.H2_PORT_CONFIG] = tagValue;
					ConfigData.H2_CONN_STRING = "jdbc:h2:tcp://localhost:" + tagValue + "/__sfscore__";
				}
				
				else if (tagName.equalsIgnoreCase("ExternalPolicyFile"))
				{
					// The named file is read from the classpath; the policy is stored and the
					// external flag is set only when the file has content, and a file that cannot
					// be read fails the load.
					if (tagValue != null && tagValue.length() > 0)
					{
						String dataFile = new String(SmartFoxLib.readFileInClassPath(tagValue));
						if (dataFile != null && dataFile.length() > 0)
						{
							SmartFoxServer.getInstance().setCrossDomainPolicy(dataFile);
							ConfigData.EXTERNAL_CROSSDOMAIN_POLICY = true;
						}
					}
				}
				
				else if (tagName.equalsIgnoreCase("ASCompilerOptimizationLevel") && tagValue != null)
				{
					ConfigData.RHINO_OPTIMIZATION_LEVEL = Integer.parseInt(tagValue);
				}
				
				else if (tagName.equalsIgnoreCase("UserVarsOptimization") && tagValue != null)
				{
					if (tagValue.equalsIgnoreCase("true"))
						ConfigData.USER_VARS_OPTIMIZATION = true;
				}
				
				else if (tagName.equalsIgnoreCase("BanMode") && tagValue != null)
				{
					// ban by name
					if (tagValue.equalsIgnoreCase("name"))
						ConfigData.BAN_MODE = 0;
				}
				
				else if (tagName.equalsIgnoreCase("DebugIncomingMessages") && tagValue != null)
				{
					if (tagValue.equalsIgnoreCase("true"))
						ConfigData.DEBUG_INCOMING_MESSAGES = true;
				}
				
				else if (tagName.equalsIgnoreCase("DebugOutgoingMessages") && tagValue != null)
				{
					if (tagValue.equalsIgnoreCase("true"))
						ConfigData.DEBUG_OUTGOING_MESSAGES = true;
				}
				
				else if (tagName.equalsIgnoreCase("H2Active"))
				{
					if (tagValue.equalsIgnoreCase("true"))
						ConfigData.H2_ACTIVE = true;
				}
				
				else if (tagName.equalsIgnoreCase("EnableNPC"))
				{
					if (tagValue.equalsIgnoreCase("true"))
						ConfigData.USE_NPC = true;
				}
				
				else if (tagName.equalsIgnoreCase("LicenseServer"))
					this.parse_LS(option);
			}
			catch (NumberFormatException nfe)
			{
				// Replaces the parser message with one naming the tag, e.g. "Invalid value in
				// <ServerPort> section"; readServerConfig then wraps it in a
				// ConfigurationException.
				throw new NumberFormatException("Invalid value in <" + tagName + "> section");
			}
			catch (NullPointerException npe)
			{
				throw new Exception("Missing parameter in <" + tagName + "> section");
			}
		}
	}
	
	
	/**
	 * Each non-empty child text is passed to the server one address at a time, in document order;
	 * empty or missing entries are skipped.
	 */
	private void setAdminAddresses(IXMLElement node) throws Exception
	{
		Enumeration addrNodes = node.enumerateChildren();
		
        while (addrNodes.hasMoreElements())
        {
        	IXMLElement item = (IXMLElement) addrNodes.nextElement();
            
			String ipAddr = item.getContent();
			
			if (ipAddr != null && !ipAddr.equals(""))
				SmartFoxServer.getInstance().setAdminAddresses(ipAddr);
        }
	}
		
	
	/**
	 * Missing texts become empty strings, so the string settings can end up empty, while an empty
	 * WorkerThreads fails to parse and is reported by parse_ServerSetup as an invalid value in the
	 * Mailer section.
	 */
	private void parse_Mailer(IXMLElement node)
	{
		Enumeration nodes = node.enumerateChildren();
		
		while (nodes.hasMoreElements())
        {
        	IXMLElement item = (IXMLElement) nodes.nextElement();
			String nodeName = item.getName();
			String nodeValue = item.getContent();
			
			if (nodeValue == null) nodeValue = "";
			
			if(nodeName.equalsIgnoreCase("MailHost"))
				MailManager.MAIL_HOST = nodeValue;
			
			else if(nodeName.equalsIgnoreCase("MailUser"))
				MailManager.MAIL_USER = nodeValue;
			
			else if(nodeName.equalsIgnoreCase("MailPass"))
				MailManager.MAIL_PASS = nodeValue;
			
			else if(nodeName.equalsIgnoreCase("SmtpPort"))
				MailManager.MAIL_PORT = nodeValue;
				
			else if(nodeName.equalsIgnoreCase("WorkerThreads"))
				MailManager.MAIL_THREADS = Integer.parseInt(nodeValue);			
        }
	}


	/**
	 * The active attribute is applied before the children are scanned, so USE_WEBSERVER is set
	 * even when there is no CfgFile child; the web server is started only when the block is active
	 * and a CfgFile is found.
	 */
	private void parse_webServer(IXMLElement node)
	{
		Enumeration nodes = node.enumerateChildren();
		
		String isActive = node.getAttribute("active", "false");
		
		ConfigData.USE_WEBSERVER = isActive.equalsIgnoreCase("true");
		
		while (nodes.hasMoreElements())
        {
        	IXMLElement item = (IXMLElement) nodes.nextElement();			
			String nodeName = item.getName();
			String nodeValue = item.getContent();
			
			if (nodeValue == null)
				nodeValue = "";
			
			if(nodeName.equalsIgnoreCase("CfgFile"))
			{
				ConfigData.WEBSERVER_CFG_PATH = nodeValue;
				
				if (ConfigData.USE_WEBSERVER)
					SmartFoxServer.getInstance().initWebServer();
				
				// Processing stops at the first CfgFile, so later CfgFile children are never read
				// and the web server is started at most once per call.
				break;
			}
        }
	}
	
	
	/**
	 * Matches the standard java.util.logging level names in any letter case; any other text throws
	 * "Bad Logging Level", and a null value causes a NullPointerException that is reported as a
	 * missing parameter.
	 */
	private Level parseLogginLevel(String level) throws Exception
	{
		Level logLevel = null;
		
		if (level.equalsIgnoreCase("OFF"))
			logLevel = Level.OFF;
		else if (level.equalsIgnoreCase("FINEST"))
			logLevel = Level.FINEST;
		else if (level.equalsIgnoreCase("FINER"))
			logLevel = Level.FINER;
		else if (level.equalsIgnoreCase("FINE"))
			logLevel = Level.FINE;
		else if (level.equalsIgnoreCase("INFO"))
			logLevel = Level.INFO;
		else if (level.equalsIgnoreCase("CONFIG"))
			logLevel = Level.CONFIG;
		else if (level.equalsIgnoreCase("WARNING"))
			logLevel = Level.WARNING;
		else if (level.equalsIgnoreCase("SEVERE"))
			logLevel = Level.SEVERE;
		else
			throw new Exception("Bad Logging Level");
		
		return logLevel; 
	}
		
	
	/** This parses the Zones configuration block. **/
	private void parse_Zones(IXMLElement node) throws Exception
	{
		System.out.println("\n--- [ Zones & Rooms ] -------------------------------------\n");
		
		// Every child is passed to setupZone in non-reload mode, whatever its tag name, and only
		// after that are its Extensions registered.
		Enumeration subNodes = node.enumerateChildren();
		
		while (subNodes.hasMoreElements())
		{
			IXMLElement zNode = (IXMLElement) subNodes.nextElement();
			SmartFoxServer.getInstance().setupZone(zNode, false);
			
			// Only the first Extensions child of each zone is read.
			if (zNode.getFirstChildNamed("Extensions") != null)
				this.parse_Extensions(zNode.getFirstChildNamed("Extensions"));
		}		
	}
	
	
	/* Registers the extensions declared in an extensions block */
	private void parse_Extensions(IXMLElement node)
	{
		// parse each sub node
		Enumeration subNodes = node.enumerateChildren();
		
        while (subNodes.hasMoreElements())
        {
        	IXMLElement xt = (IXMLElement) subNodes.nextElement();
        	
			if (xt.getName().equalsIgnoreCase("extension") )
			{			
				String xtName = xt.getAttribute("name", "");
				// When the extension has no zone attribute it defaults to the name attribute of
				// the enclosing zone element, which is the parent of the Extensions node.
				String zoneName = xt.getAttribute("zone", node.getParent().getAttribute("name", ""));
				
				// 1 = java, 2 = javascript, 3 = python
				int xtType = 1;
				
				// Any other type, including a missing one, is treated as java.
				if (xt.getAttribute("type", "").equalsIgnoreCase("javascript"))
					xtType = 2;
				else if (xt.getAttribute("type", "").equalsIgnoreCase("python"))
					xtType = 3;
	
				String xtClass =xt.getAttribute("className", "");
								
				// A missing name or className becomes an empty string and is registered as it is;
				// the extension is keyed by its name.
				SmartFoxServer.getInstance().addExtension(xtName, new ExtensionItem(xtClass, xtType, zoneName));
			}		
        }
	}
	
	
	private void parse_AllowedDomains(IXMLElement node)
	{
		// Creates a new list on each call, so domains from an earlier block are discarded rather
		// than merged.
		ConfigData.POLICY_ALLOWED_DOMAINS = new ArrayList();
		
		// parse each sub child
		Enumeration domains = node.enumerateChildren();
		
        while (domains.hasMoreElements())
        {
        	IXMLElement item = (IXMLElement) domains.nextElement();
			
			String domain = item.getContent();
			
			if (domain != null && !domain.equals(""))
				ConfigData.POLICY_ALLOWED_DOMAINS.add(domain);
        }
	}
	
	
	private void parse_AntiFlood(IXMLElement node) throws Exception
	{
		// Any active value other than "true" in some letter case, including a missing attribute,
		// turns the flood filter off without reading its children.
		String filter = node.getAttribute("active", "");
		
		if (filter.equalsIgnoreCase("true"))
		{
			ConfigData.ANTIFLOOD_ACTIVE = true;
			
			IXMLElement subNode = node.getFirstChildNamed("MinMsgTime");
			
			// Every child read below is required; a missing element gives a NullPointerException,
			// and a missing tolerance or timeSpan attribute becomes "" and fails to parse, so both
			// are reported against the AntiFlood tag.
			ConfigData.ANTIFLOOD_MIN_MSG_TIME = Integer.parseInt(subNode.getContent());
			ConfigData.ANTIFLOOD_TOLERANCE = Integer.parseInt(subNode.getAttribute("tolerance", ""));
			
			subNode = node.getFirstChildNamed("MaxRepeatedMessages");
			ConfigData.ANTIFLOOD_MAX_REPEATED = Integer.parseInt(subNode.getContent());
			
			subNode = node.getFirstChildNamed("WarningsBeforeKick");
			ConfigData.ANTIFLOOD_WARNINGS = Integer.parseInt(subNode.getContent());
			
			subNode = node.getFirstChildNamed("WarningMessage");
			ConfigData.ANTIFLOOD_WARNING_MSG = subNode.getContent();
			
			subNode = node.getFirstChildNamed("KickMessage");
			ConfigData.ANTIFLOOD_KICK_MSG = subNode.getContent();
			
			subNode = node.getFirstChildNamed("BanMessage");
			ConfigData.ANTIFLOOD_BAN_MSG = subNode.getContent();
			
			subNode = node.getFirstChildNamed("BanAfter");
			ConfigData.ANTIFLOOD_BAN_AFTER_KICKS = Integer.parseInt(subNode.getContent());
			
			// The attribute is in minutes and is stored in milliseconds: timeSpan="2" gives 2 * 60
			// * 1000 = 120000.
			ConfigData.ANTIFLOOD_BAN_AFTER_TIMESPAN = Integer.parseInt(subNode.getAttribute("timeSpan", "")) * 60 * 1000;
		}
		else
			ConfigData.ANTIFLOOD_ACTIVE = false;
	}
	
	
	private void parse_badWordFilter(IXMLElement node) throws Exception
	{
		// Runs only when active is "true"; otherwise every bad-word setting keeps its existing
		// value. FilterMode, Warnings, FilterRoomNames, FilterUserNames, WarningsBeforeKick, the
		// three messages and BanAfter are all required.
		String filter = node.getAttribute("active", "");
		
		if (filter.equalsIgnoreCase("true"))
		{
			ConfigData.BADWORDS_ACTIVE = true;
			
			IXMLElement subNode = node.getFirstChildNamed("FilterMode");
			
			// 0 = filter, 1 = remove
			if (subNode.getContent().equalsIgnoreCase("filter"))
				ConfigData.BADWORDS_FILTER_MODE = 0;
				
			else if (subNode.getContent().equalsIgnoreCase("remove"))
				ConfigData.BADWORDS_FILTER_MODE = 1;
				
			else
				throw new ConfigurationException("Unrecognized BadWordFilter Mode, available modes are: FILTER, REMOVE");
			
			subNode = node.getFirstChildNamed("StripCharacters");
			
			// StripCharacters is optional, and the punctuation set is replaced only when that
			// element is present.
			if (subNode != null)
				BadWordsFilter.punctuation = subNode.getContent();
			
			subNode = node.getFirstChildNamed("Warnings");
			
			if (subNode.getContent().equalsIgnoreCase("true"))
				ConfigData.BADWORDS_WARNINGS = true;
			else
				ConfigData.BADWORDS_WARNINGS = false;
			
			subNode = node.getFirstChildNamed("FilterRoomNames");
			
			if (subNode.getContent().equalsIgnoreCase("true"))
				ConfigData.BADWORDS_ROOM_NAMES = true;
			else
				ConfigData.BADWORDS_ROOM_NAMES = false;
			
			subNode = node.getFirstChildNamed("FilterUserNames");
			
			if (subNode.getContent().equalsIgnoreCase("true"))
				ConfigData.BADWORDS_USER_NAMES = true;
			else
				ConfigData.BADWORDS_USER_NAMES = false;
			
			subNode = node.getFirstChildNamed("Warnings");
			
			if (subNode.getContent().equalsIgnoreCase("true"))
				ConfigData.BADWORDS_WARNINGS = true;
			else
				ConfigData.BADWORDS_WARNINGS = false;
			
			subNode = node.getFirstChildNamed("WarningsBeforeKick");
			ConfigData.BADWORDS_WARNINGS_BEFORE_KICK = Integer.parseInt(subNode.getContent());
			
			subNode = node.getFirstChildNamed("WarningMessage");
			ConfigData.BADWORDS_WARNING_MSG = subNode.getContent();
			
			subNode = node.getFirstChildNamed("KickMessage");
			ConfigData.BADWORDS_KICK_MSG = subNode.getContent();
			
			subNode = node.getFirstChildNamed("BanMessage");
			ConfigData.BADWORDS_BAN_MSG = subNode.getContent();
			
			subNode = node.getFirstChildNamed("BanAfter");
			ConfigData.BADWORDS_BAN_AFTER_KICKS = Integer.parseInt(subNode.getContent());
			
			// Converted from minutes to milliseconds in the same way as the anti-flood ban span.
			ConfigData.BADWORDS_BAN_AFTER_TIMESPAN = Integer.parseInt(subNode.getAttribute("timeSpan", "")) * 60 * 1000;
			
			// Only children named badWord are collected, in document order, and a badWord element
			// without text adds a null entry; a missing list aborts the load.
			subNode = node.getFirstChildNamed("BadWordsList");
			
			if (subNode != null)
			{
				Enumeration words = subNode.enumerateChildren();
				
				LinkedList tempWordList = new LinkedList();
				
				while (words.hasMoreElements())
				{
					IXMLElement word = (IXMLElement) words.nextElement();
					
					if (word.getName().equalsIgnoreCase("badWord"))
					{
						String item = word.getContent();
						
						tempWordList.add(item);
					}
					
				}
				
				BadWordsFilter.getInstance().initBadWordsList(tempWordList);
			}
			else 
				throw new ConfigurationException("The <BadWordList></BadWordList> section is missing!");
		}
	}
	
	
	/**
	 * Fills ConfigData.LSData with the address, the port and the license text, in that order,
	 * using a fresh array so that no values from an earlier call remain.
	 */
	public void parse_LS(IXMLElement node) throws Exception
	{
		String value = null;
		
		// {IP, PORT, LICENSE}
		ConfigData.LSData = new String[3];

		IXMLElement subNode = node.getFirstChildNamed("ip");
		
		if (subNode == null)
			throw new ConfigurationException("No IP specified in <LicenseServer> block!");
		else
			value = subNode.getContent();
		
		if (value == null || value.length() < 8)
			throw new ConfigurationException("Bad IP in <LicenseServer> block!");
		else
			ConfigData.LSData[0] = value;

		
		subNode = node.getFirstChildNamed("port");
		
		// Without a port element the default string "60006" is stored.
		if (subNode == null)
			ConfigData.LSData[1] = "60006";
		else
		{	
			try
			{
				int p = Integer.parseInt(subNode.getContent());
				// This range error is a ConfigurationException rather than a
				// NumberFormatException, so it passes through the catch below; "70000" fails here,
				// and "abc" fails in the catch.
				if (p < 0 || p > 65535)
					throw new ConfigurationException("PORT value out of range in <LicenseServer> block!");
			}
			catch(NumberFormatException e)
			{
				throw new ConfigurationException("Invalid PORT value <LicenseServer> block!");
			}
				
			// The original text is stored rather than the parsed number, so the check above only
			// validates it.
			ConfigData.LSData[1] = subNode.getContent();
		}
		
		
		subNode = node.getFirstChildNamed("license");
		
		if (subNode == null)
			throw new ConfigurationException("Missing license type in <LicenseServer> block!");
		else
			ConfigData.LSData[2] = subNode.getContent();
	}
	
	
	/**
	 * Parses the file again and uses the last Zones child it finds; if there is none, the Zones
	 * element from the earlier read is used again, and the exception below is thrown only when no
	 * Zones element was ever found.
	 */
	public void reload_Zones() throws Exception
	{
		this.readCfgFile();
		
        Enumeration cfgNodes = sfsXmlConfig.enumerateChildren();
        
        while (cfgNodes.hasMoreElements())
        {
        	IXMLElement cfgNode = (IXMLElement) cfgNodes.nextElement();
			
			if (cfgNode.getName().equalsIgnoreCase("Zones"))
				zonesXml = cfgNode;
        }
        
		if (zonesXml != null)
		{
			Enumeration subNodes = zonesXml.enumerateChildren();
			
			while (subNodes.hasMoreElements())
			{
				IXMLElement zNode = (IXMLElement) subNodes.nextElement();	
				String zName = zNode.getAttribute("name", "");
				
				// Zones are set up in reload mode, and unlike parse_Zones this path registers no
				// extensions.
				SmartFoxServer.getInstance().setupZone(zNode, true);			
			}
		}
		else
			throw new ConfigurationException("Zones XML nodes not available!");
	}
}
