/* Stand-in for the card reader SDK's PaymentMethod: the ways a card can be read. */
package com.magtek.mobile.android.mtusdk;

public enum PaymentMethod {
    MSR,
    Contact,
    Contactless
}
