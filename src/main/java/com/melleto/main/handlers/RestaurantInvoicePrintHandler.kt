/*
 * Prints a table's invoice. readInvoice fills the shared invoice fields of a
 * RestaurantInvoiceVoucherDto, the table, waiter and tip are added, and
 * PosLinkLib.printRestaurantInvoiceVoucher reports through PrintHandler's callback.
 */
package com.melleto.main.handlers

import android.content.Context
import com.melleto.poslinklib.PosLinkLib
import com.melleto.poslinklib.base.BaseTask
import com.melleto.poslinklib.dto.PrinterSettingModel
import com.melleto.poslinklib.dto.RestaurantInvoiceVoucherDto
import com.melleto.poslinklib.responses.PrintResponse
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** printRestaurantInvoice: prints the invoice in "voucher" with its table, waiter and tip. */
class RestaurantInvoicePrintHandler(context: Context, call: MethodCall, result: MethodChannel.Result) :
    PrintHandler(context, call, result) {

    override fun print(lib: PosLinkLib, printer: PrinterSettingModel, voucher: Map<String, Any?>, callback: BaseTask.ResultCallback<PrintResponse>) {
        val dto = readInvoice(RestaurantInvoiceVoucherDto(), voucher).apply {
            table = voucher.text("table")
            waiter = voucher.text("waiter")
            // Tip stays null when it is absent or not numeric, unlike item amounts, which fall
            // back to 0.0. The value "2.5" becomes 2.5.
            tip = voucher.number("tip")
        }
        lib.printRestaurantInvoiceVoucher(printer, dto, callback)
    }
}
