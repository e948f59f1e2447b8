/* Stand-in for the PAX POSLink SDK's ProcessTransResult: whether ProcessTrans reached the terminal and got its answer. */
package com.pax.poslink;

public class ProcessTransResult {
    public enum ProcessTransResultCode { OK, TIMEOUT, ERROR }

    public ProcessTransResultCode Code;
    public String Msg;

    public ProcessTransResult(ProcessTransResultCode code, String msg) {
        Code = code;
        Msg = msg;
    }
}
