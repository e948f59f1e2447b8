package com.melleto.poslinklib.dto;

import com.pax.poslink.PaymentRequest;

/** The payment transaction types; getValue() is the terminal's TransType code for PaymentRequest. */
public enum TransactionType {
    SALE, RETURN, VOID;

    public int getValue() {
        return new PaymentRequest().ParseTransType(name());
    }
}
