/*
 * Only the sign of the ±1000 results matters to sorting. Entries of the same kind are compared
 * with String.compareTo, which is case-sensitive, and a null Name throws.
 */
package com.drameria.filejiami.fileutils;

import java.util.Comparator;

/**
 * Sorts directories before files, then by name.
 */

public class FileComparator implements Comparator<FileInfo> {
    @Override
    public int compare(FileInfo lhs, FileInfo rhs) {
        if (lhs.IsDirectory && !rhs.IsDirectory) {
            return -1000;
        } else if (!lhs.IsDirectory && rhs.IsDirectory) {
            return 1000;
        } else {
            return lhs.Name.compareTo(rhs.Name);
        }
    }
}
