/*
 * Serializable record of a rate between two currencies. It holds the currency pair, a unit count,
 * five rate figures plus a minimum, a date, an institution and a type string. Apart from plain
 * accessors, its only logic is getRate(String), which maps a rate-type string to one of three
 * stored rates.
 */
package hr.dordavan.cordova.plugin.mtoken.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class ExchangeRate implements Serializable {


    CurrencyDetails currencyFrom;
    CurrencyDetails currencyTo;
    /**
     * A plain int, so it reads 0 until setUnits is called.
     */
    int units;

    /**
     * Effective and non-effective buy and sell figures are stored separately, and only the
     * non-effective ones are reachable through getRate(String).
     */
    BigDecimal buyEffectivRate;
    BigDecimal buyRate;
    BigDecimal rate;
    BigDecimal sellRate;
    BigDecimal sellEfectiveRate;

    BigDecimal minimalRate;

    Date date;
    String institution;
    String type;

    /**
     * Of these type strings, getRate(String) tests only TYPE_BUY and TYPE_SELL. The others,
     * including the combined types below, take its default branch.
     */
    public static final String TYPE_MEAN = "MEAN";
    public static final String TYPE_SELL = "SELL";
    public static final String TYPE_BUY = "BUY";

    public static final String TYPE_BUY_SELL = "BUY_SELL";

    public static final String TYPE_SELL_BUY = "SELL_BUY";

    public static final String INSTITUTION_HNB = "HNB";

    public static final String INSTITUTION_PBZ = "PBZ";

    public static final int EXCHANGE_RATE_SCALE = 6;

    public CurrencyDetails getCurrencyFrom() {
        return currencyFrom;
    }

    public void setCurrencyFrom(CurrencyDetails currencyFrom) {
        this.currencyFrom = currencyFrom;
    }

    public CurrencyDetails getCurrencyTo() {
        return currencyTo;
    }

    public void setCurrencyTo(CurrencyDetails currencyTo) {
        this.currencyTo = currencyTo;
    }

    public int getUnits() {
        return units;
    }

    public void setUnits(int units) {
        this.units = units;
    }

    public BigDecimal getBuyEffectivRate() {
        return buyEffectivRate;
    }

    public void setBuyEffectivRate(BigDecimal buyEffectivRate) {
        this.buyEffectivRate = buyEffectivRate;
    }

    public BigDecimal getBuyRate() {
        return buyRate;
    }

    public void setBuyRate(BigDecimal buyRate) {
        this.buyRate = buyRate;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public BigDecimal getSellRate() {
        return sellRate;
    }

    public void setSellRate(BigDecimal sellRate) {
        this.sellRate = sellRate;
    }

    public BigDecimal getSellEfectiveRate() {
        return sellEfectiveRate;
    }

    public void setSellEfectiveRate(BigDecimal sellEfectiveRate) {
        this.sellEfectiveRate = sellEfectiveRate;
    }

    public BigDecimal getMinimalRate() {
        return minimalRate;
    }

    public void setMinimalRate(BigDecimal minimalRate) {
        this.minimalRate = minimalRate;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getInstitution() {
        return institution;
    }

    public void setInstitution(String institution) {
        this.institution = institution;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Uses exact string match: "BUY" returns buyRate, "SELL" returns sellRate, and anything else,
     * such as "MEAN", "BUY_SELL" or null, returns the rate field. minimalRate and the effective
     * rates are never chosen here, and a null stored rate comes back as null.
     */
    public BigDecimal getRate(String rateType) {
        return TYPE_BUY.equals(rateType) ? getBuyRate() : TYPE_SELL.equals(rateType) ? getSellRate() : getRate();
    }


}
