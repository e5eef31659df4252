// Stand-in for the Tango SDK's message action (com.tango.sdk.MessagingAction): the link a message
// carries, its text and its MIME type.
package com.tango.sdk;

public class MessagingAction {

    final String url;
    final String text;
    final String mimeType;

    public MessagingAction(String url, String text, String mimeType) {
        this.url = url;
        this.text = text;
        this.mimeType = mimeType;
    }

    @Override
    public String toString() {
        return text + " <" + url + "> (" + mimeType + ")";
    }
}
