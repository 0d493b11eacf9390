/*
 * Gson target for the friends.get reply: the object under response holds the friends in items.
 */
package com.norvetro.player.rest;

import com.norvetro.player.models.FriendVk;

import java.util.List;

/**
 * The reply of VK friends.get.
 */
public class GetFriends {
    private Response response;

    public Response getResponse() {
        return response;
    }

    public static class Response {
        private List<FriendVk> items;

        public List<FriendVk> getItems() {
            return items;
        }
    }
}
