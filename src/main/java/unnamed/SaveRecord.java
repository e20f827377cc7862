package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * The records a game is read from: the built-in resources, or a downloaded slot.
 *
 * A slot (record set 2 and up, written by GameEngine.processDownload) holds its value short, its label
 * (UTF) and a pack in GameEngine.openResource's index layout whose entries are whole pack files keyed by
 * their base ids (25001 the scripts, 25051 their data). A record id is found as openResource
 * finds it: the entry with the largest base not above it, which is the record itself when the
 * id equals that base, and otherwise is looked up in that pack's own index.
 */
public final class SaveRecord {
    /** The id given to open. */
    public int openedId;
    public int slotId;
    /** The slot's pack, or null while the built-in resources are read. */
    private byte[] pack;

    /**
     * -1 opens the built-in resources, which a new record reads as well; 2 and up open that
     * downloaded slot. Returns false when the slot can't be read.
     */
    public final boolean open(int id) {
        openedId = id;
        pack = null;
        if (id == -1) {
            return true;
        }
        if (id < 2) {
            return false;
        }
        try {
            ByteArrayInputStream saved;
            if ((saved = GameEngine.openSaveRecord(id)) == null) {
                return false;
            }
            DataInputStream in = new DataInputStream(saved);
            in.readShort();
            in.readUTF();
            byte[] payload = new byte[in.available()];
            in.readFully(payload);
            pack = payload;
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    public final DataInputStream readRecordFor(int id) {
        if (pack == null) {
            return GameEngine.openResource(id);
        }
        byte[] data;
        if ((data = readBytes(id)) == null) {
            return null;
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public final byte[] readBytes(int id) {
        if (pack == null) {
            return GameEngine.readResourceBytes(id);
        }
        byte[] data;
        if ((data = entry(pack, id, false)) != null) {
            return data;
        }
        if ((data = entry(pack, id, true)) == null) {
            return null;
        }
        return entry(data, id, false);
    }

    /**
     * An entry of a pack: an ignored int, an entry count byte, the ids (shorts), then count + 1
     * start offsets (ints, from the pack start). below picks the entry with the largest id below
     * id instead of an equal one. Returns null when there is none or the pack is short.
     */
    private static byte[] entry(byte[] data, int id, boolean below) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            in.readInt();
            int count = in.readByte();
            int found = -1;
            int foundId = 0;
            for (int i = 0; i < count; i++) {
                short entryId = in.readShort();
                if (below ? entryId < id && (found < 0 || entryId > foundId) : entryId == id) {
                    found = i;
                    foundId = entryId;
                }
            }
            if (found < 0) {
                return null;
            }
            in.skip(found << 2);
            int start = in.readInt();
            byte[] bytes = new byte[in.readInt() - start];
            System.arraycopy(data, start, bytes, 0, bytes.length);
            return bytes;
        } catch (Exception e1) {
            return null;
        }
    }
}
