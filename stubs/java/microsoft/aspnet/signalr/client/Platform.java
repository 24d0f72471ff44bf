// Stand-in for microsoft.aspnet.signalr.client.Platform of the SignalR Java client.
package microsoft.aspnet.signalr.client;

/** Holds the platform component every connection opens its HTTP requests with. */
public final class Platform {
    private static volatile PlatformComponent component;

    private Platform() {
    }

    public static void loadPlatformComponent(PlatformComponent platformComponent) {
        component = platformComponent;
    }

    public static PlatformComponent getComponent() {
        return component;
    }
}
