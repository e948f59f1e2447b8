/* Stand-in for the PAX POSLink SDK's BatchResponse: the closed batch's counts and totals (cents) by transaction type. */
package com.pax.poslink;

public class BatchResponse {
    public String ResultCode;
    public String ResultTxt;
    public String SaleCount;
    public String SaleAmount;
    public String ReturnCount;
    public String ReturnAmount;
}
