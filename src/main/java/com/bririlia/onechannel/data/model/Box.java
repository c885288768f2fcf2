package com.bririlia.onechannel.data.model;

/**
 * The box at data.box of the info call.
 */
public class Box {
    private String id;

    public String getId() {
        return id;
    }
}
