/*
 * Request body carrying a single card id in the card field.
 */
package co.weldevia.service.model;

public class DefaultCardRequest {
    public String card;

    public DefaultCardRequest(String cardId)
    {
        this.card = cardId;
    }
}
