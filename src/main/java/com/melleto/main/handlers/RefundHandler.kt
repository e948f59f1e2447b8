/*
 * Answers "refund" by sending a RETURN TransactionRequestDto through PosLinkLib.makePayment.
 * Flutter gets the terminal's reply, or the failed call's code and message.
 */
package com.melleto.main.handlers

import android.content.Context
import com.melleto.poslinklib.dto.TransactionRequestDto
import com.melleto.poslinklib.dto.TransactionType
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** "refund": a RETURN of amount, naming the original sale by origRefNum / origEcrRefNum. */
class RefundHandler(context: Context, call: MethodCall, result: MethodChannel.Result) :
    BaseHandler(context, call, result) {
    override fun run() {
        // No tender type or tip is read here, so the DTO's CREDIT default and a tip of 0 are sent,
        // and invNum stays null.
        val dto = TransactionRequestDto().apply {
            transType = TransactionType.RETURN
            amount = call.argument<Number>("amount")?.toFloat()
            origRefNum = call.argument<String>("origRefNum")
            origEcrRefNum = call.argument<String>("origEcrRefNum")
            ecrRefNum = call.argument<String>("ecrRefNum")
        }
        posLinkLib().makePayment(dto) { response ->
            if (response.isOk) answerSuccess(response.toMap()) else answerError(response.processResult, response.message)
        }
    }
}
