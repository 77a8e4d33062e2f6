// Stand-in for the Play store billing service, which can't be had here: nothing is bought.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public List<String> getProducts() {
        // Always empty; the real Purchase lists the bought product IDs.
        return Collections.emptyList();
    }
}
