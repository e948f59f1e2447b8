package com.melleto.poslinklib.dto;

import com.pax.poslink.PaymentRequest;

/** How the customer pays; getValue() is the terminal's TenderType code for PaymentRequest. */
public enum TenderType {
    CREDIT, DEBIT;

    public int getValue() {
        return new PaymentRequest().ParseTenderType(name());
    }
}
