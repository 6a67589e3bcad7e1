// Stand-in for the H365 sign-in and billing SDK (no registry serves it).
package games.h365.sdk;

public interface LoginCallback {
    void onSuccess(String token, boolean isAutoLogin);

    void onFailure(String message);
}
