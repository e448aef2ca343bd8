package com.luseen.autolinklibrary;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Stand-in for the AutoLinkTextView library, which no registry here serves: written from the app's calls alone.
 * A TextView that finds its modes' patterns in the text, makes each match clickable, and tells the listener
 * the mode and the matched text when one is tapped. Where matches overlap, the mode added first wins.
 */
public class AutoLinkTextView extends TextView {

    private final List<AutoLinkMode> modes = new ArrayList<>();
    private AutoLinkOnClickListener listener;

    public AutoLinkTextView(Context context) {
        super(context);
    }

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addAutoLinkMode(AutoLinkMode... autoLinkModes) {
        modes.addAll(Arrays.asList(autoLinkModes));
    }

    public void setAutoLinkOnClickListener(AutoLinkOnClickListener listener) {
        this.listener = listener;
    }

    public void setAutoLinkText(String text) {
        SpannableString linked = new SpannableString(text);
        for (final AutoLinkMode mode : modes) {
            if (mode.pattern == null) {
                continue;
            }
            Matcher m = mode.pattern.matcher(text);
            while (m.find()) {
                if (linked.getSpans(m.start(), m.end(), ClickableSpan.class).length > 0) {
                    continue;
                }
                final String matched = m.group();
                linked.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (listener != null) {
                            listener.onAutoLinkTextClick(mode, matched);
                        }
                    }
                }, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(linked);
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
