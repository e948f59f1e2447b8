package com.melleto.poslinklib.dto;

/** A batch close for PosLinkLib.closeBatch. */
public class CloseBatchRequestDto {
    public String ecrRefNum;
    public String refNum;
}
