package com.melleto.poslinklib.dto;

/**
 * Cash put into ("in") or taken out of ("out") the drawer.
 */
public class CashInOutVoucherDto extends VoucherDto {
    public String movement;
    public double amount;
    public String reason;
    public String user;
    public String date;
}
