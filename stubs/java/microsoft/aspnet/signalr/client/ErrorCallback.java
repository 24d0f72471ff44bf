// Stand-in for microsoft.aspnet.signalr.client.ErrorCallback of the SignalR Java client.
package microsoft.aspnet.signalr.client;

/** Told about every failure of a connection. */
public interface ErrorCallback {
    void onError(Throwable error);
}
