package org.ixsadex.airforceleaders.model.vo.categories;

import android.support.annotation.NonNull;

import java.util.List;

import org.ixsadex.airforceleaders.model.vo.AppFile;

/**
 * A protocol of one category, with its files. Orders protocols by ascending sortOrder; both
 * protocols must have sortOrder set.
 */
public class Protocol implements Comparable<Protocol> {

    public String id;
    public String name;
    public String categoryId;
    public Integer sortOrder;
    public List<AppFile> files;

    /**
     * The first file of the document type, or null when there is none.
     */
    public AppFile getFile() {
        if (files != null) {
            for (AppFile a : files) {
                if (AppFile.FILETYPE_DOCUMENT.equals(a.fileType)) {
                    return a;
                }
            }
        }
        return null;
    }

    @Override
    public int compareTo(@NonNull Protocol compare) {
        return this.sortOrder.compareTo(compare.sortOrder);
    }

}
