package com.melleto.poslinklib.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * An order ticket for the kitchen: what to prepare, with notes, and no amounts.
 */
public class KitchenOrderVoucherDto extends VoucherDto {
    public String orderNumber;
    public String date;
    public List<Item> items = new ArrayList<>();
    public String note;

    public static class Item {
        public double quantity;
        public String description;
        public String note;
    }
}
