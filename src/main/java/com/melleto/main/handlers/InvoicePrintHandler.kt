/*
 * Prints a plain sales invoice. PrintHandler.run reads the printer settings and the voucher,
 * readInvoice fills a fresh InvoiceVoucherDto from the map, and PosLinkLib.printInvoiceVoucher
 * reports back through the shared callback.
 */
package com.melleto.main.handlers

import android.content.Context
import com.melleto.poslinklib.PosLinkLib
import com.melleto.poslinklib.base.BaseTask
import com.melleto.poslinklib.dto.InvoiceVoucherDto
import com.melleto.poslinklib.dto.PrinterSettingModel
import com.melleto.poslinklib.responses.PrintResponse
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** printInvoice: prints the sales invoice in "voucher". */
class InvoicePrintHandler(context: Context, call: MethodCall, result: MethodChannel.Result) :
    PrintHandler(context, call, result) {

    /**
     * A new DTO is built for each call, so no field carries over from an earlier print.
     */
    override fun print(lib: PosLinkLib, printer: PrinterSettingModel, voucher: Map<String, Any?>, callback: BaseTask.ResultCallback<PrintResponse>) =
        lib.printInvoiceVoucher(printer, readInvoice(InvoiceVoucherDto(), voucher), callback)
}
