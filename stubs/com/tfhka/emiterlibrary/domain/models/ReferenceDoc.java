/* Stand-in for the electronic-invoicing SDK's reference to an earlier document: a plain data holder. */
package com.tfhka.emiterlibrary.domain.models;

import java.util.Date;

public class ReferenceDoc {
    public Date docDate;
    public String docNumber;
}
