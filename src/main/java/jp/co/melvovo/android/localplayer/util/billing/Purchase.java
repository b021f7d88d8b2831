package jp.co.melvovo.android.localplayer.util.billing;

/**
 * An in-app purchase as the store reports it; only its product id (SKU) is read.
 */
public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
