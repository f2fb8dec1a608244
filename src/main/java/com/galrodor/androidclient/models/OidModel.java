package com.galrodor.androidclient.models;

import java.io.Serializable;

/**
 * An id as the backend sends it: {"$oid": "..."}.
 */
public class OidModel implements Serializable {
    private String $oid;

    public String get$oid() {
        return $oid;
    }
}
