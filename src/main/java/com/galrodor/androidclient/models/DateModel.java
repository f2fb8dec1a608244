package com.galrodor.androidclient.models;

import java.io.Serializable;

/**
 * A date as the backend sends it: {"$date": "2026-05-01T10:00:00Z"}.
 */
public class DateModel implements Serializable {
    private String $date;

    public String get$date() {
        return $date;
    }
}
