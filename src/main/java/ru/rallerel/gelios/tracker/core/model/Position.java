/*
 * Stores one GPS fix as a Realm database row and converts it to and from Android `Location`
 * objects and `Parcel` data. Every public getter and setter goes through the
 * `realmGet$`/`realmSet$` methods of `PositionRealmProxyInterface`, which here read and write the
 * plain fields. `formLocation` and `toLocation` convert time between milliseconds and seconds.
 * `writeToParcel` and the `Parcel` constructor must keep the same field order. `copy` builds a new
 * unmanaged object from an existing one.
 */
package ru.rallerel.gelios.tracker.core.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import io.realm.PositionRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

@RealmClass
public class Position extends RealmObject implements Parcelable, PositionRealmProxyInterface {

    /**
     * The primary key holds seconds, not milliseconds, so two fixes taken within the same second
     * share a key.
     */
    @PrimaryKey
    private long time;
    private double latitude;
    private double longitude;
    private double altitude;
    private float speed;
    private float bearing;
    private boolean isSend;
    private String provider;
    private boolean isSos;

    /**
     * Starts with an empty provider instead of null and with both flags false; `formLocation`
     * relies on this for the flags it never sets.
     */
    public Position() {
        setSos(false);
        setTime(0);
        setLatitude(0);
        setLongitude(0);
        setAltitude(0);
        setSpeed(0);
        setBearing(0);
        setSend(false);
        setProvider("");
    }

    /**
     * Reads fields in exactly the order `writeToParcel` writes them, so a field added to one
     * method must be added at the same position in the other.
     */
    protected Position(Parcel in) {
        setSos(false);
        setTime(in.readLong());
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
        setAltitude(in.readDouble());
        setSpeed(in.readFloat());
        setBearing(in.readFloat());
        // Booleans travel as one byte, where 1 means true and any other value means false.
        setSend(in.readByte() == 1);
        setProvider(in.readString());
        setSos(in.readByte() == 1);
    }

    public long getTime() {
        return realmGet$time();
    }

    public void setTime(long time) {
        realmSet$time(time);
    }

    public double getLatitude() {
        return realmGet$latitude();
    }

    public void setLatitude(double latitude) {
        realmSet$latitude(latitude);
    }

    public double getLongitude() {
        return realmGet$longitude();
    }

    public void setLongitude(double longitude) {
        realmSet$longitude(longitude);
    }

    public double getAltitude() {
        return realmGet$altitude();
    }

    public void setAltitude(double altitude) {
        realmSet$altitude(altitude);
    }

    public float getSpeed() {
        return realmGet$speed();
    }

    public void setSpeed(float speed) {
        realmSet$speed(speed);
    }

    public float getBearing() {
        return realmGet$bearing();
    }

    public void setBearing(float bearing) {
        realmSet$bearing(bearing);
    }

    public boolean isSend() {
        return realmGet$isSend();
    }

    public void setSend(boolean send) {
        realmSet$isSend(send);
    }

    public String getProvider() {
        return realmGet$provider();
    }

    public void setProvider(String provider) {
        realmSet$provider(provider);
    }

    public boolean isSos() {
        return realmGet$isSos();
    }

    public void setSos(boolean sos) {
        realmSet$isSos(sos);
    }

    @Override
    public String toString() {
        return "Position{" +
                "time=" + realmGet$time() +
                ", latitude=" + realmGet$latitude() +
                ", longitude=" + realmGet$longitude() +
                ", altitude=" + realmGet$altitude() +
                ", speed=" + realmGet$speed() +
                ", bearing=" + realmGet$bearing() +
                ", isSend=" + realmGet$isSend() +
                ", provider=" + realmGet$provider() +
                ", SOS=" + realmGet$isSos() +
                '}';
    }

