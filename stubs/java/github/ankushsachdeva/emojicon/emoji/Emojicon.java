/*
 * Stand-in for the emojicon library's emoji item (github.ankushsachdeva.emojicon.emoji.Emojicon),
 * which no registry serves: one emoji as the text it inserts, and the small set the stand-in's
 * picker offers.
 */
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {

    /** The emojis the picker shows, as Unicode code points. */
    private static final int[] CODE_POINTS = {
            0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609,
            0x1F60A, 0x1F60B, 0x1F60D, 0x1F618, 0x1F61C, 0x1F60E, 0x1F610, 0x1F612,
            0x1F614, 0x1F622, 0x1F62D, 0x1F621, 0x1F631, 0x1F633, 0x1F634, 0x1F637,
            0x1F44D, 0x1F44E, 0x1F44F, 0x1F64F, 0x1F44B, 0x1F4AA, 0x2764, 0x1F494,
            0x1F525, 0x2B50, 0x1F389, 0x1F381, 0x1F3B5, 0x1F4F7, 0x1F3A5, 0x2615
    };

    private final String emoji;

    private Emojicon(String emoji) {
        this.emoji = emoji;
    }

    private static Emojicon fromCodePoint(int codePoint) {
        return new Emojicon(new String(Character.toChars(codePoint)));
    }

    public static Emojicon[] all() {
        Emojicon[] emojicons = new Emojicon[CODE_POINTS.length];
        for (int i = 0; i < CODE_POINTS.length; i++) {
            emojicons[i] = fromCodePoint(CODE_POINTS[i]);
        }
        return emojicons;
    }

    public String getEmoji() {
        return emoji;
    }
}
