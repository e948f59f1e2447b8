package com.melleto.poslinklib.dto;

/** A payment for PosLinkLib.makePayment; amounts in currency units, sent to the terminal as cents. */
public class TransactionRequestDto {
    public TenderType tenderType = TenderType.CREDIT;
    public TransactionType transType;
    public String ecrRefNum;
    public String invNum;
    public Float amount;
    public float tipAmt;
    public String origRefNum;
    public String origEcrRefNum;
}
