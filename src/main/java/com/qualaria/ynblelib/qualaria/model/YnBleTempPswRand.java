/*
 * A serializable bean for one temporary-password table entry: rand is a hex string, 16 characters
 * in the generated tables, and used stays false until set.
 */
package com.qualaria.ynblelib.qualaria.model;

import java.io.Serializable;

/**
 * One entry of the temporary-password table: its random value in hex, and whether it was used.
 */
public class YnBleTempPswRand implements Serializable {
    private String rand;
    private boolean used;

    public String getRand() {
        return rand;
    }

    public void setRand(String rand) {
        this.rand = rand;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }
}
