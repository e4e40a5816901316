package hr.dordavan.cordova.plugin.mtoken;

import hr.dordavan.cordova.plugin.mtoken.model.CurrencyDetails;
import hr.dordavan.cordova.plugin.mtoken.model.ExchangeRate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

/**
 * This is a helper class used for all the logic needed for exchange rates and amount calculation
 */
@SuppressWarnings("deprecation")
public final class ExchangeRateHelper {

    /**
     * Private constructor to hide the implicit public one
     */
    private ExchangeRateHelper() {
    }

    /**
     * Get the information about currency exchange rate for given from and to currency
     *
     * @param currencyFrom  selected from currency
     * @param currencyTo    selected to currency
     * @param exchangeRates list of fetched exchange rates from service
     * @return text used to describe currency conversion from and to given currency for certain exchange rate
     */
    public static String getFxDescription(final CurrencyDetails currencyFrom, final CurrencyDetails currencyTo, List<ExchangeRate> exchangeRates, String orderType) {

        // This initial value is always overwritten; each branch below assigns it.
        BigDecimal tempBuyRate = new BigDecimal("0");
        BigDecimal rate1;
        BigDecimal rate2;

        // There are three cases: from the croatian currency, to it, or a cross rate computed
        // through it.
        if (currencyFrom.equals(CurrencyDetails.croCurrency())) {

            ExchangeRate exchangeRate = fetchExchangeRate(currencyTo, currencyFrom, "SELL", exchangeRates);
            // Rates are quoted per getUnits() units, so they are first reduced to a per-unit rate
            // at 6 decimals. Example: sell 7.5 per 1 unit gives 1 / 7.500000 = 0.133333.
            rate1 = (exchangeRate.getSellRate().divide(new BigDecimal(exchangeRate.getUnits()), ExchangeRate.EXCHANGE_RATE_SCALE, RoundingMode.HALF_UP));
            tempBuyRate = new BigDecimal(1).divide(rate1, ExchangeRate.EXCHANGE_RATE_SCALE, RoundingMode.HALF_UP);


        } else if (currencyTo.equals(CurrencyDetails.croCurrency())) {


            ExchangeRate exchangeRate = fetchExchangeRate(currencyFrom, currencyTo, "BUY", exchangeRates);
            tempBuyRate = (exchangeRate.getBuyRate().divide(new BigDecimal(exchangeRate.getUnits()), ExchangeRate.EXCHANGE_RATE_SCALE, RoundingMode.HALF_UP));

        } else {


            // For the cross rate, the per-unit buy rate of currencyFrom is divided by the per-unit
            // sell rate of currencyTo. Example: 7.5 per 1 and 150 per 100 give 7.500000 / 1.500000
            // = 5.000000.
            ExchangeRate exchangeRateBuy = fetchExchangeRate(currencyFrom, CurrencyDetails.croCurrency(), "BUY", exchangeRates);
            ExchangeRate exchangeRateSell = fetchExchangeRate(currencyTo, CurrencyDetails.croCurrency(), "SELL", exchangeRates);

            tempBuyRate = (exchangeRateBuy.getBuyRate().divide(new BigDecimal(exchangeRateBuy.getUnits()), ExchangeRate.EXCHANGE_RATE_SCALE, RoundingMode.HALF_UP));
            rate2 = (exchangeRateSell.getSellRate().divide(new BigDecimal(exchangeRateSell.getUnits()), ExchangeRate.EXCHANGE_RATE_SCALE, RoundingMode.HALF_UP));

            tempBuyRate = tempBuyRate.divide(rate2, ExchangeRate.EXCHANGE_RATE_SCALE, RoundingMode.HALF_UP);
        }



        // Up to 2 decimals are shown and trailing zeros are dropped: 5.000000 prints "5", 0.133333
        // prints "0.13". Grouping and separators follow the default locale.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(0);

        String rate = df.format(tempBuyRate);
        StringBuilder builder = new StringBuilder();
        builder.append("1 ")
                .append(currencyFrom.getTitle())
                .append(" = ")
                .append(rate)
                .append(" ")
                .append(currencyTo.getTitle());

        return builder.toString();
    }

