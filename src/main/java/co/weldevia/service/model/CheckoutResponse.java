package co.weldevia.service.model;

import android.text.TextUtils;

import java.util.List;

public class CheckoutResponse {

    public List<String> messages;

    /**
     * The server's messages, one a line, or null when there are none.
     */
    public String getAllMessages() {
        if (messages == null || messages.isEmpty()) {
            return null;
        }
        return TextUtils.join("\n", messages);
    }
}
