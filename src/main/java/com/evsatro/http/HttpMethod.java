/*
 * The two request verbs callers pass to doHttp.
 */
package com.evsatro.http;

public enum HttpMethod {
    GET, POST
}
