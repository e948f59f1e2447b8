/* Stand-in for the electronic-invoicing SDK's customer model: a plain data holder. */
package com.tfhka.emiterlibrary.domain.models;

public class Customer {
    public String contributorType;
    public String clientType;
    public String identificationType;
    public String identificationNumber;
    public String dvId;
    public String socialReason;
    public String commercialName;
    public String district;
    public String province;
    public String address;
    public String department;
    public String country;
    public String countryForeign;
    public String locationCode;
    public String fiscalDepartment;
    public String fiscalProvince;
    public String fiscalDistrict;
    public String fiscalAddress;
    public String fiscalCountry;
    public String fiscalLocationCode;
    public String firstName;
    public String lastName;
    public String secondName;
    public String phone;
    public String email;
}
