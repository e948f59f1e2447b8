/* Stand-in for the electronic-invoicing SDK's payment of a document: a plain data holder. */
package com.tfhka.emiterlibrary.domain.models;

import java.util.Date;

public class Payment {
    private String paymentDescription;
    private String paymentCode;
    private String paymentStatus;
    private double paymentAmount;
    private double paymentChange;
    private Date paymentExpirationDate;
    private int installments;
    private int paymentFrequency;

    public void setPaymentDescription(String paymentDescription) {
        this.paymentDescription = paymentDescription;
    }

    public void setPaymentCode(String paymentCode) {
        this.paymentCode = paymentCode;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public void setPaymentAmount(double paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public void setPaymentChange(double paymentChange) {
        this.paymentChange = paymentChange;
    }

    public void setPaymentExpirationDate(Date paymentExpirationDate) {
        this.paymentExpirationDate = paymentExpirationDate;
    }

    public void setInstallments(int installments) {
        this.installments = installments;
    }

    public void setPaymentFrequency(int paymentFrequency) {
        this.paymentFrequency = paymentFrequency;
    }
}
