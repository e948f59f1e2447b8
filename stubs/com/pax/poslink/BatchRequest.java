/* Stand-in for the PAX POSLink SDK's BatchRequest: a batch operation (BATCHCLOSE). */
package com.pax.poslink;

import java.util.Arrays;

public class BatchRequest {
    private static final String[] TRANS_TYPES = {"BATCHCLOSE"};

    public int TransType;
    public String ECRRefNum;
    public String RefNum;

    /** The TransType code of a name; 0 for a name the terminal doesn't know. */
    public int ParseTransType(String name) {
        return Arrays.asList(TRANS_TYPES).indexOf(name) + 1;
    }
}
