// A stand-in for Facebook's HttpMethod, written for this app.
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
