package it.ixnetec.smartfoxserver.lib;

/**
 * Mailer settings, read from the config's mailer section by ConfigReader.
 */
public class MailManager {
	/**
	 * Empty until the config's mailer section is read.
	 */
	public static String MAIL_HOST = "";
	public static String MAIL_USER = "";
	public static String MAIL_PASS = "";
	/**
	 * The port is kept as text and stays 25 unless the config sets it.
	 */
	public static String MAIL_PORT = "25";
	public static int MAIL_THREADS = 1;
}
