package com.melleto.poslinklib.responses;

import java.util.LinkedHashMap;
import java.util.Map;

/** What the terminal answered to a batch close, or, when the call itself failed, that result's code and message. */
public class CloseBatchResponse extends PosLinkResponse {
    public String resultCode;
    public String resultTxt;
    public String saleCount;
    /** Cents. */
    public String saleAmount;
    public String returnCount;
    /** Cents. */
    public String returnAmount;

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("resultCode", resultCode);
        map.put("resultTxt", resultTxt);
        map.put("saleCount", saleCount);
        map.put("saleAmount", saleAmount);
        map.put("returnCount", returnCount);
        map.put("returnAmount", returnAmount);
        return map;
    }
}
