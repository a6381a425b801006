/*
 * Describes one recording within a call. At construction the record type picks which side gets a
 * fresh file with a timestamp-plus-UUID ".mkv" name: a type of 1 fills the self file, and any
 * other type fills the remote file. The self file is final, so only the remote file can be
 * replaced later. The file objects travel through a Parcel as Serializable values, written and
 * read in the same order.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class OnetoOneCallRecording extends HTTPObject implements Parcelable {

    public static final Creator<OnetoOneCallRecording> CREATOR = new Creator<OnetoOneCallRecording>() {
        @Override
        public OnetoOneCallRecording createFromParcel(Parcel input)
        {
            return readFromParcel(input);
        }

        @Override
        public OnetoOneCallRecording[] newArray(int size)
        {
            return createArray(size);
        }

        public OnetoOneCallRecording readFromParcel(Parcel input)
        {
            checkParcel(input);
            return new OnetoOneCallRecording(input);
        }

        public OnetoOneCallRecording[] createArray(int size)
        {
            return new OnetoOneCallRecording[size];
        }
    };

    /**
     * rStatus starts at 1 for new instances; the Parcel constructor overwrites it with the stored
     * value.
     */
    private int userId, rStatus = 1 ,rType;
    private String rId;
    private LocalFile remoteLocalFile;
    private final LocalFile selfLocalFile;
    public String callId;

    /**
     * Exactly one of the two files is created here and the other is left null, keyed on rType.
     */
    public OnetoOneCallRecording(int userId, int rType, String rId) {
        this.userId = userId;
        this.rType = rType;
        this.rId = rId;
        if(rType == 1) {
            // Name is current epoch millis, a dash, a random UUID and ".mkv", e.g.
            // "1700000000000-<uuid>.mkv", so two recordings in the same millisecond still differ.
            selfLocalFile = new LocalFile((new Date().getTime() + "-" + UUID.randomUUID().toString() + ".mkv"));
            remoteLocalFile = null;
        } else {
            remoteLocalFile = new LocalFile((new Date().getTime() + "-" + UUID.randomUUID().toString() + ".mkv"));
            selfLocalFile = null;
        }
    }

    /**
     * Reads in the same order writeToParcel writes; the remote file comes before the self file on
     * both sides.
     */
    OnetoOneCallRecording(Parcel source) {
        rId = source.readString();
        userId = source.readInt();
        rType = source.readInt();
        rStatus = source.readInt();
        callId = source.readString();
        // readSerializable returns Object, so the cast assumes the slot holds a LocalFile or null.
        remoteLocalFile = (OnetoOneCallRecording.LocalFile) source.readSerializable();
        selfLocalFile = (OnetoOneCallRecording.LocalFile) source.readSerializable();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(rId);
        dest.writeInt(userId);
        dest.writeInt(rType);
        dest.writeInt(rStatus);
        dest.writeString(callId);
        dest.writeSerializable(remoteLocalFile);
        dest.writeSerializable(selfLocalFile);
    }

    /**
     * Ignored when rType is 2, so for that type the remote file keeps whatever the constructor or
     * parcel gave it.
     */
    public void setRemoteLocalFile(LocalFile remoteLocalFile) {
        if(rType != 2)
            this.remoteLocalFile = remoteLocalFile;
    }

    public String getrId() {
        return rId;
    }

    public int getrType() {
        return rType;
    }

    public int getUserId() {
        return userId;
    }

    public LocalFile getRemoteLocalFile() {
        return remoteLocalFile;
    }

    public LocalFile getSelfLocalFile() {
        return selfLocalFile;
    }

    public int getrStatus() {
        return rStatus;
    }

    public void setrStatus(int rStatus) {
        this.rStatus = rStatus;
    }

    /**
     * Serializable so it can be written into the Parcel whole; a file made with a name starts as
     * not uploaded and with no url.
     */
    public static class LocalFile implements Serializable {
        private String name;
        private String url;
        private boolean uploaded;

        public LocalFile() {
        }

        public LocalFile(String name) {
            this.name = name;
            this.uploaded = false;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isUploaded() {
            return uploaded;
        }

        public void setUploaded(boolean uploaded) {
            this.uploaded = uploaded;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
