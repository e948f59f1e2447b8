/*
 * Lays out an invoice receipt for ReceiptPrintTask in a fixed order: header, invoice rows, items,
 * totals, payments, change and footer. The plain layOut passes a null table, waiter and tip to the
 * shared layout. Subclasses can call that layout with real values, but cannot override it because
 * it is final.
 */
package com.melleto.poslinklib.tasks;

import android.content.Context;

import com.melleto.poslinklib.dto.InvoiceVoucherDto;
import com.melleto.poslinklib.dto.PrinterSettingModel;
import com.pax.poslink.CommSetting;

/**
 * Prints a sales invoice: header, invoice data, item lines, totals, payments, change and footer.
 */
public class InvoicePrintTask extends ReceiptPrintTask {
    private final InvoiceVoucherDto dto;

    public InvoicePrintTask(Context context, CommSetting commSetting, PrinterSettingModel printer, InvoiceVoucherDto dto) {
        super(context, commSetting, printer, dto);
        this.dto = dto;
    }

    @Override
    protected void layOut(Layout receipt) {
        layOut(receipt, null, null, null);
    }

    /** The invoice with the restaurant's table, waiter and tip where given. */
    protected final void layOut(Layout receipt, String table, String waiter, Double tip) {
        receipt.center(dto.headerLines).separator()
                .row("Invoice", dto.invoiceNumber)
                .row("Date", dto.date)
                .row("Customer", dto.customer)
                .row("Table", table)
                .row("Waiter", waiter)
                .separator();
        for (InvoiceVoucherDto.Item item : dto.items) {
            // Each item becomes one row: the quantity, " x " and the description on the left, its
            // money on the right. A null description prints as "null" through string
            // concatenation.
            receipt.row(Layout.quantity(item.quantity) + " x " + item.description, Layout.money(item.amount));
        }
        receipt.separator()
                .amount("Subtotal", dto.subtotal)
                .amount("Tax", dto.tax)
                .amount("Tip", tip)
                .amount("TOTAL", dto.total);
        // Each payment prints as its own amount line, labelled by its method, after TOTAL and
        // before Change.
        for (InvoiceVoucherDto.Payment payment : dto.payments) {
            receipt.amount(payment.method, payment.amount);
        }
        receipt.amount("Change", dto.change).separator().center(dto.footerLines);
    }
}
