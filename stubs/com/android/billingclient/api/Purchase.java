// Stand-in for the Play store billing service, which can't be had here: nothing is bought unless a test says so.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String mProduct;

    Purchase(String product) {
        mProduct = product;
    }

    public List<String> getProducts() {
        return Collections.singletonList(mProduct);
    }
}
