package com.melleto.main.handlers

import android.content.Context
import com.melleto.poslinklib.PosLinkLib
import com.melleto.poslinklib.base.BaseTask
import com.melleto.poslinklib.dto.InvoiceVoucherDto
import com.melleto.poslinklib.dto.KitchenOrderVoucherDto
import com.melleto.poslinklib.dto.PrinterSettingModel
import com.melleto.poslinklib.responses.PrintResponse
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Shared by the print handlers: reads "printer" {lineWidth, copies} and "voucher" (the DTO's fields,
 * camelCase), has PosLinkLib print it, and answers {success, message}, or an error when the terminal
 * call failed. A call without "voucher" throws from run(), so nothing is printed.
 */
abstract class PrintHandler(context: Context, call: MethodCall, result: MethodChannel.Result) :
    BaseHandler(context, call, result) {

    /** Hands the voucher, read into its DTO, to the PosLinkLib print method. */
    protected abstract fun print(
        lib: PosLinkLib,
        printer: PrinterSettingModel,
        voucher: Map<String, Any?>,
        callback: BaseTask.ResultCallback<PrintResponse>,
    )

    override fun run() {
        val voucher = call.argument<Map<String, Any?>>("voucher")
            ?: throw IllegalArgumentException("voucher is missing")
        val settings = call.argument<Map<String, Any?>>("printer")
        val printer = PrinterSettingModel().apply {
            settings?.number("lineWidth")?.let { lineWidth = it.toInt() }
            settings?.number("copies")?.let { copies = it.toInt() }
        }
        print(posLinkLib(), printer, voucher) { response ->
            if (response.isOk) {
                answerSuccess(mapOf("success" to response.success, "message" to response.message))
            } else {
                answerError(response.processResult, response.message)
            }
        }
    }

    protected fun Map<String, Any?>.text(key: String): String? = this[key]?.toString()

    protected fun Map<String, Any?>.number(key: String): Double? = this[key]?.toString()?.toDoubleOrNull()

    protected fun Map<String, Any?>.lines(key: String): List<String> =
        (this[key] as? List<*>)?.map { it.toString() } ?: emptyList()

    protected fun Map<String, Any?>.maps(key: String): List<Map<String, Any?>> =
        (this[key] as? List<*>)?.filterIsInstance<Map<String, Any?>>() ?: emptyList()

    /** Reads the invoice's fields into dto, with the app's version. */
    protected fun <T : InvoiceVoucherDto> readInvoice(dto: T, v: Map<String, Any?>): T = dto.apply {
        appVersion = APP_VERSION_NAME
        headerLines = v.lines("headerLines")
        invoiceNumber = v.text("invoiceNumber")
        date = v.text("date")
        customer = v.text("customer")
        items = v.maps("items").map { m ->
            InvoiceVoucherDto.Item().apply {
                quantity = m.number("quantity") ?: 1.0
                description = m.text("description")
                amount = m.number("amount") ?: 0.0
            }
        }
        subtotal = v.number("subtotal")
        tax = v.number("tax")
        total = v.number("total")
        payments = v.maps("payments").map { m ->
            InvoiceVoucherDto.Payment().apply {
                method = m.text("method")
                amount = m.number("amount") ?: 0.0
            }
        }
        change = v.number("change")
        footerLines = v.lines("footerLines")
    }

    /** Reads the kitchen order's fields into dto, with the app's version. */
    protected fun <T : KitchenOrderVoucherDto> readKitchenOrder(dto: T, v: Map<String, Any?>): T = dto.apply {
        appVersion = APP_VERSION_NAME
        orderNumber = v.text("orderNumber")
        date = v.text("date")
        items = v.maps("items").map { m ->
            KitchenOrderVoucherDto.Item().apply {
                quantity = m.number("quantity") ?: 1.0
                description = m.text("description")
                note = m.text("note")
            }
        }
        note = v.text("note")
    }
}
