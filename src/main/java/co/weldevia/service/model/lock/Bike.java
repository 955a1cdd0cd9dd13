package co.weldevia.service.model.lock;

import android.content.Context;

import co.weldevia.R;
import co.weldevia.service.model.IAdapterListItem;

/**
 * The bike a lock is attached to. type and size index the bike_types and bike_sizes arrays.
 */
public class Bike implements IAdapterListItem {
    private Integer id;
    private String name;
    private int type;
    private int size;
    private Integer speed;
    private Boolean light;
    private Boolean basket;
    private String picture_url;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    /**
     * A size past the end of the array falls back to the first entry, as the bike type does.
     */
    public String getBikeSizeText(Context context) {
        String[] sizes = context.getResources().getStringArray(R.array.bike_sizes);
        return size >= sizes.length ? sizes[0] : sizes[size];
    }

    public Integer getSpeed() {
        return speed;
    }

    public Boolean getLight() {
        return light;
    }

    public Boolean getBasket() {
        return basket;
    }

    public String getPictureUrl() {
        return picture_url;
    }

    @Override public Boolean isIdInt() {
        return true;
    }

    @Override public String getFirstText() {
        return name;
    }

    @Override public String getSecondText() {
        return "";
    }

    @Override public String getStringId() {
        return String.valueOf(id);
    }

    @Override public Integer getIntId() {
        return id;
    }

    @Override public String getImageUrl() {
        return picture_url;
    }
}
