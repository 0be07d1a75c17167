/*
 * Plain data object that Gson writes and reads as one JSON line per packet, in both directions.
 * The factories fill only the fields each outgoing type needs and stamp the current time. Fields
 * left unset stay null, and Gson's default settings omit them from the JSON. The coordinates are
 * boxed, so a coordinate missing from an incoming packet stays null instead of reading as zero.
 */
package ru.quavaren.clientirc;

public final class IrcMessage {
    public String type;
    public String client;
    public String player;
    public String message;
    public String token;

    public String dimensionId;
    public Double x;
    public Double y;
    public Double z;

    /**
     * Primitive, so an incoming packet without a timestamp reads as 0.
     */
    public long timestamp;

    public static IrcMessage hello(String clientName, String playerName, String token) {
        IrcMessage m = new IrcMessage();
        m.type = "hello";
        m.client = clientName;
        m.player = playerName;
        m.token = token;
        m.timestamp = System.currentTimeMillis();
        return m;
    }

    public static IrcMessage chat(String clientName, String playerName, String text, String token) {
        IrcMessage m = new IrcMessage();
        m.type = "chat";
        m.client = clientName;
        m.player = playerName;
        m.message = text;
        m.token = token;
        m.timestamp = System.currentTimeMillis();
        return m;
    }

    public static IrcMessage markerSet(String clientName, String playerName, String token,
                                       String dimensionId, double x, double y, double z) {
        IrcMessage m = new IrcMessage();
        m.type = "marker_set";
        m.client = clientName;
        m.player = playerName;
        m.token = token;
        m.dimensionId = dimensionId;
        // Autoboxing fills the Double fields from the primitive arguments, so outgoing marker
        // packets always carry all three coordinates.
        m.x = x;
        m.y = y;
        m.z = z;
        m.timestamp = System.currentTimeMillis();
        return m;
    }

    public static IrcMessage markerRemove(String clientName, String playerName, String token) {
        IrcMessage m = new IrcMessage();
        m.type = "marker_remove";
        m.client = clientName;
        m.player = playerName;
        m.token = token;
        m.timestamp = System.currentTimeMillis();
        return m;
    }
}
