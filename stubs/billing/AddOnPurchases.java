// Stands in for the app-store billing service that reports whether the Android Auto add-on was purchased.
package billing;

public class AddOnPurchases {
    private static final AddOnPurchases instance = new AddOnPurchases();
    private static boolean purchased = false;

    public static AddOnPurchases getInstance() {
        return instance;
    }

    // only tests call this
    public static void setPurchased(boolean purchased) {
        AddOnPurchases.purchased = purchased;
    }

    public boolean isPurchased() {
        return purchased;
    }
}
