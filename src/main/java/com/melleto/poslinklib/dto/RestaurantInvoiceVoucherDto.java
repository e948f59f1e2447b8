package com.melleto.poslinklib.dto;

/**
 * An invoice served at a table: the invoice plus table, waiter and tip.
 */
public class RestaurantInvoiceVoucherDto extends InvoiceVoucherDto {
    public String table;
    public String waiter;
    public Double tip;
}
