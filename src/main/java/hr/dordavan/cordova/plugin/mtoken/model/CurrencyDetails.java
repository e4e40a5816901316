/*
 * Serializable model of a currency with four strings (id, code, title, name), static factories for
 * three preset currencies, and a field-by-field equality check. Equality compares the first field
 * that is non-empty on both sides, in the order id, code, title. Because of that fallback, a
 * preset that lacks an id still matches by code, and isCurrencyWithoutDecimalDigits depends on
 * this.
 */
package hr.dordavan.cordova.plugin.mtoken.model;

import java.io.Serializable;

public class CurrencyDetails implements Serializable {

    public static final String HRK = "HRK";
    public static final String EUR = "EUR";
    public static final String USD = "USD";
    public static final String CHF = "CHF";
    public static final String GBP = "GBP";
    public static final String AUD = "AUD";

    String id;
    String code;
    String title;
    String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static CurrencyDetails croCurrency() {
        CurrencyDetails currencyDetails = new CurrencyDetails();
        currencyDetails.setCode("191");
        currencyDetails.setTitle(HRK);
        currencyDetails.setId("135099");
        currencyDetails.setName("KUNA");
        return currencyDetails;
    }
    public static CurrencyDetails eurCurrency() {
        CurrencyDetails currencyDetails = new CurrencyDetails();
        currencyDetails.setCode("978");
        currencyDetails.setTitle(EUR);
        currencyDetails.setId("164099");
        currencyDetails.setName("EURO");
        return currencyDetails;
    }

    /**
     * This preset leaves id null, so any equals check against it skips the id step and compares
     * codes. It falls back to titles only if a code is empty.
     */
    public static CurrencyDetails jpyCurrency() {
        CurrencyDetails currencyDetails = new CurrencyDetails();
        currencyDetails.setCode("392");
        currencyDetails.setTitle("JPY");
        currencyDetails.setName("JEN");
        return currencyDetails;
    }

    /**
     * Checks the title alone, so an instance whose id or code matches the preset but whose title
     * is null returns false.
     */
    public boolean isCroCurrency() {
        return HRK.equals(title);
    }

    /**
     * Builds a new preset on each call, and the preset has no id, so the result depends on code.
     * For example, an instance with id "x" and code "392" returns true.
     */
    public boolean isCurrencyWithoutDecimalDigits(){
        return this.equals(CurrencyDetails.jpyCurrency());
    }


    /**
     * This is an overload taking CurrencyDetails, so it runs only when the argument's static type
     * is CurrencyDetails. A null argument gives false. If both ids are non-empty they decide
     * alone, so equal codes with different ids give false. If no field is non-empty on both sides,
     * the result is false.
     */
    public boolean equals(CurrencyDetails currency) {
        boolean currenciesEqual = false;
        if (currency != null) {
            if (id != null && id.length() > 0 && currency.getId() != null && currency.getId().length() > 0) {
                currenciesEqual = id.equals(currency.getId());
            } else if (code != null && code.length() > 0 && currency.getCode() != null && currency.getCode().length() > 0) {
                currenciesEqual = code.equals(currency.getCode());
            } else if (title != null && title.length() > 0 && currency.getTitle() != null && currency.getTitle().length() > 0) {
                currenciesEqual = title.equals(currency.getTitle());
            }
        }
        return currenciesEqual;
    }

}
