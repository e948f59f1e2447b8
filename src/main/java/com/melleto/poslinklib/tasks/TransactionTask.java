package com.melleto.poslinklib.tasks;

import com.melleto.poslinklib.base.TaskTask;
import com.melleto.poslinklib.responses.TransactionResponse;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PaymentResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;

/** Sends one PaymentRequest to the terminal and turns its answer into a TransactionResponse. */
public class TransactionTask extends TaskTask<TransactionResponse> {
    private final PosLink mPosLink;
    private final PaymentRequest mRequest;

    public TransactionTask(PosLink posLink, PaymentRequest request) {
        mPosLink = posLink;
        mRequest = request;
    }

    @Override
    public TransactionResponse execute() {
        mPosLink.PaymentRequest = mRequest;
        ProcessTransResult ptr = mPosLink.ProcessTrans();
        TransactionResponse response = new TransactionResponse();
        response.processResult = ptr.Code.name();
        response.message = ptr.Msg;
        if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
            PaymentResponse answer = mPosLink.PaymentResponse;
            response.resultCode = answer.ResultCode;
            response.resultTxt = answer.ResultTxt;
            response.refNum = answer.RefNum;
            response.authCode = answer.AuthCode;
            response.approvedAmount = answer.ApprovedAmount;
            response.maskedCard = answer.MaskedCard;
            response.cardType = answer.CardType;
        }
        return response;
    }
}
