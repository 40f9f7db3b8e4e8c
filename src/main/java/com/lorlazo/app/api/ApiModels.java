/*
 * Holds the API server's response wrapper, which also serves as Request.ErrorDetails with the
 * server's error text as its message.
 */
package com.lorlazo.app.api;

import android.content.Context;

import com.zenrirex.net.Request;

import org.json.JSONObject;

public class ApiModels {

    /**
     * The API server's answer: an error message, or a data object.
     */
    public static class ApiResponse implements Request.ErrorDetails {
        private final String error;
        private final JSONObject data;

        public ApiResponse(String error, JSONObject data) {
            this.error = error;
            this.data = data;
        }

        /**
         * Only the error decides failure; data may still be null when there is no error.
         */
        public boolean hasError() {
            return error != null;
        }

        public JSONObject getData() {
            return data;
        }

        @Override
        public String getMessage(Context context) {
            // Ignores context and returns null when there was no error.
            return error;
        }
    }
}
