package ru.rallerel.gelios.tracker.core.model;

import io.realm.annotations.RealmModule;

/**
 * The database module: the stored classes of the tracker.
 */
@RealmModule(classes = {Position.class, TextMessage.class})
public class TrackerModule {
}
