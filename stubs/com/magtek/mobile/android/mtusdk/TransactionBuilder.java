/* Stand-in for the card reader SDK's TransactionBuilder: picks a transaction's payment methods. */
package com.magtek.mobile.android.mtusdk;

import java.util.ArrayList;
import java.util.List;

public class TransactionBuilder {
    /**
     * The methods whose flags are true. The fourth flag (always false in the app) names no method
     * this stand-in has.
     */
    public static List<PaymentMethod> GetPaymentMethods(boolean msr, boolean contact, boolean contactless,
                                                        boolean other) {
        List<PaymentMethod> methods = new ArrayList<>();
        if (msr) methods.add(PaymentMethod.MSR);
        if (contact) methods.add(PaymentMethod.Contact);
        if (contactless) methods.add(PaymentMethod.Contactless);
        return methods;
    }
}
