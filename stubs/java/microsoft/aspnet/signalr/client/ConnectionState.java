// Stand-in for microsoft.aspnet.signalr.client.ConnectionState of the SignalR Java client.
package microsoft.aspnet.signalr.client;

/** The states a HubConnection goes through. */
public enum ConnectionState {
    Connecting,
    Connected,
    Disconnected
}
