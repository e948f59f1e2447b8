/*
 * Stand-in for the electronic-invoicing SDK's document model: a plain data holder with the
 * properties the app assigns, serialized by Gson as it is.
 */
package com.tfhka.emiterlibrary.domain.models;

import java.util.Date;
import java.util.List;

public class GeneralDocument {
    public boolean validateRucFormatOffline;
    public int random;
    public String branch;
    public String emissionCoordinates;
    public int decimals;
    public String documentNumber;
    public String documentType;
    public String emailPersonalized;
    public boolean sendEmail;
    public String environment;
    public Date documentDate;
    public String emissionType;
    public Date expirationDate;
    public String notes;
    public String operationNature;
    public String operationType;
    public String pointSale;
    public String receiptDeliveryType;
    public String receiptType;
    public ContingencyInfo contingencyInfo;
    public Enterprise enterprise;
    public Customer customer;
    public List<ItemLine> itemLines;
    public double haulage;
    public List<Payment> payments;
    public ReferenceDoc referenceDoc;
    public double totalDiscountsAmount;
    public List<BonusDiscounts> bonusDiscounts;
    public double totalTaxAmount;
    public double totalTaxableAmount;
    public double totalAmount;
}
