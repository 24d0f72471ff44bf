/*
 * Connection contract: connect, disconnect, and a connected-state check, plus a listener that is
 * notified when the connection drops or fails to open.
 */
package net.ralnera.vivo_chat.clients;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public interface Connection {

	public void setListener(ConnectionListener listener);

	public void connect() throws IOException, InterruptedException, TimeoutException;

	public void disconnect() throws IOException, InterruptedException;

	public boolean isConnected();


	public interface ConnectionListener {

		public void onDisconnected(Connection connection);

		public void onConnectionFailed(Connection connection, Exception cause);

	}
	
}
