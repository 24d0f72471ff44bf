// Stand-in for microsoft.aspnet.signalr.client.hubs.SubscriptionHandler of the SignalR Java client.
package microsoft.aspnet.signalr.client.hubs;

/** Runs when the hub sends the event it was registered for; the event's arguments are not passed. */
public interface SubscriptionHandler {
    void run();
}
