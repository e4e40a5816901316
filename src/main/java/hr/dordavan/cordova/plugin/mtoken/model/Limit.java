/*
 * Read-only holder for four limit amounts: total and free, each daily and monthly. The class
 * defines getters but no setters or constructor.
 */
package hr.dordavan.cordova.plugin.mtoken.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * JSON properties with no matching field are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Limit implements Serializable {

    BigDecimal totalDailyLimit;
    BigDecimal totalMonthlyLimit;
    BigDecimal freeDailyLimit;
    BigDecimal freeMonthlyLimit;

    public BigDecimal getTotalDailyLimit() {
        return totalDailyLimit;
    }

    public BigDecimal getTotalMonthlyLimit() {
        return totalMonthlyLimit;
    }

    public BigDecimal getFreeDailyLimit() {
        return freeDailyLimit;
    }

    public BigDecimal getFreeMonthlyLimit() {
        return freeMonthlyLimit;
    }

}
