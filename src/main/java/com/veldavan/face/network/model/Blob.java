package com.veldavan.face.network.model;

/**
 * The evidence list of a validate body ("blob" of ValidateData).
 */
public class Blob {
    public String blobVersion;
    public BlobElem[] blobElem;
}
