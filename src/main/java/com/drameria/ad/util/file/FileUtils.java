package com.drameria.ad.util.file;

/**
 * The ad library's file helpers: Apache Commons IO's FileUtils under the package the code names.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {
}
