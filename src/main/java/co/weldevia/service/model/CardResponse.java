/*
 * Response wrapper whose data field holds the list of CreditCard entries.
 */
package co.weldevia.service.model;

import co.weldevia.service.model.card.CreditCard;

import java.util.List;

public class CardResponse {

    public List<CreditCard> data;

}
