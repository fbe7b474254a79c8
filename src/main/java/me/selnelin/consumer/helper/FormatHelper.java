/*
 * Formats whole-number money strings as Indonesian rupiah text.
 */
package me.selnelin.consumer.helper;

public class FormatHelper {
    public String formatCurrency(String money, String country) {
        String result = "";
        if (country.toLowerCase().equals("id")) {
            String reverseText = new StringBuffer(money).reverse().toString();
            // Reverses the digits and puts a dot after every third one except the last, then
            // reverses back: "1234567" gives "Rp 1.234.567". A country other than "id" returns "".
            for (int i = 1; i <= reverseText.length(); i++) {
                result += reverseText.charAt(i - 1);
                if (i % 3 == 0 && i != reverseText.length()){
                    result += ".";
                }
            }
            result = new StringBuffer(result).reverse().toString();
            result = "Rp " + result;
        }
        return result;
    }

    public String formatCurrencyforDoubleRp(double money) {
        // intValue drops the fraction, so 1500.9 gives "Rp 1.500".
        return formatCurrency(new Double(money).intValue()+"", "id");
    }
}
