package com.bririlia.onechannel.data.model;

import java.util.List;

/**
 * The channel at data.chanels of the chanels call.
 */
public class TvChannel {
    private String name;
    private List<Stream> streams;

    public String getName() {
        return name;
    }

    public List<Stream> getStreams() {
        return streams;
    }
}
