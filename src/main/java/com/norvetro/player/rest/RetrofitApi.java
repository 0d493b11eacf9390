package com.norvetro.player.rest;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Requests to the music sites and VK. Every url is passed whole.
 */
public interface RetrofitApi {

    /**
     * A page as text.
     */
    @GET
    Call<String> getSearchAudio(@Url String url);

    /**
     * A page as text, with the search type (0 title, 1 artist) sent as the artist value.
     */
    @GET
    Call<String> getSearchAudio(@Url String url, @Query("artist") int searchType);

    /**
     * VK users.get.
     */
    @GET
    Call<GetUser> getUser(@Url String url);

    /**
     * VK friends.get.
     */
    @GET
    Call<GetFriends> getUserFriends(@Url String url);

    @GET
    Call<ResponseBody> playList(@Url String url, @Header("Cookie") String cookie);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> alAudio(@Url String url, @Header("Cookie") String cookie, @FieldMap Map<String, String> params);

    /**
     * Redirects are not followed, so the audio address is in the reply's location header.
     */
    @GET
    Call<ResponseBody> getUrlAudio(@Url String url, @HeaderMap Map<String, String> headers);
}
