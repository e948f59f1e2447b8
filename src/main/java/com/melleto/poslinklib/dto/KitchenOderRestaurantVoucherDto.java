package com.melleto.poslinklib.dto;

/**
 * A kitchen order for a table: the order plus table and waiter.
 */
public class KitchenOderRestaurantVoucherDto extends KitchenOrderVoucherDto {
    public String table;
    public String waiter;
}
