/* Stand-in for the Adapty billing SDK's paywall (see com.adapty.Adapty). */
package com.adapty.models;

import java.util.List;

public final class AdaptyPaywall {
    private final List<String> productIds;

    public AdaptyPaywall(List<String> productIds) {
        this.productIds = productIds;
    }

    public List<String> getProductIds() {
        return productIds;
    }
}
