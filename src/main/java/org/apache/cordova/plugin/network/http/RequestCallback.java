/*
 * Groups callback interfaces for request results: the success variants all extend the empty
 * Success marker, while Failed reports errors.
 */
package org.apache.cordova.plugin.network.http;

import java.util.List;
import java.util.Map;

public interface RequestCallback {

    interface Success<T> {
    }

    /**
     * Extends the raw Success type, with no type argument.
     */
    interface StringSuccess extends Success {
        void listener(int code, String body, Map<String, String> headers);
    }

    interface ListSuccess<T> extends Success {
        /**
         * Passes a total count alongside the list body.
         */
        void listener(int code, List<T> body, int total, Map<String, String> headers);
    }

    interface CommonSuccess<T> extends Success {
        void listener(int code, T body, Map<String, String> headers);
    }

    interface Failed {
        /**
         * Receives lists of codes and messages besides the single code and error.
         */
        void listener(int code, Object error, List<Integer> codes, List<Object> messages);
    }

}
