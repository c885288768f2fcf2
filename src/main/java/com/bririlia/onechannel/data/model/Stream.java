package com.bririlia.onechannel.data.model;

/**
 * One HLS stream of a channel. The player starts on the last stream whose type is "sub".
 */
public class Stream {
    private int id;
    private String type;
    private String link;

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getLink() {
        return link;
    }
}
