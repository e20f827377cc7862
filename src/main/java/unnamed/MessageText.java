package unnamed;

/**
 * A line of the error screen.
 */
public final class MessageText {
    private final String text;

    public MessageText(String text) {
        this.text = text;
    }

    public String toString() {
        return text;
    }
}
