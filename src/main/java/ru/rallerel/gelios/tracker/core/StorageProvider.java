/*
 * Keeps a local Realm store of positions, text messages and photos in step with network delivery,
 * talking to other components only through local broadcasts whose action is the package name and
 * whose flags say which component sent them. onStart opens the Realm instance held in db and wires
 * several Rx pipelines: a housekeeping timer, a listener that applies delivery results and saves
 * outgoing messages, a listener that saves new positions, and a connectivity watcher that starts
 * and stops the resend timers built by onStartSyncBlackBox. Those timers broadcast unsent rows,
 * while syncProcessInProgress and the nextPhotoToLoad subject link each reported result to the
 * next send. Calls must pair as onStart, then onStop, which tears everything down and closes db.
 */
package ru.rallerel.gelios.tracker.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.github.pwittchen.reactivenetwork.library.Connectivity;
import com.github.pwittchen.reactivenetwork.library.ReactiveNetwork;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.tracker.core.model.Position;
import ru.rallerel.gelios.tracker.core.model.TextMessage;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.Subscriptions;

public class StorageProvider {
    private final Logger logger = LoggerFactory.getLogger(StorageProvider.class.getSimpleName());

    /**
     * Period in seconds of the unsent-position timer. Its first tick comes 10 seconds after each
     * restart, then one every 60 seconds.
     */
    private final int syncBlackBoxInterval = 60;
    /**
     * Period in seconds of the photo timer. nextPhotoToLoad can trigger a send sooner after a
     * photo is acknowledged.
     */
    private final int syncBlackBoxIntervalPhoto = 300;
    /**
     * True while the network side reports a black-box upload in progress, and the position timer
     * skips its ticks meanwhile. Set by a "bbxRun" extra. Cleared by a "blackBox" result, or by
     * "session" plus "bbox" extras while set.
     */
    private boolean syncProcessInProgress = false;

    /**
     * Every subscription starts as an already-unsubscribed placeholder, so the isUnsubscribed
     * checks before unsubscribe hold before the first start and across restarts.
     */
    private Subscription subscriptionPositionsStorageProvider = Subscriptions.unsubscribed();
    private Subscription subscriptionStorageInfoProvider = Subscriptions.unsubscribed();
    private Subscription subscriptionMessagesStorageProvider = Subscriptions.unsubscribed();
    private Subscription subscriptionPhotosStorageProvider = Subscriptions.unsubscribed();
    private Subscription subscriptionBroadcastProvider = Subscriptions.unsubscribed();
    private Subscription subscriptionLocationProvider = Subscriptions.unsubscribed();

    /**
     * Extra trigger merged into the photo timer, fired after a photo result so the next photo goes
     * out without waiting for the 300-second tick. onStop completes it, so onStart replaces it.
     */
    private PublishSubject<Long> nextPhotoToLoad = PublishSubject.create();
    private Subscription subscriptionNetworkStatus = Subscriptions.unsubscribed();
    /**
     * Opened in onStart and closed in onStop. Every pipeline here queries it from the main thread,
     * and a Realm instance may only be used on the thread that opened it.
     */
    private Realm db;
    private Context context;
    /**
     * When false, incoming positions are not stored, though the other pipelines still run.
     */
    private boolean blackBox;

    /**
     * Only keeps the arguments. Nothing touches the database until onStart.
     */
    public StorageProvider(Context context, boolean blackBox) {
        this.context = context;
        this.blackBox = blackBox;
    }

