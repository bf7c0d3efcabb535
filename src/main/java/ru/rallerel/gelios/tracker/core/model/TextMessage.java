/*
 * Holds one chat message as a database row that can also be passed between Android components as a
 * Parcel. The Parcel constructor rebuilds a message by reading the fields in the same order that
 * writeToParcel writes them: time, type, text, path, then delivered as one byte.
 */
package ru.rallerel.gelios.tracker.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

/**
 * Stored, parcelable chat message. The primary key is the message time in whole seconds; type is
 * "client" or "server"; path is null for a text message and the file path for a photo.
 */
@RealmClass
public class TextMessage extends RealmObject implements Parcelable {

    /**
     * As the primary key, time identifies the stored row, so each stored message needs its own
     * time value.
     */
    @PrimaryKey
    private long time;
    private String type;
    private String text;
    private String path;
    private boolean delivered;

    public TextMessage() {
    }

    /**
     * Must read the same types in the same order as writeToParcel. A field added to one side and
     * not the other, or at a different position, shifts every value read after it.
     */
    protected TextMessage(Parcel in) {
        time = in.readLong();
        type = in.readString();
        text = in.readString();
        path = in.readString();
        // The flag travels as a single byte. Only 1 reads back as true; 0 or any other byte gives
        // false.
        delivered = in.readByte() == 1;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isDelivered() {
        return delivered;
    }

    /**
     * Kotlin writes the flag as the property delivered, which needs this getter beside isDelivered.
     */
    public boolean getDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    @Override
    public String toString() {
        return "TextMessage{" +
                "time=" + time +
                ", type=" + type +
                ", text=" + text +
                ", path=" + path +
                ", delivered=" + delivered +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
        dest.writeString(type);
        dest.writeString(text);
        dest.writeString(path);
        dest.writeByte((byte) (delivered ? 1 : 0));
    }

    /**
     * Android looks up this static field to rebuild single messages and arrays of messages from a
     * Parcel.
     */
    public static final Parcelable.Creator<TextMessage> CREATOR = new Parcelable.Creator<TextMessage>() {
        @Override
        public TextMessage createFromParcel(Parcel in) {
            return new TextMessage(in);
        }

        @Override
        public TextMessage[] newArray(int size) {
            return new TextMessage[size];
        }
    };
}
