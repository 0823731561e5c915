/*
 * Plain holder for one file's name, type, URL, version, size in bytes as text, and content type.
 * The constants name the known fileType strings.
 */
package org.ixsadex.airforceleaders.model.vo;

public class AppFile {
    public String name;
    public String fileType;
    public String url;
    public String version;
    public String sizeBytes;
    public String contentType;

    public static String FILETYPE_DOCUMENT = "document";
    public static String FILETYPE_IMAGE = "image";
    public static String FILETYPE_THUMBNAIL = "thumbnail";
    public static String FILETYPE_EBOOK = "ebook";
}
