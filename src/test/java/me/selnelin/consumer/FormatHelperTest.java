/*
 * Checks FormatHelper's rupiah output. Amounts get a dot every three digits and the fraction is
 * dropped, and only the ID country code produces a format.
 */
package me.selnelin.consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.selnelin.consumer.helper.FormatHelper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FormatHelperTest {
    private final FormatHelper fmt = new FormatHelper();

    @Test
    public void rupiahGetsADotEveryThreeDigitsAndDropsTheCents() {
        assertEquals("Rp 0", fmt.formatCurrencyforDoubleRp(0));
        assertEquals("Rp 500", fmt.formatCurrencyforDoubleRp(500));
        assertEquals("Rp 1.000", fmt.formatCurrencyforDoubleRp(1000));
        assertEquals("Rp 123.456", fmt.formatCurrencyforDoubleRp(123456));
        assertEquals("Rp 12.500.000", fmt.formatCurrencyforDoubleRp(12500000));
        // 1999.9 gives 1.999, so the fraction is cut off rather than rounded up to 2.000.
        assertEquals("Rp 1.999", fmt.formatCurrencyforDoubleRp(1999.9));
    }

    @Test
    public void onlyIndonesiaHasAFormat() {
        assertEquals("Rp 23.500", fmt.formatCurrency("23500", "ID"));
        // The lower-case code gets an empty string instead of a formatted amount.
        assertEquals("", fmt.formatCurrency("23500", "us"));
    }
}
