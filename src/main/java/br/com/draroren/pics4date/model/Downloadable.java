package br.com.draroren.pics4date.model;

import java.net.URL;

/**
 * A remote resource reached through getUrl, plus the local file path where it is kept.
 */
public interface Downloadable {

    URL getUrl();
    String getLocalFilePath();
    void setLocalFilePath(String file);
}
