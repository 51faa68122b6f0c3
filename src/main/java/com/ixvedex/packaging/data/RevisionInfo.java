/*
 * Holds the checksum recorded for one document.
 */
package com.ixvedex.packaging.data;

public class RevisionInfo {
    public String checksum;
}
