// Stand-in for the consent (user messaging) service, which is not served here: only the members
// the app calls. Consent is "required" until its form has been shown once, then "obtained"; the
// form draws nothing. Callbacks come on the main thread, after the call returns.
package app.consent;

public class ConsentRequestParameters {
    final boolean underAgeOfConsent;

    private ConsentRequestParameters(boolean underAgeOfConsent) {
        this.underAgeOfConsent = underAgeOfConsent;
    }

    public static class Builder {
        private boolean underAgeOfConsent;

        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
            this.underAgeOfConsent = underAgeOfConsent;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(underAgeOfConsent);
        }
    }
}
