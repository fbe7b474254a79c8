package me.selnelin.consumer.helper;

/**
 * Card brands told apart by the leading digits of the card number.
 */
public enum CardType {
    AMERICAN_EXPRESS,
    UNKNOWN;

    //works on a partly typed number; never throws
    public static CardType detect(String cardNumber) {
        if (cardNumber != null && (cardNumber.trim().startsWith("34") || cardNumber.trim().startsWith("37"))) {
            return AMERICAN_EXPRESS;
        }

        return UNKNOWN;
    }
}
