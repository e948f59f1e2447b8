package com.melleto.poslinklib.responses;

/** What every terminal call reports: ProcessTrans's result code and message. */
public class PosLinkResponse {
    /** ProcessTrans's result code; anything but "OK" means the terminal call failed and message tells why. */
    public String processResult;
    public String message;

    public boolean isOk() {
        return "OK".equals(processResult);
    }
}
