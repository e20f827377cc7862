/*
 * Runs the game as one static state machine. onTick drains the key queue and moves the current
 * state on by one step each tick, and paint draws whatever that state shows. The lock and keyQueue
 * monitors guard the screen and key data that both paths touch. Scripted menu screens come from a
 * byte blob and sit on a screen stack of up to 12 entries; their items run small action programs.
 * Gameplay runs QuestionScreen pages from pendingScreens and covers page changes with timed wipes.
 * Resources come from pack files, images are rebuilt as in-memory PNGs, and saved data lives in
 * record-store sets split into 4096-byte parts.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * All state is static. The single instance receives startApp, paint, onTick and queueKeyPress from
 * its GameCanvas, and the constructor records it in engineInstance.
 */
public class GameEngine {
    /**
     * Stays -1 until startApp switches to 1. States used: 1 loading, -10 LoadingScreen, -3
     * scripted screens, -5 gameplay, -2 leaving, 12 starting a slot, 14 restoring resume data, 17
     * error and 20 preview. setState ignores every change once 17 is reached.
     */
    public static byte state = -1;
    private static Random random = new Random();
    /**
     * Built by initMenus and used only while state is -10. Leaving -10 drops it, and step 6 of
     * loading drops it once it has been read.
     */
    private static LoadingScreen menu;
    /**
     * Created in startApp. Its isSoundOn answer also decides conditions -2 and -3 in
     * evalCondition.
     */
    private static InputHandler soundPlayer;
    private static int[] crcTable;
    /**
     * Scratch output for buildPng, written through writeInt at pngPos. It is released after each
     * image is built.
     */
    private static byte[] pngBuffer;
    private static int pngPos;
    /**
     * Kept between the parts of a multi-part loadImages call, and cleared once the slice that ends
     * at the last image has been read.
     */
    private static byte[] paletteData;
    /**
     * Driven only through the netState machine in onTick (request, update, state, readData, stop)
     * and released during loading step 0.
     */
    private static AudioPlayer http = new AudioPlayer();

    // Net request state
    private static short netState;
    /**
     * onTick sets 1 while waiting out netTimeout before the request and 2 while it runs. 3 means
     * data arrived, 4 means the request ended without data, and 0 means idle.
     */
    private static int netTimeout;
    private static String pendingUrl;
    private static byte[] downloadData;

    // Dynamic menu/screen stack
    private static Menu[] screens;
    /**
     * Marks the entries of screens that enterScreen built itself; entering gameplay state -5 drops
     * exactly those.
     */
    private static boolean[] screenOwned;
    /**
     * Holds at most 12 screen ids and nothing checks that bound, so script navigation must stay
     * within that depth.
     */
    private static short[] screenStack = new short[12];
    /**
     * Index of the top entry of screenStack; -1 means the stack is empty and currentScreen returns
     * null.
     */
    private static short stackTop = -1;

    // Script/dialog blob parsed from the loaded resource.
    private static byte[] scriptData;
    /**
     * Read cursor shared by readByte and readShortAt. Every lookup resets it, so code that reads a
     * second record in the middle of a list saves and restores it, as updateConditions and
     * enterScreen do.
     */
    private static int scriptPos;
    /**
     * The script blob starts with one 2-byte offset per screen id. A screen record holds six
     * header shorts, an item count byte and item id shorts. This offset points at a table of
     * 2-byte offsets to item records: a label short, a condition byte, an action count byte, then
     * 3-byte actions made of an op byte and an argument short.
     */
    private static int scriptTableOffset;
    /**
     * Size of screens and screenOwned, taken from the first byte of the script header.
     */
    private static byte screenCount;
    /**
     * Condition mask for menu items. Bit 1 follows networkEnabled and bit 2 follows the menu's
     * soundEnabled once loading finishes.
     */
    private static int flagBits;
    /**
     * One Menu shared by every popup id that has no screen of its own, built the first time
     * openPopup needs it.
     */
    private static Menu defaultScreen;

    // String pool
    private static String[] strings;
    private static byte[] stringBlob;
    /**
     * Zero until the string table has been parsed in loading step 2; stringsLoaded tests it before
     * any string is used for the status text.
     */
    private static short stringCount;

    // Image/color tables
    private static FrameSprite[] frames;
    private static FrameSprite[] framesById;
    /**
     * 24-bit RGB values read by readSpriteData; loading step 6 copies them into colorsSaved.
     */
    private static int[] colors;
    private static byte colorCount;
    private static short spriteCount;
    private static Sprite[] sprites;

    // Resource cache
    private static byte[] emptyBytes = new byte[1];
    /**
     * True only during loading. While it is set, openResource keeps one whole pack file in
     * cachedBytes for later sub-entry reads.
     */
    private static boolean cacheEnabled;
    /**
     * Pack id whose bytes are in cachedBytes; set to -1 when loading completes.
     */
    private static int cachedId;
    private static byte[] cachedBytes;

    // Pointer state
    private static int pointerX = -1;
    /**
     * pointerX and pointerY are soft-key label ids, not coordinates. paint draws pointerX on the
     * right and pointerY on the left, and -1 hides a label.
     */
    private static int pointerY = -1;

    // Render/rules state
    private static boolean needsInit = true;
    /**
     * Set by sleepBriefly so that the next paint also draws the status overlay. It is cleared when
     * states 12 and 14 are left, at the end of saveResumeData and after drawProgress.
     */
    private static boolean yieldRequested;

    // Clip stack
    private static short[] clipStack = new short[80];
    /**
     * clipStack keeps 4 shorts per level, so 20 levels fit in its 80 entries. clipTop indexes the
     * top level and is -1 when the stack is empty.
     */
    private static int clipTop = -1;

    // Threading/runtime flags
    private static Object lock;
    /**
     * When set, gameplay subtracts each tick's elapsed time from demoTime and shows message 11
     * once it reaches zero.
     */
    private static boolean timedDemo;
    /**
     * Remaining demo time in milliseconds; it is written to set 0 and read back with it.
     */
    private static int demoTime;
    public static boolean demoMode;
    private static short[] packIds;
    private static int[] iconIds;
    private static short[] soundIds;
    /**
     * Number of status overlays still to draw. tryAcquire raises it to at most 3, and
     * tryDrawPending uses one up on each paint.
     */
    private static int pendingPaints;
    private static String statusText;
    private static int hintWidth;
    private static int tickCount;
    /**
     * Milliseconds since the current hint appeared; a kind-4 screen picks a new hint once it
     * reaches 2000.
     */
    private static int hintCounter;
    private static byte hintMode;
    private static String randomText;
    /**
     * Index of the hint shown last. It starts at -1 so that any first pick is accepted.
     */
    private static int lastRandom;
    /**
     * Stage counter within the current state. setState zeroes it and onTick raises it after every
     * tick, so handlers such as loading and restoring run one stage per tick.
     */
    private static int step;
    /**
     * Time of the last state change. Loading step 0 sets it again, so the 3000 ms minimum for the
     * loading screen counts from that step.
     */
    private static long stateEnterTime;
    /**
     * Logo drawn in state 1. setSubstate drops it whenever the substate changes.
     */
    private static FrameSprite background;
    private static int[] colorsSaved;
    public static FrameSprite backImage;
    private static FrameSprite cursorFrame;
    public static Font2 font;
    private static Font2 fontAlt;
    public static Font2 fontBold;
    private static Menu menuPreview;
    public static Menu sharedMenu;
    private static boolean loadComplete;
    /**
     * Set by the first paint in state 1; the loading steps in onTick wait for it so that the
     * loading screen is visible first.
     */
    private static boolean introDone;
    private static boolean menuMusicStarted;
    /**
     * Shared SaveRecord used for slot ids 1 and below, and during loading as the source of fonts,
     * script, sprites and logo.
     */
    private static SaveRecord saveRecord;
    /**
     * Record the running game reads its screens from; null when no game is loaded.
     */
    private static SaveRecord saveSlot;
    /**
     * Id of the slot being played. Ids of 1000 and up never raise highestFinishedSlot, and command
     * 1 sends them to screen 23.
     */
    private static int currentSlot;
    private static int runTime;
    private static byte substate;
    public static boolean networkEnabled;
    private static short listCount;
    private static String[] listNames;
    private static int randomIndex;
    private static boolean overlayShown;
    private static boolean paintDone;
    /**
     * Slot id chosen by startSlot. State 12 step 2 consumes it and resets it to -1.
     */
    private static int pendingSlotId;
    /**
     * onTick does nothing until this is true. paint sets it, and resumeFromPause clears it so that
     * the screen is redrawn first.
     */
    private static boolean displayReady;
    public static String headerText;
    public static String bodyText;
    public static PngImage offscreenImage;
    public static Graphics offscreenGraphics;
    public static boolean offscreenDirty;
    /**
     * Number of filled entries in the four parallel slot arrays; six entries fit.
     */
    private static int slotCount;
    private static String[] slotLabels;
    private static short[] slotValues;
    private static byte[] slotIds;
    private static boolean[] slotFlags;
    private static short keyCount;
    /**
     * Flat id and value pairs: pair i sits at 2i and 2i + 1, and keyCount counts the pairs.
     */
    private static short[] saveKeys = new short[0];
    private static int serverCount;
    private static short[] listCodes;
    private static String[] listLabels;
    private static short highestFinishedSlot;
    /**
     * Shared scratch area for computeBounds results as x, y, width and height. Every computeBounds
     * call overwrites it, so values must be used before the next call.
     */
    private static short[] screenBounds;
    /**
     * True while saveResumeData runs; the gameplay status text then shows string 52.
     */
    private static boolean busy;
    private static int stateElapsed;
    /**
     * Milliseconds left before handleIdleOrPause runs. Every key handled outside state 1 sets it
     * back to 180000.
     */
    private static int idleTime;
    public static boolean currentScreenFlag;
    private static ByteArrayInputStream savedStream;
    private static int savedSlotIndex;
    private static DataInputStream saveDataIn;
    public static boolean dirtyFlag;
    private static boolean exitRequested;
    private static MessageText errorMessage;
    private static MessageText memoryMessage;
    static boolean pauseScreenRequested;
    private static long lastSleepTime;
    /**
     * Ninety optional text slots saved with the resume data; null entries are written as absent.
     */
    private static String[] textSlots;
    private static int[] saveKeyTable;
    private static short[] saveValueTable;
    private static int saveCount;
    private static int keyCapacity;
    private static short[] slotOrderTable;
    private static Vector stringKeys;
    private static Vector stringValues;
    /**
     * 0 lets gameplay ticks and keys reach the pages; 1 stops them while the pause screen is up.
     */
    private static byte pauseMode;
    /**
     * Wipe effect for the next page change: 0 none, 1 to 10 a fixed effect, 11 a random one.
     * Starting the wipe clears it.
     */
    public static int nextWipe;
    private static int timeLimitMs;
    private static int elapsedMs;
    /**
     * 0 means no transition, 4 means the screen is being covered and 3 means it is being revealed.
     */
    private static byte phase;
    private static int wipeEffect;
    /**
     * Set for the wipe that opens a new game; the reveal phase then skips markDone on the current
     * page.
     */
    private static boolean openingWipe;
    /**
     * True when no resume data is held; evalCondition -4 and hasSavedGame report its opposite.
     */
    public static boolean noSavedGame;
    private static boolean timedDemoFlag;
    private static Engine2 engineStack;
    /**
     * savedScreenIds, savedResumeFlags and savedFlagValues form a stack of up to 12 engine frames,
     * and frameCountSaved is its size.
     */
    private static short[] savedScreenIds;
    private static boolean[] savedResumeFlags;
    private static short[] savedFlagValues;
    private static byte frameCountSaved;
    /**
     * Stack of QuestionScreen pages; the last element is the current page.
     */
    private static Vector pendingScreens;
    public static int screenW;
    public static int screenH;
    private static long tickStamp;
    private static int keyQueueSize;
    /**
     * Keys queued by queueKeyPress and drained by onTick, both under the keyQueue monitor. Twenty
     * fit.
     */
    private static int[] keyQueue;
    private static boolean pauseRequested;
    private static GameCanvas canvasHandle;
    private static GameEngine engineInstance;
    /**
     * Sound stored by queueSound when it is called with deferred true; -1 means none.
     */
    public static short pendingSound;
    public static short heldSound;

    static {
        short[] sineTable = {1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829,
                809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275,
                241, 207, 173, 139, 104, 69, 34, 0};
        lock = new Object();
        demoMode = false;
        // Pack file names, kept ascending for the backward search in openResource.
        packIds = new short[]{1, 2, 3, 33, 34, 35, 5000, 8000, 8004, 25001, 25051};
        // Twenty-nine entries, matching the 0 to 28 range that mapIcon accepts.
        iconIds = new int[]{-5001, -5005, -5003, -5002, -5002, -5002, -5002, -5006, -5005, -5006, -5004, -5002,
                -5002, -5004, -5005, -5002, -5003, -5006, -5001, -5006, -5002, -5006, -5005, -5004, -5001, -5004,
                -5005, -5004, -5002};
        // Fifteen entries, matching the 0 to 14 range that mapSound accepts.
        soundIds = new short[]{8003, 8002, 8003, 8002, 8003, 8003, 8002, 8002, 8001, 8003, 8002, 8003, 8003, 8003,
                8002};
        int[] keyCodes = {13, 7, 12, 11, 8, 12, 4, 11, 3, 7, 4, 3, 8, 2, 12, 3};
        randomText = "";
        lastRandom = -1;
        sharedMenu = new Menu();
        new Menu();
        new Menu();
        new Menu();
        int[] colorTable = {16163037, 7843310, 10641606, 7507410, 10177448, 6516669, 11495099, 7766474, 15914640,
                7192800, 12159107, 6260870};
        saveRecord = new SaveRecord();
        currentSlot = -1;
        randomIndex = -1;
        slotLabels = new String[6];
        slotValues = new short[6];
        slotIds = new byte[6];
        slotFlags = new boolean[6];
        highestFinishedSlot = -1;
        screenBounds = new short[4];
        // 180000 ms, three minutes of no input before handleIdleOrPause runs.
        idleTime = 180000;
        textSlots = new String[90];
        stringKeys = new Vector<>();
        stringValues = new Vector<>();
        wipeEffect = -10;
        engineStack = new Engine2();
        savedScreenIds = new short[12];
        savedResumeFlags = new boolean[12];
        savedFlagValues = new short[12];
        pendingScreens = new Vector<>();
        keyQueueSize = 0;
        keyQueue = new int[20];
        pendingSound = -1;
        heldSound = -1;
    }

    /**
     * Reads a whole set in one part with an inline palette, no tint, one-byte sizes and every
     * image transparent; returns null on any read error.
     */
    public static final PngImage[] loadImages(InputStream stream) {
        return loadImages(stream, false, (byte) 0, -1, null, 0, 1, false, (byte) 0, false);
    }

    /**
     * Reads an image set. Part 0 reads the palette and the image count; then each call reads its
     * slice of images as width, height, an optional transparency byte and width*height palette
     * indices. With parts above 1, later calls must pass back the array part 0 returned and a
     * stream positioned where the previous part stopped, because the palette stays in paletteData
     * between calls.
     */
    public static final PngImage[] loadImages(InputStream stream, boolean packedPalette, byte tintMode, int tintValue,
            PngImage[] images, int part, int parts, boolean readTransparency, byte reserved, boolean wideSizes) {
        try {
            DataInputStream in = new DataInputStream(stream);
            short imageCount;
            // Only part 0 reads a palette and allocates the array; later parts take the count from
            // the array they are given.
            if (part == 0) {
                initCrcTable();
                // Inline palette: a count short followed by that many r, g, b byte triples.
                if (!packedPalette) {
                    short colorsInPalette;
                    paletteData = new byte[(colorsInPalette = in.readShort()) * 3];
                    for (int i = 0; i < colorsInPalette; i++) {
                        paletteData[i * 3] = in.readByte();
                        paletteData[i * 3 + 1] = in.readByte();
                        paletteData[i * 3 + 2] = in.readByte();
                    }
                    if (tintMode == 2) {
                        tintPalette((short) tintValue, paletteData, colorsInPalette);
                    }
                } else {
                    // Type 1 reads the palette from another resource and type 2 reads it inline,
                    // both in readPalette's layout. Any other type leaves paletteData as an
                    // earlier call left it.
                    switch (in.readByte()) {
                        case 1:
                            {
                                short resourceId = in.readShort();
                                paletteData = readPalette(openResource(resourceId), tintMode, tintValue);
                                break;
                            }
                        case 2:
                            paletteData = readPalette(in, tintMode, tintValue);
                            break;
                        default:
                            break;
                    }
                }
                images = new PngImage[imageCount = in.readShort()];
            } else {
                imageCount = (short) images.length;
            }
            // Slice bounds. With 10 images in 3 parts, part 0 covers 0 to 3 and part 1 covers 3 to
            // 6; the last part always runs to the end, 6 to 10, so rounding drops no image.
            int first = part * imageCount / parts;
            int last;
            if (part == parts - 1) {
                last = imageCount;
            } else {
                last = (part + 1) * imageCount / parts;
            }
            for (int index = first; index < last; index++) {
                int width;
                if (wideSizes) {
                    width = in.readShort();
                } else {
                    width = in.readByte();
                }
                // A zero width leaves that array entry null and is followed by no further bytes.
                if (width != 0) {
                    int height;
                    if (wideSizes) {
                        height = in.readShort();
                    } else {
                        height = in.readByte();
                    }
                    boolean transparent = true;
                    if (readTransparency) {
                        transparent = in.readByte() == 1;
                    }
                    // Sizes come back as signed values; adding 256 maps a one-byte -1 to 255, so
                    // one-byte sizes reach 255.
                    if (width < 0) {
                        width += 256;
                    }
                    if (height < 0) {
                        height += 256;
                    }
                    byte[] pixels = new byte[width * height];
                    int read;
                    // read may return fewer bytes than asked, so the loop keeps reading until the
                    // pixel block is full or the stream ends. A short stream leaves the rest of
                    // the block zero.
                    for (int offset = 0; (read = in.read(pixels, offset, width * height - offset)) != -1
                            && width * height - offset > 0; offset += read) {}
                    int paletteSize = paletteData.length / 3;
                    images[index] = buildPng(pixels, width, height, paletteData, paletteSize, transparent);
                }
            }
            // The palette is released only by the slice that reaches the last image, so every
            // earlier part still finds it.
            if (last == imageCount) {
                paletteData = null;
            }
            return images;
        } catch (Exception e1) {
            return null;
        }
    }

    /**
     * Reads a packed palette: a variant count byte, an unsigned colour count, one ignored byte and
     * the base r, g, b triples. Each later variant lists entries of 4 bytes (index, r, g, b) that
     * patch the base. Only the variant numbered tintValue is applied, and only when tintMode is 1;
     * tintMode 2 instead scales the result by an RGB565 colour.
     */
    private static byte[] readPalette(DataInputStream in, byte tintMode, int tintValue) throws IOException {
        byte paletteCount = in.readByte();
        int colorsInPalette;
        if ((colorsInPalette = in.readByte()) < 0) {
            colorsInPalette += 256;
        }
        in.readByte();
        byte[] palette = new byte[colorsInPalette * 3];
        in.readFully(palette);
        for (int variant = 1; variant < paletteCount; variant++) {
            int entries;
            if ((entries = in.readByte()) < 0) {
                entries += 256;
            }
            // Example: with tintMode 1 and tintValue 2, variant 1 is skipped and each entry of
            // variant 2 overwrites the triple at its index.
            if (tintMode == 1 && tintValue == variant) {
                for (int entry = 0; entry < entries; entry++) {
                    int colorIndex;
                    if ((colorIndex = in.readByte()) < 0) {
                        colorIndex += 256;
                    }
                    int offset = colorIndex * 3;
                    palette[offset] = in.readByte();
                    palette[offset + 1] = in.readByte();
                    palette[offset + 2] = in.readByte();
                }
            } else {
                // Skips entries * 4 bytes. skipBytes may skip less than asked, so the loop repeats
                // until nothing is left.
                for (int remaining = entries << 2; remaining > 0; remaining -= in.skipBytes(remaining)) {}
            }
        }
        if (tintMode == 2) {
            tintPalette((short) tintValue, palette, colorsInPalette);
        }
        return palette;
    }