    /**
     * Returns amount to be set in \"amount to the currency\"(right side of the screen) eg.
     *
     * @param amountFrom    amount to set into \"left\" in screen
     * @param currencyFrom  selected from currency
     * @param currencyTo    selected to currency
     * @param exchangeRates list of fetched exchange rates from service
     * @return amount to set in \"amount right\" text button of the view
     */
    public static double getAmountTo(double amountFrom, final CurrencyDetails currencyFrom, final CurrencyDetails currencyTo, List<ExchangeRate> exchangeRates, String orderType) {
        // An amount of 0 returns 0.0 before orderType is checked, so an unknown type throws only
        // for non-zero amounts.
        double amountTo = 0.0;
        if (amountFrom != 0) {
            BigDecimal bigAmountAfterExchange = null;
            // Order types map to rate types: BUY_TYPE uses SELL, SELL_TYPE uses BUY, and
            // BUYSELL_TYPE uses BUY_SELL.
            if ("BUY_TYPE".equals(orderType)) {
                // new BigDecimal(double) keeps the exact binary value, e.g. 0.1 becomes
                // 0.1000000000000000055...; only the final setScale limits the digits.
                bigAmountAfterExchange = calculateExchangeAmountInner(currencyFrom, currencyTo, "SELL", new BigDecimal(amountFrom), exchangeRates);
            } else if ("SELL_TYPE".equals(orderType)) {
                bigAmountAfterExchange = calculateExchangeAmountInner(currencyFrom, currencyTo, "BUY", new BigDecimal(amountFrom), exchangeRates);
            } else if ("BUYSELL_TYPE".equals(orderType)) {
                bigAmountAfterExchange = calculateExchangeAmountInner(currencyFrom, currencyTo, "BUY_SELL", new BigDecimal(amountFrom), exchangeRates);
            } else {
                throw new IllegalArgumentException("Undefined type of order" + orderType);
            }

            amountTo = bigAmountAfterExchange.doubleValue();
        }
        return amountTo;
    }

    /**
     * Converts the amount from currencyFrom to currencyTo through the croatian currency rates
     *
     * @param currencyFrom currency from currency
     * @param currencyTo   currency to currency
     */
    private static BigDecimal calculateExchangeAmountInner(final CurrencyDetails currencyFrom, final CurrencyDetails currencyTo, String exchangeRateType, BigDecimal amount, List<ExchangeRate> exchangeRateList) {

        // One template object is reused for both lookups; only currencyFrom changes between them,
        // and currencyTo stays the croatian currency to satisfy fetchExchangeRate.
        ExchangeRate exchangeRate = new ExchangeRate();
        exchangeRate.setInstitution("PBZ");
        exchangeRate.setDate(new Date());
        exchangeRate.setType(exchangeRateType);
        exchangeRate.setCurrencyTo( CurrencyDetails.croCurrency());
        exchangeRate.setCurrencyFrom(currencyFrom);

        ExchangeRate fromCurrencyRate = fetchExchangeRate(exchangeRate.getCurrencyFrom(), exchangeRate.getCurrencyTo(), exchangeRate.getType(), exchangeRateList);

        exchangeRate.setCurrencyFrom(currencyTo);

        ExchangeRate toCurrencyRate = fetchExchangeRate(exchangeRate.getCurrencyFrom(), exchangeRate.getCurrencyTo(), exchangeRate.getType(), exchangeRateList);

        BigDecimal firstAmount;
        BigDecimal secondAmount;
        BigDecimal exchangeAmount;
        BigDecimal tmpAmount;

        //Getting the right amount from exchange rate depending on which calculation is made
        if ("MEAN".equals(exchangeRateType)) {
            // divide(divisor, BigDecimal.ROUND_HALF_UP) keeps the dividend's scale. Example: 7.5 / 1
            // stays 7.5, and 1.000000 / 1 stays 1.000000.
            firstAmount = (fromCurrencyRate.getRate().divide(BigDecimal.valueOf(fromCurrencyRate.getUnits()), BigDecimal.ROUND_HALF_UP));
            secondAmount = (toCurrencyRate.getRate().divide(BigDecimal.valueOf(toCurrencyRate.getUnits()), BigDecimal.ROUND_HALF_UP));
        } else if ("BUY".equals(exchangeRateType)) {
            firstAmount = (fromCurrencyRate.getBuyRate().divide(BigDecimal.valueOf(fromCurrencyRate.getUnits()), BigDecimal.ROUND_HALF_UP));
            secondAmount = (toCurrencyRate.getBuyRate().divide(BigDecimal.valueOf(toCurrencyRate.getUnits()), BigDecimal.ROUND_HALF_UP));
        } else if ("SELL".equals(exchangeRateType)) {
            firstAmount = (fromCurrencyRate.getSellRate().divide(BigDecimal.valueOf(fromCurrencyRate.getUnits()), BigDecimal.ROUND_HALF_UP));
            secondAmount = (toCurrencyRate.getSellRate().divide(BigDecimal.valueOf(toCurrencyRate.getUnits()), BigDecimal.ROUND_HALF_UP));
        } else if ("SELL_BUY".equals(exchangeRateType)) {
            firstAmount = (fromCurrencyRate.getSellRate().divide(BigDecimal.valueOf(fromCurrencyRate.getUnits()), BigDecimal.ROUND_HALF_UP));
            secondAmount = (toCurrencyRate.getBuyRate().divide(BigDecimal.valueOf(toCurrencyRate.getUnits()), BigDecimal.ROUND_HALF_UP));
        } else if ("BUY_SELL".equals(exchangeRateType)) {
            firstAmount = (fromCurrencyRate.getBuyRate().divide(BigDecimal.valueOf(fromCurrencyRate.getUnits()), BigDecimal.ROUND_HALF_UP));
            secondAmount = (toCurrencyRate.getSellRate().divide(BigDecimal.valueOf(toCurrencyRate.getUnits()), BigDecimal.ROUND_HALF_UP));
        } else {
            throw new IllegalArgumentException("Not defined type of exchange rate");
        }

        // The amount is converted into the croatian currency at the first rate, then out at the
        // second. Example: 100 at 7.5 into the croatian currency (second rate 1.000000) gives
        // 750.0, which becomes 750.00.
        tmpAmount = firstAmount.multiply(amount);
        exchangeAmount = tmpAmount.divide(secondAmount, BigDecimal.ROUND_HALF_UP);

        // Rounding is half up (mode 4): 12.345 becomes 12.35, or 12 for a currency without decimal
        // digits.
        if (currencyTo.isCurrencyWithoutDecimalDigits()) {
            exchangeAmount = exchangeAmount.setScale(0, BigDecimal.ROUND_HALF_UP);
        } else {
            exchangeAmount = exchangeAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
        }

        return exchangeAmount;
    }

