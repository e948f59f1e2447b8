/*
 * Turns the Flutter "voucher" map of a cash movement into a CashInOutVoucherDto and hands it to
 * PosLinkLib.printCashInOut. PrintHandler.run supplies the map, the printer settings and the
 * callback that answers Flutter.
 */
package com.melleto.main.handlers

import android.content.Context
import com.melleto.poslinklib.PosLinkLib
import com.melleto.poslinklib.base.BaseTask
import com.melleto.poslinklib.dto.CashInOutVoucherDto
import com.melleto.poslinklib.dto.PrinterSettingModel
import com.melleto.poslinklib.responses.PrintResponse
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** printCashInOut: prints the cash movement in "voucher". */
class CashInOutPrintHandler(context: Context, call: MethodCall, result: MethodChannel.Result) :
    PrintHandler(context, call, result) {

    override fun print(lib: PosLinkLib, printer: PrinterSettingModel, voucher: Map<String, Any?>, callback: BaseTask.ResultCallback<PrintResponse>) {
        val dto = CashInOutVoucherDto().apply {
            appVersion = APP_VERSION_NAME
            movement = voucher.text("movement")
            // A missing amount prints as 0.0, and so does one that does not parse as a number,
            // such as "ten". The value "12.50" becomes 12.5.
            amount = voucher.number("amount") ?: 0.0
            reason = voucher.text("reason")
            user = voucher.text("user")
            date = voucher.text("date")
        }
        lib.printCashInOut(printer, dto, callback)
    }
}
