// Stand-in for the Play billing library, which is not served here: only the members the app calls.
package billing;

/**
 * The stand-in owns no purchase of any type, so the request keeps nothing.
 */
public class PurchaseQueryParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Drops the type; the Play billing builder keeps it.
         */
        public Builder setProductType(String productType) {
            return this;
        }

        public PurchaseQueryParams build() {
            return new PurchaseQueryParams();
        }
    }
}
