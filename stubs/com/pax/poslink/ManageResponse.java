/* Stand-in for the PAX POSLink SDK's ManageResponse: the terminal's answer to a ManageRequest. */
package com.pax.poslink;

public class ManageResponse {
    public String ResultCode;
    public String ResultTxt;
}