    /**
     * Copies the fix into a new `Position` and leaves `isSend` and `isSos` false from the default
     * constructor.
     */
    public static Position formLocation(Location location) {
        Position position = new Position();
        // Milliseconds are cut to whole seconds, for example 1700000000999 ms becomes 1700000000
        // s, and the sub-second part is lost.
        position.setTime(location.getTime() / 1000);
        position.setLatitude(location.getLatitude());
        position.setLongitude(location.getLongitude());
        // `Math.round` stores altitude in whole metres, for example 123.6 becomes 124.0.
        position.setAltitude(Math.round(location.getAltitude()));
        position.setSpeed(location.getSpeed());
        position.setBearing(location.getBearing());
        position.setProvider(location.getProvider());
        return position;
    }

    /**
     * Turns seconds back into milliseconds, so 1700000000 s becomes 1700000000000 ms. Sub-second
     * precision lost in `formLocation` does not come back, and the `isSend` and `isSos` flags have
     * no place in `Location`.
     */
    public static Location toLocation(Position position) {
        // The empty provider passed here is replaced by the stored provider a few lines below.
        Location location = new Location("");
        location.setTime(position.getTime() * 1000);
        location.setLatitude(position.getLatitude());
        location.setLongitude(position.getLongitude());
        location.setAltitude(position.getAltitude());
        location.setSpeed(position.getSpeed());
        location.setBearing(position.getBearing());
        location.setProvider(position.getProvider());
        return location;
    }

    /**
     * Returns 0 because the parcel carries only primitives and a string, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(realmGet$time());
        dest.writeDouble(realmGet$latitude());
        dest.writeDouble(realmGet$longitude());
        dest.writeDouble(realmGet$altitude());
        dest.writeFloat(realmGet$speed());
        dest.writeFloat(realmGet$bearing());
        dest.writeByte((byte) (realmGet$isSend() ? 1 : 0));
        dest.writeString(realmGet$provider());
        dest.writeByte((byte) (realmGet$isSos() ? 1 : 0));
    }

    /**
     * Android finds a `Parcelable`'s factory through a public static field named `CREATOR`, so the
     * field must keep this name even though no code here calls it.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Position> CREATOR = new Parcelable.Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel in) {
            return new Position(in);
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };

    /**
     * Copies every field except `isSend`, which stays false in the new object, so a copy counts as
     * not yet sent.
     */
    public static Position copy(Position src){
        Position dst = new Position();
        dst.setTime(src.getTime());
        dst.setLatitude(src.getLatitude());
        dst.setLongitude(src.getLongitude());
        dst.setAltitude(src.getAltitude());
        dst.setSpeed(src.getSpeed());
        dst.setBearing(src.getBearing());
        dst.setProvider(src.getProvider());
        dst.setSos(src.isSos());
        return dst;
    }

    /**
     * Plain field access backs the `PositionRealmProxyInterface` methods that every getter,
     * setter, `toString` and `writeToParcel` call.
     */
    @Override
    public double realmGet$altitude() {
        return altitude;
    }

    @Override
    public float realmGet$bearing() {
        return bearing;
    }

    @Override
    public boolean realmGet$isSend() {
        return isSend;
    }

    @Override
    public boolean realmGet$isSos() {
        return isSos;
    }

    @Override
    public double realmGet$latitude() {
        return latitude;
    }

    @Override
    public double realmGet$longitude() {
        return longitude;
    }

    @Override
    public String realmGet$provider() {
        return provider;
    }

    @Override
    public float realmGet$speed() {
        return speed;
    }

    @Override
    public long realmGet$time() {
        return time;
    }

    @Override
    public void realmSet$altitude(double altitude) {
        this.altitude = altitude;
    }

    @Override
    public void realmSet$bearing(float bearing) {
        this.bearing = bearing;
    }

    @Override
    public void realmSet$isSend(boolean isSend) {
        this.isSend = isSend;
    }

    @Override
    public void realmSet$isSos(boolean isSos) {
        this.isSos = isSos;
    }

    @Override
    public void realmSet$latitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public void realmSet$longitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public void realmSet$provider(String provider) {
        this.provider = provider;
    }

    @Override
    public void realmSet$speed(float speed) {
        this.speed = speed;
    }

    @Override
    public void realmSet$time(long time) {
        this.time = time;
    }
}
