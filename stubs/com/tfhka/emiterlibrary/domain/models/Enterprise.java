/* Stand-in for the electronic-invoicing SDK's issuer model: a plain data holder. */
package com.tfhka.emiterlibrary.domain.models;

public class Enterprise {
    public String name;
    public String lastName;
    public String phone;
    public String email;
    public String socialReason;
    public String commercialName;
    public String contributorType;
    public String personType;
    public String district;
    public String province;
    public String department;
    public String address;
    public String identificationNumber;
    public String dvId;
    public String identificationType;
    public String country;
    public String locationCode;
}
