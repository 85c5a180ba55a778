/*
 * Holds a request's lifecycle state, one of the three STATE_ constants, and its birth timestamp.
 */
package it.ixnetec.smartfoxserver.httpbox.data;

public class RequestStatus
{
    public static final int STATE_NEW = 0;
    public static final int STATE_RESUMED = 1;
    public static final int STATE_COMPLETED = 2;

    public int state;
    public long birthDate;
}
