package com.melleto.poslinklib.tasks;

import android.content.Context;

import com.melleto.poslinklib.dto.KitchenOrderVoucherDto;
import com.melleto.poslinklib.dto.PrinterSettingModel;
import com.pax.poslink.CommSetting;

/**
 * Prints a kitchen order: order data, then each item with its note, then the order's note.
 */
public class KitchenOrderPrintTask extends ReceiptPrintTask {
    private final KitchenOrderVoucherDto dto;

    public KitchenOrderPrintTask(Context context, CommSetting commSetting, PrinterSettingModel printer, KitchenOrderVoucherDto dto) {
        super(context, commSetting, printer, dto);
        this.dto = dto;
    }

    @Override
    protected void layOut(Layout receipt) {
        layOut(receipt, null, null);
    }

    /** The order with the restaurant's table and waiter where given. */
    protected final void layOut(Layout receipt, String table, String waiter) {
        receipt.center("KITCHEN ORDER").separator()
                .row("Order", dto.orderNumber)
                .row("Date", dto.date)
                .row("Table", table)
                .row("Waiter", waiter)
                .separator();
        for (KitchenOrderVoucherDto.Item item : dto.items) {
            receipt.text(Layout.quantity(item.quantity) + " x " + item.description);
            if (item.note != null && !item.note.isEmpty()) receipt.text("* " + item.note);
        }
        receipt.separator().text(dto.note);
    }
}
