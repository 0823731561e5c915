/*
 * Holds a protocol category with its image and orders categories by ascending sortOrder.
 */
package org.ixsadex.airforceleaders.model.vo.categories;

import android.support.annotation.NonNull;

import org.ixsadex.airforceleaders.model.vo.AppFile;

public class ProtocolCategory implements Comparable<ProtocolCategory> {

    public String id;
    public String name;
    public AppFile image;
    public Integer sortOrder;

    @Override
    public int compareTo(@NonNull ProtocolCategory compare) {
        // Both sortOrder values must be non-null, since Integer.compareTo unboxes them.
        return this.sortOrder.compareTo(compare.sortOrder);
    }

}
