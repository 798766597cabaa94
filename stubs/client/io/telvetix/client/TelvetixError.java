// Stand-in for the Telvetix client SDK's error class, which no registry serves: the members that
// Utilities calls.
package io.telvetix.client;

public class TelvetixError {
    private final String code;
    private final String message;

    public TelvetixError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
