package co.weldevia.service.model.card;

import co.weldevia.R;

import com.google.gson.annotations.SerializedName;

/**
 * Credit Card user model.
 */
public class CreditCard {

    /**
     * Id of the credit card
     */
    public String id;

    /**
     * Credit card name.
     */
    public String name;

    /**
     * Type name.
     */
    public String type;

    /**
     * Type Id
     */
    public float type_id;

    /**
     * Expiration date month
     */
    public float exp_month;

    /**
     * Expiration date year.
     */
    public float exp_year;

    /**
     * Last 4 digits of the credit card
     */
    public String last4;

    /**
     * Creditcard country.
     */
    public String country;

    /**
     * Is this the default creditcard.
     */
    @SerializedName("default")
    public boolean defaultCard;

    /**
     * Maps the card type to an icon string resource, ignoring case; a null or unmatched type keeps
     * the generic icon.
     */
    public int getCardIconResId() {
        int resId = R.string.ic_creditCard;
        if (type != null) {
            String lowerType = type.toLowerCase();
            // The first matching substring wins, so order decides overlaps, e.g. "MasterCard"
            // lowercases to "mastercard" and matches "master".
            if (lowerType.contains("amex")) {
                resId = R.string.ic_creditCard_amex;
            } else if (lowerType.contains("discover")) {
                resId = R.string.ic_creditCard_discover;
            } else if (lowerType.contains("master")) {
                resId = R.string.ic_creditCard_masterCard;
            } else if (lowerType.contains("paypal")) {
                resId = R.string.ic_creditCard_paypal;
            } else if (lowerType.contains("stripe")) {
                resId = R.string.ic_creditCard_stripe;
            } else if (lowerType.contains("visa")) {
                resId = R.string.ic_creditCard_visa;
            }
        }

        return resId;
    }

}
