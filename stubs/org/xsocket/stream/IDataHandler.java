// Stand-in for the unserved xSocket 1.x API (org.xsocket.stream), handing on to xSocket 2.8.15 (org.xsocket.connection).
package org.xsocket.stream;

import java.io.IOException;
import java.nio.BufferUnderflowException;

public interface IDataHandler {

	public boolean onData(INonBlockingConnection connection) throws IOException, BufferUnderflowException;
}
