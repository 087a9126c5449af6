package fr.welmevio.solemwf.com;

/** Evénement EventBus d'une notification: type ("updateModule"), message (id du module), option (popup). */
public class MessageEvent {

    public final String type;
    public final String message;
    public final boolean option;

    public MessageEvent(String type, String message, boolean option) {
        this.type = type;
        this.message = message;
        this.option = option;
    }
}
