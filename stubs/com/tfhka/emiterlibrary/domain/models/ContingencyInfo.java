/* Stand-in for the electronic-invoicing SDK's contingency data: a plain data holder. */
package com.tfhka.emiterlibrary.domain.models;

import java.util.Date;

public class ContingencyInfo {
    public Date contingencyDate;
    public String issueType;
    public String contingencyReason;
}
