/*
 * The behaviour log's common fields, all kept as strings; the setters only assign, and the public
 * fields are what get serialised.
 */
package com.veldavan.face.network.model;

/**
 * The common part of the behaviour log.
 */
public class BisBehavCommon {
    public String invtp;
    public String tm;
    public String retry;

    public void setInvtp(String invtp) {
        this.invtp = invtp;
    }

    public void setTm(String tm) {
        this.tm = tm;
    }

    public void setRetry(String retry) {
        this.retry = retry;
    }
}
