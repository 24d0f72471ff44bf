// Stand-in for microsoft.aspnet.signalr.client.LogLevel of the SignalR Java client.
package microsoft.aspnet.signalr.client;

public enum LogLevel {
    Critical,
    Information,
    Verbose
}
