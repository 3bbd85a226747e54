import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Resource packs, texts, sound and fixed-point helpers.
 *
 * Pack format (the numbered resources /1 to /13), all words big-endian (readShort is signed):
 * <pre>
 *   u16            count   number of entries
 *   (count+1)*u32  offset  entry n is the bytes [offset[n], offset[n+1]) counted from the end of
 *                          this table, so offset[0] is 0 and offset[count] is the data length
 *   bytes          the entries, back to back
 * </pre>
 * A text pack (/3, /8 to /13, one per language) is such a pack of sections, 0 for the menus, 1 for
 * the race and 2 for the start; each section is again such a pack with entry n holding text id n
 * in UTF-8, kept as written ("\n" and backslash-digit breaks included); an empty entry is no text.
 * A sound entry of /7 is the clip itself, a MIDI file ("MThd") or otherwise a WAV file.
 */
final class FixedMath implements PlayerListener {
    /** The open pack with its absolute entry offsets, and the read position in it. */
    private static byte[] pack;
    private static int[] offsets;
    private static int pos;

    /** The sections of the loaded text pack, and the one getText reads. */
    private static String[][] sections;
    private static String[] texts;

    /**
     * The track projection's trigonometry over a 2048-step circle with 4096 = 1.0: cosTable[a]
     * is the cosine of a and cosTable[0x200 - a & 0x7ff] its sine, so a heading and pitch of 0
     * look straight down the road (renderScene's step vectors).
     */
    static final short[] cosTable = new short[2048];

    private static final Random random = new Random();

    static final String[] types = {"audio/x-wav", "audio/midi"};

    /** Per sound id: the clip bytes and its index into types. */
    static byte[][] sounds;
    static int[] typeIndex;

    /** Per slot (channel): the player, its state (0 empty, 2 loaded, 3 started), sound id, loops, paused flag. */
    static Player[] players;
    static int[] slotStates;
    static int[] soundIds;
    static int[] slotLoops;
    static int[] pausedFlags;
    static int loadingSlot = -1;

    private static int volume;

    private static final FixedMath listener = new FixedMath();

    /** Loading stages done; 7 is all. */
    static final int[] loadStage = new int[1];

    /** The loading screen's status and progress values. */
    static int status, progress;

    static {
        for (int i = 0; i < 2048; i++) {
            cosTable[i] = (short) Math.floor(Math.cos(i * Math.PI / 1024) * 4096 + 0.5);
        }
    }

    private FixedMath() {
    }

