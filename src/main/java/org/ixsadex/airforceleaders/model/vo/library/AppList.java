/*
 * Holds a list's id, name and published date as plain strings.
 */
package org.ixsadex.airforceleaders.model.vo.library;

public class AppList {

    public String id;
    public String name;
    public String publishedDate;
}
