package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.enums.ProductType;

/** Maps the SKU a lock advertises to its product type. */
public class ProductHelper {
    /** The SKU is taken as the ProductType's ordinal; any other value has no type (null). */
    public static ProductType productTypeFromSku(int sku) {
        ProductType[] types = ProductType.values();
        return sku >= 0 && sku < types.length ? types[sku] : null;
    }
}
