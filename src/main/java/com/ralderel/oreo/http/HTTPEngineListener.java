/*
 * Receives a parsed data object with raw JSON on success or failure.
 */
package com.ralderel.oreo.http;

import com.ralderel.oreo.dao.BaseDao;

public interface HTTPEngineListener<T extends BaseDao> {
    public void onResponse(T dao, String json);
    public void onFailure(T dao, String jsonOrMessage);

}
