/*
 * Holds one motivational message text with its attribution and published date.
 */
package org.ixsadex.airforceleaders.model.vo.motivationalmessages;

public class MotivationalMessage {

    public String id;
    public String publishedDate;
    public String message;
    public String attribution;
}
