/*
 * Answers "pay" by building a SALE TransactionRequestDto from the call's arguments and sending it
 * through PosLinkLib.makePayment. Flutter gets the terminal's reply, or the failed call's code and
 * message.
 */
package com.melleto.main.handlers

import android.content.Context
import com.melleto.poslinklib.dto.TenderType
import com.melleto.poslinklib.dto.TransactionRequestDto
import com.melleto.poslinklib.dto.TransactionType
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** "pay": a SALE of amount plus tip on the terminal (tenderType CREDIT when absent). */
class PaymentHandler(context: Context, call: MethodCall, result: MethodChannel.Result) :
    BaseHandler(context, call, result) {
    override fun run() {
        val dto = TransactionRequestDto().apply {
            transType = TransactionType.SALE
            // valueOf is case-sensitive: "DEBIT" works, while "debit" or "CASH" throws out of
            // run() before the terminal is contacted.
            call.argument<String>("tenderType")?.let { tenderType = TenderType.valueOf(it) }
            amount = call.argument<Number>("amount")?.toFloat()
            // tipAmt is a primitive float, so a missing tip is sent as 0 rather than null. A
            // missing amount stays null.
            tipAmt = call.argument<Number>("tip")?.toFloat() ?: 0f
            ecrRefNum = call.argument<String>("ecrRefNum")
            invNum = call.argument<String>("invNum")
        }
        posLinkLib().makePayment(dto) { response ->
            if (response.isOk) answerSuccess(response.toMap()) else answerError(response.processResult, response.message)
        }
    }
}
