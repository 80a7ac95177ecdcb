// Stand-in for the ad-parameters server (server.example), which cannot be reached here. It
// answers POST /ws/getServerParameters.php with a package_name in the form body by
// {"interstitial_ad_interval": minutes}.
package standin;

public final class AdParametersServer implements StandInServer.Host {
    public static final AdParametersServer INSTANCE = new AdParametersServer();

    /** Minutes between interstitials that the server hands out. */
    public volatile int interstitialInterval = 3;

    private AdParametersServer() {
    }

    @Override
    public StandInServer.Response handle(String method, String path, String query, String body) {
        if (!path.equals("/ws/getServerParameters.php")) {
            return new StandInServer.Response(404, "text/plain", "Not found");
        }
        if (!method.equals("POST") || !body.startsWith("package_name=") || body.length() == 13) {
            return new StandInServer.Response(400, "text/plain", "POST package_name=...");
        }
        return new StandInServer.Response(200, "application/json", "{\"interstitial_ad_interval\":" + interstitialInterval + "}");
    }
}
