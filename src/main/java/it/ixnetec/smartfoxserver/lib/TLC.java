package it.ixnetec.smartfoxserver.lib;

/**
 * The type of ConfigReader's tlc field, which nothing sets or reads.
 */
public class TLC {
}
