/*
 * Maps files and mounts to drawable resource ids and renders those drawables into cached bitmaps.
 * File lookups all go through getIconForFile(idx, isDir, mime, name). It checks directories first,
 * then images and videos by name, then the ordered iconSets table by MIME prefix; idx picks a
 * variant from the chosen set. Only the FFile overloads pass a nonzero idx, built from link,
 * receiver and mount-root flags. The instance methods feed that id into bitmap(), which draws it
 * at 40 or 96 dp and keeps the result in an LRU cache keyed by resource and size.
 */
package net.bradalin.android.app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.foundation.util.MimeUtils;
import net.bradalin.api.rest.v2.data.Bundle;
import net.bradalin.api.rest.v2.data.Files;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.SearchResult;
import net.bradalin.app.R;

/**
 * Support class to provide icons for files and mounts: their resource ids, and bitmaps of them in
 * two sizes, kept in a memory cache that the app trims when memory runs low.
 */

public class BradalinFileIconCache {
    private static final int SMALL_DP = 40;
    private static final int LARGE_DP = 96;
    /**
     * LruCache counts entries here, not bytes, because no sizeOf is overridden: at most 64 bitmaps
     * are kept, and the least recently used one is dropped first.
     */
    private static final int CACHE_ENTRIES = 64;

    private final BradalinApp app;
    private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(CACHE_ENTRIES);

    public BradalinFileIconCache(BradalinApp app) {
        this.app = app;
    }

    public Bitmap getSmall(FilesProvider.FFile file) {
        return bitmap(getIconForFile(file), SMALL_DP);
    }

    public Bitmap getLarge(FilesProvider.FFile file) {
        return bitmap(getIconForFile(file), LARGE_DP);
    }

    public void evictAll() {
        bitmaps.evictAll();
    }

    /**
     * Trims by entry count: with 10 cached bitmaps, the 5 least recently used are dropped.
     */
    public void evictHalf() {
        bitmaps.trimToSize(bitmaps.size() / 2);
    }

    /** The drawable drawn at a size in dp, once per resource and size. */
    private Bitmap bitmap(int res, int dp) {
        // The key combines resource id and size, so the small and large renderings of the same
        // drawable are cached separately.
        String key = res + ":" + dp;
        Bitmap bitmap = bitmaps.get(key);

        if (bitmap == null) {
            // Converts dp to pixels with the screen density, truncating: at density 2.75, 40 dp
            // gives 110 px and 96 dp gives 264 px.
            int px = (int) (dp * app.getResources().getDisplayMetrics().density);
            Drawable drawable = ContextCompat.getDrawable(app, res);
            // Square ARGB bitmap; setBounds stretches the drawable to fill it exactly.
            bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, px, px);
            drawable.draw(new Canvas(bitmap));
            bitmaps.put(key, bitmap);
        }

