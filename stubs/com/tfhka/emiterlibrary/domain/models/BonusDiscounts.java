/* Stand-in for the electronic-invoicing SDK's document-wide discount: a description and an amount. */
package com.tfhka.emiterlibrary.domain.models;

public class BonusDiscounts {
    private final String description;
    private final String amount;

    public BonusDiscounts(String description, String amount) {
        this.description = description;
        this.amount = amount;
    }
}
