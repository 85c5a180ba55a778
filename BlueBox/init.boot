// BlueBox stand-alone: BootStrap runs this script (found on the class path), which starts Jetty with the
// server's BlueBox web app at http://127.0.0.1:8090/BlueBox/
var server = new Packages.org.mortbay.jetty.Server();
var connector = new Packages.org.mortbay.jetty.nio.SelectChannelConnector();
connector.setHost("127.0.0.1");
connector.setPort(8090);
server.addConnector(connector);
server.setHandler(new Packages.org.mortbay.jetty.webapp.WebAppContext("../Server/webserver/webapps/BlueBox", "/BlueBox"));
server.start();
