/*
 * Classifies files by MIME type and file name extension, and looks up MIME types for names.
 * Extension lists and MIME type lists back the is… predicates, most of which accept a match on
 * either the type or the extension. getMimeTypeFromExt asks the platform MimeTypeMap first and
 * falls back to a small built-in table. printableType runs the predicates in a fixed order to pick
 * a localized label. Extensions are compared after lower-casing, MIME types exactly, and
 * predicates that call startsWith or equals on mimeType need it non-null.
 */
package net.bradalin.android.foundation.util;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.util.Hashtable;
import java.util.Locale;

import net.bradalin.android.foundation.R;

public class MimeUtils {
    static private final String TAG = MimeUtils.class.getName();

    static private MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

    /**
     * Entries in the extension lists are compared by hasExt against the lower-cased extension.
     */
    static public final String[] cookedExt = {
            "jpg",
            "jpeg",
            "png",
            "gif",
    };

    /**
     * Camera raw formats plus tif, tiff and heic. isImage counts all of them as images, and
     * isRawImage picks them out on their own.
     */
    static public final String[] rawExt = {
            "3fr",
            "arw",
            "cr2",
            "crw",
            "dcr",
            "dng",
            "erf",
            "fff",
            "gpr",
            "iiq",
            "kdc",
            "mdc",
            "mef",
            "mos",
            "mrw",
            "nef",
            "nrw",
            "orf",
            "pef",
            "raf",
            "raw",
            "rw2",
            "rwl",
            "sr2",
            "srf",
            "srw",
            "tif",
            "tiff",
            "x3f",
            "heic",
    };

    static public final String[] videoExt = {
            "avi",
            "mp4",
            "mpeg",
            "mov",
            "webm",
            "mkv",
            "flv",
            "qt",
            "wmv",
            "m4p",
            "m4v",
            "mpg",
            "mp2",
            "mpe",
            "mpv",
            "m2v",
            "3gp",
            "3g2",
            "f4v",
            "f4p",
            "f4a",
            "f4b",
            "ogv",
    };

    static public final String[] docExt = {
            "doc",
            "dot",
            "docm",
            "dotm",
            "docx",
            "dotx",
            "odt",
            "ott",
            "oth",
            "odm",
            "fodt",
            "rtf",
    };

    static public final String[] sheetExt = {
            "xls",
            "xlw",
            "xlt",
            "xlsm",
            "xltm",
            "xlsx",
            "xltx",
            "xlsb",
            "ods",
            "ots",
            "fods",
    };

    static public final String[] presentationExt = {
            "ppt",
            "pps",
            "ppsx",
            "pot",
            "pptx",
            "pptm",
            "potx",
            "potm",
            "odp",
            "odg",
            "otp",
            "fodp",
    };

    static public final String[] textExt = {
            "xml",
            "json",
            "txt",
            "java",
            "scala",
            "c",
            "h",
            "cpp",
            "hpp",
            "C",
            "go",
    };

    static private String[] imageTypesArray = {
            "image/gif",
            "image/jpeg",
            "image/png",
    };

    /**
     * Flat list of extension and MIME type pairs: each even index holds an extension and the next
     * index its type. The list must keep an even length, or the static block reads past its end.
     */
    private static String[] mimeTypesArray = {
            "flv", "video/x-flv",
            "mp4", "video/mp4",
            "3gp", "video/3gpp",
            "mov", "video/quicktime",
            "avi", "video/x-msvideo",
            "wmv", "video/x-ms-wmv",
            "mkv", "video/x-matroska",
            "gif", "image/gif",
            "jpg", "image/jpeg",
            "jpeg", "image/jpeg",
            "png", "image/png",
    };

    private static Hashtable<String, String> mimeTypesHash;

    static {
        mimeTypesHash = new Hashtable<String, String>();
        // Steps by two to read each pair, so index 0 "flv" maps to index 1 "video/x-flv". A
        // repeated extension would keep the later type.
        for (int i = 0; i < mimeTypesArray.length; i += 2) {
            mimeTypesHash.put(mimeTypesArray[i], mimeTypesArray[i + 1]);
        }
    }

    private MimeUtils() {
    }

    /**
     * Lower-cases with Locale.ROOT so the result does not depend on the device language, for
     * example the Turkish dotless i. ext must be non-null. Returns true if any of the given lists
     * contains it.
     */
    static private boolean hasExt(String ext, String[]... lists) {
        ext = ext.toLowerCase(Locale.ROOT);

        for (String[] list : lists) {
            for (String otherExt : list) {
                if (ext.equals(otherExt)) {
                    return true;
                }
            }
        }

        return false;
    }

    static public boolean isVideo(String mimeType, String name) {
        // A video MIME type decides on its own. Otherwise the name's extension is looked up in
        // videoExt without regard to case.
        return mimeType.startsWith("video/") || hasExt(PathUtils.getExtension(name), videoExt);
    }

    static public boolean isImage(String mimeType, String name) {
        // Raw formats count as images here as well as the cooked ones.
        return mimeType.startsWith("image/") || hasExt(PathUtils.getExtension(name), cookedExt, rawExt);
    }

    static public boolean isRawImage(String name) {
        return hasExt(PathUtils.getExtension(name), rawExt);
    }

    static public boolean isCookedImage(String name) {
        return hasExt(PathUtils.getExtension(name), cookedExt);
    }

    static public boolean isCode(String mimeType, String name) {
        return false;
    }

    static public String getMimeType(String name) {
        return getMimeTypeFromExt(PathUtils.getExtension(name));
    }

