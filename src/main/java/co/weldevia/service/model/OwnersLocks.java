/*
 * Holds owned locks read from the JSON data key and turns them to and from one flat string.
 * toString joins each lock's id, key, serial number and title with :,: and the locks with /,/;
 * fill parses such a string back, clearing the list first.
 */
package co.weldevia.service.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OwnersLocks {

    public static class OwnedLock {


        public int id;
        public String key;
        @SerializedName("serial_number")
        public String serialNumber;
        public String title;

        @Expose
        public static final String FIELD_SEPARATOR = ":,:";

        public OwnedLock(){}

        @Override
        public String toString(){
            // A space follows the title, e.g. 3:,:k:,:SN1:,:Gate plus a space; fill keeps that
            // space in title.
            return  id + FIELD_SEPARATOR +
                    key + FIELD_SEPARATOR +
                    serialNumber + FIELD_SEPARATOR +
                    title + " ";
        }

        public OwnedLock fill(String val)
        {
            try{
                // The separator has no regex-special characters; a part count other than 4 or a
                // non-numeric id ends in IllegalArgumentException.
                String[] parts = val.split(OwnedLock.FIELD_SEPARATOR);
                if(parts.length != 4)
                    throw new IllegalArgumentException();
                id = Integer.parseInt(parts[0]);
                key = parts[1];
                serialNumber = parts[2];
                title = parts[3];
            }
            catch(Exception e){
                throw new IllegalArgumentException();
            }
            return this;
        }
    }

    @SerializedName("data")
    public List<OwnedLock> ownedLocks;

    @Expose
    public static final String LOCK_SEPARATOR = "/,/";


    public OwnersLocks()
    {
        ownedLocks = new ArrayList<OwnedLock>();
    }

    @Override
    public String toString(){
        // With no locks the result is null, not an empty string.
        String retval = null;
        if(!ownedLocks.isEmpty())
        {
            retval = ownedLocks.get(0).toString();
            for(int i = 1; i < ownedLocks.size(); i++)
                retval += LOCK_SEPARATOR + ownedLocks.get(i).toString();
        }
        return retval;
    }

    public OwnersLocks fill(String val)
    {
        ownedLocks.clear();
        // A null input leaves the list empty; a malformed part throws after earlier locks were
        // already added.
        if(val != null) {
            String[] parts = val.split(LOCK_SEPARATOR);
            for (int i = 0; i < parts.length; i++)
                ownedLocks.add((new OwnedLock()).fill(parts[i]));
        }
        return this;
    }
}
