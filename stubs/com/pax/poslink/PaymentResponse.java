/* Stand-in for the PAX POSLink SDK's PaymentResponse: the terminal's answer to a PaymentRequest. */
package com.pax.poslink;

public class PaymentResponse {
    public String ResultCode;
    public String ResultTxt;
    public String RefNum;
    public String AuthCode;
    /** Cents, tip included. */
    public String ApprovedAmount;
    public String MaskedCard;
    public String CardType;
}
