package com.bririlia.onechannel.data.model;

/**
 * The newest app at data.app of the version/one call: its version code and the link of its APK.
 */
public class App {
    private int version_code;
    private String link;

    public int getVersion_code() {
        return version_code;
    }

    public String getLink() {
        return link;
    }
}
