// Stand-in for microsoft.aspnet.signalr.client.Logger of the SignalR Java client.
package microsoft.aspnet.signalr.client;

/** Receives the client's log lines. */
public interface Logger {
    void log(String message, LogLevel level);
}
