// Stand-in for the H365 sign-in and billing SDK (no registry serves it): the answer of a server call.
package games.h365.sdk;

public class HttpResult {
    public int statusCode;
    public String data;
    public Exception exception;

    HttpResult(int statusCode, String data) {
        this.statusCode = statusCode;
        this.data = data;
    }
}
