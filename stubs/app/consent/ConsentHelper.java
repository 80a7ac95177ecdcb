// Stand-in for the consent (user messaging) service, which is not served here: only the members
// the app calls. Consent is "required" until its form has been shown once, then "obtained"; the
// form draws nothing. Callbacks come on the main thread, after the call returns.
package app.consent;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class ConsentHelper {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(ErrorInfo error);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    /**
     * Shows the form only while consent is required; the user's answer makes it obtained.
     */
    public static void loadForm(Activity activity, OnConsentFormDismissedListener listener) {
        ConsentInformation information = getConsentInformation(activity);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (information.getConsentStatus() == ConsentInformation.REQUIRED) {
                // Turns required into obtained at once, with no user and no error path, where the
                // user messaging platform shows a form and waits for the user's answer.
                information.setConsentStatus(ConsentInformation.OBTAINED);
            }
            listener.onConsentFormDismissed(null);
        });
    }

    /**
     * Shows the form again to change the answer; before any consent request there is no form.
     */
    public static void showConsentForm(Activity activity, OnConsentFormDismissedListener listener) {
        ConsentInformation information = getConsentInformation(activity);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (information.getConsentStatus() == ConsentInformation.UNKNOWN) {
                listener.onConsentFormDismissed(new ErrorInfo(1, "No consent form is available"));
            } else {
                information.setConsentStatus(ConsentInformation.OBTAINED);
                listener.onConsentFormDismissed(null);
            }
        });
    }
}
