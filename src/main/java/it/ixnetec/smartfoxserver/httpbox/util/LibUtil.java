/*
 * Process-wide static helpers. When the class initializes, it loads a configuration Properties
 * once from bluebox.properties in the working directory. A java.util.logging logger is created
 * lazily, with its level taken from that configuration. A reader copies a whole classpath resource
 * into a byte array. Callers read settings through getConfiguration, and detectSmartFoxConfig adds
 * the server port under sfsPort.
 */
package it.ixnetec.smartfoxserver.httpbox.util;

import it.ixnetec.smartfoxserver.config.ConfigData;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LibUtil {

    public static Logger logger;

    private static Properties cfg = null;

    //Configuration file
    private static final String CFG_FILE = "bluebox.properties";


    static {

        try {
            // cfg is created before loading, so after a failed load it stays an empty, non-null
            // Properties and setConfiguration will not replace it.
            cfg = new Properties();
            FileInputStream in = new FileInputStream(CFG_FILE);
            cfg.load(in);
            in.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void detectSmartFoxConfig() {

        if (cfg == null) {
            throw new IllegalStateException("Can't get SmartFoxServer config. Local configuration is not yet initialized.");
        } else {
            // Stored as a String because Properties.getProperty returns null for values that are
            // not Strings.
            cfg.put("sfsPort", String.valueOf(ConfigData.SERVER_PORT));
        }
    }

    /**
     * Initializes the application logger
     */
    public static void initLogger() {
        if (logger == null) {
            String sLevel = LibUtil.getConfiguration().getProperty("log_level");
            // Level.parse accepts names such as INFO or numeric levels. A missing log_level makes
            // it throw.
            Level level = Level.parse(sLevel);
            logger = Logger.getLogger("BlueBox");
            logger.setLevel(level);
        }
    }

    public static Properties getConfiguration() {
        return cfg;
    }

    public static void setConfiguration(Properties p) {
        if (cfg == null) cfg = p;
    }

    /**
     * Read the contents of a file from the classpath
     *
     * @return A byte array containing the data
     */
    public static byte[] readFileInClassPath(String fileName) throws IOException {

        byte[] byteData = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;

        // Uses the system class loader, so only resources visible to it are found.
        InputStream is = ClassLoader.getSystemResourceAsStream(fileName);
        if (is == null) {
            throw new FileNotFoundException("File: '" + fileName + "' was not found in the classpath.");
        } else {

            try {
                int read = 0;
                baos = new ByteArrayOutputStream();
                bis = new BufferedInputStream(is);

                // Copies one byte at a time, and the buffered stream keeps each read from reaching
                // the underlying stream.
                while ((read = bis.read()) != -1) {
                    baos.write(read);
                }

            }
            finally {

                try {
                    if (bis != null) bis.close();
                    if (baos != null) baos.close();
                }
                catch (Exception e) {
                }

                // This still works after close, because closing a ByteArrayOutputStream has no
                // effect on its contents.
                byteData = baos.toByteArray();
            }
        }
        return byteData;
    }
}
