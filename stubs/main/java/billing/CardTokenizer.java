package billing;

import java.util.Calendar;

/**
 * Stand-in for a card-tokenising billing service: it checks card details and turns them into a
 * token the api keeps through register_card. It never takes payment; a card it tokenizes is
 * unpaid. A token reads "tok_<type>_<last4>_<MM><YYYY>_<8 hex digits>", so whoever stores it can
 * show the card without its number.
 */
public final class CardTokenizer {

    private CardTokenizer() {
    }

    /**
     * 12 to 19 digits passing the Luhn check.
     */
    public static boolean isValidNumber(String number) {
        if (number == null || !number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /**
     * Month 1 to 12, not before the current month. A two-digit year means 20YY.
     */
    public static boolean isValidExpiry(int month, int year) {
        Calendar now = Calendar.getInstance();
        int expiry = fullYear(year) * 12 + month;
        return month >= 1 && month <= 12 && expiry >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
    }

    public static boolean isValidCvc(String cvc) {
        return cvc != null && cvc.matches("\\d{3,4}");
    }

    /**
     * Throws IllegalArgumentException for details failing the checks above.
     */
    public static String tokenize(String number, int month, int year, String cvc) {
        if (!isValidNumber(number) || !isValidExpiry(month, year) || !isValidCvc(cvc)) {
            throw new IllegalArgumentException("card details refused");
        }
        return String.format("tok_%s_%s_%02d%04d_%08x", getType(number), number.substring(number.length() - 4),
                month, fullYear(year), (number + cvc).hashCode());
    }

    static String getType(String number) {
        if (number.matches("3[47]\\d*")) {
            return "Amex";
        } else if (number.matches("(5[1-5]|2[2-7])\\d*")) {
            return "MasterCard";
        } else if (number.matches("(6011|65)\\d*")) {
            return "Discover";
        }
        return number.startsWith("4") ? "Visa" : "Card";
    }

    private static int fullYear(int year) {
        return year < 100 ? 2000 + year : year;
    }
}
