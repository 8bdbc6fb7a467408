/*
 * Carries the sender, event and data strings of one messenger-action broadcast; the fields are
 * public and can be filled in after the no-argument constructor.
 */
package org.seldeto.store;

public class MessengerParams
{
    public String sender;
    public String event;
    public String data;

    public MessengerParams(String sender, String event, String data)
    {
        this.sender = sender;
        this.event = event;
        this.data = data;
    }

    public MessengerParams()
    {
    }
}
