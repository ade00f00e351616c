/*
 * Holds one listed entry's name, path, size, kind and selection; getIconResourceId picks a folder
 * icon for directories and a document icon otherwise.
 */
package com.drameria.filejiami.fileutils;

import com.drameria.filejiami.R;

public class FileInfo {
    public String Name;
    public String Path;
    public long Size;
    public boolean IsDirectory = false;

    public boolean isSelected;
    public int FileCount = 0;
    public int FolderCount = 0;

    public int getIconResourceId() {
        return IsDirectory
                ? R.drawable.folder
                : R.drawable.doc;
    }
}
