/*
 * Checks the exchange-rate text and converted amounts that ExchangeRateHelper derives from a fixed
 * list of rates, each quoted into the home currency. setUp pins the default locale and builds the
 * rates before each test, and tearDown puts the locale back.
 */
package hr.dordavan.cordova.plugin.mtoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import hr.dordavan.cordova.plugin.mtoken.model.CurrencyDetails;
import hr.dordavan.cordova.plugin.mtoken.model.ExchangeRate;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ExchangeRateHelperTest {

    private final Locale saved = Locale.getDefault();
    private final CurrencyDetails hrk = CurrencyDetails.croCurrency();
    private final CurrencyDetails eur = CurrencyDetails.eurCurrency();
    /**
     * Built by hand from a code and a title, unlike the other currencies, which come from
     * CurrencyDetails factories.
     */
    private final CurrencyDetails usd = currency("840", CurrencyDetails.USD);
    private final CurrencyDetails jpy = CurrencyDetails.jpyCurrency();
    private List<ExchangeRate> rates;

    private static CurrencyDetails currency(String code, String title) {
        CurrencyDetails currency = new CurrencyDetails();
        currency.setCode(code);
        currency.setTitle(title);
        return currency;
    }

    private static ExchangeRate rate(CurrencyDetails from, int units, String buy, String sell) {
        ExchangeRate rate = new ExchangeRate();
        rate.setCurrencyFrom(from);
        // Every rate quotes into the home currency, so a conversion between two foreign currencies
        // has to go through it.
        rate.setCurrencyTo(CurrencyDetails.croCurrency());
        rate.setUnits(units);
        rate.setBuyRate(new BigDecimal(buy));
        rate.setSellRate(new BigDecimal(sell));
        return rate;
    }

    @Before
    public void setUp() {
        // Pins the default locale, so formatting that follows it gives the decimal points the
        // expected strings use.
        Locale.setDefault(Locale.US);
        // USD's buy rate is above its sell rate, so each assertion shows which of the two rates
        // was used.
        rates = Arrays.asList(rate(eur, 1, "7.400000", "7.500000"), rate(usd, 100, "650.000000", "150.000000"),
                rate(jpy, 100, "6.000000", "7.000000"));
    }

    @After
    public void tearDown() {
        Locale.setDefault(saved);
    }

    @Test
    public void fxDescriptionFromHomeCurrencyToItAndCross() {
        assertEquals("1 HRK = 0.13 EUR", ExchangeRateHelper.getFxDescription(hrk, eur, rates, "BUY_TYPE"));
        assertEquals("1 EUR = 7.4 HRK", ExchangeRateHelper.getFxDescription(eur, hrk, rates, "BUY_TYPE"));
        // Matches the EUR buy rate over the USD sell rate per unit: 7.4 / (150 / 100) = 4.933,
        // shown as 4.93.
        assertEquals("1 EUR = 4.93 USD", ExchangeRateHelper.getFxDescription(eur, usd, rates, "BUY_TYPE"));
    }

    @Test
    public void amountToByOrderType() {
        // BUY_TYPE converts at the sell rate into the home currency
        assertEquals(750.0, ExchangeRateHelper.getAmountTo(100, eur, hrk, rates, "BUY_TYPE"), 0);
        // SELL_TYPE: out of the home currency at the buy rate of the target
        assertEquals(153.85, ExchangeRateHelper.getAmountTo(1000, hrk, usd, rates, "SELL_TYPE"), 0);
        // BUYSELL_TYPE cross rate, to a currency without decimal digits: 740 / 0.07 = 10571.43 -> 10571
        assertEquals(10571.0, ExchangeRateHelper.getAmountTo(100, eur, jpy, rates, "BUYSELL_TYPE"), 0);
        // A zero amount gives 0 even with the unknown order type "NONE", while a non-zero amount
        // with that type throws.
        assertEquals(0.0, ExchangeRateHelper.getAmountTo(0, eur, hrk, rates, "NONE"), 0);
        assertThrows(IllegalArgumentException.class, () -> ExchangeRateHelper.getAmountTo(1, eur, hrk, rates, "NONE"));
    }
}
