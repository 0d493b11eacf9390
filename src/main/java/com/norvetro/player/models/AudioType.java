package com.norvetro.player.models;

/**
 * Where a song comes from; stored in Song as its name().
 */
public enum AudioType {
    file, vk, muzofond, minus, z1, radio
}
