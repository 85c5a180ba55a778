// Stand-in for the unserved xSocket 1.x API (org.xsocket.stream), handing on to xSocket 2.8.15 (org.xsocket.connection).
package org.xsocket.stream;

import java.io.IOException;
import java.nio.BufferUnderflowException;

public interface INonBlockingConnection {

	public void setAutoflush(boolean autoflush);

	public int write(String message, String encoding) throws IOException;

	public String readStringByDelimiter(String delimiter, int maxLength) throws IOException, BufferUnderflowException;

	public void close() throws IOException;
}