    /**
     * Multiplies every channel by the matching channel of the RGB565 colour after rgb565To888. The
     * body advances i twice itself, so each pass handles one r, g, b triple.
     */
    private static final void tintPalette(short color, byte[] palette, int count) {
        int rgb = rgb565To888(color);
        for (int i = 0; i < count * 3; i++) {
            palette[i] = scaleByte(rgb >> 16 & 0xff, palette[i]);
            i++;
            palette[i] = scaleByte(rgb >> 8 & 0xff, palette[i]);
            i++;
            palette[i] = scaleByte(rgb & 0xff, palette[i]);
        }
    }

    /**
     * Scales an unsigned byte by factor / 256 and returns it as a signed byte. Example: value -1,
     * which is 255, with factor 255 gives 254, returned as -2; factor 0 gives 0.
     */
    private static final byte scaleByte(int factor, byte value) {
        int unsigned = value;
        if (value < 0) {
            unsigned += 256;
        }
        int scaled;
        if ((scaled = unsigned * factor / 256) > 127) {
            scaled -= 256;
        }
        return (byte) scaled;
    }

    // Builds an indexed PNG in memory (IHDR, PLTE, optional tRNS, stored zlib IDAT, IEND).
    private static PngImage buildPng(byte[] pixels, int width, int height, byte[] palette, int paletteSize,
            boolean transparent) {
        try {
            initCrcTable();
            int paletteBytes;
            // Buffer size: palette bytes, plus one filter byte and width index bytes per row, plus
            // 93 fixed bytes for everything else with the transparency chunk included. Example: 16
            // colours at 10 by 10 gives 48 + 110 + 93 = 251 bytes.
            pngBuffer = new byte[(paletteBytes = paletteSize * 3) + (width + 1) * height + 80 + 13];
            pngPos = 0;
            // Two fixed ints open the file, followed by the header chunk: its length 13, its type,
            // then width and height.
            writeInt(-1991225785L);
            writeInt(218765834L);
            writeInt(13L);
            writeInt(1229472850L);
            writeInt(width);
            writeInt(height);
            // The remaining header fields go in as one int. Moving pngPos to 29 leaves the last
            // header byte zero from allocation, and the CRC covers the 17 bytes from offset 12,
            // the chunk type plus its 13 data bytes.
            writeInt(134414336L);
            pngPos = 29;
            writeInt(crc32(pngBuffer, 12, 17));
            // Palette chunk: its length first, then type and triples; the CRC runs from
            // paletteStart over type and data.
            writeInt(paletteBytes);
            int paletteStart = pngPos;
            writeInt(1347179589L);
            System.arraycopy(palette, 0, pngBuffer, pngPos, paletteBytes);
            pngPos += paletteBytes;
            writeInt(crc32(pngBuffer, paletteStart, pngPos - paletteStart));
            // A one-byte transparency chunk; its single value stays zero from allocation, which
            // makes palette index 0 fully transparent.
            if (transparent) {
                writeInt(1L);
                int transparencyStart = pngPos;
                writeInt(1951551059L);
                pngPos++;
                long crc = crc32(pngBuffer, transparencyStart, pngPos - transparencyStart);
                writeInt(crc);
            }
            int dataLength;
            // Data chunk length: the stored bytes plus 11, namely 2 zlib header bytes, 5 block
            // header bytes and 4 checksum bytes.
            writeInt((dataLength = (width + 1) * height) + 11);
            int dataChunkStart = pngPos;
            writeInt(1229209940L);
            // A zlib header, then one stored deflate block. LEN goes low byte first, and NLEN is
            // written as the complement of each LEN byte. Only two LEN bytes are written, so
            // (width + 1) * height must stay below 65536.
            pngBuffer[pngPos++] = 120;
            pngBuffer[pngPos++] = -38;
            pngBuffer[pngPos++] = 1;
            pngBuffer[pngPos++] = (byte) dataLength;
            pngBuffer[pngPos++] = (byte) (dataLength >>> 8);
            pngBuffer[pngPos] = (byte) ~pngBuffer[pngPos - 2];
            pngPos++;
            pngBuffer[pngPos] = (byte) ~pngBuffer[pngPos - 2];
            int dataStart = ++pngPos;
            // Each row starts with a filter byte left at zero, followed by a copy of that row's
            // indices.
            for (int row = 0; row < height; row++) {
                pngPos++;
                System.arraycopy(pixels, row * width, pngBuffer, pngPos, width);
                pngPos += width;
            }
            // Adler-32 of the uncompressed data
            int adlerA = 1;
            int adlerB = 0;
            // Reducing both sums modulo 65521 after every byte keeps them far from int overflow.
            // The result is packed with sum B in the high half and sum A in the low half.
            for (int i = 0; i < dataLength; i++) {
                int sumA;
                int sumB = (sumA = adlerA + (pngBuffer[dataStart + i] & 0xff)) + adlerB;
                adlerA = sumA % 65521;
                adlerB = sumB % 65521;
            }
            writeInt(adlerB << 16 | adlerA);
            // The data chunk CRC spans from the chunk type through the checksum; the fixed end
            // chunk follows it.
            writeInt(crc32(pngBuffer, dataChunkStart, pngPos - dataChunkStart));
            writeInt(0L);
            writeInt(1229278788L);
            writeInt(-1371381630L);
            // Image2.create receives only the first pngPos bytes. The finally block drops
            // pngBuffer whether it succeeds or not.
            return Image2.create(pngBuffer, 0, pngPos);
        } catch (Exception e1) {
            return null;
        } finally {
            pngBuffer = null;
        }
    }

    /**
     * Example: byteAt(0x123456, 8) returns 0x34.
     */
    public static final int byteAt(int value, int shift) {
        return value >> shift & 0xff;
    }

    /**
     * Expands RGB565 to 24-bit RGB and copies each channel's top bits into its empty low bits, so
     * full intensity maps to 255. Example: 0xF800 gives red 0xF8 | 0x07 = 0xFF, so the result is
     * 0xFF0000.
     */
    public static final int rgb565To888(short color) {
        int red = color >> 8 & 0xf8;
        int result = (red | red >> 5) << 16;
        int green = color >> 3 & 0xfc;
        int withGreen = result | (green | green >> 6) << 8;
        int blue = color << 3 & 0xf8;
        return withGreen | (blue | blue >> 5);
    }

    /**
     * Writes the low 32 bits big-endian at pngPos. The long parameter lets CRC values up to 2^32 -
     * 1 through unchanged.
     */
    private static final void writeInt(long value) {
        pngBuffer[pngPos++] = (byte) (value >>> 24 & 0xffL);
        pngBuffer[pngPos++] = (byte) (value >>> 16 & 0xffL);
        pngBuffer[pngPos++] = (byte) (value >>> 8 & 0xffL);
        pngBuffer[pngPos++] = (byte) (value & 0xffL);
    }

    /**
     * Table-driven CRC-32: it starts from all ones, runs each byte through crcTable and inverts at
     * the end; the long return keeps the value unsigned. initCrcTable must have run first.
     */
    private static final long crc32(byte[] data, int offset, int length) {
        int crc = -1;
        while (--length >= 0) {
            crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
        }
        return ~crc & 0xffffffffL;
    }

