package com.melleto.poslinklib.dto;

/**
 * What printing needs from the app's printer settings: characters per line and number of copies.
 */
public class PrinterSettingModel {
    public int lineWidth = 32;
    public int copies = 1;
}
