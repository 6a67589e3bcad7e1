// Stand-in for the H365 sign-in and billing SDK (no registry serves it): its start-up settings.
package games.h365.sdk;

public class H365SDKParameterData {
    final String merchantId;
    final String serviceId;
    final String environment;

    public H365SDKParameterData(String merchantId, String serviceId, String environment, String language, boolean debug) {
        this.merchantId = merchantId;
        this.serviceId = serviceId;
        this.environment = environment;
    }
}
