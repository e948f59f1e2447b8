/*
 * Lays out a cash-movement receipt for ReceiptPrintTask from a CashInOutVoucherDto, which the
 * constructor also keeps for layOut.
 */
package com.melleto.poslinklib.tasks;

import android.content.Context;

import com.melleto.poslinklib.dto.CashInOutVoucherDto;
import com.melleto.poslinklib.dto.PrinterSettingModel;
import com.pax.poslink.CommSetting;

import java.util.Locale;

/**
 * Prints a cash movement: "CASH IN" or "CASH OUT", date, user, reason and amount.
 */
public class CashInOutPrintTask extends ReceiptPrintTask {
    private final CashInOutVoucherDto dto;

    public CashInOutPrintTask(Context context, CommSetting commSetting, PrinterSettingModel printer, CashInOutVoucherDto dto) {
        super(context, commSetting, printer, dto);
        this.dto = dto;
    }

    @Override
    protected void layOut(Layout receipt) {
        // Locale.US keeps "in" as "IN" on a device with a Turkish locale, where it would become
        // "İN". String.valueOf turns a null movement into "CASH NULL".
        receipt.center("CASH " + String.valueOf(dto.movement).toUpperCase(Locale.US)).separator()
                .row("Date", dto.date)
                .row("User", dto.user)
                .text(dto.reason == null ? null : "Reason: " + dto.reason)
                .separator()
                .amount("AMOUNT", dto.amount);
    }
}
