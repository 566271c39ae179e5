package com.raltanex.util;

/**
 * One firmware version offered by the server.
 */
public class UpdateVersion {
    public String desc;
    public String sversion;
    public String url;
    public String url_2;
    /** 0 = IoT (Nordic DFU zip), 1 = ECU (bin) */
    public int type;

    public UpdateVersion() {
    }
}
