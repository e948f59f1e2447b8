/*
 * Answers "void" by sending a VOID TransactionRequestDto through PosLinkLib.makePayment. The
 * terminal's reply, or the failed call's code and message, goes back to Flutter.
 */
package com.melleto.main.handlers

import android.content.Context
import com.melleto.poslinklib.dto.TransactionRequestDto
import com.melleto.poslinklib.dto.TransactionType
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** "void": a VOID of the sale that origRefNum / origEcrRefNum name. */
class VoidHandler(context: Context, call: MethodCall, result: MethodChannel.Result) :
    BaseHandler(context, call, result) {
    override fun run() {
        // No amount is read, so amount stays null. The sale is named only by the original
        // reference numbers, and the tender type keeps its CREDIT default.
        val dto = TransactionRequestDto().apply {
            transType = TransactionType.VOID
            origRefNum = call.argument<String>("origRefNum")
            origEcrRefNum = call.argument<String>("origEcrRefNum")
            ecrRefNum = call.argument<String>("ecrRefNum")
        }
        posLinkLib().makePayment(dto) { response ->
            if (response.isOk) answerSuccess(response.toMap()) else answerError(response.processResult, response.message)
        }
    }
}
