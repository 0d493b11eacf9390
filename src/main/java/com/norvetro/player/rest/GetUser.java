/*
 * Gson target for the users.get reply. Here response is a JSON array with one entry per requested
 * user, each carrying the name parts and the photo address.
 */
package com.norvetro.player.rest;

import java.util.List;

/**
 * The reply of VK users.get.
 */
public class GetUser {
    private List<Response> response;

    public List<Response> getResponse() {
        return response;
    }

    public static class Response {
        private String first_name;
        private String last_name;
        private String photo_200_orig;

        public String getFirst_name() {
            return first_name;
        }

        public String getLast_name() {
            return last_name;
        }

        public String getPhoto_200_orig() {
            return photo_200_orig;
        }
    }
}
