/*
 * Stand-in for Realm's base class of stored objects (see Realm.java): the objects of the in-memory
 * store are plain instances of their class.
 */
package io.realm;

public abstract class RealmObject {
}