    /**
     * Builds the 256-entry table for the reflected CRC-32 polynomial only once; later calls return
     * at once.
     */
    private static final void initCrcTable() {
        if (crcTable != null) {
            return;
        }
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int value = i;
            int bits = 8;
            while (--bits >= 0) {
                if ((value & 1) != 0) {
                    value = 0xedb88320 ^ value >>> 1;
                    continue;
                }
                value >>>= 1;
            }
            crcTable[i] = value;
        }
    }

    /**
     * Pushes screen id as a full screen of kind 1, forces the offscreen image to be redrawn and
     * switches to state -3.
     */
    private static void showScreen(int id) {
        enterScreen((short) id, true);
        currentScreen().setKind((byte) 1);
        paintDone = false;
        setState((byte) -3);
    }

    /**
     * Shows message screen id as a kind-3 popup over the current screen and switches to state -3.
     */
    private static void showMessageKey(short id) {
        openPopup(id, (byte) 3);
        setState((byte) -3);
    }

    private static void resetNet() {
        pendingUrl = null;
        netState = 0;
        http.stop();
    }

    /**
     * Keys 64, 4096 and 16 run the selected item. Keys 32 and 524288 run the screen's back action
     * when it is not negative. Any other key goes to the menu. Returns true for the first two
     * groups and the menu's answer otherwise.
     */
    private static boolean handleAction(int key) {
        Menu screen = currentScreen();
        if (key != 64 && key != 4096 && key != 16) {
            if (key != 32 && key != 524288) {
                return screen.handleKey(key);
            }
            if (screen.backAction >= 0) {
                runAction(screen.backAction);
            }
            return true;
        }
        runAction((short) screen.getSelected());
        return true;
    }

    /**
     * Reads the script header (screen count, an ignored byte, the item table offset and the blob
     * size), then the blob itself. On error it returns silently with whatever it read so far.
     */
    private static void readScriptData(DataInputStream in) {
        try {
            screenCount = in.readByte();
            in.readByte();
            screens = new Menu[screenCount];
            screenOwned = new boolean[screenCount];
            scriptTableOffset = in.readShort();
            short size;
            scriptData = new byte[size = in.readShort()];
            int read;
            for (int offset = 0; offset < size && (read = in.read(scriptData, offset, size - offset)) >= 0;
                    offset += read) {}
            return;
        } catch (Exception e1) {
            return;
        }
    }

    private static void setFlag(short mask, boolean on) {
        if (on) {
            flagBits |= mask;
            return;
        }
        flagBits &= ~mask;
    }

    /**
     * Returns the screen only while its id is on the stack; a screen that is built but not shown
     * gives null.
     */
    private static Menu findScreen(int id) {
        for (int i = 0; i <= stackTop; i++) {
            if (screenStack[i] == id) {
                return screens[screenStack[i]];
            }
        }
        return null;
    }

    private static Menu currentScreen() {
        if (stackTop == -1) {
            return null;
        }
        return screens[screenStack[stackTop]];
    }

    /**
     * Re-applies the soft keys and fills in the content that changes at runtime, then marks the
     * offscreen image stale and rebuilds the screen. initial is true when the screen was just
     * pushed and false when it is shown again, so list screens can keep their selection.
     */
    private static void refreshScreen(boolean initial) {
        Menu screen = currentScreen();
        setPointer(screen.softLeft, screen.softRight);
        switch (screenStack[stackTop]) {
            case 10:
                {
                    // Screen 10 shows headerText and bodyText, with null treated as empty.
                    if (bodyText == null) {
                        bodyText = "";
                    }
                    if (headerText == null) {
                        headerText = "";
                    }
                    screen.setTitle(headerText);
                    screen.setItem(0, bodyText);
                    break;
                }
            case 15:
                {
                    // Replaces the first '$ver' in item 0 with the value SDKMIDlet.a returns for
                    // "MIDlet-Version". With value V, "Build $ver" becomes "Build V".
                    String text = screen.getItem(0);
                    String version = SDKMIDlet.a("MIDlet-Version");
                    String token = "$ver";
                    int index;
                    screen.setText((index = text.indexOf(token)) != -1
                            ? new StringBuffer().append(text.substring(0, index)).append(version)
                            .append(text.substring(index + token.length())).toString() : text);
                    break;
                }
            case 18:
                if (demoMode) {
                    screen.setText(new StringBuffer().append(getString(32)).append("\n\n").append(getString(31))
                            .toString());
                }
                break;
            case 22:
                step = 0;
                break;
            case 23:
                step = 0;
                if (demoMode) {
                    screen.replaceItem(screen.resolve(31),
                            new StringBuffer().append("} ").append(getString(34)).toString());
                }
                break;
            case 25:
                {
                    // Screen 25 lists the slots after a "new" entry; on a refresh the old
                    // selection index is set again once the list is rebuilt.
                    int selected = screen.getSelected();
                    fillSlotList(screen, 0, (short) 40, true);
                    if (!initial) {
                        screen.setSelection(selected);
                    }
                    break;
                }
            case 29:
                {
                    // Screen 29 keeps its selection but scrolls up until the selection points at
                    // an existing item, for example after a slot was deleted.
                    short selected = screen.selectedIndex;
                    fillSlotList(screen, 1, (short) 53, false);
                    screen.selectedIndex = selected;
                    while (screen.selectedIndex >= screen.itemCount) {
                        screen.scrollUp();
                    }
                    screen.layout();
                    break;
                }
            case 34:
                menuMusicStarted = false;
                break;
            default:
                break;
        }
        // Kind-4 screens show a rotating hint, and a fresh one is picked each time such a screen
        // is refreshed.
        switch (screen.getKind()) {
            case 4:
                randomizeHint((byte) 1);
                break;
            default:
                break;
        }
        paintDone = false;
        screen.rebuild();
    }

    /**
     * Maps an item's condition byte to enabled or disabled: -4 a saved game exists, -3 sound off,
     * -2 sound on, -1 always. Any other value is a mask that passes when it shares a bit with
     * flagBits. Example: with flagBits 1, condition 3 passes and condition 2 fails.
     */
    private static boolean evalCondition(int condition) {
        switch (condition) {
            case -4:
                return hasSavedGame();
            case -3:
                if (!soundPlayer.isSoundOn()) {
                    return true;
                }
                return false;
            case -2:
                if (soundPlayer.isSoundOn()) {
                    return true;
                }
                return false;
            case -1:
                break;
            default:
                if ((flagBits & condition) == 0) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Re-evaluates the condition of every item on screen id. The item list starts 12 bytes into
     * the screen record, after the six header shorts. pushDepth is raised for the duration of the
     * updates.
     */
    private static void updateConditions(int id, Menu screen) {
        screen.pushDepth++;
        scriptPos = readShortAt(id << 1) + 12;
        byte count = readByte();
        for (int i = 0; i < count; i++) {
            short item = readShortAt(scriptPos);
            int saved = scriptPos;
            // Follows the item table to the item record. The label short is read and discarded so
            // that readByte lands on the condition byte.
            readShortAt(scriptPos = readShortAt(scriptTableOffset + (item << 1)));
            screen.setItemEnabled(item, evalCondition(readByte()));
            scriptPos = saved;
        }
        screen.pushDepth--;
    }

    /**
     * Pushes screen id, or pops back to it if it is already on the stack. A screen built here
     * takes its header, item labels and conditions from the script and is marked owned. A popup on
     * top of the stack is replaced rather than covered.
     */
    private static void enterScreen(short id, boolean activate) {
        if (isOnStack(id)) {
            returnToScreen(id);
            return;
        }
        Menu screen;
        if ((screen = screens[id]) == null) {
            screens[id] = screen = createScreen(id, (short) 1);
            screenOwned[id] = true;
            screens[id] = screen;
            loadScreenHeader(screen, id);
            byte count = readByte();
            for (int i = 0; i < count; i++) {
                short item = readShortAt(scriptPos);
                int saved = scriptPos;
                short label = readShortAt(scriptPos = readShortAt(scriptTableOffset + (item << 1)));
                byte condition = readByte();
                screen.setItem(item, getString(label));
                screen.setItemEnabled(item, evalCondition(condition));
                byte actions = readByte();
                scriptPos += actions * 3;
                scriptPos = saved;
            }
        }
        // Any screen whose kind is not 1 is popped before the new one goes on, so a popup never
        // stays under another screen.
        if (stackTop > -1 && screens[screenStack[stackTop]].getKind() != 1) {
            stackTop--;
        }
        stackTop++;
        screenStack[stackTop] = id;
        updateConditions(id, screen);
        if (activate) {
            screen.activate();
        }
        refreshScreen(true);
    }

    /**
     * Returns the link-th item id in screen id's list, past the count byte. onTick uses link 1
     * after a network reply and link 0 after a failed request.
     */
    private static short screenLink(int id, int link) {
        scriptPos = readShortAt(id << 1) + 12;
        readByte();
        return readShortAt(scriptPos += link << 1);
    }

    private static boolean isOnStack(int id) {
        for (int i = 0; i <= stackTop; i++) {
            if (screenStack[i] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pops until id is on top. Example: stack 23, 25, 30 with id 25 leaves 23, 25. If id is not
     * found, the stack is emptied and id is entered fresh as the only screen.
     */
    private static void returnToScreen(int id) {
        boolean found = true;
        while (screenStack[stackTop] != id) {
            if (--stackTop == -1) {
                found = false;
                break;
            }
        }
        if (!found) {
            stackTop = -1;
            enterScreen((short) id, true);
            return;
        }
        updateConditions(id, currentScreen());
        refreshScreen(false);
    }

    /**
     * Shows screen id as a popup of the given kind without activating it. Ids with no screen of
     * their own share defaultScreen, whose header is reloaded from the script every time, so only
     * one such popup can be on screen at once.
     */
    private static void openPopup(short id, byte kind) {
        if (kind == 2) {
            pulseWatchdog();
        }
        if (screens[id] == null) {
            if (defaultScreen == null) {
                defaultScreen = createScreen(id, (short) 2);
            }
            screens[id] = defaultScreen;
        }
        Menu screen;
        loadScreenHeader(screen = screens[id], id);
        screen.setKind(kind);
        enterScreen(id, false);
    }

    /**
     * Runs item action. A few ids get built-in handling first; unless that handling claims the
     * item, the item's script actions then run in order. Negative ids are resolved through the
     * current screen, and one that stays negative runs no script.
     */
    private static void runAction(short action) {
        if (action < 0) {
            action = currentScreen().resolveAction(action);
        }
        boolean handled;
        switch (action) {
            // Built-in handling exists for ids 29, 31, 32, 40, 51, 59, 60 and 62. Only 31 in demo
            // mode, and 51 or 59 with all 6 slots used, skip the script.
            case 29:
                setState((byte) 14);
                handled = false;
                break;
            case 31:
                if (demoMode) {
                    openPopup((short) 20, (byte) 2);
                    setState((byte) -3);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case 32:
                setState((byte) -10);
                handled = false;
                break;
            case 40:
                if (hasSavedGame()) {
                    enterScreen((short) 33, true);
                    handled = false;
                    break;
                }
                startSelectedSlot();
                handled = false;
                break;
            case 51:
            case 59:
                if (slotCount >= 6) {
                    showMessageKey((short) 3);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case 60:
                {
                    if (stackTop > 0) {
                        Menu top;
                        if ((top = screens[screenStack[stackTop]]).getKind() == 2) {
                            top.close();
                        }
                        stackTop--;
                    }
                    // Id 60 closes a popup on top, deletes resume set 1 and starts the slot
                    // selected on screen 25.
                    deleteRecordSet(Integer.toString(1));
                    noSavedGame = true;
                    startSelectedSlot();
                    handled = false;
                    break;
                }
            case 62:
                setPauseMode((byte) 0);
                setState((byte) -5);
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (action < 0) {
                return;
            }
            // Item record: the label short and condition byte are skipped, then come count actions
            // of 3 bytes. cursor remembers where the next action starts, because running an action
            // moves scriptPos.
            readShortAt(scriptPos = readShortAt(scriptTableOffset + (action << 1)));
            readByte();
            byte count = readByte();
            int cursor = scriptPos;
            for (int i = 0; i < count; i++) {
                scriptPos = cursor;
                byte op = readByte();
                short arg = readShortAt(scriptPos);
                cursor = scriptPos;
                switch (op) {
                    case 1:
                        // Op 1 pops one screen and refreshes the one that is revealed.
                        stackTop--;
                        refreshScreen(false);
                        break;
                    case 2:
                        returnToScreen(arg);
                        break;
                    case 3:
                        enterScreen(arg, true);
                        break;
                    case 4:
                        setState((byte) arg);
                        break;
                    case 5:
                        setState((byte) -2);
                        break;
                    case 6:
                    case 7:
                        // Ops 6 and 7 switch sound on or off. The enable conditions are then
                        // re-evaluated, because conditions -2 and -3 depend on the sound state.
                        setSoundOn(op == 6, arg != 0);
                        currentScreen().refreshing = true;
                        updateConditions(screenStack[stackTop], currentScreen());
                        currentScreen().refreshing = false;
                        break;
                    // Op 8 opens popup arg as kind 2, which also pulses the watchdog.
                    case 8:
                        openPopup(arg, (byte) 2);
                        break;
                    // Op 9 empties the screen stack without showing anything new.
                    case 9:
                        stackTop = -1;
                        break;
                    case 10:
                        pulseWatchdog();
                        resetNet();
                        break;
                    // Op 11 opens popup arg as kind 4 and queues an HTTP request chosen by the
                    // short read after the argument: -1 gamepoll, 10 a download of the entry
                    // selected on screen 32, 11 the list. A non-null SDKMIDlet.a("SHS09ServerURL")
                    // result replaces string 91 as the prefix. onTick sends the request after 1500
                    // ms.
                    case 11:
                        {
                            short request = readShortAt(++scriptPos);
                            openPopup(arg, (byte) 4);
                            resetNet();
                            netTimeout = 1500;
                            netState = 1;
                            String params = new StringBuffer().append("ph=").append(SDKMIDlet.a("Phone-Id"))
                                    .append("&ver=").append(SDKMIDlet.a("MIDlet-Version")).append("&car=generic")
                                    .append("&sz=88k").append("&sku=medium&uid=").toString();
                            String server = getString(91);
                            String override;
                            if ((override = SDKMIDlet.a("SHS09ServerURL")) != null) {
                                server = override;
                            }
                            String base = new StringBuffer().append(server).append("action=").toString();
                            String url;
                            switch (request) {
                                case -1:
                                    url = new StringBuffer().append(base).append("gamepoll&").append((String) null)
                                            .append('&').append(params).toString();
                                    break;
                                case 10:
                                    url = new StringBuffer().append(base).append("dl&pack=")
                                            .append(listCodes[findScreen(32).selectedIndex]).append('&')
                                            .append(params).toString();
                                    break;
                                case 11:
                                    url = new StringBuffer().append(base).append("list&").append(params).toString();
                                    break;
                                default:
                                    url = "";
                                    break;
                            }
                            pendingUrl = url;
                            if (url == null) {
                                netState = 0;
                            }
                            break;
                        }
                    case 12:
                        openPopup(arg, (byte) 3);
                        break;
                    case 14:
                        handleScreenEvent(arg, readShortAt(++scriptPos));
                        currentScreen().rebuild();
                        break;
                    // Op 15 runs a built-in command. Its cases use continue, which moves on to the
                    // next action just as break would.
                    case 15:
                        switch (arg) {
                            case 0:
                                exitRequested = true;
                                setState((byte) -5);
                                continue;
                            case 1:
                                // Command 1 shows screen 21 for an ordinary slot below 1000, and
                                // screen 23 in demo mode or for ids of 1000 and up.
                                if (!demoMode && currentSlot < 1000) {
                                    showScreen(21);
                                    continue;
                                }
                                showScreen(23);
                                continue;
                            case 3:
                                showScreen(26);
                                continue;
                            case 5:
                                startSlot(currentSlot, true);
                                continue;
                            case 6:
                                {
                                    enterScreen((short) 25, true);
                                    Menu list;
                                    (list = findScreen(25)).selectedIndex = 0;
                                    list.setWrapping(false);
                                    continue;
                                }
                            // Command 7 shows message 3 when all 6 slots are used, message 7 when
                            // the server list is empty, and otherwise shows screen 32 and fills it
                            // with the list.
                            case 7:
                                pulseWatchdog();
                                if (slotCount >= 6) {
                                    showMessageKey((short) 3);
                                    continue;
                                }
                                if (serverCount == 0) {
                                    showMessageKey((short) 7);
                                    continue;
                                }
                                enterScreen((short) 32, true);
                                handleScreenEvent((short) 32, (short) 2);
                                continue;
                            case 8:
                                if (slotCount >= 6) {
                                    showMessageKey((short) 3);
                                    continue;
                                }
                                showMessageKey((short) 36);
                                continue;
                            case 9:
                                {
                                    Menu slots = findScreen(29);
                                    deleteSlot(slots.selectedIndex - 1);
                                    continue;
                                }
                            default:
                                continue;
                        }
                    case 16:
                        currentScreen().setSelection(arg);
                        currentScreen().layout();
                        currentScreen().setSelection(arg);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static byte readByte() {
        return scriptData[scriptPos++];
    }

    /**
     * Reads a big-endian short at position and leaves scriptPos just past it, so that
     * readShortAt(scriptPos) reads the next field in sequence.
     */
    private static short readShortAt(int position) {
        scriptPos = position;
        return (short) ((scriptData[scriptPos++] & 0xff) << 8 | scriptData[scriptPos++] & 0xff);
    }

    /**
     * Reads screen id's six header shorts: title and text string ids, menuType, backAction and the
     * two soft-key label ids. Returns the position of the item count byte that follows.
     */
    private static int loadScreenHeader(Menu screen, short id) {
        scriptPos = readShortAt(id << 1);
        screen.close();
        screen.setTitle(getString(readShortAt(scriptPos)));
        screen.setText(getString(readShortAt(scriptPos)));
        screen.menuType = readShortAt(scriptPos);
        screen.backAction = readShortAt(scriptPos);
        screen.softLeft = readShortAt(scriptPos);
        screen.softRight = readShortAt(scriptPos);
        return scriptPos;
    }

    private static boolean stringsLoaded() {
        if (stringCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * Negative ids stand for no text and give an empty string, which is how titles and texts of -1
     * are blanked.
     */
    private static String getString(int id) {
        if (id < 0) {
            return "";
        }
        return strings[id];
    }

    /**
     * Reads the frame table sizes, an ignored byte, the colour table and the sprites. initMask
     * runs on each sprite only after all of them have been read. A read error stops early without
     * reporting.
     */
    private static void readSpriteData(DataInputStream in) {
        try {
            byte frameCount = in.readByte();
            byte framesByIdCount = in.readByte();
            in.readByte();
            frames = new FrameSprite[frameCount];
            framesById = new FrameSprite[framesByIdCount];
            colors = new int[colorCount = in.readByte()];
            for (int i = 0; i < colorCount; i++) {
                // The mask keeps only the 24 RGB bits.
                colors[i] = in.readInt() & 0xffffff;
            }
            sprites = new Sprite[spriteCount = in.readShort()];
            for (int i = 0; i < spriteCount; i++) {
                sprites[i] = new Sprite();
                sprites[i].read(in);
            }
            for (int i = 0; i < spriteCount; i++) {
                sprites[i].initMask();
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    public static final FrameSprite getFrame(int index) {
        return frames[index];
    }

    public static final FrameSprite getFrameById(short id) {
        return framesById[id];
    }

    public static final Sprite getSprite(int index) {
        return sprites[index];
    }

    public static final int getColor(int index) {
        return colors[index];
    }

    /**
     * Lists record-store set names: a store called base~N is part N of set base, and each base
     * appears once. Example: stores 0~0, 0~1 and 1~0 give 0 and 1. A null from listRecordStores
     * gives an empty array.
     */
    private static String[] listSaveNames() {
        String[] stores;
        if ((stores = RecordStore.listRecordStores()) == null) {
            return new String[0];
        }
        Vector names = new Vector<>();
        for (int i = 0; i < stores.length; i++) {
            String store;
            int separator;
            if ((separator = (store = stores[i]).indexOf("~")) == -1) {
                names.addElement(store);
            } else {
                String base = store.substring(0, separator);
                boolean known = false;
                for (int j = 0; j < names.size(); j++) {
                    if (base.equals(names.elementAt(j))) {
                        known = true;
                    }
                }
                if (!known) {
                    names.addElement(base);
                }
            }
        }
        String[] result = new String[names.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) names.elementAt(i);
        }
        return result;
    }

    /**
     * Joins parts name~0, name~1 and so on until one is missing, after a 100 ms pause, and returns
     * null when part 0 is missing. Data that starts with the two checked ints is framed: a length
     * int follows, and the payload is returned only when that length equals the rest of the data,
     * otherwise the emptyBytes sentinel. Other data comes back whole.
     */
    private static byte[] readRecordSet(String name, boolean unused) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Thread.sleep(100L);
        } catch (Exception e1) {}
        boolean done = false;
        int part = 0;
        while (!done) {
            String partName = new StringBuffer().append(name).append("~").append(part).toString();
            byte[] chunk;
            if ((chunk = readRecord(partName)) != null) {
                try {
                    out.write(chunk);
                } catch (Exception e1) {}
                part++;
                continue;
            }
            done = true;
        }
        if (part > 0) {
            byte[] data = out.toByteArray();
            try {
                DataInputStream in;
                int magic = (in = new DataInputStream(new ByteArrayInputStream(data))).readInt();
                int magic2 = in.readInt();
                if (magic != 305419896 || magic2 != -2023406815) {
                    return data;
                }
                int length;
                if ((length = in.readInt()) == data.length - 12) {
                    byte[] payload = new byte[length];
                    in.read(payload);
                    return payload;
                }
                return emptyBytes;
            } catch (Exception e1) {
                return data;
            }
        }
        return null;
    }

    /**
     * Returns record 1 of the named store, or null when the store is missing, empty or unreadable.
     * The store is opened without being created and closed on every path.
     */
    private static byte[] readRecord(String name) {
        RecordStore store = null;
        empty: {
            byte[] record;
            try {
                if ((store = RecordStore.openRecordStore(name, false)).getNumRecords() <= 0) {
                    break empty;
                }
                record = store.getRecord(1);
            } catch (Exception e1) {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                        return null;
                    } catch (Exception e2) {
                        return null;
                    }
                }
                return null;
            } catch (Throwable e1) {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (Exception e2) {}
                }
                throw e1;
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e1) {}
            }
            return record;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e1) {}
        }
        return null;
    }

    /**
     * Deletes the bare name and every part name~0 up to the highest part number found; stores that
     * do not exist are ignored. The '~' in the prefix keeps set 1 from matching the parts of set
     * 10.
     */
    private static void deleteRecordSet(String name) {
        String[] stores;
        if ((stores = RecordStore.listRecordStores()) == null) {
            return;
        }
        int highestPart = 0;
        for (int i = 0; i < stores.length; i++) {
            if (stores[i].startsWith(new StringBuffer().append(name).append("~").toString())) {
                try {
                    int part;
                    if ((part = Integer.parseInt(stores[i]
                            .substring(new StringBuffer().append(name).append("~").toString().length()))) > highestPart) {
                        highestPart = part;
                    }
                } catch (NumberFormatException e1) {}
            }
        }
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e1) {}
        for (int i = 0; i <= highestPart; i++) {
            try {
                RecordStore.deleteRecordStore(new StringBuffer().append(name).append("~").append(i).toString());
            } catch (Exception e1) {}
        }
    }

    /**
     * Splits data into 4096-byte parts, each kept as record 1 of store name~part, created as
     * needed. Example: 5000 bytes give part 0 with 4096 bytes and part 1 with 904; 8192 bytes give
     * a third, empty part, since the count is length / 4096 + 1. If a store lacks space, the whole
     * set is deleted and false returned.
     */
    private static boolean writeRecordSet(String name, byte[] data, boolean unusedA, boolean unusedB,
            boolean deleteFirst) {
        try {
            Thread.sleep(100L);
            if (deleteFirst) {
                deleteRecordSet(name);
            }
        } catch (Exception e1) {
            return false;
        }
        int parts = data.length / 4096 + 1;
        for (int part = 0; part < parts; part++) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(new StringBuffer().append(name).append("~").append(part).toString(),
                        true);
                // part << 12 is part * 4096, the start of this part's slice.
                int offset = part << 12;
                int length;
                if ((length = data.length - offset) > 4096) {
                    length = 4096;
                }
                Thread.sleep(100L);
                if (store.getSizeAvailable() < length) {
                    store.closeRecordStore();
                    store = null;
                    Thread.sleep(100L);
                    deleteRecordSet(name);
                    return false;
                }
                // An existing store gets its record 1 overwritten; a new store gets the slice
                // added as its first record.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, offset, length);
                } else {
                    store.addRecord(data, offset, length);
                }
                Thread.sleep(100L);
            } catch (Exception e1) {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (Exception e2) {}
                }
                return false;
            } catch (Throwable e1) {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (Exception e2) {}
                }
                throw e1;
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e1) {}
            }
        }
        return true;
    }

    public static int nextRandom() {
        return Math.abs(random.nextInt());
    }

    /**
     * Copies openResource(id) in 256-byte chunks. Returns null on any error, including an id that
     * openResource cannot open.
     */
    public static byte[] readResourceBytes(int id) {
        try {
            DataInputStream in = openResource(id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int read;
            while ((read = in.read(buffer, 0, 256)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e1) {
            return null;
        }
    }

    /**
     * Resources are stored in packs named by the packIds entries, and an id belongs to the largest
     * entry not above it. An id equal to its entry is the whole pack file. Any other id is looked
     * up in the pack's index: an ignored int, an entry count byte, that many id shorts, then start
     * offsets as ints counted from the start of the file. An entry's bytes run from its offset to
     * the next offset. Returns null for id -1 or on any error.
     */
    static DataInputStream openResource(int id) {
        if (id == -1) {
            return null;
        }
        try {
            // packIds must stay sorted ascending for this backward search.
            int index = packIds.length - 1;
            short pack;
            while (true) {
                if (index < 0) {
                    pack = -1;
                    break;
                }
                if (id >= packIds[index]) {
                    pack = packIds[index];
                    break;
                }
                index--;
            }
            DataInputStream in;
            // The cache serves only sub-entry reads from the pack it buffered last; reading a
            // whole pack always opens the file.
            if (cacheEnabled && pack == cachedId && pack != id) {
                in = new DataInputStream(new ByteArrayInputStream(cachedBytes));
            } else {
                in = new DataInputStream(GameEngine.class
                        .getResourceAsStream(new StringBuffer().append("/").append(pack).toString()));
                // While caching, the pack is copied into memory byte by byte and then read from
                // cachedBytes, so later ids in the same pack need not reopen the file.
                if (cacheEnabled && pack != id) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream(in.available());
                    while (in.available() > 0) {
                        out.write(in.read());
                    }
                    cachedId = pack;
                    cachedBytes = out.toByteArray();
                    in.close();
                    in = new DataInputStream(new ByteArrayInputStream(cachedBytes));
                }
            }
            if (pack != id) {
                in.readInt();
                byte entryCount = in.readByte();
                int entry = -1;
                for (int i = 0; i < entryCount; i++) {
                    if (id == in.readShort()) {
                        entry = i;
                    }
                }
                // Skips the offsets of the entries before this one, 4 bytes each, so the next two
                // ints are this entry's start and the next entry's start.
                if (entry > 0) {
                    int skip = entry << 2;
                    while ((skip = (int) (skip - in.skip(skip))) > 0) {}
                }
                int start = in.readInt();
                int length = in.readInt() - start;
                // So far 4 + 1 + 2 * entryCount + 4 * entry + 8 bytes have been read; the rest up
                // to start is skipped. Example: 3 entries, entry 1 and start 40 give 23 bytes read
                // and 17 skipped.
                int skip = start - (entry << 2) - 1 - 4 - 4 - (entryCount << 1) - 4;
                while ((skip = (int) (skip - in.skip(skip))) > 0) {}
                byte[] data = new byte[length];
                in.read(data);
                in.close();
                return new DataInputStream(new ByteArrayInputStream(data));
            }
            return in;
        } catch (Exception e1) {
            return null;
        }
    }

    public static final void setPointer(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    /**
     * Switching sound on can also start sound 8003 at once.
     */
    private static void setSoundOn(boolean on, boolean playNow) {
        soundPlayer.setEnabled(on);
        if (!on) {
            soundPlayer.stop();
            return;
        }
        if (playNow) {
            queueSound((short) 8003, false);
        }
    }

    /**
     * Also sets yieldRequested, so the next paint draws the status overlay.
     */
    private static void sleepBriefly() {
        yieldRequested = true;
        try {
            Thread.sleep(20L);
            Thread.yield();
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Shrinks the requested rectangle to lie within the current clip before setting it. Example:
     * clip 0, 0, 100, 100 and request -10, 5, 50, 200 give 0, 5, 40, 95.
     */
    public static final void clipRect(Graphics g, int x, int y, int width, int height) {
        if (x < g.g.getClipX()) {
            width -= g.g.getClipX() - x;
            x = g.g.getClipX();
        }
        if (y < g.g.getClipY()) {
            height -= g.g.getClipY() - y;
            y = g.g.getClipY();
        }
        if (x + width > g.g.getClipX() + g.g.getClipWidth()) {
            width = g.g.getClipX() + g.g.getClipWidth() - x;
        }
        if (y + height > g.g.getClipY() + g.g.getClipHeight()) {
            height = g.g.getClipY() + g.g.getClipHeight() - y;
        }
        g.setClip(x, y, width, height);
    }

    /**
     * Saves the current clip as four shorts and returns the new level index. Each pushClip must be
     * matched by a popClip on the same Graphics; a null Graphics touches neither.
     */
    public static final int pushClip(Graphics g) {
        if (g != null) {
            clipTop++;
            clipStack[clipTop << 2] = (short) g.g.getClipX();
            clipStack[(clipTop << 2) + 1] = (short) g.g.getClipY();
            clipStack[(clipTop << 2) + 2] = (short) g.g.getClipWidth();
            clipStack[(clipTop << 2) + 3] = (short) g.g.getClipHeight();
            return clipTop;
        }
        return -1;
    }

    public static final int popClip(Graphics g) {
        if (g != null) {
            g.setClip(clipStack[clipTop << 2], clipStack[(clipTop << 2) + 1], clipStack[(clipTop << 2) + 2],
                    clipStack[(clipTop << 2) + 3]);
            return --clipTop;
        }
        return -1;
    }

    /**
     * Codes 0 to 28 are translated through iconIds; all others pass through unchanged.
     */
    public static final short mapIcon(short key) {
        if (key >= 0 && key < 29) {
            return (short) iconIds[key];
        }
        return key;
    }

    /**
     * Codes 0 to 14 are translated through soundIds; all others pass through unchanged.
     */
    public static final short mapSound(short key) {
        if (key >= 0 && key < 15) {
            return soundIds[key];
        }
        return key;
    }

    /**
     * Adds one item per '|'-separated piece. A last piece that is empty or only whitespace is
     * dropped, while empty pieces in the middle are kept. Example: "a||b|" adds "a", "" and "b".
     */
    public static final void addLines(Menu screen, String text) {
        int length = text.length();
        int start = 0;
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == '|') {
                screen.setItem(screen.itemCount, text.substring(start, i));
                start = i + 1;
            }
        }
        if (text.substring(start).trim().length() > 0) {
            screen.setItem(screen.itemCount, text.substring(start));
        }
    }

    /**
     * Sets the screen's box from sprite 5's region 35, or from bounds when given, then applies the
     * layout. Layout 0 uses region 34 and keeps 9 pixels free at the bottom, 3 and 4 take frames
     * from sprite 13, and 5, 6 and 16 cover the screen with a 5-pixel margin and 9 pixels below.
     * Row height and gap follow font.lineHeight.
     */
    public static final void setupScreen(Menu screen, int unusedKind, int layout, short[] bounds, boolean unusedFlag) {
        sprites[5].computeBounds(35, screenBounds);
        short left = screenBounds[0];
        short top = screenBounds[1];
        short width = screenBounds[2];
        short height = screenBounds[3];
        if (bounds != null) {
            left = bounds[0];
            top = bounds[1];
            width = bounds[2];
            height = bounds[3];
        }
        screen.setBox((byte) 1, fontBold, getString(-1), 3, left, top, width, height, 1);
        switch (layout) {
            case 0:
                sprites[5].computeBounds(34, screenBounds);
                // Example: with screenH 208, a region at y 150 with height 60 would end at 210,
                // past 199, so its height becomes 49.
                if (screenBounds[1] + screenBounds[3] > screenH - 9) {
                    screenBounds[3] = (short) (screenH - 9 - screenBounds[1]);
                }
                screen.setRect(screenBounds[0], screenBounds[1], screenBounds[2], screenBounds[3]);
                screen.setFrame(sprites[25], (short) -1, (short) 12, (short) 7, (short) 11, (short) 10);
                break;
            case 3:
                screen.setFrame(sprites[13], (short) 14, (short) 12, (short) 7, (short) 11, (short) 10);
                break;
            case 4:
                screen.setFrame(sprites[13], (short) 14, (short) 13, (short) 13, (short) 11, (short) 10);
                break;
            case 5:
            case 6:
            case 16:
                {
                    screen.fillMode = 32;
                    short boxX = 5;
                    short boxY = 5;
                    int boxW = screenW - 10;
                    int boxH = screenH - 14;
                    if (bounds != null) {
                        boxX = bounds[0];
                        boxY = bounds[1];
                        boxW = bounds[2];
                        boxH = bounds[3];
                    }
                    screen.setBox((byte) 1, layout != 5 ? font : fontBold, getString(-1), 3, boxX, boxY, boxW, boxH, 1);
                    screen.resetScroll();
                    switch (layout) {
                        case 6:
                        case 16:
                            {
                                int frameIndex = 18;
                                if (layout == 16) {
                                    frameIndex = 17;
                                }
                                screen.setFrame(sprites[12], (short) frameIndex, (short) 12, (short) 7, (short) 11,
                                        (short) 10);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                }
            default:
                break;
        }
        screen.measure();
        screen.applyLayout();
        screen.setMinRowHeight(1 + font.lineHeight);
        screen.setLineGap(font.lineHeight);
    }

    /**
     * Runs exit work for the old state and entry work for the new one. Nothing happens when the
     * state is unchanged or the current state is 17, so the error screen is never left. step,
     * stateElapsed and stateEnterTime restart on every change.
     */
    private static void setState(byte newState) {
        if (newState != state && state != 17) {
            byte oldState = state;
            switch (oldState) {
                case -10:
                    menu = null;
                    break;
                case 12:
                case 14:
                    yieldRequested = false;
                    break;
                default:
                    break;
            }
            stateElapsed = 0;
            step = 0;
            stateEnterTime = GameCanvas.now();
            switch (newState) {
                case -10:
                    initMenus();
                    setPointer(-11, -13);
                    menu.start();
                    break;
                case -5:
                    menuMusicStarted = false;
                    // Entering gameplay drops every screen that enterScreen built, so menus are
                    // rebuilt from the script next time. Screens created elsewhere stay in
                    // screens.
                    for (int i = 0; i < screenCount; i++) {
                        if (screenOwned[i] && screens[i] != null) {
                            screens[i] = null;
                            screenOwned[i] = false;
                        }
                    }
                    defaultScreen = null;
                    menuPreview = null;
                    stackTop = -1;
                    setSubstate((byte) 4);
                    if (pendingScreens.size() > 0) {
                        currentPage();
                    }
                    state = newState;
                    currentPage().processInput();
                    offscreenDirty = true;
                    break;
                case -3:
                    setSubstate((byte) 3);
                    break;
                case -2:
                    setPointer(-1, -1);
                    break;
                case 12:
                case 14:
                    {
                        soundPlayer.stop();
                        sleepBriefly();
                        try {
                            Thread.sleep(150L);
                            Thread.yield();
                        } catch (Exception e1) {}
                        int slotIndex;
                        // Entering 12 or 14 stops sound, and sets the flag of the pending slot
                        // when its id is 2 or more and found in the slot list.
                        if (pendingSlotId >= 2 && (slotIndex = findSlotIndex(pendingSlotId)) != -1000) {
                            slotFlags[slotIndex] = true;
                        }
                        setPointer(-1, -1);
                        break;
                    }
                case 20:
                    {
                        menuPreview = new Menu();
                        int previous = randomIndex;
                        short count = listCount;
                        int next;
                        // With at least 2 names, the preview picks one other than the last.
                        // Example: with 3 names and previous 1, draws repeat until 0 or 2 comes
                        // up.
                        if (count <= 1) {
                            next = 0;
                        } else {
                            int candidate;
                            while ((candidate = nextRandom() % count) == previous) {}
                            next = candidate;
                        }
                        randomIndex = next;
                        String text;
                        if (listNames == null) {
                            text = getString(demoMode ? 80 : 79);
                        } else {
                            text = listNames[randomIndex];
                        }
                        stackTop = -1;
                        setSubstate((byte) 3);
                        setupDialog(menuPreview, (short) 2, false);
                        menuPreview.setTitle(getString(81));
                        menuPreview.setText(text);
                        setPointer(-11, -1);
                        sprites[33].setTransform(0, 0, screenW, screenH);
                        break;
                    }
                default:
                    break;
            }
            state = newState;
            return;
        }
    }

    /**
     * Builds the LoadingScreen from resources 0 and 1 with five font objects; does nothing while
     * menu already exists.
     */
    private static void initMenus() {
        if (menu == null) {
            Image2.loadData(ResourceData.open(0));
            (menu = new LoadingScreen(screenW, screenH)).load(ResourceData.open(1));
            Object[] fonts = new Object[5];
            Image2.setFont(Font.getFont(0, 0, 8));
            fonts[0] = Image2.makeFont();
            fonts[3] = Image2.makeFont();
            fonts[4] = Image2.makeFont();
            fonts[1] = Image2.makeFont();
            fonts[2] = Image2.makeFont();
            menu.setFonts(fonts);
            Image2.setColor(Image2.makeColor(-1));
            Image2.setClipMode(1);
        }
    }

    /**
     * Never returns. It pulses the watchdog at most once per 500 ms and sleeps about 410 ms per
     * pass.
     */
    public static final void runForever() {
        while (true) {
            if (GameCanvas.now() - lastSleepTime > 500L) {
                pulseWatchdog();
                lastSleepTime = GameCanvas.now();
            }
            try {
                Thread.sleep(10L);
                Thread.yield();
                Thread.sleep(400L);
            } catch (InterruptedException e1) {}
        }
    }

    /**
     * A change of substate drops background, so the loading logo is freed once any other substate
     * is set.
     */
    private static void setSubstate(byte value) {
        if (substate == value) {
            return;
        }
        background = null;
        substate = value;
    }

    public static final void playSound(short sound) {
        if (sound != -32768) {
            soundPlayer.play(sound);
        }
    }

    /**
     * Deferred sounds are only stored in pendingSound, and heldSound is cleared; otherwise sound
     * stops and the new one plays at once.
     */
    public static final void queueSound(short sound, boolean deferred) {
        if (deferred) {
            pendingSound = sound;
            heldSound = -1;
            return;
        }
        soundPlayer.stop();
        soundPlayer.playNow(sound);
    }

    /**
     * Enters error state 17 with message and the free heap size, and tells how to leave. Once the
     * state is 17, further errors return at once.
     */
    private static void showDebugError(String message, String detail) {
        if (state == 17) {
            return;
        }
        String exitHint = "Press 0 to exit.";
        errorMessage = new MessageText(message);
        memoryMessage = new MessageText(new StringBuffer().append("Free: ").append(Runtime.getRuntime().freeMemory())
                .append(" ").append(exitHint).toString());
        setState((byte) 17);
    }

    /**
     * Runs when input has been idle for 180 s or the app is paused. Gameplay asks for the pause
     * screen on the next tick, state -2 is left alone, and every other state just stops the sound.
     */
    private static void handleIdleOrPause() {
        switch (state) {
            case -5:
                pauseScreenRequested = true;
                break;
            case -2:
                return;
            default:
                break;
        }
        soundPlayer.stop();
    }

    /**
     * Draws the text of a kind-1 screen centred vertically in the title area and returns its
     * bottom y, or Integer.MIN_VALUE when nothing is drawn. Paged screens show "< text i/n >", a
     * single page " 1/1". The area only comes from sprite 13's frame here; otherwise screenBounds
     * holds whatever the last computeBounds left.
     */
    public static int drawLabel(Graphics g, Menu screen, String text, Sprite sprite) {
        if (screen.getKind() == 1 && text != null && text.length() != 0) {
            if (screen.getFrame() == sprites[13]) {
                sprite.computeBounds(8, screenBounds);
            }
            if (screen.hasDetail) {
                if (screen.total > 1) {
                    text = new StringBuffer().append("< ").append(text).append(" ").append(screen.detailIndex)
                            .append("/").append(screen.total).append(" >").toString();
                } else {
                    text = new StringBuffer().append(text).append(" 1/1").toString();
                }
            }
            int textHeight = font.textHeight(text, screenBounds[2]);
            // Text taller than the area starts at the area's top rather than above it.
            int top = Math.max(screenBounds[1], screenBounds[1] + (screenBounds[3] - textHeight) / 2);
            font.drawWrapped(g, text, screenBounds[0], top, screenBounds[2], (short) 3);
            return top + textHeight;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Text shorter than height gets the full height and anchor 26 instead of 18. With flag 1, a
     * separator line is drawn under the row, spanning sprite 12's region 7.
     */
    public static int drawOption(Graphics g, Menu screen, String text, int x, int y, int width, int height) {
        int flags = screen.getFlags();
        int anchor = 18;
        int lineHeight;
        if ((lineHeight = screen.font.textHeight(text, width) + (short) screen.font.spacing) < height) {
            lineHeight = height;
            anchor = 26;
        }
        if ((flags & 1) != 0 && g != null) {
            g.setColor(10253609);
            sprites[12].computeBounds(7, screenBounds);
            g.drawLine(screenBounds[0], y + lineHeight, screenBounds[0] + screenBounds[2] - 1, y + lineHeight);
        }
        return screen.font.drawBlock(g, text, x, y, width, height, (byte) anchor);
    }

    /**
     * Writes the resume set 1: save time, opened id and slot id of saveSlot, then saveState's data.
     * Pending settings are flushed first. Returns true when written or when there is nothing to
     * save (no saveSlot, or noSavedGame). Returns false on failure, and a failed store write also
     * deletes set 1. Every path waits until at least 1000 ms have passed since the start, then
     * clears busy and yieldRequested.
     */
    public static final boolean saveResumeData(boolean manualCommit) {
        if (exitRequested) {
            return true;
        }
        busy = true;
        long start = GameCanvas.now();
        sleepBriefly();
        try {
            Thread.sleep(150L);
            Thread.yield();
        } catch (Exception e1) {}
        // break noSlot and break saved both end in a true return, and break failed in a false one.
        // Falling out of the try after a failed writeSlot reaches the false return at the end of
        // the failed block.
        noSlot: {
            saved: {
                failed: {
                    try {
                        if (dirtyFlag) {
                            writeSaveData();
                        }
                        if (saveSlot == null) {
                            break noSlot;
                        }
                        if (noSavedGame) {
                            break saved;
                        }
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        DataOutputStream out;
                        (out = new DataOutputStream(buffer)).writeLong(GameCanvas.now());
                        out.writeInt(saveSlot.openedId);
                        out.writeInt(saveSlot.slotId);
                        ByteArrayOutputStream result;
                        if ((result = !saveState(out) ? null : buffer) == null) {
                            break failed;
                        }
                        if (writeSlot(1, result)) {
                            break saved;
                        }
                        deleteRecordSet(Integer.toString(1));
                    } catch (Exception e1) {
                        for (long now = GameCanvas.now(); now - start < 1000L; now = GameCanvas.now()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e2) {}
                        }
                        busy = false;
                        yieldRequested = false;
                        return false;
                    } catch (Throwable e1) {
                        for (long now = GameCanvas.now(); now - start < 1000L; now = GameCanvas.now()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e2) {}
                        }
                        busy = false;
                        yieldRequested = false;
                        throw e1;
                    }
                    for (long now = GameCanvas.now(); now - start < 1000L; now = GameCanvas.now()) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e1) {}
                    }
                    busy = false;
                    yieldRequested = false;
                    return false;
                }
                for (long now = GameCanvas.now(); now - start < 1000L; now = GameCanvas.now()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e1) {}
                }
                busy = false;
                yieldRequested = false;
                return false;
            }
            for (long now = GameCanvas.now(); now - start < 1000L; now = GameCanvas.now()) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e1) {}
            }
            busy = false;
            yieldRequested = false;
            return true;
        }
        for (long now = GameCanvas.now(); now - start < 1000L; now = GameCanvas.now()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e1) {}
        }
        busy = false;
        yieldRequested = false;
        return true;
    }

    /**
     * Writes set 0: key/value pairs, the slot list (at most 6), highestFinishedSlot, the list names
     * with their count as one byte, the string map and the remaining demo time. The order must
     * match readSaveData. On failure set 0 is deleted. dirtyFlag is cleared first, so a failed
     * write is not retried by the tick.
     */
    private static boolean writeSaveData() {
        dirtyFlag = false;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeShort(keyCount);
            for (int i = 0; i < keyCount; i++) {
                out.writeShort(saveKeys[i << 1]);
                out.writeShort(saveKeys[(i << 1) + 1]);
            }
            out.writeShort(slotCount);
            for (int i = 0; i < slotCount; i++) {
                out.writeUTF(slotLabels[i]);
                out.writeShort(slotValues[i]);
                out.writeByte(slotIds[i]);
                out.writeBoolean(slotFlags[i]);
            }
            out.writeShort(highestFinishedSlot);
            out.writeByte(listCount);
            for (int i = 0; i < listCount; i++) {
                out.writeUTF(listNames[i]);
            }
            writeStringMap(out);
            out.writeInt(demoTime);
            // Pads to at least 1500 bytes with zeros. readSaveData reads only the fields, so the
            // padding is never parsed.
            while (buffer.size() < 1500) {
                out.writeByte(0);
            }
            if (!writeRecordSet(Integer.toString(0), buffer.toByteArray(), false, true, false)) {
                throw new Exception();
            }
            return true;
        } catch (Exception e1) {
            deleteRecordSet(Integer.toString(0));
            return false;
        }
    }

    /**
     * Reads set 0 in writeSaveData's order. Any failure deletes both set 0 and resume set 1,
     * including a missing set 0 or more than 6 slots overflowing the fixed arrays.
     */
    private static boolean readSaveData() {
        try {
            ByteArrayInputStream saved = openSaveRecord(0);
            DataInputStream in;
            saveKeys = new short[(keyCount = (in = new DataInputStream(saved)).readShort()) << 1];
            for (int i = 0; i < keyCount; i++) {
                saveKeys[i << 1] = in.readShort();
                saveKeys[(i << 1) + 1] = in.readShort();
            }
            slotCount = in.readShort();
            for (int i = 0; i < slotCount; i++) {
                slotLabels[i] = in.readUTF();
                slotValues[i] = in.readShort();
                slotIds[i] = in.readByte();
                slotFlags[i] = in.readBoolean();
            }
            sortSaveSlots();
            highestFinishedSlot = in.readShort();
            listCount = (short) in.readByte();
            listNames = readStrings(in, listCount);
            readStringMap(in);
            demoTime = in.readInt();
            return true;
        } catch (Exception e1) {
            deleteRecordSet(Integer.toString(0));
            deleteRecordSet(Integer.toString(1));
            return false;
        }
    }

    /**
     * A count of 0 gives null rather than an empty array; state 20 falls back to fixed strings
     * when listNames is null.
     */
    private static String[] readStrings(DataInputStream in, int count) throws IOException {
        if (count == 0) {
            return null;
        }
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = in.readUTF();
        }
        return result;
    }

    /**
     * Stores value under id. A value of -32766, the same value getSetting returns for a missing
     * id, removes the pair. A new id grows the array by one pair. Example: pairs (3, 7) and (5, 1)
     * with setSetting(3, -32766) leave (5, 1).
     */
    public static final void setSetting(byte id, short value) {
        for (int i = 0; i < keyCount; i++) {
            if (saveKeys[i << 1] == id) {
                if (value == -32766) {
                    for (int j = i; j < keyCount - 1; j++) {
                        saveKeys[j << 1] = saveKeys[j + 1 << 1];
                        saveKeys[(j << 1) + 1] = saveKeys[(j + 1 << 1) + 1];
                    }
                    keyCount--;
                    return;
                }
                saveKeys[(i << 1) + 1] = value;
                return;
            }
        }
        short[] grownKeys = new short[keyCount + 1 << 1];
        System.arraycopy(saveKeys, 0, grownKeys, 0, keyCount << 1);
        saveKeys = grownKeys;
        grownKeys[keyCount << 1] = id;
        saveKeys[(keyCount << 1) + 1] = value;
        keyCount++;
    }

    public static final short getSetting(byte id) {
        for (int i = 0; i < keyCount; i++) {
            if (saveKeys[i << 1] == id) {
                return saveKeys[(i << 1) + 1];
            }
        }
        return -32766;
    }

    /**
     * Calls SDKMIDlet.c only while fewer than 3 status overlays are pending; each call adds one
     * for paint to use up.
     */
    private static void pulseWatchdog() {
        if (tryAcquire()) {
            SDKMIDlet.c();
        }
    }

    public static void keepAliveTick() {
        if (GameCanvas.now() - lastSleepTime > 500L) {
            pulseWatchdog();
            lastSleepTime = GameCanvas.now();
        }
    }

    /**
     * Synchronized on the class together with tryDrawPending, so the pulse path and paint agree on
     * pendingPaints.
     */
    private static synchronized boolean tryAcquire() {
        if (pendingPaints < 3) {
            pendingPaints++;
            return true;
        }
        return false;
    }

    /**
     * Draws the status overlay in place of a full frame while a pulse is pending, except in error
     * state 17.
     */
    private static synchronized boolean tryDrawPending(Graphics g) {
        if (pendingPaints > 0 && state != 17) {
            drawStatus(g);
            pendingPaints--;
            return true;
        }
        return false;
    }

    /**
     * A labelId of -1 draws nothing. Right-hand ids are lowered by 6, and cursorFrame draws frame
     * labelId + 3 at the bottom edge over sprite 14 or 17. Example: right id 8 draws frame 5.
     */
    private static final void drawSoftKey(Graphics g, boolean left, int labelId) {
        if (labelId != -1) {
            if (cursorFrame != null) {
                int x = 0;
                if (!left) {
                    x = screenW;
                    labelId -= 6;
                }
                if (left) {
                    sprites[14].drawAt(g, 0, screenH - 9);
                } else {
                    sprites[17].drawAt(g, screenW - 18, screenH - 9);
                }
                cursorFrame.draw(g, (short) labelId + 3, x, screenH - 1);
            }
        }
    }

    /**
     * Draws the status overlay. The first call after a reset clears the screen to black. The text
     * depends on the state, with string 50 as the default once strings are loaded. The panel from
     * sprite 4 is drawn outside state 1 once overlayShown is set.
     */
    private static void drawStatus(Graphics g) {
        int panelY = -1;
        if (!displayReady) {
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);
            displayReady = true;
        }
        if (hintWidth == 0 && loadComplete) {
            hintWidth = font.stringWidth(getString(50));
        }
        if (stringsLoaded()) {
            statusText = getString(50);
        } else {
            statusText = "";
        }
        switch (state) {
            case -5:
                {
                    QuestionScreen page;
                    if ((page = currentPage()) != null) {
                        page.needsPaint = true;
                    }
                    if (busy) {
                        statusText = getString(52);
                    }
                    break;
                }
            case -2:
                statusText = getString(51);
                break;
            case 1:
                if (introDone) {
                    panelY = screenH - 1 - (17 + (screenH - 97) / 3);
                }
                break;
            case 12:
            case 14:
                statusText = getString(17);
                break;
            default:
                break;
        }
        if (state != 1 && overlayShown) {
            Sprite panel = sprites[4];
            if (panelY < 0) {
                panelY = (screenH - panel.height) / 2;
            }
            panel.setTransform((screenW - panel.width) / 2, panelY, panel.width, panel.height);
            panel.draw(g);
            panel.computeBounds(6, screenBounds);
            int textY = screenBounds[1] + (screenBounds[3] - font.lineHeight) / 2;
            // The text is centred as if three dots were appended, so it stays put while 0 to 3
            // dots cycle with tickCount.
            int textX = screenBounds[0]
                    + (screenBounds[2] - font.stringWidth(new StringBuffer().append(statusText).append("...").toString()))
                    / 2;
            String dotted = statusText;
            for (int i = 1; i <= tickCount % 4; i++) {
                dotted = new StringBuffer().append(dotted).append('.').toString();
            }
            font.draw(g, dotted, textX, textY);
        }
        tickCount++;
    }

    /**
     * Skips an int, then replaces listCount and listNames with the lists in the reply, which the
     * preview in state 20 then uses.
     */
    private static void readTimedHeader(DataInputStream in) throws IOException {
        in.readInt();
        listCount = in.readShort();
        listNames = readStrings(in, listCount);
    }

    /**
     * Parses downloadData after its header as markers. "list" brings a count and that many code
     * and label pairs, "end" succeeds and "dl_err" fails.
     */
    private static final boolean fetchServerList() {
        try {
            DataInputStream in;
            readTimedHeader(in = new DataInputStream(new ByteArrayInputStream(downloadData)));
            while (true) {
                String marker = in.readUTF();
                if ("list".equals(marker)) {
                    int count = in.readInt();
                    // Each entry needs at least 4 bytes, a code short and a UTF length short, so a
                    // count above available / 4 is rejected before allocation.
                    if (count < 0 || count > in.available() / 4) {
                        return false;
                    }
                    listCodes = new short[serverCount = count];
                    listLabels = new String[serverCount];
                    for (int i = 0; i < serverCount; i++) {
                        listCodes[i] = in.readShort();
                        listLabels[i] = in.readUTF();
                    }
                    continue;
                }
                // Unknown markers are passed over and the next one read. A reply that ends without
                // "end" fails at end of data and returns false.
                if ("end".equals(marker)) {
                    return true;
                }
                if ("dl_err".equals(marker)) {
                    return false;
                }
            }
        } catch (Exception e1) {
            return false;
        }
    }

    /**
     * Rebuilds the slot list by scanning stores with numeric names above 1 and reading each one's
     * value and label; loading uses it when set 0 cannot be read. Names that fail to parse or read
     * are skipped, and stores beyond the sixth fail on the fixed arrays and are skipped too.
     */
    private static void loadSaveSlots() {
        slotCount = 0;
        String[] names = listSaveNames();
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            try {
                int slotId;
                if ((slotId = Integer.parseInt(name)) > 1) {
                    DataInputStream in;
                    short slotValue = (in = new DataInputStream(openSaveRecord(slotId))).readShort();
                    String slotLabel = in.readUTF();
                    slotLabels[slotCount] = slotLabel;
                    slotValues[slotCount] = slotValue;
                    slotIds[slotCount] = (byte) slotId;
                    slotFlags[slotCount] = true;
                    slotCount++;
                }
            } catch (Throwable e1) {}
        }
    }

    /**
     * writeUTF output size: two length bytes plus the encoded text. Example: "abc" gives 5.
     */
    public static final int utfLength(String text) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeUTF(text);
        } catch (Exception e1) {}
        return buffer.size();
    }

    /**
     * Stores a downloaded slot. After the header the reply holds a slot value, a label and a
     * packed-length int, and the slot data is the last packedLength bytes of the reply. Returns 1
     * on success, 3 when the value is -1, 4 when all 6 slots are used and 0 on any failure.
     */
    private static int processDownload(byte[] data) {
        pulseWatchdog();
        try {
            Thread.sleep(20L);
            Thread.yield();
        } catch (Exception e1) {}
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            readTimedHeader(in);
            short slotValue = in.readShort();
            String slotLabel = in.readUTF();
            if (slotValue == -1) {
                return 3;
            }
            if (slotCount >= 6) {
                return 4;
            }
            int packedLength = in.readInt();
            if (packedLength < 0 || packedLength > data.length) {
                return 0;
            }
            // New store layout: value short, label UTF, then the packed data, which is what
            // loadSaveSlots reads back.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(packedLength + 2 + utfLength(slotLabel));
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeShort(slotValue);
            out.writeUTF(slotLabel);
            out.write(data, data.length - packedLength, packedLength);
            slotLabels[slotCount] = slotLabel;
            slotValues[slotCount] = slotValue;
            // The entry is written at slotCount, but slotCount only grows once the store write
            // succeeds.
            slotIds[slotCount] = nextFreeSlot();
            slotFlags[slotCount] = false;
            byte newId = slotIds[slotCount];
            boolean written;
            if (!writeSlot(slotIds[slotCount], buffer)) {
                byte failedId = slotIds[slotCount];
                deleteRecordSet(Integer.toString(failedId));
                written = false;
            } else {
                slotCount++;
                sortSaveSlots();
                written = true;
            }
            if (!written) {
                return 0;
            }
            if (writeSaveData()) {
                return 1;
            }
            // Saving set 0 failed, so the new slot is removed again, from wherever sorting put it,
            // to keep the list and the stores in step.
            int index = 0;
            while (slotIds[index] != newId) {
                index++;
            }
            for (; index < slotCount - 1; index++) {
                slotLabels[index] = slotLabels[index + 1];
                slotValues[index] = slotValues[index + 1];
                slotIds[index] = slotIds[index + 1];
                slotFlags[index] = slotFlags[index + 1];
            }
            deleteRecordSet(Integer.toString(newId));
            slotCount--;
            writeSaveData();
            return 0;
        } catch (Exception e1) {
            return 0;
        }
    }

    /**
     * Selection sort by slotValues ascending, moving the other three arrays in step. Example:
     * values 7, 3, 5 become 3, 5, 7.
     */
    private static final void sortSaveSlots() {
        for (int i = 0; i < slotCount; i++) {
            int minIndex = i;
            short minValue = slotValues[i];
            for (int j = i + 1; j < slotCount; j++) {
                short candidate;
                if ((candidate = slotValues[j]) < minValue) {
                    minIndex = j;
                    minValue = candidate;
                }
            }
            if (minIndex != i) {
                short swappedValue = slotValues[i];
                String swappedLabel = slotLabels[i];
                byte swappedId = slotIds[i];
                boolean swappedFlag = slotFlags[i];
                slotValues[i] = slotValues[minIndex];
                slotLabels[i] = slotLabels[minIndex];
                slotIds[i] = slotIds[minIndex];
                slotFlags[i] = slotFlags[minIndex];
                slotValues[minIndex] = swappedValue;
                slotLabels[minIndex] = swappedLabel;
                slotIds[minIndex] = swappedId;
                slotFlags[minIndex] = swappedFlag;
            }
        }
    }

    /**
     * Removes list entry index and its store. If the running game or the resume header in set 1
     * belongs to that slot, both are dropped and noSavedGame is set. Set 0 is rewritten before the
     * slot's store is deleted. Errors end the call silently.
     */
    private static void deleteSlot(int index) {
        try {
            pulseWatchdog();
            try {
                if (saveSlot != null && saveSlot.slotId == slotValues[index]) {
                    saveSlot = null;
                    noSavedGame = true;
                }
            } catch (Exception e1) {}
            ByteArrayInputStream saved;
            if ((saved = openSaveRecord(1)) != null && saved.available() > 0) {
                DataInputStream in;
                (in = new DataInputStream(saved)).readLong();
                in.readInt();
                int savedId;
                if (!isEmptySlot(savedId = in.readInt()) && savedId == slotValues[index]) {
                    deleteRecordSet(Integer.toString(1));
                    noSavedGame = true;
                }
            }
            byte id = slotIds[index];
            for (int i = index; i < slotCount - 1; i++) {
                slotLabels[i] = slotLabels[i + 1];
                slotValues[i] = slotValues[i + 1];
                slotIds[i] = slotIds[i + 1];
                slotFlags[i] = slotFlags[i + 1];
            }
            slotCount--;
            writeSaveData();
            deleteRecordSet(Integer.toString(id));
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Drops server list entries whose label matches a slot already held, so screen 32 only offers
     * new ones. After a removal, i steps back to check the entry that moved into its place.
     */
    private static void removeListedSlots() {
        for (int i = 0; i < serverCount; i++) {
            int foundIndex = -1;
            for (int j = 0; j < slotCount; j++) {
                if (slotLabels[j].equals(listLabels[i])) {
                    foundIndex = i;
                    break;
                }
            }
            if (foundIndex >= 0) {
                i--;
                for (int k = foundIndex; k < serverCount - 1; k++) {
                    listCodes[k] = listCodes[k + 1];
                    listLabels[k] = listLabels[k + 1];
                }
                serverCount--;
            }
        }
    }

    /**
     * Returns -1 for ids of 1 or below and -1000 when no slot has that value; callers test those
     * two results separately.
     */
    private static int findSlotIndex(int id) {
        if (id <= 1) {
            return -1;
        }
        for (int i = 0; i < slotCount; i++) {
            if (id == slotValues[i]) {
                return i;
            }
        }
        return -1000;
    }

    private static boolean hasSavedGame() {
        if (!noSavedGame) {
            return true;
        }
        return false;
    }

    private static boolean isEmptySlot(int id) {
        if (id <= 1) {
            return true;
        }
        return false;
    }

    /**
     * Screen 25 has a "new" entry at index 0, so index 0 starts slot id 1 and index n starts the
     * slot listed at n - 1.
     */
    private static final void startSelectedSlot() {
        short selectedIndex;
        if ((selectedIndex = findScreen(25).selectedIndex) < 1) {
            startSlot(selectedIndex + 1, false);
            return;
        }
        startSlot(slotValues[selectedIndex - 1], false);
    }

    /**
     * Picks one of strings 87 to 90 other than the one shown last, and restarts the 2000 ms
     * rotation.
     */
    private static void randomizeHint(byte kind) {
        hintMode = 1;
        hintCounter = 0;
        int nextIndex;
        while ((nextIndex = nextRandom() % 4) == lastRandom) {}
        lastRandom = nextIndex;
        randomText = getString((short) (87 + lastRandom));
    }

    /**
     * Centres a box at most 124 pixels wide. For kinds 2 to 4 the frame is sprite 9 when wide and
     * sprite 6 otherwise, with at least 5 pixels at the sides. Example: screenW 240 gives left 58
     * and width 124; screenW 120 gives left 5 and width 110.
     */
    public static final void setupDialog(Menu screen, short kind, boolean wide) {
        short bottom = (short) (screenH - 1);
        screen.clear();
        int width;
        if ((width = screenW) >= 124) {
            width = 124;
        }
        screen.setBox((byte) kind, fontBold, "", 3, (screenW - width) / 2, 0, width, bottom + 1, 1);
        screen.fillMode = 2;
        switch (kind) {
            case 2:
            case 3:
            case 4:
                {
                    if (wide) {
                        screen.setFrame(sprites[9], (short) -1, (short) 15, (short) 10, (short) 14, (short) 13);
                    } else {
                        screen.setFrame(sprites[6], (short) 8, (short) 13, (short) 9, (short) 11, (short) 10);
                    }
                    int left;
                    if ((left = (screenW - width) / 2) < 5) {
                        left = 5;
                        width = screenW - 10;
                    }
                    screen.setRect(left, 5, width, (short) (screenH - 18));
                    break;
                }
            default:
                break;
        }
        screen.setMinRowHeight(4 * ((short) font.spacing + font.lineHeight));
        screen.setLineGap(font.lineHeight);
    }

    /**
     * Skips the preview of state 20 and starts state 12 at once when skipPreview is set.
     */
    private static void startSlot(int slotId, boolean skipPreview) {
        pendingSlotId = slotId;
        if (skipPreview) {
            setState((byte) 12);
            return;
        }
        setState((byte) 20);
    }

    /**
     * Resume sequence, one stage per tick in state 14. Stage 2 opens set 1, 3 reads its header, 4
     * opens the slot, 5 to 9 run loadStateStep 0 to 4, 10 drops the streams and 11 shows the pause
     * screen. When timedDemoFlag is already set, stages 2 to 10 read nothing.
     */
    private static void handleSaveState() {
        switch (step) {
            case 1:
                return;
            case 2:
                if (!timedDemoFlag) {
                    savedStream = openSaveRecord(1);
                    return;
                }
                break;
            case 3:
                if (timedDemoFlag) {
                    setPauseMode((byte) 0);
                    return;
                }
                // Header: save time (ignored), the id saveSlot was opened with, and its slot id. A
                // negative opened id selects the shared saveRecord.
                if (savedStream != null && savedStream.available() > 0) {
                    try {
                        (saveDataIn = new DataInputStream(savedStream)).readLong();
                        if ((savedSlotIndex = saveDataIn.readInt()) < 0) {
                            saveSlot = saveRecord;
                        } else {
                            saveSlot = new SaveRecord();
                        }
                        saveSlot.slotId = saveDataIn.readInt();
                        currentSlot = saveSlot.slotId;
                        return;
                    } catch (Exception e1) {
                        return;
                    }
                }
                break;
            case 4:
                // If the slot cannot be opened, the slot, set 1 and the running save are all
                // dropped and message 5 is shown, which also leaves state 14.
                if (savedSlotIndex >= 0 && !timedDemoFlag && !saveSlot.open(savedSlotIndex)) {
                    int slotIndex = -1;
                    for (int i = 0; i < slotIds.length; i++) {
                        if (savedSlotIndex == slotIds[i]) {
                            slotIndex = i;
                        }
                    }
                    saveSlot = null;
                    noSavedGame = true;
                    deleteSlot(slotIndex);
                    deleteRecordSet(Integer.toString(1));
                    showMessageKey((short) 5);
                    return;
                }
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // loadStateStep index 4 sets timedDemoFlag, so after a full restore stage 10 keeps
                // the loaded saveSlot.
                if (!timedDemoFlag && !loadStateStep(step - 5, saveDataIn)) {
                    noSavedGame = true;
                    deleteRecordSet(Integer.toString(1));
                    showMessageKey((short) 4);
                    return;
                }
                break;
            case 10:
                saveDataIn = null;
                savedStream = null;
                if (!timedDemoFlag) {
                    saveSlot = saveRecord;
                    return;
                }
                break;
            case 11:
                pausePhase();
                break;
            default:
                break;
        }
    }

    /**
     * Shows message 6 rather than leaving at once.
     */
    public static void exitMidlet() {
        showMessageKey((short) 6);
    }

    /**
     * Lays the item out with a null Graphics, so nothing is drawn, and returns the height the font
     * recorded.
     */
    public static int measureText(Menu screen, int index, int maxWidth) {
        String text = screen.getItem(screen.resolve(index));
        font.drawRange(null, text, 0, 0, maxWidth, (short) 1, 10000, 0, 32767);
        return font.lastHeight;
    }

    /**
     * font.shadow is cleared for rows outside gameplay unless the screen has flag 8, and is always
     * set back to true afterwards.
     */
    public static int drawRow(Graphics g, Menu screen, int index, int textWidth, int x, int top, int width, int y,
            int height, boolean selected) {
        // Draws item index and returns its height, at least -1. With a null Graphics it only
        // measures.
        String text = screen.getItem(screen.resolve(index));
        if (state != -5 && (screen.getFlags() & 8) == 0) {
            font.shadow = false;
        }
        int textHeight = font.textHeight(text, width);
        if (g != null) {
            pushClip(g);
            switch (screen.getKind()) {
                case 1:
                    {
                        g.setClip(0, 0, screenW, screenH);
                        String bullet = "- ";
                        int left = x + (width - textWidth) / 2;
                        if (selected) {
                            sprites[11].drawIn(g, x - 13, top, width + 13, textHeight);
                            // The selection cursor bobs 0, 1 or 2 pixels, stepping every 400 ms of
                            // stateElapsed.
                            cursorFrame.drawFrame(g, 14, left - 13 + stateElapsed / 400 % 3, top, true);
                        } else {
                            font.draw(g, bullet, left - font.stringWidth(bullet), y);
                        }
                        font.drawRange(g, text, left, y, textWidth, (short) 1, height, (y - top) / font.rowHeight(),
                                32767);
                        break;
                    }
                default:
                    {
                        int anchor = 3;
                        // Kind-2 popups in state -3 use anchor 1; every other row uses 3.
                        if (screen.getKind() == 2 && state == -3) {
                            anchor = 1;
                        }
                        g.setClip(x, y, width, height);
                        if (-1 > textHeight) {
                            font.drawWrapped(g, text, x, top + (-1 - textHeight) / 2, width, (short) anchor);
                            break;
                        }
                        font.drawRange(g, text, x, y, width, (short) anchor, height, (y - top) / font.rowHeight(),
                                32767);
                        break;
                    }
            }
            popClip(g);
        }
        font.shadow = true;
        return Math.max(-1, textHeight);
    }

    /**
     * Applies script event eventType to screen screenId; the screen must be on the stack for
     * findScreen to return it. The offscreen image is marked stale afterwards.
     */
    private static void handleScreenEvent(short screenId, short eventType) {
        Menu screen = findScreen(screenId);
        switch (screenId) {
            case 23:
                switch (eventType) {
                    case 2:
                        updateConditions(screenId, screen);
                        break;
                    default:
                        break;
                }
                break;
            case 29:
                switch (eventType) {
                    case 2:
                        fillSlotList(screen, 1, (short) 53, false);
                        break;
                    case 4:
                        screen.removeItem(screen.getSelected());
                        removeListedSlots();
                        break;
                    default:
                        break;
                }
                break;
            case 30:
                if (eventType == 2) {
                    // Screen 30 takes its title from the slot chosen on screen 29; that screen's
                    // index runs one ahead of the slot arrays.
                    screen.setTitle(slotLabels[findScreen(29).selectedIndex - 1]);
                }
                break;
            case 32:
                switch (eventType) {
                    case 2:
                        screen.pushDepth++;
                        screen.clearItems();
                        screen.pushDepth--;
                        if (serverCount == 0) {
                            showMessageKey((short) 9);
                        } else {
                            screen.pushDepth++;
                            for (int i = 0; i < serverCount; i++) {
                                String serverLabel = listLabels[i];
                                new StringBuffer().append("").append(listCodes[i]).toString();
                                screen.addItem(0, serverLabel, (short) 59);
                            }
                            screen.pushDepth--;
                            screen.rebuild();
                            // flagLast is set when exactly one entry is listed.
                            screen.flagLast = screen.total == 1;
                        }
                        screen.layout();
                        break;
                    case 4:
                        screen.removeItem(screen.getSelected());
                        removeListedSlots();
                        screen.rebuild();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        paintDone = false;
    }

    /**
     * Builds an inactive Menu. Kind 1 gets a full-screen layout: 0 for screen 23, 3 when the
     * screen has no text, 4 otherwise. Kinds 2 to 4 get a dialog layout.
     */
    private static Menu createScreen(short id, short kind) {
        Menu screen;
        (screen = new Menu()).fillMode = 2;
        switch (kind) {
            case 1:
                {
                    if (id == 23) {
                        setupScreen(screen, -1, 0, null, true);
                        break;
                    }
                    // Reads past the title id, so the next read gives the text id.
                    readShortAt(scriptPos = readShortAt(id << 1));
                    if (readShortAt(scriptPos) == -1) {
                        setupScreen(screen, -1, 3, null, true);
                        break;
                    }
                    if (id == 32) {
                        screen.clearSlots();
                    }
                    setupScreen(screen, -1, 4, null, true);
                    break;
                }
            case 2:
            case 3:
            case 4:
                setupDialog(screen, kind, false);
                if (id == 10) {
                    // Flag 8 keeps the font shadow on in drawRow.
                    screen.flags |= 8;
                }
                break;
            default:
                break;
        }
        screen.setActive(false);
        return screen;
    }

    /**
     * Sorts the slots and relists them under action, with an optional "new" entry (string 55)
     * first.
     */
    private static final void fillSlotList(Menu screen, int column, short action, boolean withNewEntry) {
        sortSaveSlots();
        screen.pushDepth++;
        screen.clearItems();
        if (withNewEntry) {
            screen.addItem(column, getString(55), action);
        }
        for (int i = 0; i < slotCount; i++) {
            screen.addItem(column, slotLabels[i], action);
        }
        screen.pushDepth--;
        screen.layout();
    }

    /**
     * Replaces set id completely: the old parts are deleted before writing.
     */
    private static boolean writeSlot(int id, ByteArrayOutputStream buffer) {
        return writeRecordSet(Integer.toString(id), buffer.toByteArray(), false, true, true);
    }

    /**
     * Returns null when no set of that name exists or when it reads back as the emptyBytes
     * sentinel. Set names in use: 0 holds writeSaveData's data, 1 the resume data written by
     * saveResumeData, and 2 and up the downloaded slots.
     */
    public static final ByteArrayInputStream openSaveRecord(int id) {
        String name = Integer.toString(id);
        // Set names in use: 0 for writeSaveData, 1 for resume data, 2 and up for downloaded slots.
        // The set must appear in listSaveNames before readRecordSet is tried.
        String[] names = listSaveNames();
        int i = 0;
        boolean found;
        while (true) {
            if (i >= names.length) {
                found = false;
                break;
            }
            if (names[i].equals(name)) {
                found = true;
                break;
            }
            i++;
        }
        if (found) {
            byte[] data;
            if ((data = readRecordSet(Integer.toString(id), false)) != null && data != emptyBytes) {
                return new ByteArrayInputStream(data);
            }
            return null;
        }
        return null;
    }

    /**
     * Smallest id from 2 up that no slot uses. Example: ids 2 and 4 in use give 3.
     */
    private static final byte nextFreeSlot() {
        byte candidate = 1;
        boolean taken = true;
        while (taken) {
            candidate++;
            taken = false;
            for (int i = 0; i < slotCount; i++) {
                if (slotIds[i] == candidate) {
                    taken = true;
                    break;
                }
            }
        }
        return candidate;
    }

    public static final void setString(int id, String text) {
        textSlots[id] = text;
    }

    public static final String getMessage(int id) {
        return textSlots[id];
    }

    /**
     * Empties the flag table and text slots and makes a new 900-entry order table. The flag arrays
     * are allocated again on the next setFlagValue.
     */
    private static void resetSaveData() {
        saveCount = 0;
        keyCapacity = 0;
        saveKeyTable = null;
        saveValueTable = null;
        textSlots = new String[90];
        slotOrderTable = new short[900];
    }

    /**
     * Flags are keyed by (id << 16) + slotBase and found by a linear search; missing keys read as
     * 0. Example: id 3 with slotBase 900 uses key 197508.
     */
    public static final short getFlagValue(int id, int slotBase) {
        int key = (id << 16) + slotBase;
        for (int i = 0; i < saveCount; i++) {
            if (saveKeyTable[i] == key) {
                return saveValueTable[i];
            }
        }
        return 0;
    }

    /**
     * Updates an existing key in place, or appends it and grows both arrays by 50 entries when
     * full.
     */
    public static final void setFlagValue(int id, short slotBase, short value) {
        int key = (id << 16) + slotBase;
        for (int i = 0; i < saveCount; i++) {
            if (saveKeyTable[i] == key) {
                saveValueTable[i] = value;
                return;
            }
        }
        if (saveCount == keyCapacity) {
            int[] newKeys = new int[keyCapacity += 50];
            short[] newValues = new short[keyCapacity];
            if (saveKeyTable != null) {
                System.arraycopy(saveKeyTable, 0, newKeys, 0, saveCount);
                System.arraycopy(saveValueTable, 0, newValues, 0, saveCount);
            }
            saveKeyTable = newKeys;
            saveValueTable = newValues;
        }
        saveKeyTable[saveCount] = key;
        saveValueTable[saveCount] = value;
        saveCount++;
    }

    /**
     * Example: stored value 5 with bitIndex 2 gives 1, with bitIndex 1 gives 0.
     */
    public static final int testFlag(int id, int slotIndex, int bitIndex) {
        if ((getFlagValue(id, slotIndex) >> bitIndex & 1) != 0) {
            return 1;
        }
        return 0;
    }

    /**
     * value 1 sets the bit and any other value clears it. Example: stored 5 with bit 0 and value 0
     * gives 4.
     */
    public static final void setFlagBit(int id, int slotIndex, int bitIndex, int value) {
        short current = getFlagValue(id, slotIndex);
        int updated;
        if (value == 1) {
            updated = current | 1 << bitIndex;
        } else {
            updated = current & ~(1 << bitIndex);
        }
        setFlagValue(id, (short) slotIndex, (short) updated);
    }

    public static final void putKeyValue(String key, String value) {
        int index;
        if ((index = stringKeys.indexOf(key)) != -1) {
            stringValues.setElementAt(value, index);
            return;
        }
        stringKeys.addElement(key);
        stringValues.addElement(value);
    }

    /**
     * A missing key gives an empty string, not null.
     */
    public static final String getStringMap(String key) {
        int index;
        if ((index = stringKeys.indexOf(key)) == -1) {
            return "";
        }
        return (String) stringValues.elementAt(index);
    }

    /**
     * Replaces every key with its value, in map order, and repeats until a full pass changes
     * nothing. Example: with "$a" mapped to "x$b" and "$b" to "y", "$a" becomes "x$b" and then
     * "xy" in the first pass; the second pass changes nothing.
     */
    public static final String expandStringMap(String text) {
        if (text != null) {
            boolean changed;
            do {
                changed = false;
                for (int i = 0; i < stringValues.size(); i++) {
                    String needle = (String) stringKeys.elementAt(i);
                    String replacement = (String) stringValues.elementAt(i);
                    int index;
                    while ((index = text.indexOf(needle)) != -1) {
                        text = new StringBuffer().append(text.substring(0, index)).append(replacement)
                                .append(text.substring(index + needle.length())).toString();
                        changed = true;
                    }
                }
            } while (changed);
            return text;
        }
        return text;
    }

    /**
     * Writes the pair count as a short, then each key and value as UTF. Errors stop the write
     * silently, which leaves set 0 short for readSaveData.
     */
    private static void writeStringMap(DataOutputStream out) {
        try {
            int size = stringValues.size();
            out.writeShort(size);
            for (int i = 0; i < size; i++) {
                out.writeUTF((String) stringKeys.elementAt(i));
                out.writeUTF((String) stringValues.elementAt(i));
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Any read failure leaves the map empty rather than half filled.
     */
    private static void readStringMap(DataInputStream in) {
        clearStringMap();
        try {
            short size = in.readShort();
            for (int i = 0; i < size; i++) {
                stringKeys.addElement(in.readUTF());
                stringValues.addElement(in.readUTF());
            }
            return;
        } catch (Exception e1) {
            clearStringMap();
            return;
        }
    }

    private static void clearStringMap() {
        stringKeys.removeAllElements();
        stringValues.removeAllElements();
    }

    /**
     * Resume data after the header: the transition's elapsed time and limit, the saved frame
     * stack, 90 optional text slots, the flag table, and the order table (length -1 for none).
     * QuestionScreen.correctKey and currentScreenFlag follow last. loadStateStep must read in the
     * same order.
     */
    private static boolean saveState(DataOutputStream out) {
        // With no saved frames, one frame is written from the live engine: its screen id, resume
        // false and flag (0, 900). A load therefore always finds at least one frame.
        try {
            out.writeInt(elapsedMs);
            out.writeInt(timeLimitMs);
            if (frameCountSaved == 0) {
                out.writeByte(1);
                out.writeShort(engineStack.screenId);
                out.writeBoolean(false);
                out.writeShort(getFlagValue(0, 900));
            } else {
                out.writeByte(frameCountSaved);
            }
            for (int i = 0; i < frameCountSaved; i++) {
                out.writeShort(savedScreenIds[i]);
                out.writeBoolean(savedResumeFlags[i]);
                out.writeShort(savedFlagValues[i]);
            }
            for (int i = 0; i < 90; i++) {
                boolean present = textSlots[i] != null;
                out.writeBoolean(present);
                if (present) {
                    out.writeUTF(textSlots[i]);
                }
            }
            out.writeShort(saveCount);
            for (int i = 0; i < saveCount; i++) {
                out.writeInt(saveKeyTable[i]);
                out.writeShort(saveValueTable[i]);
            }
            // -1 marks a missing order table; loadStateStep reads it back as null.
            out.writeInt(slotOrderTable == null ? -1 : slotOrderTable.length);
            if (slotOrderTable != null) {
                for (int i = 0; i < slotOrderTable.length; i++) {
                    out.writeShort(slotOrderTable[i]);
                }
            }
            out.writeShort(QuestionScreen.correctKey);
            out.writeBoolean(currentScreenFlag);
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    /**
     * Restores resume data over five ticks. Index 0 reads everything saveState wrote up to the
     * order table and selects the top frame; 1 to 3 restart the engine on that frame through
     * applyLoadStep; 4 reads the last two fields. Returns false on any error.
     */
    private static boolean loadStateStep(int index, DataInputStream in) {
        try {
            switch (index) {
                case 0:
                    {
                        // resetEngine gives slotOrderTable a 900-entry array, so the length check
                        // below never meets null.
                        resetEngine();
                        pauseMode = 0;
                        elapsedMs = in.readInt();
                        timeLimitMs = in.readInt();
                        frameCountSaved = in.readByte();
                        for (int i = 0; i < frameCountSaved; i++) {
                            savedScreenIds[i] = in.readShort();
                            savedResumeFlags[i] = in.readBoolean();
                            savedFlagValues[i] = in.readShort();
                        }
                        for (int i = 0; i < 90; i++) {
                            if (in.readBoolean()) {
                                textSlots[i] = in.readUTF();
                            }
                        }
                        short count = in.readShort();
                        saveCount = count;
                        keyCapacity = count;
                        saveKeyTable = new int[count];
                        saveValueTable = new short[keyCapacity];
                        for (int i = 0; i < saveCount; i++) {
                            saveKeyTable[i] = in.readInt();
                            saveValueTable[i] = in.readShort();
                        }
                        int orderLength;
                        if ((orderLength = in.readInt()) < 0) {
                            slotOrderTable = null;
                        } else {
                            // The existing array is reused when its length already matches.
                            if (slotOrderTable.length != orderLength) {
                                slotOrderTable = new short[orderLength];
                            }
                            for (int i = 0; i < slotOrderTable.length; i++) {
                                slotOrderTable[i] = in.readShort();
                            }
                        }
                        QuestionScreen.resetPanelStyle(false);
                        // frameCountSaved now indexes the top frame, which indexes 1 to 3 pass to
                        // applyLoadStep.
                        frameCountSaved--;
                        break;
                    }
                case 1:
                case 2:
                case 3:
                    applyLoadStep(savedScreenIds[frameCountSaved], false, savedResumeFlags[frameCountSaved], index,
                            savedFlagValues[frameCountSaved]);
                    break;
                case 4:
                    timedDemoFlag = true;
                    QuestionScreen.correctKey = in.readShort();
                    currentScreenFlag = in.readBoolean();
                    break;
                default:
                    break;
            }
            return true;
        } catch (Throwable e1) {
            return false;
        }
    }

    /**
     * Stage 1 clears noSavedGame and both question keys, resetting the engine when asked. Stage 2
     * restores flag (0, 900) and loads the frame's screen. Stage 3 runs the engine until it halts
     * and sets pauseMode 0.
     */
    private static void applyLoadStep(int screenId, boolean reset, boolean resume, int stepIndex, short value) {
        switch (stepIndex) {
            case 1:
                noSavedGame = false;
                QuestionScreen.correctKey = -1;
                QuestionScreen.pressedKey = -1;
                if (reset) {
                    resetEngine();
                    return;
                }
                break;
            case 2:
                setFlagValue(0, (short) 900, value);
                loadScreenState(screenId, resume);
                return;
            case 3:
                resumeOrExit();
                setPauseMode((byte) 0);
                break;
            default:
                break;
        }
    }

    public static final void clearCounters() {
        nextWipe = 0;
        pendingScreens.removeAllElements();
    }

    private static void resetEngine() {
        frameCountSaved = 0;
        clearCounters();
        engineStack.reset();
        resetSaveData();
        System.gc();
    }

    /**
     * Pushes a page, marks every page for repaint and lets the new one process input at once.
     */
    public static final void pushQuestion(QuestionScreen question) {
        pendingScreens.addElement(question);
        markScreensDirty();
        question.processInput();
    }

    public static final QuestionScreen currentPage() {
        if (pendingScreens.size() == 0) {
            return null;
        }
        return (QuestionScreen) pendingScreens.elementAt(pendingScreens.size() - 1);
    }

    /**
     * Returns the topmost page whose getMode() is 4, or null.
     */
    public static final QuestionScreen findPage(int kind) {
        for (int i = pendingScreens.size() - 1; i >= 0; i--) {
            QuestionScreen question;
            if ((question = (QuestionScreen) pendingScreens.elementAt(i)).getMode() == 4) {
                return question;
            }
        }
        return null;
    }

    private static void markScreensDirty() {
        for (int i = 0; i < pendingScreens.size(); i++) {
            ((QuestionScreen) pendingScreens.elementAt(i)).needsPaint = true;
        }
    }

    /**
     * Loads screen screenId into engineStack from saveSlot, with an extra record at screenId + 50.
     * A missing main record sends the game to error state 17. Unless resume is set, the engine is
     * put in mode 22.
     */
    private static void loadScreenState(int screenId, boolean resume) {
        try {
            Thread.sleep(10L);
            Thread.yield();
        } catch (Exception e1) {}
        pulseWatchdog();
        soundPlayer.stop();
        engineStack.screenId = (short) screenId;
        DataInputStream dataStream = null;
        do {
            try {
                dataStream = saveSlot.readRecordFor(screenId);
                engineStack.load(dataStream);
                engineStack.loadExtra(saveSlot.readRecordFor(screenId + 50), 0);
            } catch (Throwable e1) {}
            if (dataStream == null) {
                showDebugError("Error", "Out of memory!");
                return;
            }
            System.gc();
        } while (dataStream == null);
        System.gc();
        if (!resume) {
            engineStack.setMode((byte) 22);
        }
    }

    static boolean isBusyPhase() {
        if (phase != 0) {
            return true;
        }
        return false;
    }

    /**
     * nextWipe selects the wipe effect for the next screen change. 0 means none and returns
     * false. 1 to 10 pick an effect. 11 picks one at random (1 + 0..9, so 1 to 10) and falls
     * through. Any non-zero value starts the cover phase.
     */
    public static final boolean startWipe() {
        switch (nextWipe) {
            case 0:
                return false;
            case 11:
                nextWipe = 1 + nextRandom() % 10;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                setPhaseTimed((byte) 4);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Phase 4 covers the screen within 700 ms and phase 3 reveals it within 500 ms; any other
     * value ends the transition. Starting phase 4 moves the effect number from nextWipe into
     * wipeEffect, so each new transition needs a new nextWipe.
     */
    private static void setPhaseTimed(byte newPhase) {
        elapsedMs = 0;
        QuestionScreen current = currentPage();
        switch (newPhase) {
            case 3:
                if (current != null && !openingWipe) {
                    current.markDone();
                }
                timeLimitMs = 500;
                break;
            case 4:
                wipeEffect = nextWipe;
                nextWipe = 0;
                timeLimitMs = 700;
                break;
            default:
                openingWipe = false;
                timeLimitMs = 0;
                wipeEffect = 0;
                break;
        }
        phase = newPhase;
    }

    /**
     * Runs the engine until it halts. Each time run returns true, the next saved frame is popped
     * and loaded. With no frames left or noSavedGame set, the game is over: state is reset, set 1
     * deleted, highestFinishedSlot raised, set 0 saved and message 10 shown.
     */
    private static final void resumeOrExit() {
        do {
            if (engineStack.run()) {
                clearCounters();
                engineStack.reset();
                if (frameCountSaved <= 0 || noSavedGame) {
                    resetEngine();
                    noSavedGame = true;
                    timedDemoFlag = false;
                    pulseWatchdog();
                    try {
                        Thread.sleep(20L);
                        Thread.yield();
                    } catch (Exception e1) {}
                    deleteRecordSet(Integer.toString(1));
                    // highestFinishedSlot only rises, and only for slot ids below 1000.
                    if (currentSlot < 1000 && currentSlot > highestFinishedSlot) {
                        highestFinishedSlot = (short) currentSlot;
                    }
                    writeSaveData();
                    showMessageKey((short) 10);
                    return;
                }
                frameCountSaved--;
                setFlagValue(0, (short) 900, savedFlagValues[frameCountSaved]);
                loadScreenState(savedScreenIds[frameCountSaved], savedResumeFlags[frameCountSaved]);
            }
        } while (!engineStack.halted);
    }

    /**
     * Draws the marker for flag (slot, 636); -1 or a negative slot draws nothing. The left marker
     * uses region 21 held inside x 0, the right one region 22 held inside screenW. A value of 1
     * picks frames -3 and -4, other values -1 and -2.
     */
    public static final void drawKeyMarker(Graphics g, short slot, boolean left) {
        if (slot < 0) {
            return;
        }
        short value;
        if ((value = getFlagValue(slot, 636)) == -1) {
            return;
        }
        pushClip(g);
        int frameIndex;
        if (left) {
            sprites[1].computeBounds(21, screenBounds);
            if (screenBounds[0] < 0) {
                screenBounds[0] = 0;
            }
            if (value == 1) {
                frameIndex = -3;
            } else {
                frameIndex = -1;
            }
        } else {
            sprites[1].computeBounds(22, screenBounds);
            if (screenBounds[0] + screenBounds[2] >= screenW) {
                screenBounds[0] = (short) (screenW - screenBounds[2]);
            }
            if (value == 1) {
                frameIndex = -4;
            } else {
                frameIndex = -2;
            }
        }
        cursorFrame.drawFrame(g, frameIndex, screenBounds[0], screenBounds[1] + screenBounds[3] - 1, true);
        popClip(g);
    }

    // Draws the current question page and the active screen transition wipe.
    private static void drawProgress(Graphics g) {
        QuestionScreen top = currentPage();
        boolean fullPaint = true;
        // While covering, the page is not repainted, so the wipe grows over the last frame drawn.
        if (phase == 4 && elapsedMs < timeLimitMs) {
            fullPaint = false;
        }
        if (top != null && fullPaint) {
            top.paint(g);
        }
        // The cover phase uses limit - 200 ms, so it completes 200 ms early and holds the screen
        // black. In the reveal phase only effects 9 and 10 animate; for the others elapsed becomes
        // 0 and nothing is covered.
        if (phase != 0 && timeLimitMs != 0) {
            int elapsed = elapsedMs;
            int limit = timeLimitMs;
            if (phase == 3) {
                if (wipeEffect != 9 && wipeEffect != 10) {
                    elapsed -= elapsedMs;
                }
            } else {
                limit -= 200;
            }
            if (elapsed > limit) {
                elapsed = limit;
            }
            g.setColor(0);
            switch (wipeEffect) {
                case 1:
                    {
                        // Bars close in from top and bottom. Example: screenH 208 with 250 of 500
                        // ms gives bars of 52 rows each.
                        int spread = Math.min(elapsed * ((screenH + 1) / 2) / limit, (screenH + 1) / 2);
                        g.fillRect(0, 0, screenW, spread);
                        g.fillRect(0, screenH - spread, screenW, spread);
                        break;
                    }
                case 2:
                    {
                        // Eight centred columns of (screenW + 7) / 8 pixels. The outer pairs fill
                        // first and close inward over 4 steps, and the current pair grows
                        // downwards. Example: screenW 176 gives 23-pixel columns starting at x -4.
                        int cellSize = screenW + 7 >> 3;
                        int originX = screenW - (cellSize << 3) >> 1;
                        int columns = (elapsed << 2) / limit;
                        int span = Math.min((elapsed << 2) % limit * screenH / limit, screenH);
                        if (columns > 0) {
                            g.fillRect(originX, 0, cellSize * columns, screenH);
                            g.fillRect(originX + (8 - columns) * cellSize, 0, cellSize * columns, screenH);
                        }
                        g.fillRect(originX + columns * cellSize, 0, cellSize, span);
                        g.fillRect(originX + (7 - columns) * cellSize, 0, cellSize, span);
                        break;
                    }
                case 3:
                    {
                        // Four horizontal bands, each filling downwards from its own top.
                        int cellHeight = screenH + 3 >> 2;
                        int startY = screenH - (cellHeight << 2) >> 1;
                        int progressY = Math.min(elapsed * cellHeight / limit, cellHeight);
                        for (int y = startY; y < screenH; y += cellHeight) {
                            g.fillRect(0, y, screenW, progressY);
                        }
                        break;
                    }
                case 4:
                    {
                        // Four vertical bands, each filling rightwards from its own left edge.
                        int cellWidth = screenW + 3 >> 2;
                        int startX = screenW - (cellWidth << 2) >> 1;
                        int progressX = Math.min(elapsed * cellWidth / limit, cellWidth);
                        for (int x = startX; x < screenW; x += cellWidth) {
                            g.fillRect(x, 0, progressX, screenH);
                        }
                        break;
                    }
                case 5:
                    {
                        // Eight rows of bricks two cells wide, alternate rows shifted by one cell,
                        // each brick growing left to right.
                        int cellHeight = screenH + 7 >> 3;
                        int startY = screenH - (cellHeight << 3) >> 1;
                        int staggerOffset = -cellHeight - (screenW % (cellHeight << 1) >> 1);
                        int progressX = Math.min(elapsed * (cellHeight << 1) / limit, cellHeight << 1);
                        int y = startY;
                        int row = 0;
                        while (y < screenH) {
                            for (int x = staggerOffset + row * cellHeight; x < screenW; x += cellHeight << 1) {
                                g.fillRect(x, y, progressX, cellHeight);
                            }
                            y += cellHeight;
                            row = 1 - row;
                        }
                        break;
                    }
                case 6:
                    {
                        // The vertical counterpart of effect 5: eight columns of bricks two cells
                        // tall, alternate columns shifted, each brick growing downwards.
                        int cellWidth;
                        int staggerOffset = -(cellWidth = screenW + 7 >> 3) - (screenH % (cellWidth << 1) >> 1);
                        int startX = screenW - (cellWidth << 3) >> 1;
                        int progressY = Math.min(elapsed * (cellWidth << 1) / limit, cellWidth << 1);
                        int x = startX;
                        int column = 0;
                        while (x < screenW) {
                            for (int y = staggerOffset + column * cellWidth; y < screenH; y += cellWidth << 1) {
                                g.fillRect(x, y, cellWidth, progressY);
                            }
                            x += cellWidth;
                            column = 1 - column;
                        }
                        break;
                    }
                case 7:
                    {
                        // Spiral fill of square cells
                        int cellSize = Math.min(screenH + 7 >> 3, screenW + 7 >> 3);
                        // right and bottom start as cell counts and are then lowered to the last
                        // column and row. Each side that is filled shrinks its bound, so cells
                        // fill clockwise from the top-left corner inwards, the count in proportion
                        // to elapsed time.
                        int right = (screenW + (cellSize - 1)) / cellSize;
                        int bottom = (screenH + (cellSize - 1)) / cellSize;
                        int originX = screenW - right * cellSize >> 1;
                        int originY = screenH - bottom * cellSize >> 1;
                        int remaining = Math.min(elapsed * right * bottom / limit, right * bottom);
                        int x = 0;
                        int y = 0;
                        int dx = 1;
                        int dy = 0;
                        int left = 0;
                        right--;
                        int topRow = 0;
                        bottom--;
                        while (remaining-- > 0) {
                            g.fillRect(originX + x * cellSize, originY + y * cellSize, cellSize, cellSize);
                            if (dx > 0 && x + 1 > right) {
                                dx = 0;
                                dy = 1;
                                topRow++;
                            } else if (dx < 0 && x - 1 < left) {
                                dx = 0;
                                dy = -1;
                                bottom--;
                            } else if (dy > 0 && y + 1 > bottom) {
                                dy = 0;
                                dx = -1;
                                right--;
                            } else if (dy < 0 && y - 1 < topRow) {
                                dy = 0;
                                dx = 1;
                                left++;
                            }
                            x += dx;
                            y += dy;
                        }
                        break;
                    }
                case 8:
                    {
                        // Eight columns fill left to right, and the current column rises from the
                        // bottom.
                        int cellWidth = screenW + 7 >> 3;
                        int startX = screenW - (cellWidth << 3) >> 1;
                        int columns = (elapsed << 3) / limit;
                        int span = Math.min((elapsed << 3) % limit * screenH / limit, screenH);
                        if (columns > 0) {
                            g.fillRect(startX, 0, cellWidth * columns, screenH);
                        }
                        g.fillRect(startX + columns * cellWidth, screenH - span, cellWidth, span);
                        break;
                    }
                case 9:
                    {
                        // A diagonal edge: each row starts one cell behind the row above, so span
                        // runs from -rows * cellSize up to columns * cellSize. Phase 4 covers each
                        // row up to span, and phase 3 keeps covered only the part right of span.
                        int cellSize = Math.min(screenH + 7 >> 3, screenW + 7 >> 3);
                        int columns = (screenW + (cellSize - 1)) / cellSize;
                        int rows = (screenH + (cellSize - 1)) / cellSize;
                        int y = screenH - rows * cellSize >> 1;
                        int span = elapsed * (columns + rows) * cellSize / limit - rows * cellSize;
                        while (y < screenH) {
                            if (phase == 4) {
                                if (span > 0) {
                                    g.fillRect(0, y, span, cellSize);
                                }
                            } else if (phase == 3 && span < screenW) {
                                g.fillRect(span, y, screenW - span, cellSize);
                            }
                            y += cellSize;
                            span += cellSize;
                        }
                        break;
                    }
                case 10:
                    {
                        // A centre column fills downwards first, and each further pair of columns
                        // follows one cell behind the pair inside it. Phase 3 clears in the same
                        // order.
                        int cellWidth = Math.min(screenH + 7 >> 3, screenW + 7 >> 3);
                        int depth = ((screenW - cellWidth >> 1) + cellWidth - 1) / cellWidth;
                        int span = elapsed * (screenH + depth * cellWidth) / limit;
                        int startX = screenW - cellWidth >> 1;
                        if (phase == 4) {
                            if (span > 0) {
                                g.fillRect(startX, 0, cellWidth, span);
                            }
                            int excess = span - cellWidth;
                            int i = 0;
                            while (i < depth) {
                                if (excess > 0) {
                                    g.fillRect(startX + (i + 1) * cellWidth, 0, cellWidth, excess);
                                    g.fillRect(startX - (i + 1) * cellWidth, 0, cellWidth, excess);
                                }
                                i++;
                                excess -= cellWidth;
                            }
                            break;
                        }
                        if (phase == 3) {
                            if (span < screenH) {
                                g.fillRect(startX, span, cellWidth, screenH - span);
                            }
                            int excess = span - cellWidth;
                            int i = 0;
                            while (i < depth) {
                                if (excess < screenH) {
                                    g.fillRect(startX + (i + 1) * cellWidth, excess, cellWidth, screenH - excess);
                                    g.fillRect(startX - (i + 1) * cellWidth, excess, cellWidth, screenH - excess);
                                }
                                i++;
                                excess -= cellWidth;
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        yieldRequested = false;
    }

    /**
     * Stops sound, holds the pages with pauseMode 1 and shows pause screen 34.
     */
    private static void pausePhase() {
        soundPlayer.stop();
        setPauseMode((byte) 1);
        showScreen(34);
    }

    private static void setPauseMode(byte mode) {
        pauseMode = mode;
        if (currentPage() != null) {
            currentPage().needsPaint = true;
            currentPage();
        }
    }

    /**
     * Pushes an engine frame; callers must keep the count within the 12 array slots.
     */
    public static final void pushSavedScreen(short screenId, boolean resume, short value) {
        savedScreenIds[frameCountSaved] = screenId;
        savedFlagValues[frameCountSaved] = value;
        savedResumeFlags[frameCountSaved++] = resume;
    }

    public GameEngine(GameCanvas canvas) {
        canvasHandle = canvas;
        engineInstance = this;
        screenW = canvasHandle.getWidth();
        screenH = canvasHandle.getHeight();
    }

    public static byte[] readRecordBytes(int id) {
        return readResourceBytes(id);
    }

    /**
     * Keys beyond 20 queued since the last tick are dropped.
     */
    public final void queueKeyPress(int key) {
        synchronized (keyQueue) {
            if (keyQueueSize < 20) {
                keyQueue[keyQueueSize++] = key;
            }
        }
    }

    /**
     * Draws one frame for the current state, then the soft keys. The first call only draws the
     * status overlay. A pending watchdog pulse or pauseRequested replaces the frame. Draw errors
     * switch to error state 17.
     */
    public final void paint(Graphics canvas) {
        if (!needsInit) {
            lastSleepTime = GameCanvas.now();
            if (!tryDrawPending(canvas) && !pauseRequested) {
                if (loadComplete) {
                    // Frame 20 of sprite 1 is visible in gameplay and while pause screen 34 is on
                    // the stack.
                    sprites[1].setVisible(20, state == -5 || state == -3 && isOnStack(34));
                }
                try {
                    switch (state) {
                        case -10:
                            Image2.bindGraphics(canvas);
                            canvas.setColor(0);
                            menu.paint(canvas);
                            break;
                        case -5:
                            synchronized (lock) {
                                drawProgress(canvas);
                                break;
                            }
                        case -3:
                            synchronized (lock) {
                                Menu screen;
                                (screen = currentScreen()).setActive(isOnStack(34));
                                // Kind-4 screens draw layer 33, a panel titled with the screen
                                // title, and the current hint in a filled box.
                                if (screen.getKind() == 4) {
                                    QuestionScreen.drawLayer(canvas, (short) 33);
                                    String hint = randomText;
                                    Sprite panel;
                                    (panel = sprites[8]).setTransform(0, (screenH - panel.baseHeight) / 2, screenW,
                                            panel.baseHeight);
                                    panel.computeBounds(8, screenBounds);
                                    short boxX = screenBounds[0];
                                    short boxY = screenBounds[1];
                                    short boxW = screenBounds[2];
                                    short boxH = screenBounds[3];
                                    panel.draw(canvas);
                                    panel.drawText(canvas, (short) 7, fontBold, screen.title, 26);
                                    canvas.setColor(11908789);
                                    canvas.fillRect(boxX, boxY, boxW, boxH);
                                    canvas.setColor(16777215);
                                    canvas.drawRect(boxX, boxY, boxW - 1, boxH - 1);
                                    if (hintMode == 1) {
                                        font.drawBlock(canvas, hint, boxX + 3, boxY, boxW - 6, boxH, (byte) 26);
                                    }
                                } else {
                                    // Other screens are composed into the offscreen image only
                                    // while paintDone is false, and later frames copy it and draw
                                    // the menu on top. With pause screen 34 on the stack, the
                                    // gameplay page is drawn behind; otherwise sprite 5 with
                                    // strings 104 and 105.
                                    Graphics offscreen = offscreenGraphics;
                                    if (!paintDone) {
                                        if (isOnStack(34)) {
                                            markScreensDirty();
                                            drawProgress(offscreen);
                                        } else {
                                            Sprite panel;
                                            (panel = sprites[5]).draw(offscreen);
                                            panel.computeBounds(27, screenBounds);
                                            fontBold.drawWrapped(offscreen, getString(104), screenBounds[0],
                                                    screenBounds[1], screenBounds[2], (short) 3);
                                            panel.computeBounds(28, screenBounds);
                                            font.drawWrapped(offscreen, getString(105), screenBounds[0],
                                                    screenBounds[1], screenBounds[2], (short) 3);
                                        }
                                        screen.moreAbove = false;
                                        screen.moreBelow = false;
                                        screen.prepare();
                                        screen.getFrame().drawIn(offscreen, screen.x, screen.y, screen.width,
                                                screen.height);
                                        screen.finishPaint();
                                    }
                                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                                    canvas.drawImage(offscreenImage, 0, 0, 20);
                                    screen.drawBackground(canvas);
                                    screen.draw(canvas);
                                }
                                paintDone = true;
                                break;
                            }
                        case -2:
                        case 12:
                        case 14:
                            drawStatus(canvas);
                            break;
                        case 1:
                            {
                                setPointer(-1, -1);
                                canvas.setColor(16777215);
                                canvas.fillRect(0, 0, screenW, screenH);
                                // Loading bar: step is capped at 6 and fills that many sixths of
                                // three quarters of the width, less 2 pixels. Example: screenW 176
                                // at step 3 gives 64 of 132 pixels.
                                int logoBottom = screenH * 7 / 16 + 40;
                                if (background != null) {
                                    background.draw(canvas, 0, (screenW - background.getWidth(0)) / 2,
                                            logoBottom - 80);
                                }
                                int barY = logoBottom + (screenH - logoBottom) * 3 / 5;
                                int progress = step;
                                if (progress > 6) {
                                    progress = 6;
                                }
                                if (progress >= 0) {
                                    int barWidth;
                                    int filled = (barWidth = screenW * 3 / 4) * progress / 6 - 2;
                                    canvas.setColor(0);
                                    int barX = (screenW - barWidth) / 2;
                                    canvas.drawRect(barX - 2, barY, barWidth, 5);
                                    canvas.setColor(16711680);
                                    canvas.fillRect(barX + 1 - 2, barY + 1, filled, 4);
                                }
                                introDone = true;
                                break;
                            }
                        case 17:
                            setPointer(-1, -1);
                            canvas.setColor(16777215);
                            canvas.fillRect(0, 0, screenW, screenH);
                            if (font != null) {
                                String message = new StringBuffer().append(errorMessage).append("\n")
                                        .append(memoryMessage).toString();
                                font.drawRange(canvas, message, 5, 5, screenW - 10, (short) 1, 1024, 0, 32767);
                                break;
                            }
                            SDKMIDlet.d();
                            break;
                        case 20:
                            QuestionScreen.drawLayer(canvas, (short) 33);
                            menuPreview.draw(canvas);
                            break;
                        default:
                            break;
                    }
                    // The soft keys are drawn with the clip opened to the whole screen and then
                    // restored.
                    if (state != -10) {
                        pushClip(canvas);
                        canvas.setClip(0, 0, screenW, screenH);
                        drawSoftKey(canvas, false, pointerX);
                        drawSoftKey(canvas, true, pointerY);
                        popClip(canvas);
                    }
                    displayReady = true;
                } catch (Throwable e1) {
                    showDebugError("draw error", e1.toString());
                }
            }
            needsInit = false;
            GameCanvas.now();
        }
        // The first paint after creation only draws the status overlay. yieldRequested also draws
        // it over a finished frame.
        if (needsInit || yieldRequested) {
            drawStatus(canvas);
            needsInit = false;
            GameCanvas.now();
        }
    }

    public static void saveAll() {
        writeSaveData();
    }

    public final void startApp() {
        tickStamp = GameCanvas.now();
        new Startup();
        (soundPlayer = InputHandler.create()).attach(engineInstance);
        demoMode = SDKMIDlet.a("SHS09Demo") != null;
        String demoTimeText;
        if ((demoTimeText = SDKMIDlet.a("Demo-Time")) != null) {
            try {
                int seconds = Integer.parseInt(demoTimeText);
                timedDemo = true;
                demoTime = seconds * 1000;
            } catch (Exception e1) {}
        }
        // timedDemo is assigned again here, so it follows the SHS09Demo lookup, while demoTime
        // keeps the Demo-Time seconds times 1000.
        timedDemo = SDKMIDlet.a("SHS09Demo") != null;
        setState((byte) 1);
    }

    public static void pauseGame() {
        pauseRequested = true;
        handleIdleOrPause();
    }

    /**
     * Restarts the idle timer and forces a full redraw; gameplay also marks every page for
     * repaint.
     */
    public static void resumeFromPause() {
        pauseRequested = false;
        idleTime = 180000;
        displayReady = false;
        if (state != 1) {
            if (state == -5) {
                setSubstate((byte) 4);
                markScreensDirty();
                return;
            }
            setSubstate((byte) 3);
        }
    }

    /**
     * One game tick. Queued keys are handled first, then the elapsed time, clamped to 0 to 1500
     * ms, drives the current state. The state's stage counter rises at the end, and idle time
     * counts down outside loading. Tick errors switch to error state 17.
     */
    public final void onTick(long currentTime) {
        int elapsed = (int) (currentTime - tickStamp);
        tick: {
            if (displayReady) {
                try {
                    // Keys are dropped on screens 22 and 23 during their first two ticks, since
                    // refreshScreen set step to 0 when they appeared.
                    if (state == -3 && (screenStack[stackTop] == 23 || screenStack[stackTop] == 22) && step <= 1) {
                        keyQueueSize = 0;
                    }
                    synchronized (keyQueue) {
                        for (int i = 0; i < keyQueueSize; i++) {
                            int key;
                            // Keys 16 and 524288 are folded into 64 and 32 before dispatch.
                            if ((key = keyQueue[i]) == 16) {
                                key = 64;
                            } else if (key == 524288) {
                                key = 32;
                            }
                            if (state != 1) {
                                idleTime = 180000;
                                switch (state) {
                                    // The LoadingScreen gets one code per key pair: 32 or 524288
                                    // as 524288, 64, 4096 or 16 as 16, 4 or 2048 as 4, 1 or 512 as
                                    // 1, 8 or 8192 as 8, 2 or 32768 as 2. Other keys are dropped.
                                    case -10:
                                        {
                                            int mapped;
                                            if (key != 32 && key != 524288) {
                                                if (key != 64 && key != 4096 && key != 16) {
                                                    if (key != 4 && key != 2048) {
                                                        if (key != 1 && key != 512) {
                                                            if (key != 8 && key != 8192) {
                                                                if (key != 2 && key != 32768) {
                                                                    break;
                                                                }
                                                                mapped = 2;
                                                            } else {
                                                                mapped = 8;
                                                            }
                                                        } else {
                                                            mapped = 1;
                                                        }
                                                    } else {
                                                        mapped = 4;
                                                    }
                                                } else {
                                                    mapped = 16;
                                                }
                                            } else {
                                                mapped = 524288;
                                            }
                                            menu.handleKey(mapped);
                                            break;
                                        }
                                    case -5:
                                        {
                                            // Gameplay keys are ignored while paused or during a
                                            // wipe. Key 32 opens the pause screen; other keys
                                            // reach the current page only when the engine has
                                            // halted and the page is not done.
                                            if (pauseMode == 0) {
                                                boolean transitioning = false;
                                                QuestionScreen page = currentPage();
                                                if (isBusyPhase()) {
                                                    transitioning = true;
                                                }
                                                if (!transitioning) {
                                                    if (key != 32 && key != 524288) {
                                                        if (page != null && engineStack.halted && !page.isDone()) {
                                                            page.handleKey(key);
                                                        }
                                                        break;
                                                    }
                                                    pausePhase();
                                                }
                                            }
                                            break;
                                        }
                                    case -3:
                                        // Keys are ignored until the current screen has been
                                        // painted once; key 32 is handled under lock.
                                        if (paintDone) {
                                            if (key != 32 && key != 524288) {
                                                handleAction(key);
                                                break;
                                            }
                                            synchronized (lock) {
                                                handleAction(key);
                                            }
                                        }
                                        break;
                                    case 17:
                                        // In error state 17 only key 128 does anything.
                                        if (key == 128) {
                                            SDKMIDlet.d();
                                        }
                                        break;
                                    case 20:
                                        {
                                            menuPreview.handleKey(key);
                                            if (key != 64 && key != 4096 && key != 16) {
                                                break;
                                            }
                                            setState((byte) 12);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                        }
                        keyQueueSize = 0;
                    }
                    // A negative elapsed time, as after a clock jump, is treated like a long gap
                    // and clamped to 1500 ms.
                    if (elapsed > 1500L || elapsed < 0) {
                        elapsed = 1500;
                    }
                    if (dirtyFlag) {
                        writeSaveData();
                    }
                    runTime += elapsed;
                    stateElapsed += elapsed;
                    switch (state) {
                        case -10:
                            if (menu.isReady()) {
                                menu.update();
                                break;
                            }
                            showScreen(23);
                            break;
                        case -5:
                            synchronized (lock) {
                                int delta = elapsed;
                                // Gameplay advances at most 250 ms per tick.
                                if (elapsed > 250) {
                                    delta = 250;
                                }
                                QuestionScreen page = currentPage();
                                boolean transitionDone;
                                // When the cover phase 4 ends, the reveal phase 3 starts and the
                                // page ticks in that same tick; when phase 3 ends the transition
                                // stops. Otherwise elapsedMs grows up to timeLimitMs.
                                if (phase == 0) {
                                    transitionDone = true;
                                } else {
                                    if (elapsedMs == 0 && !openingWipe && phase == 4) {
                                        currentPage();
                                    }
                                    if (phase == 3) {
                                        markScreensDirty();
                                    }
                                    if (elapsedMs >= timeLimitMs) {
                                        switch (phase) {
                                            case 3:
                                                setPhaseTimed((byte) 0);
                                                transitionDone = false;
                                                break;
                                            case 4:
                                                setPhaseTimed((byte) 3);
                                                transitionDone = true;
                                                break;
                                            default:
                                                transitionDone = false;
                                                break;
                                        }
                                    } else {
                                        if ((elapsedMs += delta) > timeLimitMs) {
                                            elapsedMs = timeLimitMs;
                                        }
                                        transitionDone = false;
                                    }
                                }
                                switch (pauseMode) {
                                    case 0:
                                        if (page != null) {
                                            // Outside a transition, or on the tick the cover
                                            // completes, the page runs; a pending page saves its
                                            // state into engineStack.
                                            if (!isBusyPhase() || transitionDone) {
                                                page.tick(delta);
                                                if (page.isPending()) {
                                                    page.clearPending();
                                                    page.saveState(engineStack);
                                                }
                                            }
                                            // A finished page is popped, and the page below is
                                            // marked for repaint and processes input.
                                            if (page.isDone()) {
                                                int last = pendingScreens.size() - 1;
                                                pendingScreens.removeElementAt(last);
                                                if (last > 0) {
                                                    QuestionScreen below;
                                                    (below = currentPage()).needsPaint = true;
                                                    below.processInput();
                                                }
                                            }
                                        }
                                        resumeOrExit();
                                        break;
                                    default:
                                        break;
                                }
                                if (pauseScreenRequested) {
                                    pausePhase();
                                    pauseScreenRequested = false;
                                }
                                // When demo time runs out, set 0 is marked for saving and message
                                // 11 replaces gameplay.
                                if (timedDemo && (demoTime -= elapsed) <= 0) {
                                    dirtyFlag = true;
                                    showMessageKey((short) 11);
                                    setState((byte) -3);
                                }
                                break;
                            }
                        case -3:
                            synchronized (lock) {
                                // Request pipeline: state 1 waits out netTimeout and sends
                                // pendingUrl, state 2 updates the client until its state is 5
                                // (netState 4) or 6 (data read, netState 3).
                                switch (netState) {
                                    case 1:
                                        if ((netTimeout -= elapsed) < 0) {
                                            http.request(pendingUrl);
                                            pendingUrl = null;
                                            netState = 2;
                                        }
                                        break;
                                    case 2:
                                        http.update(elapsed);
                                        switch (http.state()) {
                                            case 5:
                                                http.stop();
                                                netState = 4;
                                                break;
                                            case 6:
                                                downloadData = null;
                                                downloadData = http.readData();
                                                http.stop();
                                                netState = 3;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                switch (netState) {
                                    case 3:
                                        {
                                            boolean handled;
                                            // Screen 13 parses the server list; screen 14 stores a
                                            // download, with result 0 showing message 2 and 4
                                            // showing message 3. Any other outcome follows the
                                            // screen's link 1.
                                            switch (screenStack[stackTop]) {
                                                case 13:
                                                    {
                                                        listCodes = null;
                                                        listLabels = null;
                                                        serverCount = 0;
                                                        fetchServerList();
                                                        removeListedSlots();
                                                        handled = false;
                                                        break;
                                                    }
                                                case 14:
                                                    {
                                                        int result;
                                                        if ((result = processDownload(downloadData)) == 0) {
                                                            showMessageKey((short) 2);
                                                            handled = true;
                                                            break;
                                                        }
                                                        if (result == 4) {
                                                            downloadData = null;
                                                            showMessageKey((short) 3);
                                                            handled = true;
                                                            break;
                                                        }
                                                        handled = false;
                                                        break;
                                                    }
                                                default:
                                                    handled = false;
                                                    break;
                                            }
                                            if (!handled) {
                                                runAction(screenLink(screenStack[stackTop], 1));
                                            }
                                            resetNet();
                                            downloadData = null;
                                            netState = 0;
                                            break;
                                        }
                                    case 4:
                                        resetNet();
                                        downloadData = null;
                                        runAction(screenLink(screenStack[stackTop], 0));
                                        netState = 0;
                                        break;
                                    default:
                                        break;
                                }
                                if (state != -3) {
                                    break;
                                }
                                if (stackTop < 0) {
                                    break;
                                }
                                // The menu sound starts once screen 23 has been painted, and not
                                // again until screen 34 or gameplay clears menuMusicStarted.
                                if (screenStack[stackTop] == 23 && !menuMusicStarted && paintDone) {
                                    queueSound((short) 8001, false);
                                    menuMusicStarted = true;
                                }
                                Menu top = findScreen(screenStack[stackTop]);
                                if (top.getKind() == 4) {
                                    hintCounter += elapsed;
                                    switch (hintMode) {
                                        case 1:
                                            if (hintCounter >= 2000) {
                                                randomizeHint((byte) 1);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                        case -2:
                            // Leaving state -2 calls SDKMIDlet.d on its second tick.
                            switch (step) {
                                case 1:
                                    SDKMIDlet.d();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            {
                                // Loading runs one stage per tick but only after the first loading
                                // frame has been painted. Stage 6 falls through to the default,
                                // which marks loading complete and ends the pack cache.
                                if (!introDone) {
                                    break tick;
                                }
                                keepAliveTick();
                                switch (step) {
                                    case 0:
                                        {
                                            cacheEnabled = true;
                                            byte[] bytes;
                                            FrameSprite logo;
                                            if ((bytes = saveRecord.readBytes(8004)) == null) {
                                                logo = null;
                                            } else if (bytes[1] == 80 && bytes[2] == 78 && bytes[3] == 71) {
                                                PngImage logoImage = Image2.create(bytes, 0, bytes.length);
                                                FrameSprite sprite = new FrameSprite();
                                                sprite.frames = new PngImage[1];
                                                sprite.frames[0] = logoImage;
                                                logo = sprite;
                                            } else {
                                                FrameSprite sprite;
                                                (sprite = new FrameSprite()).readFrames(
                                                        new DataInputStream(new ByteArrayInputStream(saveRecord.readBytes(8004))),
                                                        (byte) 0, -1, 0, 1, (byte) 0);
                                                logo = sprite;
                                            }
                                            background = logo;
                                            saveRecord.open(-1);
                                            http.release();
                                            offscreenImage = Image2.createBlank(screenW, screenH);
                                            Graphics graphics;
                                            (graphics = new Graphics()).attach(offscreenImage.image.getGraphics());
                                            offscreenGraphics = graphics;
                                            stateEnterTime = GameCanvas.now();
                                            break;
                                        }
                                    case 1:
                                        try {
                                            font = new Font2();
                                            new Font2();
                                            fontBold = new Font2();
                                            fontAlt = new Font2();
                                            font.load(saveRecord.readRecordFor(34));
                                            font.spacing = 1;
                                            break;
                                        } catch (Exception e1) {
                                            break;
                                        }
                                    case 2:
                                        {
                                            fontBold.load(saveRecord.readRecordFor(35));
                                            fontBold.spacing = 1;
                                            (backImage = new FrameSprite()).read(openResource(5000));
                                            fontAlt = font;
                                            font.setAlias(fontAlt, '~');
                                            font.setAlias(fontBold, '`');
                                            fontBold.setAlias(font, ';');
                                            fontBold.setAlias(fontAlt, '~');
                                            if (!stringsLoaded()) {
                                                try {
                                                    // String table: an int, a boolean and a short are
                                                    // skipped; the count is at offset 7 and a 2-byte
                                                    // start offset per string follows from offset 9.
                                                    stringBlob = readResourceBytes(1);
                                                    DataInputStream in;
                                                    (in = new DataInputStream(new ByteArrayInputStream(stringBlob)))
                                                            .readInt();
                                                    in.readBoolean();
                                                    in.readShort();
                                                    strings = new String[stringCount = in.readShort()];
                                                    for (int i = 0; i < stringCount; i++) {
                                                        int offsetPos = 9 + (i << 1);
                                                        int start;
                                                        // Example: offset bytes 0x01 and 0x20 give a start
                                                        // of 288.
                                                        int end = start = (stringBlob[offsetPos] & 0xff) << 8
                                                                | stringBlob[offsetPos + 1] & 0xff;
                                                        // Strings end at a zero byte, and each byte becomes
                                                        // the char with its unsigned value, 0 to 255.
                                                        while (stringBlob[end++] != 0) {}
                                                        StringBuffer buffer = new StringBuffer();
                                                        for (; start < end - 1; start++) {
                                                            byte value;
                                                            if ((value = stringBlob[start]) < 0) {
                                                                buffer.append((char) (value + 256));
                                                            } else {
                                                                buffer.append((char) value);
                                                            }
                                                        }
                                                        strings[i] = buffer.toString();
                                                    }
                                                    stringBlob = null;
                                                } catch (Exception e1) {}
                                            }
                                            DataInputStream script = saveRecord.readRecordFor(33);
                                            readScriptData(script);
                                            networkEnabled = !"yes".equals(SDKMIDlet.a("SHS09NetworkDisabled"));
                                            setFlag((short) 1, networkEnabled);
                                            readSpriteData(saveRecord.readRecordFor(2));
                                            screens[16] = createScreen((short) 16, (short) 2);
                                            screens[18] = createScreen((short) 18, (short) 2);
                                            screens[15] = createScreen((short) 15, (short) 2);
                                            break;
                                        }
                                    case 3:
                                        {
                                            (cursorFrame = new FrameSprite()).read(openResource(3));
                                            break;
                                        }
                                    case 4:
                                        setSoundOn(false, false);
                                        if (!readSaveData()) {
                                            loadSaveSlots();
                                        }
                                        break;
                                    case 5:
                                        noSavedGame = true;
                                        engineStack.reset();
                                        resetSaveData();
                                        setPauseMode((byte) 1);
                                        break;
                                    case 6:
                                        {
                                            try {
                                                ByteArrayInputStream saved;
                                                // A resume set that exists but is empty also counts
                                                // as no saved game.
                                                noSavedGame = (saved = openSaveRecord(1)) == null
                                                        || saved.available() == 0;
                                            } catch (Throwable e1) {
                                                deleteRecordSet(Integer.toString(1));
                                            }
                                            colorsSaved = new int[colorCount];
                                            System.arraycopy(colors, 0, colorsSaved, 0, colorCount);
                                            frames[0] = cursorFrame;
                                            frames[1] = backImage;
                                            sprites[7].setTransform(0, screenH / 2 - 7, screenW, screenH / 2);
                                            Sprite frameSprite;
                                            (frameSprite = sprites[1]).setTransform(0, 0, screenW, screenH);
                                            sprites[33].setTransform(0, 0, screenW, screenH);
                                            QuestionScreen.loadPanel(frameSprite);
                                            sprites[5].setTransform(0, 0, screenW, screenH);
                                            overlayShown = true;
                                            initMenus();
                                            setFlag((short) 2, menu.soundEnabled());
                                            menu = null;
                                        }
                                    default:
                                        loadComplete = true;
                                        cacheEnabled = false;
                                        cachedId = -1;
                                        cachedBytes = null;
                                        break;
                                }
                                // After at least 3000 ms since stage 0, loading ends on screen 22,
                                // or on message 11 when timed demo time has run out.
                                if (GameCanvas.now() - stateEnterTime > 3000L && loadComplete) {
                                    if (timedDemo && demoTime <= 0) {
                                        showMessageKey((short) 11);
                                        setState((byte) -3);
                                        break;
                                    }
                                    showScreen(22);
                                }
                                break;
                            }
                        case 12:
                            // Slot start, one stage per tick: 0 drops saveSlot, 1 deletes resume
                            // set 1, 2 opens the slot, 4 to 7 start the opening wipe and restart
                            // the engine on screen 25001, 8 saves set 0 and 9 enters gameplay.
                            switch (step) {
                                case 0:
                                    saveSlot = null;
                                    break;
                                case 1:
                                    deleteRecordSet(Integer.toString(1));
                                    break;
                                case 2:
                                    // Slot ids of 1 or below use the shared saveRecord; others
                                    // open their own store, and a failure deletes the slot and
                                    // shows message 5, which also leaves state 12.
                                    if (isEmptySlot(pendingSlotId)) {
                                        (saveSlot = saveRecord).slotId = pendingSlotId;
                                        currentSlot = pendingSlotId;
                                    } else {
                                        (saveSlot = new SaveRecord()).slotId = pendingSlotId;
                                        currentSlot = pendingSlotId;
                                        int slotIndex = findSlotIndex(pendingSlotId);
                                        if (!saveSlot.open(slotIds[slotIndex])) {
                                            deleteSlot(slotIndex);
                                            saveSlot = null;
                                            showMessageKey((short) 5);
                                            break;
                                        }
                                    }
                                    pendingSlotId = -1;
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    {
                                        // Stage 4 starts the opening wipe with a new engine;
                                        // stages 5 to 7 run applyLoadStep stages 1 to 3 with a
                                        // reset.
                                        int restoreStep = step - 3;
                                        try {
                                            Thread.sleep(10L);
                                            Thread.yield();
                                        } catch (Exception e1) {}
                                        if (restoreStep == 1) {
                                            openingWipe = true;
                                            nextWipe = 1;
                                            startWipe();
                                            engineStack = new Engine2();
                                            QuestionScreen.resetPanelStyle(true);
                                            break;
                                        }
                                        applyLoadStep(25001, true, false, restoreStep - 1, (short) 0);
                                        timedDemoFlag = true;
                                        break;
                                    }
                                case 8:
                                    {
                                        writeSaveData();
                                        break;
                                    }
                                case 9:
                                    setState((byte) -5);
                                    currentPage().processInput();
                                    break;
                                default:
                                    break;
                            }
                            System.gc();
                            break;
                        case 14:
                            handleSaveState();
                            System.gc();
                            break;
                        default:
                            break;
                    }
                    // step rises after every tick, including a tick that changed state, so a new
                    // state's first handled stage is 1 only if it was entered by the tick's
                    // handler.
                    step++;
                    // Outside loading, idle time counts down and handleIdleOrPause runs on every
                    // tick once it is negative, until a key resets it.
                    if (state != 1 && (idleTime -= elapsed) < 0) {
                        handleIdleOrPause();
                    }
                } catch (Throwable e1) {
                    showDebugError("tick error", e1.toString());
                }
            }
        }
        tickStamp = currentTime;
    }
}
