/* Stand-in for the PAX POSLink SDK's PaymentRequest: a sale, return or void; amounts are cent strings. */
package com.pax.poslink;

import java.util.Arrays;

public class PaymentRequest {
    private static final String[] TRANS_TYPES = {"SALE", "RETURN", "VOID"};
    private static final String[] TENDER_TYPES = {"CREDIT", "DEBIT"};

    public int TenderType;
    public int TransType;
    public String ECRRefNum;
    public String InvNum;
    public String Amount;
    public String TipAmt;
    public String OrigRefNum;
    public String OrigECRRefNum;

    /** The TransType code of a name; 0 for a name the terminal doesn't know. */
    public int ParseTransType(String name) {
        return Arrays.asList(TRANS_TYPES).indexOf(name) + 1;
    }

    /** The TenderType code of a name; 0 for a name the terminal doesn't know. */
    public int ParseTenderType(String name) {
        return Arrays.asList(TENDER_TYPES).indexOf(name) + 1;
    }
}