    /**
     * Must run before any pipeline fires, because all of them use db. Calling it again without
     * onStop would open a second instance and replace the subscriptions without unsubscribing
     * them.
     */
    public void onStart() {

        // Every Realm call below goes through this one instance.
        db = Realm.getDefaultInstance();
        // Periodically drops positions older than one day and reports the storage counters
        subscriptionStorageInfoProvider = Observable
                .interval(0, 10, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .doOnNext((it) -> {
                    db.executeTransaction((realm) -> {
                        // Position times are in seconds, so the cutoff is now in seconds minus
                        // 86400. With now at 1,700,000,000 s, rows with time below 1,699,913,600
                        // are deleted whether or not they were sent.
                        realm.where(Position.class).lessThan("time", System.currentTimeMillis() / 1000 - 24 * 60 * 60).
                                findAll().deleteAllFromRealm();
                    });
                })
                .map(aLong -> db.where(Position.class).equalTo("isSend", false).findAll())
                .doOnError(throwable -> logger.error(Log.getStackTraceString(throwable)))
                .retry()
                .doOnNext((messages) -> {
                    // retry only covers the steps before it. An error thrown from here, for
                    // example by a closed Realm, reaches onError and ends this timer for good.
                    logger.debug("msg_sended"+ db.where(Position.class).equalTo("isSend", true).count());
                    // Reports the counts of unsent positions (bboxCount) and sent positions
                    // (sendCount) with the STORAGE_PROVIDER flag. The numbers come from fresh
                    // count queries, not from the mapped results.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName())
                            .setFlags(MainService.STORAGE_PROVIDER)
                            .putExtra("bboxCount", db.where(Position.class).equalTo("isSend", false).count())
                            .putExtra("sendCount", db.where(Position.class).equalTo("isSend", true).count()));
                })
                .subscribe(new Observer<RealmResults<Position>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                    }

                    @Override
                    public void onNext(RealmResults<Position> messageRealmResults) {

                    }
                });




        // A new subject is needed because onStop completes the old one. It must exist before
        // onStartSyncBlackBox, which merges whatever subject the field holds at that moment.
        this.nextPhotoToLoad = PublishSubject.create();
        // Starts the resend timers at once. The connectivity watcher may restart them later.
        this.onStartSyncBlackBox();
        // Handles network results first for every intent. Only BROADCAST_PROVIDER intents pass the
        // filter further down, where outgoing messages and photos are saved.
        subscriptionBroadcastProvider = RxBroadcast.fromLocalBroadcast(context, new IntentFilter(context.getPackageName()))
                .doOnNext(intent -> {
                    // Flag 8: results reported back by the network provider
                    if (intent.getFlags() == MainService.NETWORK_PROVIDER) {
                        // A "session" and "bbox" pair ends an upload. It only has an effect while
                        // the flag is set.
                        if (syncProcessInProgress && intent.hasExtra("session") && intent.hasExtra("bbox")) {
                            syncProcessInProgress = false;
                        }
                        // Checked after the clearing test, so an intent carrying both signals
                        // leaves the upload marked as running.
                        if (intent.hasExtra("bbxRun")) {
                            syncProcessInProgress = true;
                        }

                        // Inside this block, a NullPointerException is swallowed by the catch at
                        // its end. This happens, for example, when findFirst finds no row with the
                        // reported time. That intent's update is then dropped, and
                        // executeTransaction rolls back its transaction before rethrowing.
                        if (intent.hasExtra("type")) {
                            try {
                                String type = intent.getStringExtra("type");
                                logger.warn("NETWORK_PROVIDER => " + type);
                                switch (type) {
                                    case "photo": {
                                        logger.debug("!AI:manager mark delivered");
                                        // Missing extras fall back to 0: a time of 0 matches no
                                        // real row, and a status of 0 marks the photo undelivered.
                                        final long timePhoto = intent.getLongExtra("timePhoto", 0);
                                        final int statusWritePhoto = intent.getIntExtra("status", 0);

                                        db.executeTransaction(realm -> {
                                            // Status 1 marks the photo delivered. Any other status
                                            // marks it undelivered, so the 60-second and
                                            // 300-second timers offer it again.
                                            realm.where(TextMessage.class).equalTo("time", timePhoto).findFirst().setDelivered(statusWritePhoto == 1);
                                            logger.debug("!AI:manager mark delivered ok");
                                            // The 5-second debounce in the photo pipeline delays
                                            // this trigger until after the transaction commits.
                                            // The next query then no longer sees the acknowledged
                                            // photo as undelivered.
                                            nextPhotoToLoad.onNext(-1L);
                                        });
                                        break;
                                    }
                                    case "writeMessage": {
                                        final long timeMessage = intent.getLongExtra("timeMessage", 0);
                                        final int statusWriteMessage = intent.getIntExtra("status", 0);
                                        logger.warn("writeMessage => " + timeMessage + " <==>" + statusWriteMessage);
                                        db.executeTransaction(realm -> {
                                            // Same rule as for photos: status 1 means delivered,
                                            // anything else keeps the text message queued for the
                                            // 60-second resend.
                                            realm.where(TextMessage.class).equalTo("time", timeMessage).findFirst().setDelivered(statusWriteMessage == 1);
                                        });
                                        break;
                                    }
                                    case "readMessage": {
                                        final long readTimeMessage = intent.getLongExtra("timeMessage", 0);
                                        final String readText = intent.getStringExtra("text");
                                        db.executeTransaction(realm -> {
                                            // A repeated delivery of a stored time is skipped.
                                            if (realm.where(TextMessage.class).equalTo("time", readTimeMessage).count() > 0) return;
                                            // The reported time becomes the primary key, which is
                                            // why the duplicate check above must come first. The
                                            // message is stored as already delivered, so the
                                            // resend timers never send it back.
                                            TextMessage msg = realm.createObject(TextMessage.class, readTimeMessage);
                                            msg.setText(readText);
                                            msg.setType("server");
                                            msg.setDelivered(true);
                                        });
                                        break;
                                    }
                                    case "position": {

                                        final long timePosition = intent.getLongExtra("timePosition", 0);
                                        // A missing status reads as 0, so an intent with no status
                                        // deletes the position. Statuses other than 0 and 1 leave
                                        // it untouched.
                                        final int statusWritePosition = intent.getIntExtra("status", 0);
                                        db.executeTransaction(realm -> {
                                            if (statusWritePosition == 1) {

                                                try {
                                                    logger.debug("position => is sent");
                                                    // If no row has this time, findFirst returns null.
                                                    // The resulting exception is logged here and the
                                                    // transaction still commits.
                                                    realm.where(Position.class).equalTo("time", timePosition).findFirst().setSend(true);
                                                } catch (Exception e) {
                                                    logger.debug("position => transaction error " + e.getMessage());
                                                }
                                            }
                                            if (statusWritePosition == 0) {
                                                logger.debug("position => is deleted");
                                                // deleteAllFromRealm removes every row with this
                                                // time, including duplicates, and does nothing when
                                                // none match.
                                                realm.where(Position.class).equalTo("time", timePosition).findAll().deleteAllFromRealm();
                                            }
                                        });
                                        break;
                                    }
                                    case "blackBox": {
                                        logger.debug("blackBox");
                                        // Cleared before the count is checked, so even an empty
                                        // acknowledgement lets the position timer resume.
                                        syncProcessInProgress = false;

                                        final long timeFirstPosition = intent.getLongExtra("timeFirstPosition", 0);
                                        final int countPositions = intent.getIntExtra("countPositions", 0);
                                        // A count of 0 or less changes nothing and sends no
                                        // follow-up batch.
                                        if (countPositions > 0) {
                                            db.executeTransaction(realm -> {
                                                // Sorted oldest first, so the acknowledged positions
                                                // are the earliest unsent ones at or after
                                                // timeFirstPosition.
                                                RealmResults<Position> results = realm.where(Position.class).equalTo("isSend", false).greaterThanOrEqualTo("time", timeFirstPosition).findAllSorted("time");
                                                try {
                                                    // For example, with countPositions 3 and 5 matching
                                                    // rows, the 3 oldest are marked sent. With 2 rows,
                                                    // the else branch marks both.
                                                    if (results.size() > countPositions) {
                                                        int count = countPositions;
                                                        for (Position p : results) {
                                                            if (count == 0) {
                                                                break;
                                                            }
                                                            p.setSend(true);
                                                            count--;
                                                        }
                                                        logger.debug("blackBox upd_c=> " + countPositions + " of " + results.size());
                                                    } else {
                                                        for (Position p : results) {
                                                            p.setSend(true);
                                                        }
                                                        logger.debug("blackBox upd_c=> " + countPositions + " of " + results.size());
                                                    }
                                                } catch (Exception e) {
                                                    logger.debug("blackBox => " + e.getMessage());
                                                }
                                            });

                                            db.executeTransaction(realm -> {
                                                // Right after an acknowledgement, the next batch is
                                                // pushed without waiting for the 60-second timer.
                                                RealmResults<Position> positions = realm.where(Position.class).equalTo("isSend", false).findAllSorted("time");

                                                logger.debug("BBX NEXT SIZE => " + positions.size());

                                                List<Position> list = new ArrayList<>(20);

                                                // The batch goes out only when more than one unsent
                                                // position remains. With exactly one left, it waits
                                                // for the timer. With 45 left, the 20 oldest are
                                                // sent.
                                                if (positions.size() > 1) {
                                                    for (Position t : positions) {
                                                        list.add(t);
                                                        if (list.size() >= 20) {
                                                            break;
                                                        }
                                                    }
                                                    // The batch has the same shape as the one built by
                                                    // the position timer, an array of up to 20 positions
                                                    // under the "positions" extra.
                                                    Intent intentSend = new Intent(context.getPackageName()).setFlags(MainService.STORAGE_PROVIDER).
                                                            putExtra("positions", list.toArray(new Position[list.size()]));
                                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intentSend);
                                                }
                                            });
                                        }


                                        break;
                                    }
                                }
                            } catch (NullPointerException e) {
                            }
                        }
                    }
                })
                .filter(intent -> intent.getFlags() == MainService.BROADCAST_PROVIDER)
                .doOnNext(intent -> {
                    // copyToRealmOrUpdate inserts the message or overwrites the stored row with
                    // the same primary key. A message saved here is picked up by the 60-second
                    // text timer if it is undelivered and has no path.
                    TextMessage sendMsg = intent.getParcelableExtra("message");
                    if (sendMsg != null) {
                        db.executeTransaction((realm) -> {
                            realm.copyToRealmOrUpdate(sendMsg);
                        });
                    }
                })
                .doOnNext(intent -> {
                    // Photos use the same TextMessage type under the "photo" extra. The photo
                    // timer sends them because their path is set.
                    TextMessage sendMsg = intent.getParcelableExtra("photo");
                    if (sendMsg != null) {
                        db.executeTransaction((realm) -> {
                            realm.copyToRealmOrUpdate(sendMsg);
                        });
                    }
                })
                .subscribe(new Observer<Intent>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                    }

                    @Override
                    public void onNext(Intent intent) {

                    }
                });
        // Listens on the same action as the listener above, but acts only on POSITION_PROVIDER
        // intents.
        subscriptionLocationProvider = RxBroadcast.fromLocalBroadcast(context, new IntentFilter(context.getPackageName()))
                .filter((intent) -> intent.getFlags() == MainService.POSITION_PROVIDER)
                .subscribe(new Observer<Intent>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                    }

                    @Override
                    public void onNext(Intent intent) {
                        logger.debug("position saving");
                        // With black-box storage off, positions are logged as arriving and then
                        // dropped.
                        if (blackBox) {
                            Position position = intent.getParcelableExtra("position");
                            if (position != null) {
                                try {
                                    db.executeTransaction((realm) -> {
                                        // Insert or overwrite by primary key, so a position sent
                                        // twice is stored once. A failure here is logged and does
                                        // not end the subscription.
                                        realm.copyToRealmOrUpdate(position);
                                        logger.debug("position saved");
                                    });
                                } catch (Exception ex) {
                                    logger.error("position saving error: " + ex.getMessage());
                                }
                            }
                        }
                    }
                });
        // Connectivity is watched on the io scheduler and handled on the main thread. The 5-second
        // debounce keeps only the last state of a quick series, so DISCONNECTED followed by
        // CONNECTED within 2 seconds only triggers a restart.
        this.subscriptionNetworkStatus = ReactiveNetwork.observeNetworkConnectivity(context)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).debounce(5, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(new Observer<Connectivity>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                    }

                    @Override
                    public void onNext(Connectivity connectivity) {
                        // States other than DISCONNECTED and CONNECTED leave the timers as they
                        // are. A CONNECTED state restarts them from their first delays.
                        if (connectivity.getState() == NetworkInfo.State.DISCONNECTED) {
                            logger.debug("NETWORK DISCONNECTED");
                            onStopSyncBlackBox();
                        } else if (connectivity.getState() == NetworkInfo.State.CONNECTED) {
                            logger.debug("NETWORK CONNECTED");
                            onStartSyncBlackBox();
                        }
                    }
                });
        logger.debug("STARTED");
    }

    /**
     * Called from onStart and on every CONNECTED state. Each of the three timers is unsubscribed
     * before it is rebuilt, so repeated calls never leave two copies running.
     */
    private void onStartSyncBlackBox() {

        if (!subscriptionPositionsStorageProvider.isUnsubscribed()) {
            subscriptionPositionsStorageProvider.unsubscribe();
        }
        // Periodically resends unsent positions as a safety net. Batches after an acknowledgement
        // come from the blackBox handler instead.
        subscriptionPositionsStorageProvider = Observable
                .interval(10, syncBlackBoxInterval, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .filter((it) -> {
                    if (syncProcessInProgress) {
                        logger.debug("BBX run");
                    }
                    return !syncProcessInProgress;
                })
                .map((it) -> {
                    logger.debug("BBX LOAD");
                    // Oldest first. retry below only covers this query and the interval, and
                    // resubscribing restarts the 10-second first delay.
                    return db.where(Position.class).equalTo("isSend", false).findAllSorted("time");
                })
                .doOnError(throwable -> logger.error(Log.getStackTraceString(throwable)))
                .retry()
                .filter(positions -> positions.size() > 0)
                .doOnNext(positions -> {

                    logger.debug("BBX POSITIONS SIZE => " + positions.size());

                    // Caps the batch at the 20 oldest unsent positions. The network side reports
                    // how many it accepted through a "blackBox" result.
                    List<Position> list = new ArrayList<>();
                    for (Position t : positions) {
                        list.add(t);
                        if (list.size() >= 20) {
                            break;
                        }
                    }
                    // Sent again on every tick until positions are marked sent, so the same rows
                    // can go out more than once.
                    Intent intent = new Intent(context.getPackageName()).setFlags(MainService.STORAGE_PROVIDER).putExtra("positions", list.toArray(new Position[list.size()]));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                })
                .subscribe(new Observer<RealmResults<Position>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                    }

                    @Override
                    public void onNext(RealmResults<Position> positions) {

                    }
                });
        if (!subscriptionMessagesStorageProvider.isUnsubscribed()) {
            subscriptionMessagesStorageProvider.unsubscribe();
        }
        // Every 60 seconds, starting at once, each undelivered message without a path is broadcast
        // on its own. A writeMessage result with status 1 takes it off this list.
        subscriptionMessagesStorageProvider = Observable
                .interval(0, 60, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .map(aLong -> db.where(TextMessage.class).equalTo("delivered", false).findAll())
                .doOnError(throwable -> logger.error(Log.getStackTraceString(throwable)))
                .retry()
                .doOnNext(messages -> {
                    for (TextMessage m : messages) {
                        // Rows with a path are photos, which the photo pipeline sends one at a
                        // time.
                        if (m.getPath() == null) {
                            Intent intent = new Intent(context.getPackageName())
                                    .setFlags(MainService.STORAGE_PROVIDER)
                                    .putExtra("message", m);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }
                })
                .subscribe(new Observer<RealmResults<TextMessage>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                    }

                    @Override
                    public void onNext(RealmResults<TextMessage> messageRealmResults) {

                    }
                });
        if (!subscriptionPhotosStorageProvider.isUnsubscribed()) {
            subscriptionPhotosStorageProvider.unsubscribe();
        }
        // A tick at time 0 with nothing after it leaves debounce at 5 seconds. A photo result
        // arriving during that wait pushes the send back by another 5 seconds.
        subscriptionPhotosStorageProvider = Observable
                .merge(Observable.interval(0, syncBlackBoxIntervalPhoto, TimeUnit.SECONDS, AndroidSchedulers.mainThread()), this.nextPhotoToLoad)
                .debounce(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map(aLong -> db.where(TextMessage.class).equalTo("delivered", false).findAllSorted("time", Sort.DESCENDING))
                .doOnError(throwable -> logger.error(Log.getStackTraceString(throwable)))
                .retry()
                .filter(messages -> messages.size() > 0)
                .doOnNext(messages -> {
                    // Only one photo is sent at a time
                    for (TextMessage m : messages) {
                        // Newest first, so only the most recent undelivered photo is sent. The
                        // next one waits for its result or the next 300-second tick.
                        if (m.getPath() != null) {
                            Intent intent = new Intent(context.getPackageName())
                                    .setFlags(MainService.STORAGE_PROVIDER)
                                    .putExtra("photo", m);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            logger.debug("!AI:manager start send");
                            break;
                        }
                    }
                })
                .subscribe(new Observer<RealmResults<TextMessage>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.debug("!AI:pending msg monitor crashed");
                        logger.error(Log.getStackTraceString(e));
                    }

                    @Override
                    public void onNext(RealmResults<TextMessage> messageRealmResults) {

                    }
                });
    }

    /**
     * Stops only the three resend timers. The housekeeping and broadcast listeners keep running,
     * so results still arriving are applied.
     */
    private void onStopSyncBlackBox() {
        if (!subscriptionPositionsStorageProvider.isUnsubscribed()) {
            subscriptionPositionsStorageProvider.unsubscribe();
        }
        if (!subscriptionPhotosStorageProvider.isUnsubscribed()) {
            subscriptionPhotosStorageProvider.unsubscribe();
        }
        if (!subscriptionMessagesStorageProvider.isUnsubscribed()) {
            subscriptionMessagesStorageProvider.unsubscribe();
        }
    }

    /**
     * Stops the resend timers first, then the other pipelines. db is closed last so no remaining
     * subscription queries a closed instance.
     */
    public void onStop() {
        logger.debug("STOPPED");
        this.onStopSyncBlackBox();
        // Completing the subject lets any merge still holding it finish. onStart must create a new
        // one before sending resumes.
        this.nextPhotoToLoad.onCompleted();
        if (!subscriptionStorageInfoProvider.isUnsubscribed()) {
            subscriptionStorageInfoProvider.unsubscribe();
        }

        if (!subscriptionBroadcastProvider.isUnsubscribed()) {
            subscriptionBroadcastProvider.unsubscribe();
        }

        if (!subscriptionLocationProvider.isUnsubscribed()) {
            subscriptionLocationProvider.unsubscribe();
        }
        if (!subscriptionNetworkStatus.isUnsubscribed()) {
            subscriptionNetworkStatus.unsubscribe();
        }

        db.close();
    }

    /**
     * Reads through a separate Realm instance, so it works whether or not onStart has run.
     */
    public Position getLastKnownLocation() {
        // Empty storage or any query failure gives null. The copy outlives this short-lived
        // instance, and the field db stays the one that onStart opened.
        Realm db = Realm.getDefaultInstance();
        Position position = null;
        try {
            // Sorted by ascending time, so last() is the most recent stored position, sent or not.
            Position pos = db.where(Position.class).findAllSorted("time").last();
            position = Position.copy(pos);
        } catch (Exception ignored) {
        }
        // Runs even after a failed query, because the exception is caught above.
        db.close();
        return position;
    }
}
