/*
 * NetworkProvider connects the app's local broadcasts to a ClientController. onStart creates and
 * starts the controller and forwards its callbacks as local broadcasts flagged NETWORK_PROVIDER.
 * It routes incoming package broadcasts (live positions, black-box batches, text messages, photos)
 * into controller send calls. It also watches connectivity and stops or restarts the controller
 * when the state changes. onStart must run before onStop, because only onStart assigns the
 * controller that onStop dereferences. bboxProgress is shared between the broadcast pipeline and
 * the controller callbacks.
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

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.tracker.core.model.Position;
import ru.rallerel.gelios.tracker.core.model.TextMessage;
import ru.rallerel.gelios.tracker.core.network.ClientController;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class NetworkProvider {
    private final Logger logger = LoggerFactory.getLogger(NetworkProvider.class.getSimpleName());
    /**
     * Assigned in onStart and then used from the main-thread connectivity observer and the photo
     * worker thread; volatile makes each new instance visible to those threads.
     */
    private volatile ClientController controller;
    private Context context;
    private String address;
    /**
     * True from the moment a black-box batch is handed to the controller until its answer arrives
     * or the session closes; reported to listeners through the "bbxRun" and "bbox" extras.
     */
    private volatile boolean bboxProgress = false;
    private int port;
    private String id;
    private Position position;
    /**
     * Last connectivity state delivered; starting at UNKNOWN means the first CONNECTED or
     * DISCONNECTED event always counts as a change.
     */
    private NetworkInfo.State prevNetworkState = NetworkInfo.State.UNKNOWN;
    /**
     * Both subscriptions start as already-unsubscribed placeholders, so they are never null and
     * onStop can check isUnsubscribed even if a pipeline was never built.
     */
    private Subscription subscriptionBroadcastProvider = Subscriptions.unsubscribed();
    private Subscription subscriptionNetworkStatus = Subscriptions.unsubscribed();

    /**
     * Only stores the arguments; nothing connects or subscribes until onStart.
     */
    public NetworkProvider(Context context, String address, int port, String id, Position position) {
        this.context = context;
        this.address = address;
        this.port = port;
        this.id = id;
        this.position = position;

        logger.debug("create");
    }

    public void onStart() {
        // Captured once per onStart, so every session opened/closed broadcast from this controller
        // carries the start time, not the time of the event.
        final long timestamp = System.currentTimeMillis();

        logger.debug("onStart");

        // Each onStart builds a fresh controller; every callback below sends a broadcast on the
        // package-name action with the NETWORK_PROVIDER flag so receivers can tell its source.
        controller = new ClientController(
                context,
                new ClientController.OnEventListener() {
                    @Override
                    public void onOpenSession() {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent(context.getPackageName()).setFlags(MainService.NETWORK_PROVIDER)
                                        .putExtra("session", "opened").putExtra("timestamp", timestamp)
                        );

                    }

                    @Override
                    public void onCloseSession() {
                        // close session and BBX
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent(context.getPackageName()).setFlags(MainService.NETWORK_PROVIDER)
                                        .putExtra("session", "closed").putExtra("timestamp", timestamp)
                                        .putExtra("bbox", bboxProgress) // finish BBX
                        );

                        // Cleared only after the broadcast, so the "bbox" extra reports whether a
                        // black-box upload was still unanswered when the session closed.
                        bboxProgress = false;
                    }

                    @Override
                    public void onAnswerPosition(long timePosition, int status) {
                        logger.debug("onAnswerPosition time: " + timePosition + "status: " + status);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent(context.getPackageName()).setFlags(MainService.NETWORK_PROVIDER)
                                        .putExtra("type", "position").putExtra("timePosition", timePosition)
                                        .putExtra("status", status)
                        );
                    }

                    @Override
                    public void onAnswerBBox(long timeFirstPosition, int countPositions) {
                        logger.debug("onAnswerBBox time: " + timeFirstPosition + "count: " + countPositions);
                        // The batch was answered, so the upload is no longer pending; cleared
                        // before broadcasting the result.
                        bboxProgress = false;
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent(context.getPackageName()).setFlags(MainService.NETWORK_PROVIDER)
                                        .putExtra("type", "blackBox").putExtra("timeFirstPosition", timeFirstPosition)
                                        .putExtra("countPositions", countPositions)
                        );
                    }

                    @Override
                    public void onAnswerMessage(long timeMessage, int status) {
                        // отправили сообщение
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent(context.getPackageName()).setFlags(MainService.NETWORK_PROVIDER)
                                        .putExtra("type", "writeMessage").putExtra("timeMessage", timeMessage)
                                        .putExtra("status", status)
                        );
                    }

                    @Override
                    public void onAnswerPhoto(long timePhoto, int status) {
                        // отправили фото
                        logger.debug("!AI:delivered broadcast");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent(context.getPackageName()).setFlags(MainService.NETWORK_PROVIDER)
                                        .putExtra("type", "photo").putExtra("timePhoto", timePhoto)
                                        .putExtra("status", status)
                        );
                    }

                    @Override
                    public void onRecvMessage(long timeMessage, String text) {
                        // получили сообщение
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent(context.getPackageName()).setFlags(MainService.NETWORK_PROVIDER)
                                        .putExtra("type", "readMessage").putExtra("timeMessage", timeMessage)
                                        .putExtra("text", text)
                        );
                    }

                    @Override
                    public void onSosSent(long timeMessage) {
                        // отправили сигнал SOS
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent(context.getPackageName()).setFlags(MainService.NETWORK_PROVIDER)
                                        .putExtra("type", "sos")
                                        .putExtra("timeMessage", timeMessage)
                        );
                    }
                }, address, port, id, position);

        // Started before the broadcast subscription exists, so the first routed intent already
        // finds a running controller.
        controller.start();

        // Every broadcast with the package-name action passes through each doOnNext stage in turn;
        // each stage checks the flag and extras itself, so one STORAGE_PROVIDER intent holding
        // both "positions" and "message" triggers both sends. onBackpressureDrop discards intents
        // the downstream cannot accept yet.
        subscriptionBroadcastProvider = RxBroadcast.fromLocalBroadcast(context, new IntentFilter(context.getPackageName()))
                .onBackpressureDrop()
                .doOnNext(new Action1<Intent>() {
                    @Override
                    public void call(Intent intent) {
                        // Live positions arrive one per intent; an intent without a position extra
                        // is skipped.
                        if (intent.getFlags() == MainService.POSITION_PROVIDER) {
                            final Position positionBB = intent.getParcelableExtra("position");
                            if (positionBB != null) {
                                logger.debug("LPC sendPosition: " + positionBB.getTime());
                                controller.sendPosition(positionBB);
                            }
                        }
                    }
                })
                .doOnNext(new Action1<Intent>() {
                    @Override
                    public void call(Intent intent) {
                        if (intent.getFlags() == MainService.STORAGE_PROVIDER) {
                            if (intent.hasExtra("positions")) {// BBX send
                                // Any exception from the array cast or the controller is logged
                                // and the batch is dropped; bboxProgress is set only after
                                // sendBBox returns normally.
                                try {
                                    final Position[] positionsBBS = (Position[]) intent.getParcelableArrayExtra("positions");
                                    logger.debug("SPC sendPositions: " + positionsBBS.length);
                                    controller.sendBBox(positionsBBS);
                                    bboxProgress = true;
                                    // Tells listeners a black-box upload is now running.
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                                            new Intent(context.getPackageName()).setFlags(MainService.NETWORK_PROVIDER)
                                                    .putExtra("bbxRun", bboxProgress)
                                    );
                                } catch (final Exception e) {
                                    logger.debug("bbox sp: " + e.getMessage());
                                }
                            }
                        }
                    }
                })
                .doOnNext(new Action1<Intent>() {
                    @Override
                    public void call(Intent intent) {
                        if (intent.getFlags() == MainService.STORAGE_PROVIDER) {
                            if (intent.hasExtra("message")) {
                                // Stored messages are guarded by try/catch, while the chat stage
                                // below skips a null message instead.
                                try {
                                    final TextMessage message = intent.getParcelableExtra("message");
                                    controller.sendMessage(message);
                                } catch (final Exception e) {
                                    logger.debug("textMsg sp" + e.getMessage());
                                }
                            }
                        }
                    }
                })
                .doOnNext(new Action1<Intent>() {
                    @Override
                    public void call(Intent intent) {
                        // сообщения отправленные пользователем из чата
                        if (intent.getFlags() == MainService.BROADCAST_PROVIDER) {
                            if (intent.hasExtra("message")) {
                                final TextMessage sendMsg = intent.getParcelableExtra("message");
                                if (sendMsg != null) {
                                    logger.debug("subscriptionBroadcastProvider => sendChatMessage: " + sendMsg.toString());
                                    controller.sendMessage(sendMsg);
                                }
                            }
                        }
                    }
                })
                .flatMap(new Func1<Intent, Observable<Intent>>() {
                    @Override
                    public Observable<Intent> call(final Intent intent) {
                        // Always re-emits the intent itself; for photo intents a second emission
                        // is concatenated that sends the photo.
                        Observable<Intent> resultObserv = Observable.just(intent);
                        // Photos are accepted from both storage and chat, and only when a "photo"
                        // extra is present.
                        if ((intent.getFlags() == MainService.STORAGE_PROVIDER || intent.getFlags() == MainService.BROADCAST_PROVIDER) && intent.hasExtra("photo")) {
                            // Path, text and time are read here, on the pipeline thread, before
                            // the send is moved to another thread.
                            final TextMessage photo = intent.getParcelableExtra("photo");
                            final String path = photo.getPath();
                            final String text = photo.getText();
                            final long time = photo.getTime();
                            resultObserv = Observable.concat(
                                    resultObserv,
                                    Observable.just(intent)
                                            .filter(new Func1<Intent, Boolean>() {
                                                @Override
                                                public Boolean call(Intent intent) {
                                                    // A photo arriving while another is still being sent
                                                    // is filtered out and not queued. For example, two
                                                    // photo intents in quick succession send only the
                                                    // first.
                                                    return !controller.sendPhotoInProgress();
                                                }
                                            })
                                            .observeOn(Schedulers.newThread())
                                            .doOnNext(new Action1<Intent>() {
                                                @Override
                                                public void call(Intent intent) {
                                                    try {
                                                        controller.sendPhoto(path, text, time);
                                                    } catch (Exception e) {
                                                        // A failed photo send is only logged; no "photo"
                                                        // answer broadcast follows from this path.
                                                        logger.error(e.getMessage());
                                                    }
                                                }
                                            }));
                            // Later emissions for this photo intent reach the subscriber on the
                            // computation scheduler.
                            resultObserv = resultObserv.observeOn(Schedulers.computation());
                        }

                        return resultObserv;
                    }
                })
                .subscribe(
                        new Observer<Intent>() {
                            @Override
                            public void onCompleted() {
                                logger.debug("!AI:intent listener stopped");
                            }

                            @Override
                            public void onError(Throwable e) {
                                // After an error the stream has terminated, and no further
                                // broadcasts reach the controller until onStart subscribes again.
                                logger.error(Log.getStackTraceString(e));

                                logger.debug("!AI:intent listener crashed");
                            }

                            // Emitted intents need no handling here, because all work happens in
                            // the stages above.
                            @Override
                            public void onNext(Intent intent) {
                            }
                        }
                );

        // Connectivity is observed off the main thread and then delivered on it. debounce passes a
        // state only after 5 seconds without another change. For example, CONNECTED, DISCONNECTED
        // 2 s later, then CONNECTED 2 s after that delivers only the last CONNECTED, which does
        // nothing if the previous state was CONNECTED.
        subscriptionNetworkStatus = ReactiveNetwork
                .observeNetworkConnectivity(context)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .debounce(5, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(
                        new Observer<Connectivity>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                logger.error(Log.getStackTraceString(e));
                            }

                            @Override
                            public void onNext(Connectivity connectivity) {
                                // Only the CONNECTED and DISCONNECTED transitions act, yet every
                                // state is recorded below. So CONNECTED, CONNECTING, CONNECTED
                                // calls start again on the second CONNECTED.
                                if (connectivity.getState() == NetworkInfo.State.DISCONNECTED) {
                                    if (prevNetworkState != connectivity.getState()) {
                                        logger.error("NETWORK DISCONNECTED");
                                        controller.stop();
                                    }
                                } else if (connectivity.getState() == NetworkInfo.State.CONNECTED) {
                                    if (prevNetworkState != connectivity.getState()) {
                                        logger.error("NETWORK CONNECTED");
                                        controller.start();
                                    }
                                }
                                prevNetworkState = connectivity.getState();
                            }
                        }
                );
    }

    public void onStop() {
        logger.debug("onStop");
        // The controller is stopped before both subscriptions are removed; a new controller is
        // built only by the next onStart.
        controller.stop();
        if (!subscriptionBroadcastProvider.isUnsubscribed()) {
            subscriptionBroadcastProvider.unsubscribe();
        }
        if (!subscriptionNetworkStatus.isUnsubscribed()) {
            subscriptionNetworkStatus.unsubscribe();
        }
    }
}
