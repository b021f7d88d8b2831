// Stand-in for the in-app billing helper's purchase record: billing is not rebuilt, so no purchase carries a product id.
package jp.co.melvovo.android.localplayer.util.billing;

public class Purchase {
    private String sku;

    public String getSku() {
        return sku;
    }
}
