package com.luseen.autolinklibrary;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Stand-in for the AutoLinkTextView library, which no registry here serves: written from the app's calls alone.
 * The kinds of text that an {@link AutoLinkTextView} links, each with its pattern and the name it prints as.
 */
public enum AutoLinkMode {
    MODE_HASHTAG("Hashtag", Pattern.compile("(?<![\\w#])#\\w+")),
    MODE_MENTION("Mention", Pattern.compile("(?<![\\w@])@\\w+")),
    MODE_URL("Url", Patterns.WEB_URL),
    MODE_PHONE("Phone", Pattern.compile("(?<![\\w+])\\+?\\d[\\d -]{5,}\\d(?!\\w)")),
    /** A mode whose pattern the app gives; without one it links nothing. */
    MODE_CUSTOM("Custom", null);

    private final String name;
    final Pattern pattern;

    AutoLinkMode(String name, Pattern pattern) {
        this.name = name;
        this.pattern = pattern;
    }

    @Override
    public String toString() {
        return name;
    }
}
