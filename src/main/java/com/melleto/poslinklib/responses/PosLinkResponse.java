package com.melleto.poslinklib.responses;

import com.pax.poslink.ProcessTransResult;

/** What every terminal call reports: ProcessTrans's result code and message. */
public class PosLinkResponse {
    /** ProcessTrans's result code; anything but "OK" means the terminal call failed and message tells why. */
    public String processResult;
    public String message;

    /** Takes ProcessTrans's result; true when the terminal call succeeded. */
    public boolean takeResult(ProcessTransResult ptr) {
        processResult = ptr.Code.name();
        message = ptr.Msg;
        return isOk();
    }

    public boolean isOk() {
        return "OK".equals(processResult);
    }
}
