/*
 * Runs a batch close on the given PosLink. execute places the request on it, calls ProcessTrans,
 * and copies the batch answer into a CloseBatchResponse only when the call itself succeeded.
 */
package com.melleto.poslinklib.tasks;

import com.melleto.poslinklib.base.BaseTask;
import com.melleto.poslinklib.responses.CloseBatchResponse;
import com.pax.poslink.BatchRequest;
import com.pax.poslink.BatchResponse;
import com.pax.poslink.PosLink;

/** Sends one BatchRequest to the terminal and turns its answer into a CloseBatchResponse. */
public class CloseBatchTask extends BaseTask<CloseBatchResponse> {
    private final PosLink mPosLink;
    private final BatchRequest mRequest;

    public CloseBatchTask(PosLink posLink, BatchRequest request) {
        mPosLink = posLink;
        mRequest = request;
    }

    @Override
    public CloseBatchResponse execute() {
        // The request is set before ProcessTrans so that call runs this batch request.
        mPosLink.BatchRequest = mRequest;
        CloseBatchResponse response = new CloseBatchResponse();
        // When ProcessTrans fails, only processResult and message are set, and every batch field
        // stays null.
        if (response.takeResult(mPosLink.ProcessTrans())) {
            BatchResponse answer = mPosLink.BatchResponse;
            response.resultCode = answer.ResultCode;
            response.resultTxt = answer.ResultTxt;
            response.saleCount = answer.SaleCount;
            response.saleAmount = answer.SaleAmount;
            response.returnCount = answer.ReturnCount;
            response.returnAmount = answer.ReturnAmount;
        }
        return response;
    }
}
