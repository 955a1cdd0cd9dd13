/*
 * Serializable list entry giving two texts, an image URL and a string or int id.
 */
package co.weldevia.service.model;

import java.io.Serializable;

public interface IAdapterListItem extends Serializable {

    Boolean isIdInt();

    String getFirstText();

    String getSecondText();

    String getStringId();

    Integer getIntId();

    String getImageUrl();
}
