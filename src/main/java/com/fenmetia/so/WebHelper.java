package com.fenmetia.so;

import android.content.Context;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Makes a parsed HTML body readable in a WebView on a phone.
 */
public class WebHelper {

    /** The document as a page scaled to the screen, with images and tables no wider than it. */
    public static String docToBetterHTML(Document doc, Context context) {
        doc.head().appendElement("meta").attr("name", "viewport").attr("content", "width=device-width, initial-scale=1");
        doc.head().appendElement("style").text("body{margin:8px;font-family:sans-serif;line-height:1.5;word-wrap:break-word}"
                + "img,table{max-width:100%;height:auto}");
        for (Element img : doc.select("img")) {
            img.removeAttr("width").removeAttr("height");
        }
        return doc.outerHtml();
    }
}
