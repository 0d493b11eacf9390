/*
 * Holds a track's id and URL together with the source it came from (source id, type and position),
 * and lets it travel between components inside a Parcel. The Parcel constructor reads the fields
 * back in the same order writeToParcel writes them: long, string, long, int, int. The source type
 * is stored as its mId and turned back into the enum by IdType.getTypeById. equals and hashCode
 * leave out mUrl, so track 5 from source 2 at position 0 matches another such entry even when the
 * URLs differ.
 */
package com.norvetro.player.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvetro.player.utils.PlayerUtils;

public class MusicPlaybackTrack implements Parcelable {
    public long mId;

    public String mUrl;
    public long mSourceId;

    public PlayerUtils.IdType mSourceType;

    public int mSourcePosition;

    public MusicPlaybackTrack(long id, String url, final long sourceId, final PlayerUtils.IdType sourceType, final int sourcePosition) {
        mId = id;
        mUrl = url;
        mSourceId = sourceId;
        mSourceType = sourceType;
        mSourcePosition = sourcePosition;
    }

    /**
     * Must mirror writeToParcel exactly; changing the order on one side alone would shift every
     * field after it.
     */
    public MusicPlaybackTrack(final Parcel in) {
        mId = in.readLong();
        mUrl = in.readString();
        mSourceId = in.readLong();
        mSourceType = PlayerUtils.IdType.getTypeById(in.readInt());
        mSourcePosition = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(mId);
        dest.writeString(mUrl);
        dest.writeLong(mSourceId);
        // mSourceType must not be null here, because its mId is read directly.
        dest.writeInt(mSourceType.mId);
        dest.writeInt(mSourcePosition);
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof MusicPlaybackTrack)  {
            MusicPlaybackTrack track = (MusicPlaybackTrack)object;
            if ( track != null ) {
                return mId == track.mId
                        && mSourceId == track.mSourceId
                        && mSourceType == track.mSourceType
                        && mSourcePosition == track.mSourcePosition;
            }
        }
        return super.equals(object);
    }

    /**
     * Built from the fields equals compares, so equal entries hash alike.
     */
    @Override
    public int hashCode() {
        int result = (int) (mId ^ (mId >>> 32));
        result = 31 * result + (int) (mSourceId ^ (mSourceId >>> 32));
        result = 31 * result + (mSourceType != null ? mSourceType.hashCode() : 0);
        return 31 * result + mSourcePosition;
    }

    /**
     * Used by Parcel readers to rebuild single entries and arrays of entries.
     */
    public static final Parcelable.Creator<MusicPlaybackTrack> CREATOR = new Parcelable.Creator<MusicPlaybackTrack>() {
        @Override
        public MusicPlaybackTrack createFromParcel(final Parcel in) {
            return new MusicPlaybackTrack(in);
        }

        @Override
        public MusicPlaybackTrack[] newArray(final int size) {
            return new MusicPlaybackTrack[size];
        }
    };
}
