package com.luseen.autolinklibrary;

/**
 * Stand-in for the AutoLinkTextView library, which no registry here serves: written from the app's calls alone.
 * Told which link was tapped: its mode and the text it matched.
 */
public interface AutoLinkOnClickListener {
    void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText);
}
