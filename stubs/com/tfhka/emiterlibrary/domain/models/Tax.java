/* Stand-in for the electronic-invoicing SDK's tax of an item line: a plain data holder. */
package com.tfhka.emiterlibrary.domain.models;

public class Tax {
    private double taxableAmount;
    private double amount;
    private double taxTotal;
    private String taxCode;
    private double taxRate;
    private String taxType;

    public void setTaxableAmount(double taxableAmount) {
        this.taxableAmount = taxableAmount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setTaxTotal(double taxTotal) {
        this.taxTotal = taxTotal;
    }

    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }
}
