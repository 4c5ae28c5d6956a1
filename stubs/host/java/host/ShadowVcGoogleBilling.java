/*
 * Stand-in for the game engine's billing bridge natives: each call is printed (NativeSide).
 * getUserIdCrc answers "", a user with no id of its own; attach answers true, an attached bridge.
 */
package host;

import com.ixvetor.util.vcgooglebilling;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(vcgooglebilling.class)
public class ShadowVcGoogleBilling extends ShadowActivity {
    private static final String NAME = "vcgooglebilling";

    @Implementation
    protected static void setPurchaseStatus(int status) {
        NativeSide.call(null, NAME, "setPurchaseStatus", status);
    }

    @Implementation
    protected static void setProductPrice(int productNumber, String productId, String productPrice) {
        NativeSide.call(null, NAME, "setProductPrice", productNumber, productId, productPrice);
    }

    @Implementation
    protected static void checkPurchaseResult(int index, String productId, String purchaseToken, String packageName) {
        NativeSide.call(null, NAME, "checkPurchaseResult", index, productId, purchaseToken, packageName);
    }

    @Implementation
    protected static void consumeCallback(String productId, float price, String currencyCode) {
        NativeSide.call(null, NAME, "consumeCallback", productId, price, currencyCode);
    }

    @Implementation
    protected static String getUserIdCrc() {
        return NativeSide.call("", NAME, "getUserIdCrc");
    }

    @Implementation
    protected static boolean attach() {
        return NativeSide.call(true, NAME, "attach");
    }

    @Implementation
    protected static void detach() {
        NativeSide.call(null, NAME, "detach");
    }
}