        return bitmap;
    }

    /**
     * Scratch list that addIconSet fills during static initialization, copied into iconSets at the
     * end. It must be declared above the static block because static initializers run in source
     * order.
     */
    private static ArrayList<IconSet> tmpIconSets = new ArrayList<IconSet>();


    /**
     * Built with createIconSet, not addIconSet, so these sets stay out of the MIME table.
     * getIconForFile reaches them only through its directory and name checks, and their prefix
     * plays no part.
     */
    private static IconSet imageIconSet = createIconSet("",
        R.drawable.ic_file_image_sm, R.drawable.ic_file_image_dl_sm, R.drawable.ic_file_image_ul_sm,
        R.drawable.ic_file_image_dl_ul_sm);
    private static IconSet videoIconSet = createIconSet("",
        R.drawable.ic_file_video_sm, R.drawable.ic_file_video_dl_sm, R.drawable.ic_file_video_ul_sm,
        R.drawable.ic_file_video_dl_ul_sm);
    /**
     * The directory set has eight variants, indexed by all three bits of iconIndex; for example, a
     * mount-root directory with a link gets index 1 | 4 = 5, which is ic_file_folder_share_dl_sm.
     */
    private static IconSet dirIconSet = createIconSet("",
        R.drawable.ic_file_folder_sm, R.drawable.ic_file_folder_dl_sm, R.drawable.ic_file_folder_ul_sm,
        R.drawable.ic_file_folder_dl_ul_sm,
        R.drawable.ic_file_folder_share_sm, R.drawable.ic_file_folder_share_dl_sm, R.drawable.ic_file_folder_share_ul_sm,
        R.drawable.ic_file_folder_share_dl_ul_sm);
    private static IconSet[] iconSets;

    static {
        addIconSet("image/",
            R.drawable.ic_file_image_sm, R.drawable.ic_file_image_dl_sm, R.drawable.ic_file_image_ul_sm,
            R.drawable.ic_file_image_dl_ul_sm);

        addIconSet("video/",
            R.drawable.ic_file_video_sm, R.drawable.ic_file_video_dl_sm, R.drawable.ic_file_video_ul_sm,
            R.drawable.ic_file_video_dl_ul_sm);

        addIconSet("text/",
            R.drawable.ic_file_text_sm, R.drawable.ic_file_text_dl_sm, R.drawable.ic_file_text_ul_sm,
            R.drawable.ic_file_text_dl_ul_sm);

        addIconSet("audio/",
            R.drawable.ic_file_audio_sm, R.drawable.ic_file_audio_dl_sm, R.drawable.ic_file_audio_ul_sm,
            R.drawable.ic_file_audio_dl_ul_sm);

        addIconSet("application/pdf",
            R.drawable.ic_file_pdf_sm, R.drawable.ic_file_pdf_dl_sm, R.drawable.ic_file_pdf_ul_sm,
            R.drawable.ic_file_pdf_dl_ul_sm);

        // One array shared by several MIME prefixes; varargs passes the array itself, so these
        // entries all hold the same int[].
        int []docIcons = new int[] {
            R.drawable.ic_file_document_sm , R.drawable.ic_file_document_dl_sm , R.drawable.ic_file_document_ul_sm,
            R.drawable.ic_file_document_dl_ul_sm
        };
        addIconSet("application/msword", docIcons);
        // Prefix match, so this covers both "...wordprocessingml.document" and
        // "...wordprocessingml.template".
        addIconSet("application/vnd.openxmlformats-officedocument.wordprocessingml", docIcons);

        int []sheetIcons = new int[] {
            R.drawable.ic_file_sheet_sm, R.drawable.ic_file_sheet_dl_sm, R.drawable.ic_file_sheet_ul_sm,
            R.drawable.ic_file_sheet_dl_ul_sm
        };
        addIconSet("application/excel", sheetIcons);
        addIconSet("application/x-excel", sheetIcons);
        addIconSet("application/x-msexcel", sheetIcons);
        addIconSet("application/vnd.ms-excel", sheetIcons);
        addIconSet("application/vnd.openxmlformats-officedocument.spreadsheetml", sheetIcons);
        addIconSet("application/vnd.ms-excel", sheetIcons);

        int []presentationIcons = new int[] {
            R.drawable.ic_file_presentation_sm, R.drawable.ic_file_presentation_dl_sm, R.drawable.ic_file_presentation_ul_sm,
            R.drawable.ic_file_presentation_dl_ul_sm
        };
        addIconSet("application/mspowerpoint", presentationIcons);
        addIconSet("application/powerpoint", presentationIcons);
        addIconSet("application/vnd.ms-powerpoint", presentationIcons);
        addIconSet("application/x-mspowerpoint", presentationIcons);
        addIconSet("application/vnd.openxmlformats-officedocument.presentationml", presentationIcons);

        int []archiveIconSet = new int[] {
            R.drawable.ic_file_archive_sm, R.drawable.ic_file_archive_dl_sm, R.drawable.ic_file_archive_ul_sm,
            R.drawable.ic_file_archive_dl_ul_sm
        };
        addIconSet("application/x-cpio", archiveIconSet);
        addIconSet("application/x-shar", archiveIconSet);
        addIconSet("application/x-tar", archiveIconSet);
        addIconSet("application/x-bzip2", archiveIconSet);
        addIconSet("application/x-gzip", archiveIconSet);
        addIconSet("application/x-lzip", archiveIconSet);
        addIconSet("application/x-lzma", archiveIconSet);
        addIconSet("application/x-lzop", archiveIconSet);
        addIconSet("application/x-xz", archiveIconSet);
        addIconSet("application/x-compress", archiveIconSet);

        addIconSet("application/x-7z-compressed", archiveIconSet);
        addIconSet("application/x-ace-compressed", archiveIconSet);
        addIconSet("application/vnd.android.package-archive", archiveIconSet);
        addIconSet("application/x-arj", archiveIconSet);
        addIconSet("application/vnd.ms-cab-compressed", archiveIconSet);
        addIconSet("application/x-cfs-compressed", archiveIconSet);
        addIconSet("application/x-dar", archiveIconSet);
        addIconSet("application/x-dgc-compressed", archiveIconSet);
        addIconSet("application/x-apple-diskimage", archiveIconSet);
        addIconSet("application/x-lzh", archiveIconSet);
        addIconSet("application/x-lzx", archiveIconSet);
        addIconSet("application/x-rar-compressed", archiveIconSet);
        addIconSet("application/x-gtar", archiveIconSet);
        addIconSet("application/x-stuffit", archiveIconSet);
        addIconSet("application/x-stuffitx", archiveIconSet);
        addIconSet("application/zip", archiveIconSet);
        addIconSet("application/x-zoo", archiveIconSet);

        // The empty prefix matches any non-null MIME type, so a type such as "application/json",
        // with no earlier entry, lands on the generic icons.
        addIconSet("",
            R.drawable.ic_file_generic_sm, R.drawable.ic_file_generic_dl_sm, R.drawable.ic_file_generic_ul_sm,
            R.drawable.ic_file_generic_dl_ul_sm);

        // This array is searched in order and the first entry matching
        // a given file is returned. Therefore, more generic entries must be
        // below the more precise ones.

        iconSets = new IconSet[tmpIconSets.size()];
        tmpIconSets.toArray(iconSets);
    }

    /**
     * Picks the list-sized icon. "device" mounts are chosen by origin, "import" and "export"
     * mounts get the share icon, and any other type or unknown device origin keeps the default.
     * mount.type, and mount.origin for device mounts, must be non-null.
     */
    public static int getIconForMount(Mounts.Mount mount) {
        int iconRes = R.drawable.ic_list_bradalin;

        if (mount.type.equals("device")) {
            if (mount.origin.equals("hosted")) {
                // hosted keeps the default icon
            } else if (mount.origin.equals("dropbox")) {
                iconRes = R.drawable.ic_list_dropbox;
            } else if (mount.origin.equals("googledrive")) {
                iconRes = R.drawable.ic_list_google_drive;
            } else if (mount.origin.equals("onedrive")) {
                iconRes = R.drawable.ic_list_onedrive;
            } else if (mount.origin.equals("clouddrive")) {
                iconRes = R.drawable.ic_list_amazon;
            } else if (mount.origin.equals("desktop")) {
                iconRes = R.drawable.ic_list_places;
            }
        } else if (mount.type.equals("import") || mount.type.equals("export")) {
            iconRes = R.drawable.ic_list_share;
        }

        return iconRes;
    }

    /**
     * Same decision as getIconForMount but returns the bar-sized variants; a change to one mapping
     * needs the same change in the other.
     */
    public static int getSmallIconForMount(Mounts.Mount mount) {
        int iconRes = R.drawable.ic_bar_bradalin;

        if (mount.type.equals("device")) {
            if (mount.origin.equals("hosted")) {
                // hosted keeps the default icon
            } else if (mount.origin.equals("dropbox")) {
                iconRes = R.drawable.ic_bar_dropbox;
            } else if (mount.origin.equals("googledrive")) {
                iconRes = R.drawable.ic_bar_google_drive;
            } else if (mount.origin.equals("onedrive")) {
                iconRes = R.drawable.ic_bar_onedrive;
            } else if (mount.origin.equals("clouddrive")) {
                iconRes = R.drawable.ic_bar_amazon;
            } else if (mount.origin.equals("desktop")) {
                iconRes = R.drawable.ic_bar_places;
            }
        } else if (mount.type.equals("import") || mount.type.equals("export")) {
            iconRes = R.drawable.ic_bar_share;
        }

        return iconRes;
    }

    /**
     * Packs flags into the variant index: bit 0 for hasLink, bit 1 for hasReceiver, bit 2 for a
     * directory that is a mount root. Bit 2 requires isDir, so for non-directories the index stays
     * within 0..3, which matches the four-entry file sets; for example, hasLink plus hasReceiver
     * gives 3.
     */
    private static int iconIndex(FilesProvider.FFile file) {
        int res = 0;

        if (file.hasLink) {
            res |= 1;
        }
        if (file.hasReceiver) {
            res |= 1 << 1;
        }
        if (file.isDir && file.isMountRoot) {
            res |= 1 << 2;
        }

        return res;
    }

    /**
     * The icons array is indexed directly by the iconIndex value, so each set needs one entry per
     * index it can be asked for.
     */
    private static IconSet createIconSet(String mimePrefix, int ...icons) {
        IconSet iconSet = new IconSet();
        iconSet.mimePrefix = mimePrefix;
        iconSet.icons = icons;
        return iconSet;
    }

    private static void addIconSet(String mimePrefix, int ...icons) {
        tmpIconSets.add(createIconSet(mimePrefix, icons));
    }

    /**
     * Files.File, Bundle.BundleFile and SearchHit carry no link or receiver flags here, so they
     * always get variant 0; a directory is recognised by type "dir".
     */
    public static int getIconForFile(Files.File file) {
        return getIconForFile(0, file.type.equals("dir"), file.contentType, file.name);
    }

    public static int getIconForFile(Bundle.BundleFile file) {
        return getIconForFile(0, file.type.equals("dir"), file.contentType, file.name);
    }

    public static int getIconForFile(FilesProvider.FFile file) {
        return getIconForFile(iconIndex(file), file.isDir, file.mime, file.name);
    }

    public static int getIconForFile(SearchResult.SearchHit file) {
        return getIconForFile(0, file.type.equals("dir"), file.contentType, file.name);
    }

    /**
     * Resolution order: directory first, then the MimeUtils image and video checks on the name,
     * then the first iconSets entry whose prefix starts mime. mime must be non-null for that
     * search, and idx must be within the chosen set.
     */
    public static int getIconForFile(int idx, boolean isDir, String mime, String name) {
        int icon;

        if(isDir) {
            icon = dirIconSet.icons[idx];
        } else if (MimeUtils.isImage("", name)) {
            icon = imageIconSet.icons[idx];
        } else if (MimeUtils.isVideo("", name)) {
            icon = videoIconSet.icons[idx];
        } else {
            for (IconSet iconSet : iconSets) {
                // Plain prefix test, so "text/" matches both "text/plain" and "text/html", and the
                // first match in table order wins.
                if (mime.startsWith(iconSet.mimePrefix)) {
                    return iconSet.icons[idx];
                }
            }

            return iconSets[iconSets.length - 1].icons[idx];
        }

        return icon;
    }

    private static class IconSet {
        String mimePrefix;
        int[] icons;
    }
}
