/*
 * Prints a kitchen ticket for a table. readKitchenOrder fills the shared kitchen-order fields,
 * then the table and waiter are added before PosLinkLib.printKitchenOrderRestaurant is called.
 */
package com.melleto.main.handlers

import android.content.Context
import com.melleto.poslinklib.PosLinkLib
import com.melleto.poslinklib.base.BaseTask
import com.melleto.poslinklib.dto.KitchenOderRestaurantVoucherDto
import com.melleto.poslinklib.dto.PrinterSettingModel
import com.melleto.poslinklib.responses.PrintResponse
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** kitchenOrderRestaurant: prints the kitchen order in "voucher" with its table and waiter. */
class KitchenOrderRestaurantPrintHandler(context: Context, call: MethodCall, result: MethodChannel.Result) :
    PrintHandler(context, call, result) {

    override fun print(lib: PosLinkLib, printer: PrinterSettingModel, voucher: Map<String, Any?>, callback: BaseTask.ResultCallback<PrintResponse>) {
        // readKitchenOrder returns the same subtype it was given, so table and waiter can be set
        // on its result. A missing key leaves them null, and a number such as 12 becomes the text
        // "12".
        val dto = readKitchenOrder(KitchenOderRestaurantVoucherDto(), voucher).apply {
            table = voucher.text("table")
            waiter = voucher.text("waiter")
        }
        lib.printKitchenOrderRestaurant(printer, dto, callback)
    }
}
