package com.ralderel.oreo.dao;

/**
 * Outcome of a server call, set by HTTPEngine. Transient, so Gson neither reads nor writes it.
 */
public class BaseDao {

    private transient boolean success;
    private transient String reason = "";

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

}
