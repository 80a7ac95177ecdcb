// Stand-in for the Play billing library, which is not served here: only the members the app calls.
package billing;

public class PurchaseTokenParams {
    private final String purchaseToken;

    private PurchaseTokenParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public PurchaseTokenParams build() {
            // Accepts an unset token as null; Play billing's builder throws instead.
            return new PurchaseTokenParams(purchaseToken);
        }
    }
}
