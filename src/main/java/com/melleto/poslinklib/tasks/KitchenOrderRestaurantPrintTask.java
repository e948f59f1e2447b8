/*
 * Fills the table and waiter rows of the kitchen ticket from the restaurant DTO by passing them to
 * the parent's final three-argument layOut. The plain kitchen task passes null for both, and
 * Layout.row adds nothing for a null or empty value.
 */
package com.melleto.poslinklib.tasks;

import android.content.Context;

import com.melleto.poslinklib.dto.KitchenOderRestaurantVoucherDto;
import com.melleto.poslinklib.dto.PrinterSettingModel;
import com.pax.poslink.CommSetting;

/**
 * Prints a restaurant kitchen order: the order with its table and waiter.
 */
public class KitchenOrderRestaurantPrintTask extends KitchenOrderPrintTask {
    /**
     * Same object the parent holds, kept with its restaurant type so table and waiter can be read.
     */
    private final KitchenOderRestaurantVoucherDto dto;

    public KitchenOrderRestaurantPrintTask(Context context, CommSetting commSetting, PrinterSettingModel printer, KitchenOderRestaurantVoucherDto dto) {
        super(context, commSetting, printer, dto);
        this.dto = dto;
    }

    @Override
    protected void layOut(Layout receipt) {
        layOut(receipt, dto.table, dto.waiter);
    }
}
