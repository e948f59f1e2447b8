/*
 * Carries one sales invoice for InvoicePrintTask, with nested item and payment lines.
 */
package com.melleto.poslinklib.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A sales invoice to print; amounts left null are not printed.
 */
public class InvoiceVoucherDto extends VoucherDto {
    /**
     * The lists start empty, so the print loops need no null check when the sender leaves them
     * out.
     */
    public List<String> headerLines = new ArrayList<>();
    public String invoiceNumber;
    public String date;
    public String customer;
    public List<Item> items = new ArrayList<>();
    public Double subtotal;
    public Double tax;
    public Double total;
    public List<Payment> payments = new ArrayList<>();
    public Double change;
    public List<String> footerLines = new ArrayList<>();

    public static class Item {
        /**
         * These fields are primitive, so an item always has a quantity and an amount. readInvoice
         * fills a missing quantity with 1.0 and a missing amount with 0.0.
         */
        public double quantity;
        public String description;
        public double amount;
    }

    public static class Payment {
        public String method;
        public double amount;
    }
}