    /**
     * Used To get the right exchange rate item from the fetched list. Only the from currency is matched
     *
     * @param p_currencyFrom       Currency from
     * @param p_currencyTo         Currency to, must be croatian currency
     * @param p_exchangeRateType   Exchange rate type
     * @param exchangeRateList     list of fetched exchange rates
     * @return matching exchange rate, a rate of 1 for croatian currency, or an empty rate if none matches
     */
    private static ExchangeRate fetchExchangeRate(final CurrencyDetails p_currencyFrom, final CurrencyDetails p_currencyTo, final String p_exchangeRateType, List<ExchangeRate> exchangeRateList) {

        ExchangeRate exchangeRate = new ExchangeRate();
        exchangeRate.setInstitution("PBZ");
        exchangeRate.setDate(new Date());
        exchangeRate.setCurrencyFrom(p_currencyFrom);
        exchangeRate.setCurrencyTo(p_currencyTo);
        exchangeRate.setType(p_exchangeRateType);

        // Precondition: every lookup is against the croatian currency; any other target throws.
        if (!exchangeRate.getCurrencyTo().equals(CurrencyDetails.croCurrency())) {
            throw new IllegalArgumentException("exchangeRate.currencyTo must be croatian currency");
        }

        ExchangeRate rateToReturn = new ExchangeRate();

        // The croatian currency gets a fixed rate of 1.000000 per 1 unit, so callers can divide by
        // rate and units the same way in every case.
        if (exchangeRate.getCurrencyFrom().equals(CurrencyDetails.croCurrency())) {
            rateToReturn = exchangeRate;

            rateToReturn.setRate(BigDecimal.valueOf(1000000, 6));
            rateToReturn.setBuyRate(BigDecimal.valueOf(1000000, 6));
            rateToReturn.setSellRate(BigDecimal.valueOf(1000000, 6));
            rateToReturn.setBuyEffectivRate(BigDecimal.valueOf(1000000, 6));
            rateToReturn.setSellEfectiveRate(BigDecimal.valueOf(1000000, 6));
            rateToReturn.setUnits(Integer.valueOf("1"));

        } else {

            // There is no break, so the last matching entry wins. Only currencyFrom is compared;
            // type and currencyTo of the list entries are ignored.
            for (ExchangeRate rate : exchangeRateList) {
                if (rate.getCurrencyFrom().equals(exchangeRate.getCurrencyFrom())) {
                    rateToReturn = rate;
                }
            }

        }

        return rateToReturn;
    }

}
