/*
 * Lets an EditText show emoji as inline images. Text becomes HTML in which each Emoji.code6 or
 * code5 sequence is an img tag naming a drawable, and emojiGetter resolves those names to cached
 * drawables sized to the text. Copy and cut turn the selection back into HTML, strip one enclosing
 * paragraph, run Emoji.decode and put the result on the clipboard. Paste runs Emoji.encode on the
 * clipboard text and inserts the rendered spans. Changing the text size resizes every cached
 * drawable.
 */
package com.calrolia.forums;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EmojiEditText extends EditText {
    private Context context;
    private HashMap<String, Drawable> emojiDrawables = new HashMap<String, Drawable>();

    /**
     * One Drawable is cached per source name and shared by all its spans, so setEmojiSize resizes
     * emoji already in the text. Bounds form a square of the current text size in pixels. A name
     * with no drawable gives id 0, and getDrawable then throws Resources.NotFoundException.
     */
    private Html.ImageGetter emojiGetter = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
            Drawable emoji = emojiDrawables.get(source);
            if(emoji == null) {
                int pixel = (int)getTextSize();
                int id = getResources().getIdentifier(source, "drawable", context.getPackageName());
                emoji = getResources().getDrawable(id);
                emoji.setBounds(0, 0, pixel, pixel);
                emojiDrawables.put(source, emoji);
            }
            return emoji;
        }
    };
    
    public EmojiEditText(Context context) {
        super(context);
        this.context = context;
    }
    
    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public EmojiEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }
    
    /**
     * Html.toHtml wraps a selection in a paragraph tag, which this removes. Example: "<p
     * dir=\"ltr\">ab</p>\n" trims, starts with "<p" and ends with "/p>", so the text after the
     * first ">" and before the last "<" is kept, giving "ab".
     */
    public String fixParagraphTag(String html) {
        String output = html.trim();
        if(output.startsWith("<p") && output.endsWith("/p>")) {
            int pos = output.indexOf(">");
            output = output.substring(pos+1);
            pos = output.lastIndexOf("<");
            output = output.substring(0, pos);
        }
        return output;
    }
    
    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean consumed = true;
        // A selection made backwards has its start after its end.
        int start = Math.min(getSelectionStart(), getSelectionEnd());
        int end = Math.max(getSelectionStart(), getSelectionEnd());

        if(id == android.R.id.copy || id == android.R.id.cut) {
            // copy or cut
            CharSequence sequence = getEditableText().subSequence(start, end);
            // Html.toHtml needs a Spanned, so the Editable's subsequence is cast to one to keep
            // its image spans.
            String html = Html.toHtml((Spanned)sequence);
            html = Emoji.decode(fixParagraphTag(html));
            Spanned text = Html.fromHtml(html);
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
            if(id == android.R.id.copy) {
                // Copy collapses the selection to its end, while cut deletes the copied range.
                setSelection(getSelectionEnd());
            } else {
                getEditableText().replace(start, end, "");
            }
        } else if(id == android.R.id.paste) {
            // paste
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Raw newlines would fold into spaces in Html.fromHtml, so they become br tags first.
            String html = Emoji.encode(clipboard.getText().toString()).replace("\n", "<br>");
            CharSequence sequence = Html.fromHtml(html, emojiGetter, null);
            System.out.println("[step 1] " + clipboard.getText().toString());
            System.out.println("[step 2] " + html);
            System.out.println("[step 3] " + sequence.toString());
            getEditableText().replace(start, end, sequence);
        } else {
            // Any other menu action uses the default handling and its result.
            consumed = super.onTextContextMenuItem(id);
        }

        return consumed;
    }
    
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // getTextSize is in pixels after unit conversion, so cached emoji match the new text
        // height. Drawables created later take the size current at that time.
        setEmojiSize((int)getTextSize());
    }
    
    public void setEmojiSize(int pixel) {
        Iterator<Map.Entry<String, Drawable>> it = emojiDrawables.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, Drawable> pairs = it.next();
            Drawable emoji = pairs.getValue();
            emoji.setBounds(0, 0, pixel, pixel);
        }
    }
    
    public void insertEmojiText(String html) {
        insertEmojiText(html, Math.min(getSelectionStart(), getSelectionEnd()), Math.max(getSelectionStart(), getSelectionEnd()));
    }

    public void insertEmojiText(String html, int start, int end) {
        int i;
        // Index i maps to drawable emoji6_i (emoji5_i below), so the order of each array must
        // match the drawable numbering.
        for(i=0;i<Emoji.code6.length;i++) {
            html = StringUtils.replace(html, Emoji.code6[i], "<img src=\"emoji6_" + i + "\"/>");
        }
        for(i=0;i<Emoji.code5.length;i++) {
            html = StringUtils.replace(html, Emoji.code5[i], "<img src=\"emoji5_" + i + "\"/>");
        }
        // Only the range from start to end is replaced. setEmojiText below replaces the whole
        // content instead.
        CharSequence sequence = Html.fromHtml(html, emojiGetter, null);
        getEditableText().replace(start, end, sequence);
    }

    public void setEmojiText(String t) {
        int i;
        for(i=0;i<Emoji.code6.length;i++) {
            t = t.replace(Emoji.code6[i], "<img src=\"emoji6_" + i + "\"/>");
        }
        for(i=0;i<Emoji.code5.length;i++) {
            t = t.replace(Emoji.code5[i], "<img src=\"emoji5_" + i + "\"/>");
        }
        CharSequence sequence = Html.fromHtml(t, emojiGetter, null);
        setText(sequence);
    }
}
