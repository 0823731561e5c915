/*
 * Holds a guide's id, name and attached files.
 */
package org.ixsadex.airforceleaders.model.vo.guides;

import java.util.List;

import org.ixsadex.airforceleaders.model.vo.AppFile;

public class Guide {

    public String id;
    public String name;
    public List<AppFile> files;

}
