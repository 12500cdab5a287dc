package com.daldatix.ssh;

/**
 * Holds file permissions information. Used for setting file permissions on copy.
 */
public class FileAttributes {
    
    public enum Perm {
        READ, READ_WRITE, READ_WRITE_EXECUTE
    }
    
    public Perm owner;
    public Perm group;
    public Perm other;
    
    public FileAttributes(Perm owner, Perm group, Perm other){
        this.owner = owner;
        this.group = group;
        this.other = other;
    }
}
