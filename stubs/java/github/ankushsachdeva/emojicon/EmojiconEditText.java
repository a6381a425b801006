/*
 * Stand-in for the emojicon library's edit text (github.ankushsachdeva.emojicon.EmojiconEditText),
 * which no registry serves: an EditText that the picker inserts emojis into. The platform draws
 * emoji characters itself, so no emoji images are set on the text.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

    public EmojiconEditText(Context context) {
        super(context);
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
