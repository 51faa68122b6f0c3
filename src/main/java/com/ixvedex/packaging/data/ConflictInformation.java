/*
 * Pairs a name with a type; the no-argument constructor leaves both null.
 */
package com.ixvedex.packaging.data;

public class ConflictInformation {
    public String name;
    public String type;

    public ConflictInformation(){}
    public ConflictInformation(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
