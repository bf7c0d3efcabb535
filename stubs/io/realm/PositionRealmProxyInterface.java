/*
 * Stand-in for the accessor interface that Realm's annotation processor generates for Position (see
 * Realm.java).
 */
package io.realm;

public interface PositionRealmProxyInterface {
    long realmGet$time();

    void realmSet$time(long time);

    double realmGet$latitude();

    void realmSet$latitude(double latitude);

    double realmGet$longitude();

    void realmSet$longitude(double longitude);

    double realmGet$altitude();

    void realmSet$altitude(double altitude);

    float realmGet$speed();

    void realmSet$speed(float speed);

    float realmGet$bearing();

    void realmSet$bearing(float bearing);

    boolean realmGet$isSend();

    void realmSet$isSend(boolean isSend);

    String realmGet$provider();

    void realmSet$provider(String provider);

    boolean realmGet$isSos();

    void realmSet$isSos(boolean isSos);
}
