package com.veldavan.face.network.model;

/**
 * What ValidateContent.content holds, as JSON.
 */
public class ValidateData {
    public Blob blob;
    public Meta meta;
}
