/* Stand-in for the card reader SDK's Transaction: one payment for a reader to take. */
package com.magtek.mobile.android.mtusdk;

import java.util.List;

public class Transaction {
    private final byte timeout;
    private final List<PaymentMethod> paymentMethods;
    private final String amount;
    private final String cashBack;
    private final boolean quickChip;
    private final boolean emvOnly;
    private final byte transactionType;
    private byte[] currencyCode;
    private boolean displayAmountForQuickChip;

    public Transaction(byte timeout, List<PaymentMethod> paymentMethods, String amount, String cashBack,
                       boolean quickChip, boolean emvOnly, byte transactionType) {
        this.timeout = timeout;
        this.paymentMethods = paymentMethods;
        this.amount = amount;
        this.cashBack = cashBack;
        this.quickChip = quickChip;
        this.emvOnly = emvOnly;
        this.transactionType = transactionType;
    }

    public String getAmount() {
        return amount;
    }

    public void setCurrencyCode(byte[] currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setDisplayAmountForQuickChip(boolean displayAmountForQuickChip) {
        this.displayAmountForQuickChip = displayAmountForQuickChip;
    }
}
