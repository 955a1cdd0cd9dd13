/*
 * Response holding a list of verified email strings, which getData turns into EmailListItem
 * objects for code that works through IAdapterListItem.
 */
package co.weldevia.service.model;

import java.util.ArrayList;
import java.util.List;

public class EmailResponse {

    public List<String> verified_emails;

    /**
     * Builds a new list on every call; a null verified_emails gives an empty list, and each
     * string, in order, becomes one item.
     */
    public List<EmailListItem> getData()
    {
        List<EmailListItem> items;
        if(verified_emails == null)
        {
            items = new ArrayList<EmailListItem>(0);
        }
        else
        {
            items = new ArrayList<EmailListItem>(verified_emails.size());
            for (String str : verified_emails) {
                items.add(new EmailListItem(str));
            }
        }

        return items;
    }

    /**
     * The email serves as both first text and string id; second text, int id and image all return
     * null.
     */
    public static class EmailListItem implements IAdapterListItem
    {
        public String email;
        public EmailListItem(String value)
        {
            email = value;
        }

        @Override
        public Boolean isIdInt() {
            return false;
        }

        @Override
        public String getFirstText() {
            return email;
        }

        @Override
        public String getSecondText() {
            return null;
        }

        @Override
        public String getStringId() {
            return email;
        }

        @Override
        public Integer getIntId() {
            return null;
        }

        @Override
        public String getImageUrl() {
            return null;
        }
    }
}
