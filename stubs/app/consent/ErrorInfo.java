// Stand-in for the consent (user messaging) service, which is not served here: only the members
// the app calls. Consent is "required" until its form has been shown once, then "obtained"; the
// form draws nothing. Callbacks come on the main thread, after the call returns.
package app.consent;

public class ErrorInfo {
    private final int code;
    private final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
