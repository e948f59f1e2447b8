/*
 * Answers "closeBatch" by filling a CloseBatchRequestDto from the call's reference numbers and
 * passing PosLinkLib's answer back to Flutter.
 */
package com.melleto.main.handlers

import android.content.Context
import com.melleto.poslinklib.dto.CloseBatchRequestDto
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** "closeBatch": closes the terminal's batch and answers its counts and totals. */
class CloseBatchHandler(context: Context, call: MethodCall, result: MethodChannel.Result) :
    BaseHandler(context, call, result) {
    override fun run() {
        val dto = CloseBatchRequestDto().apply {
            ecrRefNum = call.argument<String>("ecrRefNum")
            refNum = call.argument<String>("refNum")
        }
        // isOk only means the terminal call went through. A batch the terminal refused still
        // answers success, with its resultCode and resultTxt in the map.
        posLinkLib().closeBatch(dto) { response ->
            if (response.isOk) answerSuccess(response.toMap()) else answerError(response.processResult, response.message)
        }
    }
}
