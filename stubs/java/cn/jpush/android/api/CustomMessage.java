// Stand-in for the JPush SDK (cn.jpush.android): a custom (in-app) message from the push service.
package cn.jpush.android.api;

public class CustomMessage {
    public final String message;

    CustomMessage(String message) {
        this.message = message;
    }
}
