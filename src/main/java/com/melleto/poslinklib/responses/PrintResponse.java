package com.melleto.poslinklib.responses;

/** Whether the terminal printed, and its message; or, when the call itself failed, that result's code and message. */
public class PrintResponse {
    /** ProcessTrans's result code; anything but "OK" means the terminal call failed and message tells why. */
    public String processResult;
    public boolean success;
    public String message;

    public boolean isOk() {
        return "OK".equals(processResult);
    }
}
