/*
 * Prints an invoice with restaurant fields: layOut is overridden to call the inherited
 * four-argument layOut of InvoicePrintTask with the DTO's table, waiter and tip.
 */
package com.melleto.poslinklib.tasks;

import android.content.Context;

import com.melleto.poslinklib.dto.PrinterSettingModel;
import com.melleto.poslinklib.dto.RestaurantInvoiceVoucherDto;
import com.pax.poslink.CommSetting;

/**
 * Prints a restaurant invoice: the invoice with its table, waiter and tip.
 */
public class RestaurantInvoicePrintTask extends InvoicePrintTask {
    /**
     * Same object passed to the parent, kept with its restaurant type to read those three fields.
     */
    private final RestaurantInvoiceVoucherDto dto;

    public RestaurantInvoicePrintTask(Context context, CommSetting commSetting, PrinterSettingModel printer, RestaurantInvoiceVoucherDto dto) {
        super(context, commSetting, printer, dto);
        this.dto = dto;
    }

    @Override
    protected void layOut(Layout receipt) {
        layOut(receipt, dto.table, dto.waiter, dto.tip);
    }
}
