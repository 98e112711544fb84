/* Stand-in for the Adapty billing SDK's store product (see com.adapty.Adapty). */
package com.adapty.models;

import java.math.BigDecimal;

public final class AdaptyPaywallProduct {
    private final String vendorProductId;
    private final Price price;

    public AdaptyPaywallProduct(String vendorProductId, BigDecimal amount, String localizedString) {
        this.vendorProductId = vendorProductId;
        this.price = new Price(amount, localizedString);
    }

    public String getVendorProductId() {
        return vendorProductId;
    }

    public Price getPrice() {
        return price;
    }

    public static final class Price {
        private final BigDecimal amount;
        private final String localizedString;

        Price(BigDecimal amount, String localizedString) {
            this.amount = amount;
            this.localizedString = localizedString;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public String getLocalizedString() {
            return localizedString;
        }
    }
}
