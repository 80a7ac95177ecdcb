// Stand-in for the consent (user messaging) service, which is not served here: only the members
// the app calls. Consent is "required" until its form has been shown once, then "obtained"; the
// form draws nothing. Callbacks come on the main thread, after the call returns.
package app.consent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Status values: 0 unknown, 1 not required, 2 required, 3 obtained. The status is kept in the
 * stand-in's own preferences file.
 */
public class ConsentInformation {
    public static final int UNKNOWN = 0;
    public static final int NOT_REQUIRED = 1;
    public static final int REQUIRED = 2;
    public static final int OBTAINED = 3;

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(ErrorInfo error);
    }

    private final SharedPreferences store;

    ConsentInformation(Context context) {
        store = context.getApplicationContext().getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE);
    }

    public int getConsentStatus() {
        return store.getInt("status", UNKNOWN);
    }

    void setConsentStatus(int status) {
        store.edit().putInt("status", status).commit();
    }

    public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == OBTAINED || status == NOT_REQUIRED;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener success,
                                         OnConsentInfoUpdateFailureListener failure) {
        // Never fails and ignores the activity; the status comes only from the under-age tag,
        // where the user messaging platform asks its server and may call the failure listener.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getConsentStatus() == UNKNOWN) {
                setConsentStatus(params.underAgeOfConsent ? NOT_REQUIRED : REQUIRED);
            }
            success.onConsentInfoUpdateSuccess();
        });
    }
}
