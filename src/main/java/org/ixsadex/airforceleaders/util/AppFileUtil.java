package org.ixsadex.airforceleaders.util;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import org.ixsadex.airforceleaders.model.vo.AppFile;

public class AppFileUtil {

    /***
     * Iterates through AppFiles and find a thumbnail file.  if there's no thumbnail, get an image file instead.
     */
    public static String getThumbnailUrlFromAppFileList(List<AppFile> files, Boolean ifNoThumbFindImageInstead) {
        String thumbnailUrl = null;

        if (files != null) {
            String imageUrl = null;
            for (AppFile a : files) {
                if (a.fileType.equals(AppFile.FILETYPE_THUMBNAIL)) {
                    thumbnailUrl = a.url;
                    break;
                }

                // The search goes on past images, so a thumbnail later in the list still wins.
                if (ifNoThumbFindImageInstead && imageUrl == null && a.fileType.equals(AppFile.FILETYPE_IMAGE)) {
                    //we only want the first image found if we used it.
                    imageUrl = a.url;
                }
            }

            if (thumbnailUrl == null) {
                if (imageUrl != null) {
                    thumbnailUrl = imageUrl;
                } else {
                    // Distinguishes a list with no match ("") from a null list (null).
                    thumbnailUrl = "";
                }
            }
        }

        return thumbnailUrl;
    }

    /***
     * Iterates through AppFiles and find an image file.
     */
    public static String getImageUrlFromAppFileList(List<AppFile> files) {

        if (files != null) {
            for (AppFile a : files) {
                if (a.fileType.equals(AppFile.FILETYPE_IMAGE)) {
                    return a.url;
                }
            }
        }

        return null;
    }

    /***
     * Iterates through AppFiles and find an ebook file.
     */
    public static AppFile getEbookFromAppFileList(List<AppFile> files) {

        if (files != null) {
            for (AppFile a : files) {
                if (a.fileType.equals(AppFile.FILETYPE_EBOOK)) {
                    return a;
                }
            }
        }

        return null;
    }

    /***
     * Asks DownloadManager whether the download with this id ended successfully.
     */
    public static boolean isDownloadSuccessful(Context context, long downloadId) {
        Cursor cursor = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query().setFilterById(downloadId));
        boolean successful = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
        cursor.close();
        return successful;
    }
}
