/*
 * Orders FFile lists by name, size, modification time or not at all, and builds sorters from keys
 * such as "-time". Unless mix is set, compare puts folders ahead of files and orders folders by
 * name in ascending order. Files, and all entries when mix is set, are compared by the subclass,
 * and the result is multiplied by dir, which reverses the order for descending sorts. sort applies
 * the comparator to the given list in place.
 */
package net.bradalin.android.app.files;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.bradalin.android.app.files.FilesProvider.FFile;

public abstract class Sorter implements Comparator<FFile> {
    public static final String SORT_ATTRIBUTE_NAME = "name";
    public static final String SORT_ATTRIBUTE_SIZE = "size";
    public static final String SORT_ATTRIBUTE_TIME = "time";
    public static final String SORT_ATTRIBUTE_NONE = "none";
    public static final String SORT_DIRECTION_ASCENDING = "+";
    public static final String SORT_DIRECTION_DESCENDING = "-";

    /**
     * Name ascending, with folders grouped first.
     */
    public static final Sorter DEFAULT_SORTER = new SortByName(1, false);

    public static final int DIR_ASCENDING = 1;
    public static final int DIR_DESCENDING = -1;

    /**
     * Multiplier applied to the subclass comparison: 1 ascending, -1 descending.
     */
    int dir;
    /**
     * When true, folders are sorted together with files instead of being placed first.
     */
    boolean mix;

    public Sorter(int dir, boolean mix) {
        this.dir = dir;
        this.mix = mix;
    }

    public int dir() {
        return dir;
    }

    public Sorter() {
        this(DIR_ASCENDING, false);
    }

    @Override
    public int compare(FFile o1, FFile o2) {
        // Folders keep an ascending name order here even when dir is -1, because this branch skips
        // the multiplier.
        if (!mix) {
            if (o1.isDir && !o2.isDir) {
                return -1;
            }
            if (!o1.isDir && o2.isDir) {
                return 1;
            }
            if (o1.isDir && o2.isDir) {
                return o1.name.toLowerCase(Locale.ROOT).compareTo(o2.name.toLowerCase(Locale.ROOT));
            }
        }

        // Example: for two files sorted by size descending, sizes 10 and 20 give compareFiles -1,
        // and dir -1 turns it into 1, so the larger file comes first.
        return dir * compareFiles(o1, o2);
    }

    protected abstract int compareFiles(FFile o1, FFile o2);

    public abstract String attribute();

    public List<FFile> sort(List<FFile> files) {
        // The given list is modified in place, and the same list is returned.
        Collections.sort(files, this);
        return files;
    }

    public static Sorter get(String key, int dir, boolean mix) {
        if (key.equals(SORT_ATTRIBUTE_NAME))
            return new SortByName(dir, mix);
        if (key.equals(SORT_ATTRIBUTE_SIZE))
            return new SortBySize(dir, mix);
        if (key.equals(SORT_ATTRIBUTE_TIME))
            return new SortByTime(dir, mix);
        if (key.equals(SORT_ATTRIBUTE_NONE))
            return new SortByNone(dir, mix);
        // Any unrecognised attribute falls back to sorting by name.
        return new SortByName(dir, mix);
    }

    /**
     * Parses a key whose first character is the direction and whose rest is the attribute: "-time"
     * gives time descending, while "+size" or any other first character gives ascending. Null or
     * one-character keys mean name ascending, and "time" without a prefix becomes "ime", which
     * falls back to name.
     */
    public static Sorter get(String key, boolean mix) {
        int dir = DIR_ASCENDING;
        String attribute = SORT_ATTRIBUTE_NAME;

        if (key != null && key.length() > 1) {
            dir = key.charAt(0) == SORT_DIRECTION_DESCENDING.charAt(0) ? DIR_DESCENDING : DIR_ASCENDING;
            attribute = key.substring(1);
        }

        return get(attribute, dir, mix);
    }

    private static class SortByName extends Sorter {
        public SortByName(int dir, boolean mix) {
            super(dir, mix);
        }

        @Override
        protected int compareFiles(FFile o1, FFile o2) {
            return o1.name.toLowerCase(Locale.ROOT).compareTo(o2.name.toLowerCase(Locale.ROOT));
        }

        @Override
        public String attribute() {
            return "name";
        }
    }

    private static class SortBySize extends Sorter {
        public SortBySize(int dir, boolean mix) {
            super(dir, mix);
        }

        @Override
        protected int compareFiles(FFile o1, FFile o2) {
            // The sign of a long difference is returned instead of casting the difference to int,
            // which could overflow or truncate for large sizes.
            long delta = o1.size - o2.size;

            if (delta < 0)
                return -1;
            if (delta > 0)
                return 1;
            return 0;
        }

        @Override
        public String attribute() {
            return "size";
        }
    }

    private static class SortByTime extends Sorter {
        public SortByTime(int dir, boolean mix) {
            super(dir, mix);
        }

        @Override
        protected int compareFiles(FFile o1, FFile o2) {
            // Compared the same way as sizes, by the sign of a long difference.
            long delta = o1.mtime - o2.mtime;

            if (delta < 0)
                return -1;
            if (delta > 0)
                return 1;
            return 0;
        }

        @Override
        public String attribute() {
            return "time";
        }
    }

    private static class SortByNone extends Sorter {
        public SortByNone(int dir, boolean mix) {
            super(dir, mix);
        }

        @Override
        protected int compareFiles(FFile o1, FFile o2) {
            // Every pair compares equal; Collections.sort is stable, so the input order is kept,
            // apart from folders moving first when mix is false.
            return 0;
        }

        @Override
        public String attribute() {
            return "none";
        }
    }
}
