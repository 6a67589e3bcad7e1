// Stand-in for the H365 sign-in and billing SDK (no registry serves it). Sign-in is a dialog with one name field;
// tokens live in memory; payments are created and never marked paid. Answers come on the main thread.
package games.h365.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class H365SDK {
    private final Activity activity;
    private final Map<String, String> names = new HashMap<>();
    private String currentToken;

    public H365SDK(Activity activity, H365SDKParameterData data) {
        this.activity = activity;
        System.out.println("H365SDK init " + data.merchantId + "/" + data.serviceId + " " + data.environment);
    }

    public void login(LoginCallback cb) {
        System.out.println("H365SDK login: sign-in dialog shown");
        EditText name = new EditText(activity);
        name.setHint("name");
        new AlertDialog.Builder(activity)
                .setTitle("H365 sign in")
                .setView(name)
                .setCancelable(false)
                .setPositiveButton("Sign in", (d, w) -> {
                    String user = name.getText().toString().trim();
                    if (user.isEmpty()) {
                        System.out.println("H365SDK login failed: empty name");
                        cb.onFailure("empty name");
                        return;
                    }
                    currentToken = UUID.randomUUID().toString();
                    names.put(currentToken, user);
                    System.out.println("H365SDK login ok: " + user);
                    cb.onSuccess(currentToken, false);
                })
                .setNegativeButton("Cancel", (d, w) -> {
                    System.out.println("H365SDK login failed: cancelled");
                    cb.onFailure("cancelled");
                })
                .show();
    }

    public void validate(String token, HttpCallback cb) {
        String user = token == null ? null : names.get(token);
        System.out.println("H365SDK validate: " + (user == null ? "rejected" : user));
        answer(cb, user == null ? error(401, "invalid token") : new JSONObject(Map.of("code", 0, "data", Map.of("userSn", user))).toString());
    }

    public void logout(LogoutCallback cb) {
        names.remove(currentToken);
        currentToken = null;
        System.out.println("H365SDK logout");
        activity.runOnUiThread(cb::onSuccess);
    }

    public void pay(String order, String token, HttpCallback cb) {
        String result;
        try {
            if (token == null || !names.containsKey(token)) {
                throw new Exception("invalid token");
            }
            JSONObject o = new JSONObject(order);
            JSONObject item = o.getJSONObject("item");
            String orderId = o.getString("orderId");
            double amount = item.getDouble("unitPrice") * item.getInt("quantity");
            String paymentId = UUID.randomUUID().toString();
            String url = Uri.parse("https://pay.h365.test/transaction").buildUpon()
                    .appendQueryParameter("paymentId", paymentId).appendQueryParameter("orderId", orderId)
                    .appendQueryParameter("amount", String.valueOf(amount))
                    .appendQueryParameter("currency", o.optString("currency")).build().toString();
            result = new JSONObject().put("code", 0)
                    .put("data", new JSONObject().put("paymentId", paymentId).put("transactionUrl", url)).toString();
            System.out.println("H365SDK pay: order " + orderId + " " + amount + " " + o.optString("currency") + " unpaid");
        } catch (Exception e) {
            System.out.println("H365SDK pay refused: " + e.getMessage());
            result = error(400, String.valueOf(e.getMessage()));
        }
        answer(cb, result);
    }

    public void openPaymentURL(String url, String paymentId) {
        System.out.println("H365SDK openPaymentURL " + paymentId);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public DataAnalystManager getDataAnalystManager() {
        return new DataAnalystManager();
    }

    public class DataAnalystManager {
        public void loginEvent() {
            System.out.println("H365SDK analytics loginEvent " + names.get(currentToken));
        }

        public void completedRegistrationEvent() {
            System.out.println("H365SDK analytics completedRegistrationEvent " + names.get(currentToken));
        }
    }

    private static String error(int code, String message) {
        return new JSONObject(Map.of("code", code, "message", message)).toString();
    }

    private void answer(HttpCallback cb, String data) {
        activity.runOnUiThread(() -> cb.onCallback(new HttpResult(200, data)));
    }
}
