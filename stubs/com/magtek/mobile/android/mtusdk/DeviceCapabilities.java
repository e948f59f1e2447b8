/* Stand-in for the card reader SDK's device capabilities: the payment methods a reader supports. */
package com.magtek.mobile.android.mtusdk;

import java.util.List;

public class DeviceCapabilities {
    private final List<PaymentMethod> paymentMethods;

    public DeviceCapabilities(List<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    public List<PaymentMethod> PaymentMethods() {
        return paymentMethods;
    }
}
