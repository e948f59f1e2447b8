package com.melleto.poslinklib.dto;

/**
 * Shared by every voucher: the app's version, printed as the receipt's last line.
 */
public abstract class VoucherDto {
    public String appVersion;
}