    static public String getMimeTypeFromExt(String ext) {
        // A null or empty extension gets the generic binary type without consulting either map.
        if (ext == null || ext.length() == 0) {
            return "application/octet-stream";
        }

        ext = ext.toLowerCase(Locale.ROOT);
        String mimeType = null;

        // The platform map is asked first; an exception from it is logged and treated like no
        // answer.
        try {
            mimeType = mimeTypeMap.getMimeTypeFromExtension(ext);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get mime type. Using fallback.", e);
        }

        // If the platform has no entry for "mkv", the local table still yields "video/x-matroska".
        // An extension in neither map ends up as "application/octet-stream".
        if (mimeType == null) {
            // Try using local type map.
            mimeType = mimeTypesHash.get(ext);
        }

        if (mimeType == null) {
            return "application/octet-stream";
        } else {
            return mimeType;
        }
    }

    static public String getExtFromMimeType(String mimeType) {
        // Passes straight through to the platform map, which returns null for a type it does not
        // know.
        return mimeTypeMap.getExtensionFromMimeType(mimeType);
    }

    /**
     * Exact, case-sensitive comparison against each entry; a null mimeType simply matches nothing.
     */
    static public boolean isOfType(String mimeType, String[] types) {
        for (String type : types) {
            if (type.equals(mimeType)) {
                return true;
            }
        }

        return false;
    }

    static public boolean isAudio(String mimeType, String name) {
        // Only the MIME type is consulted; name is ignored.
        return mimeType.startsWith("audio/");
    }

    static public final String[] archiveTypes = {
            "application/x-cpio",
            "application/x-shar",
            "application/x-tar",
            "application/x-bzip2",
            "application/x-gzip",
            "application/x-lzip",
            "application/x-lzma",
            "application/x-lzop",
            "application/x-xz",
            "application/x-compress",
            "application/x-7z-compressed",
            "application/x-ace-compressed",
            "application/vnd.android.package-archive",
            "application/x-arj",
            "application/vnd.ms-cab-compressed",
            "application/x-cfs-compressed",
            "application/x-dar",
            "application/x-dgc-compressed",
            "application/x-apple-diskimage",
            "application/x-lzh",
            "application/x-lzx",
            "application/x-rar-compressed",
            "application/x-gtar",
            "application/x-stuffit",
            "application/x-stuffitx",
            "application/zip",
            "application/x-zoo",
    };

    static public boolean isArchive(String mimeType, String name) {
        // Decided by MIME type alone; name is not used.
        return isOfType(mimeType, archiveTypes);
    }

    static public final String[] docTypes = {
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.template",
    };

    static public final String[] sheetTypes = {
            "application/excel",
            "application/x-excel",
            "application/x-msexcel",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.template",
            "application/vnd.ms-excel.addin.macroEnabled.12",
            "application/vnd.ms-excel.sheet.binary.macroEnabled.12",
    };

    static public final String[] presentationTypes = {
            "application/mspowerpoint",
            "application/powerpoint",
            "application/vnd.ms-powerpoint",
            "application/x-mspowerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.template",
            "application/vnd.openxmlformats-officedocument.presentationml.slideshow",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.openxmlformats-officedocument.presentationml.slide",
    };

    static public boolean isDocument(String mimeType, String name) {
        return isOfType(mimeType, docTypes) || hasExt(PathUtils.getExtension(name), docExt);
    }

    static public boolean isSheet(String mimeType, String name) {
        return isOfType(mimeType, sheetTypes) || hasExt(PathUtils.getExtension(name), sheetExt);
    }

    static public boolean isPresentation(String mimeType, String name) {
        return isOfType(mimeType, presentationTypes) || hasExt(PathUtils.getExtension(name), presentationExt);
    }

    static public boolean isText(String mimeType, String name) {
        return mimeType.startsWith("text/") || hasExt(PathUtils.getExtension(name), textExt);
    }

    static public boolean isPdf(String mimeType, String name) {
        // Matches the PDF type exactly, or an extension equal to "pdf" exactly as returned,
        // without lower-casing. The extension must not be null here.
        return mimeType.equals("application/pdf") || PathUtils.getExtension(name).equals("pdf");
    }

    /**
     * The first test that matches decides, so order matters. A name "deck.pptx" with type
     * "text/plain" is labelled text because isText runs before isPresentation, and PDFs share the
     * document label. A directory short-circuits everything, so mimeType and name are not
     * examined.
     */
    static public String printableType(Context context, boolean isDir, String mimeType, String name) {
        if (isDir) {
            return context.getString(R.string.file_type_folder);
        } else if (isText(mimeType, name)) {
            return context.getString(R.string.file_type_text);
        } else if (isPresentation(mimeType, name)) {
            return context.getString(R.string.file_type_presentation);
        } else if (isPdf(mimeType, name) || isDocument(mimeType, name)) {
            return context.getString(R.string.file_type_document);
        } else if (isSheet(mimeType, name)) {
            return context.getString(R.string.file_type_sheet);
        } else if (isArchive(mimeType, name)) {
            return context.getString(R.string.file_type_archive);
        } else if (isAudio(mimeType, name)) {
            return context.getString(R.string.file_type_audio);
        } else if (isCode(mimeType, name)) {
            return context.getString(R.string.file_type_code);
        } else if (isImage(mimeType, name)) {
            return context.getString(R.string.file_type_image);
        } else if (isVideo(mimeType, name)) {
            return context.getString(R.string.file_type_video);
        } else {
            return context.getString(R.string.file_type_unknown);
        }
    }
}
