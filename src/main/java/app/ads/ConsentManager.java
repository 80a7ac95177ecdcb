/*
 * Gathers ad consent for an activity and stores the outcome in app preferences. checkConsent
 * returns early in night mode; otherwise it builds request parameters, keeps the consent
 * information in a field and requests an update, and on success loads the consent form. The form's
 * callback, onConsentUpdated, records whether ads may be requested and the consent status. That
 * callback reads the field, so it depends on checkConsent having set it first.
 */
package app.ads;

import app.consent.ConsentHelper;
import app.consent.ConsentInformation;
import app.consent.ConsentRequestParameters;
import app.consent.ErrorInfo;
import app.feed.AppPreferences;

import android.app.Activity;
import android.util.Log;

import com.obvovia.rss.reader.RssReaderApplication;

public class ConsentManager {

	private ConsentInformation consentInformation;

	public interface ConsentCallback {
	}

	private ConsentCallback listener;

	private void onConsentUpdated(Activity activity, ErrorInfo consentError) {
		// A form error is only logged; the preferences are still written from the current consent
		// information.
		if (consentError != null)
			Log.w(ConsentManager.class.getName(), String.format("%s: %s", consentError.getCode(), consentError.getMessage()));

		// Consent has been gathered.
		AppPreferences.setAdsAllowed(null, activity, consentInformation.canRequestAds());
		AppPreferences.setConsentStatus(null, activity, consentInformation.getConsentStatus());
	}

	private void loadConsentForm(Activity activity) {
		ConsentHelper.loadForm(activity, error -> onConsentUpdated(activity, error));
	}

	private static void logConsentError(ErrorInfo error) {
		Log.w(ConsentManager.class.getName(), String.format("%s: %s", error.getCode(), error.getMessage()));
	}

	public void setListener(ConsentCallback listener) {
		this.listener = listener;
	}

	public void checkConsent(Activity activity) {
		RssReaderApplication application = (RssReaderApplication) (activity.getApplication());
		boolean dark = application.isNightModeEnabled(activity);
		// In night mode nothing is requested and the stored preferences stay as they were.
		if (dark) return;

		// Set tag for under age of consent. false means users are not under age
		// of consent.
		ConsentRequestParameters params = new ConsentRequestParameters.Builder()
				.setTagForUnderAgeOfConsent(false)
				.build();

		consentInformation = ConsentHelper.getConsentInformation(activity);

		consentInformation.requestConsentInfoUpdate(activity, params, () -> loadConsentForm(activity), error -> logConsentError(error));
		// Written right after the request from the current state; onConsentUpdated overwrites it
		// when the form callback runs.
		AppPreferences.setAdsAllowed(null, activity, consentInformation.canRequestAds());
	}
}
