/*
 * Request body naming a card; the no-argument constructor leaves card null.
 */
package co.weldevia.service.model;

public class RemoveCardRequest {
    public String card;
    public RemoveCardRequest()
    {

    }

    public RemoveCardRequest(String card) {
        this.card = card;
    }
}
