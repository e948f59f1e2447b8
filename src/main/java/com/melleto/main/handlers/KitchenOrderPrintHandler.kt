/*
 * Prints a kitchen ticket. readKitchenOrder fills a fresh KitchenOrderVoucherDto from the voucher
 * map, and PosLinkLib.printKitchenOrder reports through the callback that PrintHandler.run
 * supplies.
 */
package com.melleto.main.handlers

import android.content.Context
import com.melleto.poslinklib.PosLinkLib
import com.melleto.poslinklib.base.BaseTask
import com.melleto.poslinklib.dto.KitchenOrderVoucherDto
import com.melleto.poslinklib.dto.PrinterSettingModel
import com.melleto.poslinklib.responses.PrintResponse
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** kitchenOrder: prints the kitchen order in "voucher". */
class KitchenOrderPrintHandler(context: Context, call: MethodCall, result: MethodChannel.Result) :
    PrintHandler(context, call, result) {

    /**
     * In readKitchenOrder, an item without "quantity" gets 1.0 and an entry that is not a map is
     * dropped. An absent "items" yields an empty item list.
     */
    override fun print(lib: PosLinkLib, printer: PrinterSettingModel, voucher: Map<String, Any?>, callback: BaseTask.ResultCallback<PrintResponse>) =
        lib.printKitchenOrder(printer, readKitchenOrder(KitchenOrderVoucherDto(), voucher), callback)
}
