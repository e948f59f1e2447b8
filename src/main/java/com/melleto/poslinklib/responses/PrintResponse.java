package com.melleto.poslinklib.responses;

/** Whether the terminal printed, and its message; or, when the call itself failed, that result's code and message. */
public class PrintResponse extends PosLinkResponse {
    public boolean success;
}
