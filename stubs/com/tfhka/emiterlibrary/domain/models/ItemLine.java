/* Stand-in for the electronic-invoicing SDK's item line: a plain data holder. */
package com.tfhka.emiterlibrary.domain.models;

import java.util.List;

public class ItemLine {
    private double quantity;
    private String code;
    private String description;
    private double unitPrice;
    private String brand;
    private String model;
    private String comments;
    private String code1;
    private String code2;
    private double discountPercent;
    private double referencePrice;
    private String unit;
    private double discount;
    private double taxItem;
    private List<Tax> taxes;
    private double total;

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setCode1(String code1) {
        this.code1 = code1;
    }

    public void setCode2(String code2) {
        this.code2 = code2;
    }

    public void setDiscountPercent(double discountPercent) {
        this.discountPercent = discountPercent;
    }

    public void setReferencePrice(double referencePrice) {
        this.referencePrice = referencePrice;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setTaxItem(double taxItem) {
        this.taxItem = taxItem;
    }

    public void setTaxes(List<Tax> taxes) {
        this.taxes = taxes;
    }

    public void setTotal(double total) {
        this.total = total;
    }
}
