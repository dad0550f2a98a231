/*
 * Holds a product's ProductManager. attachManager sets the firmware version on a non-null product
 * and creates a manager only when none is attached, so repeated calls keep the existing manager,
 * and a null product returns null.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLProduct;

public class MLProductBase {
    public ProductManager manager;

    static MLProduct attachManager(MLProduct product, int firmwareVersion) {
      if (product == null) {
        return null;
      }

      //attach manager
      product.firmwareVersion = firmwareVersion;
      if (product.manager == null) {
        product.manager = new ProductManager(product);
      }
      return product;
    }

    public ProductManager getManager() {
        return this.manager;
    }

     public Boolean hasManager() {
            return this.manager != null;
        }
  }
