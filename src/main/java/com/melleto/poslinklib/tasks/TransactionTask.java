/*
 * Runs one payment through a PosLink that the caller built and configured. The request is set on
 * the PosLink and ProcessTrans runs it. The terminal's PaymentResponse fields are copied across
 * only when the response's takeResult accepts that outcome.
 */
package com.melleto.poslinklib.tasks;

import com.melleto.poslinklib.base.BaseTask;
import com.melleto.poslinklib.responses.TransactionResponse;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PaymentResponse;
import com.pax.poslink.PosLink;

/** Sends one PaymentRequest to the terminal and turns its answer into a TransactionResponse. */
public class TransactionTask extends BaseTask<TransactionResponse> {
    /**
     * Owned by the caller; this task overwrites its PaymentRequest field, so one PosLink carries
     * one request at a time.
     */
    private final PosLink mPosLink;
    private final PaymentRequest mRequest;

    public TransactionTask(PosLink posLink, PaymentRequest request) {
        mPosLink = posLink;
        mRequest = request;
    }

    @Override
    public TransactionResponse execute() {
        // Must come before ProcessTrans, which runs whatever request is set on the PosLink.
        mPosLink.PaymentRequest = mRequest;
        TransactionResponse response = new TransactionResponse();
        // When takeResult rejects the outcome, none of the answer fields below are copied.
        if (response.takeResult(mPosLink.ProcessTrans())) {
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
