/*
 * Resolves a content type string for a given local file path.
 */
package app.api;

public interface ContentAccess {
    String resolveContentType(String filePath);
}
