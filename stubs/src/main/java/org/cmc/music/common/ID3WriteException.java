// Stand-in for MyID3's org.cmc.music.common.ID3WriteException (MyID3 is not served);
// only what this app calls.
package org.cmc.music.common;

public class ID3WriteException extends Exception {

    public ID3WriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