    private static byte[] readResource(String path) {
        InputStream in = null;
        try {
            in = FixedMath.class.getResourceAsStream(path);
            if (in == null)
                throw new RuntimeException("missing resource " + path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new RuntimeException(path + ": " + e);
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {}
        }
    }

    private static int[] readOffsets(byte[] data, int at) {
        int count = (data[at] & 0xFF) << 8 | data[at + 1] & 0xFF;
        int base = at + 2 + (count + 1) * 4;
        int[] result = new int[count + 1];
        for (int i = 0, p = at + 2; i <= count; i++, p += 4) {
            result[i] = base + ((data[p] & 0xFF) << 24 | (data[p + 1] & 0xFF) << 16
                    | (data[p + 2] & 0xFF) << 8 | data[p + 3] & 0xFF);
        }
        return result;
    }

    /** Opens a pack, closing the one open before. */
    static void openResource(String path) {
        closeResource();
        byte[] data = readResource(path);
        offsets = readOffsets(data, 0);
        pack = data;
        pos = offsets[0];
    }

    static void closeResource() {
        pack = null;
        offsets = null;
        pos = 0;
    }

    static void selectEntry(int entry) {
        pos = offsets[entry];
    }

    static int readByte() {
        return pack[pos++] & 0xFF;
    }

    /** A signed 16-bit word. */
    static int readShort() {
        int value = (short) (pack[pos] << 8 | pack[pos + 1] & 0xFF);
        pos += 2;
        return value;
    }

    static void readBytes(byte[] dest, int offset, int length) {
        System.arraycopy(pack, pos, dest, offset, length);
        pos += length;
    }

    static void skip(int count) {
        pos += count;
    }

    static byte[] loadEntry(int entry) {
        byte[] data = new byte[offsets[entry + 1] - offsets[entry]];
        System.arraycopy(pack, offsets[entry], data, 0, data.length);
        return data;
    }

    static Image loadImage(int entry) {
        return Image.createImage(pack, offsets[entry], offsets[entry + 1] - offsets[entry]);
    }

    /** Reads every text of a text pack. The open pack stays as it is. */
    static void load(String path) {
        byte[] data = readResource(path);
        int[] table = readOffsets(data, 0);
        sections = new String[table.length - 1][];
        try {
            for (int k = 0; k < sections.length; k++) {
                int[] entries = readOffsets(data, table[k]);
                sections[k] = new String[entries.length - 1];
                for (int i = 0; i < sections[k].length; i++) {
                    sections[k][i] = new String(data, entries[i], entries[i + 1] - entries[i], "UTF-8");
                }
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
        texts = sections[0];
    }
    static void selectResource(int section, int language) {
        if (language >= 0)
            load(language >= 1 && language <= 6 ? "/" + (language + 7) : "/3");
        if (sections != null)
            texts = section < sections.length ? sections[section] : null;
    }

    /** The text with this id, "" when there is none. */
    static String getText(int id) {
        if (texts == null || id < 0 || id >= texts.length)
            return "";
        return texts[id];
    }

    static byte[] getTextBytes(int id) {
        try {
            return getText(id).getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Sets up the sound tables for soundCount ids (and as many slots) at the given volume. */
    static void init(int soundCount, int initialVolume) {
        sounds = new byte[soundCount][];
        typeIndex = new int[soundCount];
        players = new Player[soundCount];
        slotStates = new int[soundCount];
        soundIds = new int[soundCount];
        slotLoops = new int[soundCount];
        pausedFlags = new int[soundCount];
        for (int i = 0; i < soundCount; i++)
            soundIds[i] = -1;
        loadingSlot = -1;
        volume = initialVolume;
    }

    /** Reads sound id from entry id of the open pack (/7). */
    static void loadSound(int id) {
        byte[] data = loadEntry(id);
        typeIndex[id] = data.length > 3 && data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd' ? 1 : 0;
        sounds[id] = data;
    }

    static void unloadSound(int id) {
        sounds[id] = null;
    }

    /** Runs on the sound thread: puts a new player for soundId into slot. */
    static void loadSlot(int soundId, int slot) {
        closePlayer(slot);
        if (SoundThread.loadSound(slot, soundId)) {
            soundIds[slot] = soundId;
            slotStates[slot] = 2;
            try {
                players[slot].addPlayerListener(listener);
            } catch (Exception e) {}
        }
    }

    /** Queues sound id on channel for the sound thread; nothing when sound is off or not loaded. */
    static void playSound(int id, int channel, int loops) {
        if (volume == 0 || sounds == null || sounds[id] == null)
            return;
        pausedFlags[channel] = 0;
        SoundThread.play(id, channel, loops);
    }

    /** Stops the channel; the next play of it starts from the beginning. */
    static void stopSound(int channel) {
        pausedFlags[channel] = 0;
        Player p = players[channel];
        slotStates[channel] = 0;
        try {
            if (p != null)
                p.stop();
        } catch (Exception e) {}
    }

    /** Stops the channel so that start resumes it. */
    static void pause(int channel) {
        pausedFlags[channel] = 1;
        try {
            players[channel].stop();
        } catch (Exception e) {}
    }

    /** Resumes a paused channel; a player gone meanwhile is played again from the start. */
    static void start(int channel) {
        if (pausedFlags[channel] == 0)
            return;
        pausedFlags[channel] = 0;
        Player p = players[channel];
        if (p != null && slotStates[channel] == 3) {
            try {
                p.start();
            } catch (Exception e) {}
        } else if (soundIds[channel] >= 0) {
            playSound(soundIds[channel], channel, slotLoops[channel]);
        }
    }

    /** True while the channel plays. */
    static boolean isActive(int channel) {
        return players[channel] != null && slotStates[channel] == 3 && pausedFlags[channel] == 0;
    }

    /** True when the channel holds a paused sound. */
    static boolean isPaused(int channel) {
        return pausedFlags[channel] != 0;
    }

    private static void closePlayer(int slot) {
        Player p = players[slot];
        players[slot] = null;
        slotStates[slot] = 0;
        soundIds[slot] = -1;
        try {
            if (p != null)
                p.close();
        } catch (Exception e) {}
    }

    static void releaseChannel(int channel) {
        pausedFlags[channel] = 0;
        closePlayer(channel);
    }

    /** Stops and frees every player. */
    static void reset() {
        for (int i = 0; i < players.length; i++) {
            stopSound(i);
            releaseChannel(i);
        }
    }

    /** 0 switches sound off (and stops the channel). */
    static void setVolume(int channel, int level) {
        volume = level;
        if (level == 0)
            stopSound(channel);
    }

    /** An ended player is loaded again on its next play. */
    public void playerUpdate(Player player, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.CLOSED.equals(event)) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] == player)
                    slotStates[i] = 0;
            }
        }
    }

    /** Fixed-point product, 4096 = 1.0. */
    static int mul(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    /** Degrees to 2048-step angle units. */
    static int toAngle(int degrees) {
        return (degrees << 11) / 360;
    }

    /** A value with the given number of fraction bits, as 4096 = 1.0 fixed point. */
    static int scale(int value, int fractionBits) {
        return (value << 12) >> fractionBits;
    }

    /** A random int from lo to hi - 1. */
    static int randomRange(int lo, int hi) {
        return lo + random.nextInt(hi - lo);
    }

    static void setStatus(int value) {
        status = value;
    }

    static void setProgress(int value) {
        progress = value;
    }

    static void finishLoading() {
        loadStage[0] = 7;
    }
}
