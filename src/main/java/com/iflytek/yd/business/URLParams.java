package com.iflytek.yd.business;

/**
 * Which URL a RequestParams key/value belongs to; only the type is used.
 */
public interface URLParams {
}
