package me.selnelin.consumer.helper;

/**
 * Card brands told apart by the leading digits of the card number.
 */
public enum CardType {
    VISA,
    MASTERCARD,
    AMERICAN_EXPRESS,
    UNKNOWN;

    //works on a partly typed number; never throws
    public static CardType detect(String cardNumber) {
        if (cardNumber == null) {
            return UNKNOWN;
        }

        String number = cardNumber.trim();
        if (number.startsWith("34") || number.startsWith("37")) {
            return AMERICAN_EXPRESS;
        }
        if (number.startsWith("4")) {
            return VISA;
        }
        if (number.length() >= 2 && number.charAt(0) == '5'
                && number.charAt(1) >= '1' && number.charAt(1) <= '5') {
            return MASTERCARD;
        }

        return UNKNOWN;
    }
}
