package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * The records a game is read from: the built-in resources, or a downloaded slot.
 */
public final class SaveRecord {
    /** The id given to open. */
    public int header;
    public int slotId;

    /**
     * -1 opens the built-in resources, which a new record reads as well.
     */
    public final boolean open(int id) {
        header = id;
        return id == -1;
    }

    public final DataInputStream readRecordFor(int id) {
        return o.openResource(id);
    }

    public final byte[] readBytes(int id) {
        return o.readResourceBytes(id);
    }
}
