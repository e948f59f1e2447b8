/* Stand-in for the PAX POSLink SDK's ManageRequest: a terminal management job (PRINTER prints PrintData). */
package com.pax.poslink;

import java.util.Arrays;

public class ManageRequest {
    private static final String[] TRANS_TYPES = {"PRINTER"};

    public int TransType;
    /** Lines separated by "\n". */
    public String PrintData;
    /** Number of copies; 1 when empty. */
    public String PrintCopy;

    /** The TransType code of a name; 0 for a name the terminal doesn't know. */
    public int ParseTransType(String name) {
        return Arrays.asList(TRANS_TYPES).indexOf(name) + 1;
    }
}
