package com.selrevia.datsun;

/**
 * One of the colours that LegroomMainActivity offers: its name, its colour as an int and the
 * RRGGBB part of the packet.
 */
public class ColorRecord {

    String name;
    int color;
    String value;

    public ColorRecord(String name, int color, String value) {
        this.name = name;
        this.color = color;
        this.value = value;
    }
}
