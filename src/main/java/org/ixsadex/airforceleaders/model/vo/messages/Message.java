/*
 * Holds one message with its title, body text, publish and modified dates as strings, and attached
 * files.
 */
package org.ixsadex.airforceleaders.model.vo.messages;

import java.util.List;

import org.ixsadex.airforceleaders.model.vo.AppFile;

public class Message {

    public String id;
    public String title;
    public String message;
    public String publishDate;
    public String dateModified;
    public List<AppFile> files;

}
