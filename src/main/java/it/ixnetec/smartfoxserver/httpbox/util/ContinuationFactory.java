package it.ixnetec.smartfoxserver.httpbox.util;

import javax.servlet.http.HttpServletRequest;

import org.mortbay.util.ajax.Continuation;
import org.mortbay.util.ajax.WaitingContinuation;

public class ContinuationFactory {

    public final static String attrKey = "org.mortbay.jetty.ajax.Continuation";

    /**
     * Gets a 'continuation' reference. Useful for HTTP push operations
     */
    public static Continuation getContinuation( HttpServletRequest request, Object lock ) {
        // Get continuation
        Continuation cont  = (Continuation)request.getAttribute(attrKey);

        // Create a new one if not existing, otherwise set the lock on a new waiting continuation
        if (cont == null) {
            // Jetty stored no continuation on this request, so a blocking WaitingContinuation that
            // waits on the given lock is used.
            cont = new WaitingContinuation(lock);
        }else if (cont instanceof WaitingContinuation) {
            // The mutex is replaced only on a continuation that has not yet been suspended, and
            // only when a lock is given.
            if (cont.isNew() && lock != null) ((WaitingContinuation)cont).setMutex(lock);
        }

        System.out.println("----------------- Returning continuation: " + cont.getClass().getName());
        return cont;
    }
}
