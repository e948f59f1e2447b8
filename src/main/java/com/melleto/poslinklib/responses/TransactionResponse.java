package com.melleto.poslinklib.responses;

import java.util.LinkedHashMap;
import java.util.Map;

/** What the terminal answered to a payment, or, when the call itself failed, that result's code and message. */
public class TransactionResponse extends PosLinkResponse {
    public String resultCode;
    public String resultTxt;
    public String refNum;
    public String authCode;
    /** Cents. */
    public String approvedAmount;
    public String maskedCard;
    public String cardType;

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("resultCode", resultCode);
        map.put("resultTxt", resultTxt);
        map.put("refNum", refNum);
        map.put("authCode", authCode);
        map.put("approvedAmount", approvedAmount);
        map.put("maskedCard", maskedCard);
        map.put("cardType", cardType);
        return map;
    }
}
