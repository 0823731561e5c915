/*
 * Holds one library entry with its lists and attached files, and builds a localized caption giving
 * the year published and the author.
 */
package org.ixsadex.airforceleaders.model.vo.library;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.ixsadex.airforceleaders.R;
import org.ixsadex.airforceleaders.model.vo.AppFile;

public class LibraryItem {

    /**
     * Known values for the type field.
     */
    public static final String TYPE_BOOK = "book";
    public static final String TYPE_WEB_PUB = "webPub";
    public static final String TYPE_FILM = "film";
    public static final String TYPE_JOURNAL = "journal";
    public static final String TYPE_TED_TALK = "tEDTalk";


    public String id;
    public String title;
    public String description;
    public String subtitle;
    public String type;
    public String url;
    public String publishedDate;
    public String author;
    public List<AppList> lists;
    public List<AppFile> files;

    /**
     * Adds a year part and an author part, each only when present; with neither it returns an
     * empty string.
     */
    public String getPublishedInfo(Context c) {
        StringBuilder publishedDate = new StringBuilder("");

        // published in year_published by information
        if (this.publishedDate != null && this.publishedDate.trim().length() > 0) {
            String year = null;
            try {
                // Expects yyyy-MM-dd HH:mm:ss, so "2015-06-30 12:00:00" yields 2015; an
                // unparseable date throws, the catch below swallows it, and the year part is
                // skipped.
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date d = f.parse(this.publishedDate);
                SimpleDateFormat y = new SimpleDateFormat("yyyy");
                year = y.format(d);
                // The trailing space separates this from the author part, or stays at the end when
                // there is no author.
                publishedDate.append(c.getString(R.string.publishedIn)).append(" ").append(year).append(" ");
            } catch (Exception e) {
            }
        }

        if (this.author != null && this.author.trim().length() > 0) {
            publishedDate.append(c.getString(R.string.by)).append(" ").append(this.author);
        }

        return publishedDate.toString();
    }
}
