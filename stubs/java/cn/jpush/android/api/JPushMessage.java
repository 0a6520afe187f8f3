// Stand-in for the JPush SDK (cn.jpush.android), which no registry serves here: the result of an alias
// or tag operation.
package cn.jpush.android.api;

/**
 * Error code 0 means the operation succeeded; alias is the device's alias after it.
 */
public class JPushMessage {
    private final int sequence;
    private final int errorCode;
    private final String alias;

    JPushMessage(int sequence, int errorCode, String alias) {
        this.sequence = sequence;
        this.errorCode = errorCode;
        this.alias = alias;
    }

    public int getSequence() {
        return sequence;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAlias() {
        return alias;
    }
}
