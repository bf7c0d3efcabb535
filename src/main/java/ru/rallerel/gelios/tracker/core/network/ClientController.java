/*
 * Runs one client session with a tracking server over a `Connection`: it sends logins, positions,
 * black-box batches, text messages, chunked photos and pings built by `Protocol`. The `ioHandler`
 * callbacks parse server answers by header and report them to an `OnEventListener`. State is
 * shared between the caller's thread, the connection callbacks and a ping timer.
 * `packageTimestamp` records the last outgoing package and drops to 0 on disconnect.
 * `sosTimestamp` marks an SOS still waiting for its answer. Two flags pace the photo upload one
 * part at a time. Call `start()` to connect and start pinging, and call `stop()` to end both.
 */
package ru.rallerel.gelios.tracker.core.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.tracker.core.model.Position;
import ru.rallerel.gelios.tracker.core.model.TextMessage;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

public class ClientController {

    /**
     * Receives events from `ioHandler`. The `id` argument is always the time field of the server
     * answer, which matches the time the client sent in the original package.
     */
    public interface OnEventListener {
        void onOpenSession();

        void onCloseSession();

        void onAnswerPosition(long id, int eventId);

        void onAnswerBBox(long id, int eventId);

        void onAnswerMessage(long id, int eventId);

        void onAnswerPhoto(long id, int eventId);

        void onSosSent(long id);

        void onRecvMessage(long id, String message);
    }

    private final Logger logger = LoggerFactory.getLogger(ClientController.class.getSimpleName());

    private OnEventListener mListener;
    private Context context;

    private final Connection connection;

    private String uniqueId;

    /**
     * Holds the most recent position given to `sendPosition`; here it is only written to the login
     * log line.
     */
    private volatile Position position;

    /**
     * True while a photo part is written and its `AI` answer has not yet arrived; `sendPhoto`
     * waits on it and `onReadMessage` clears it.
     */
    private AtomicBoolean sendPartPhotoState;
    /**
     * True while `sendPhoto` is preparing or uploading a photo, so a second call does not start a
     * parallel upload.
     */
    private volatile AtomicBoolean sendPhotoState;

    /**
     * Wall-clock milliseconds of the last outgoing package. It stays 0 until `onConnected` runs
     * and returns to 0 on disconnect, which stops pings and ends the photo loop.
     */
    private volatile long packageTimestamp = 0;
    private Subscription subscriptionNetworkPing = Subscriptions.unsubscribed();
    /**
     * Time of an SOS position still waiting for its `AD` answer, or 0 when none is pending; while
     * it is set, `sendPosition` drops new positions.
     */
    private AtomicLong sosTimestamp = new AtomicLong(0);

    /**
     * Only builds the connection and registers `ioHandler` as its listener; nothing connects until
     * `start()`.
     */
    public ClientController(Context context, OnEventListener listener, String IPAddress, int port, String uniqueId, Position position) {
        this.context = context;
        this.mListener = listener;
        this.uniqueId = uniqueId;
        this.position = position;

        this.sendPartPhotoState = new AtomicBoolean(false);
        this.sendPhotoState = new AtomicBoolean(false);

        this.connection = new Connection(IPAddress, port, ioHandler);
    }

    /**
     * Connects only when not already connected, and always restarts the ping timer, so calling it
     * again is how to recover a stopped timer.
     */
    public void start() {
        if (!connection.isConnected()) {
            logger.debug("start()");
            this.sendPartPhotoState.set(false);
            this.sendPhotoState.set(false);

            connection.connect();
        }

        // Cancels any earlier timer so repeated `start()` calls do not stack several pingers.
        if (!subscriptionNetworkPing.isUnsubscribed()) {
            subscriptionNetworkPing.unsubscribe();
        }
        subscriptionNetworkPing = Observable.interval(20, TimeUnit.SECONDS)
                .doOnNext(new Action1<Long>() {
                    @Override
                    public void call(Long tick) {
                        // Pings only after a session has set the timestamp and more than 60 s have
                        // passed with no package. Ticks come every 20 s, so a quiet link can wait
                        // up to about 80 s; for example, a last package at 0 s with ticks at 60 s
                        // and 80 s pings at 80 s.
                        if (packageTimestamp > 0 && packageTimestamp + 60 * 1000 < System.currentTimeMillis()) {
                            try {
                                logger.debug("LPC sendPing");
                                sendPing();
                            } catch (Exception ex) {
                                logger.debug("ping sp: " + ex.getMessage());
                            }
                        }
                    }
                })
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.debug("ping: " + e.getMessage());
                    }

                    @Override
                    public void onNext(Long aLong) {
                    }
                });
    }

    /**
     * Cancels the timer before closing, so no ping is written to a closing connection, then clears
     * the photo flags.
     */
    public void stop() {
        if (!subscriptionNetworkPing.isUnsubscribed()) {
            subscriptionNetworkPing.unsubscribe();
        }

        logger.debug("stop()");

        connection.close();
        this.sendPartPhotoState.set(false);
        this.sendPhotoState.set(false);
    }

    private Connection.OnStreamListener ioHandler = new Connection.OnStreamListener() {
        @Override
        public void onConnected() {
            logger.debug("onConnected");

            // Login is the first thing written after connecting; the server's `AL` answer decides
            // whether the session is kept.
            connection.write(Protocol.createLoginMessage(uniqueId, null));

            mListener.onOpenSession();
            // Setting the timestamp here enables pings and lets a photo loop run on this
            // connection.
            packageTimestamp = System.currentTimeMillis();
            sendPartPhotoState.set(false);
            sendPhotoState.set(false);
        }

        @Override
        public void onDisconnected() {
            logger.debug("sessionClosed");
            mListener.onCloseSession();
            // Zero stops both pings and any running photo loop.
            packageTimestamp = 0;
            sendPartPhotoState.set(false);
            sendPhotoState.set(false);
            // Clears a pending SOS so `sendPosition` accepts positions again on the next
            // connection.
            sosTimestamp.set(0);
        }

        @Override
        public void onError(Throwable throwable) {
            sendPartPhotoState.set(false);
            sendPhotoState.set(false);
            mListener.onCloseSession();
            sosTimestamp.set(0);
        }

        @Override
        public void onReadMessage(String message) {
            // Any parse failure, such as a non-numeric data field, is logged so one bad message
            // does not break the read handler.
            try {
                logger.debug("messageReceived: " + message);
                Protocol.Answer answer = Protocol.parseAnswer(message);
                // Messages that `Protocol.parseAnswer` cannot parse come back as null and are
                // ignored.
                if (answer != null) {
                    logger.debug("messageReceived => " + answer.toString());
                    switch (answer.getHeader()) {
                        case "AL":
                            logger.debug("LOGIN: " + answer + " " + position);
                            // Login data other than 1 means rejection, and the connection is
                            // closed.
                            if (Integer.parseInt(answer.getData()) != 1) {
                                connection.close();
                            }
                            break;
                        case "AD":
                            int result = Integer.parseInt(answer.getData());
                            mListener.onAnswerPosition(answer.getTime(), result);
                            // Only the answer whose time equals the pending SOS time clears the
                            // SOS. Any result unblocks `sendPosition`, but `onSosSent` fires only
                            // for result 1.
                            if (answer.getTime() == sosTimestamp.get()) {
                                sosTimestamp.set(0);
                                if (result == 1) {
                                    mListener.onSosSent(answer.getTime());
                                }
                            }
                            break;
                        case "AI":
                            logger.debug("!AI:part delivered");
                            // Clearing this lets the waiting `sendPhoto` loop write its next part.
                            sendPartPhotoState.set(false);
                            // Part answers carry `;`-separated fields, for example `x;y`. A data
                            // field with no `;`, for example `1`, splits into one column and is
                            // the final answer for the whole photo.
                            String[] col = answer.getData().split(";");
                            //окончательный ответ после посылки всего фото
                            if (col.length == 1) {
                                logger.debug("!AI:photo delivered");
                                mListener.onAnswerPhoto(answer.getTime(), Integer.parseInt(answer.getData()));
                            }
                            break;
                        case "AM":
                            mListener.onAnswerMessage(answer.getTime(), Integer.parseInt(answer.getData()));
                            break;
                        case "AB":
                            mListener.onAnswerBBox(answer.getTime(), Integer.parseInt(answer.getData()));
                            break;
                        // Incoming text from the server; after the listener gets it, an answer
                        // with result 1 is sent back under the same time.
                        case "M":
                            mListener.onRecvMessage(answer.getTime(), answer.getData());
                            logger.debug(Protocol.createAnswerMessage(answer.getTime(), 1));
                            connection.write(Protocol.createAnswerMessage(answer.getTime(), 1));
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception ex) {
                logger.error(Log.getStackTraceString(ex));
            }
        }
    };

    /**
     * Does nothing at all while an SOS is pending, not even storing the timestamp. For example,
     * after an SOS at time T every position is dropped until an `AD` answer for T arrives or the
     * session ends.
     */
    public void sendPosition(Position position) {
        this.position = position;
        if (sosTimestamp.get() == 0) {
            // Only an SOS that is actually written waits for an answer.
            if (position.isSos() && connection.isConnected()) {
                sosTimestamp.set(position.getTime());
            }
            if (connection.isConnected()) {
                connection.write(Protocol.createPositionMessage(position.getTime(), position));
            }
            packageTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * The first element's time serves as the package id, so its answer is reported under that
     * time. The timestamp is updated even when nothing is written.
     */
    public void sendBBox(Position[] blackBox) {
        if (connection.isConnected()) {
            if (blackBox != null && blackBox.length > 0) {
                connection.write(Protocol.createBlackBox(blackBox[0].getTime(), Arrays.asList(blackBox)));
            }
        }
        packageTimestamp = System.currentTimeMillis();
    }

    public void sendMessage(TextMessage textMessage) {
        if (connection.isConnected()) {
            connection.write(Protocol.createMessage(textMessage.getTime(), textMessage));

        }
        packageTimestamp = System.currentTimeMillis();
    }

    public boolean sendPhotoInProgress() {
        return sendPhotoState.get();
    }

    /**
     * Blocks the calling thread until every part is written or the session ends. It loads the
     * file, scales it, encodes it as JPEG and writes it in parts of at most 32767 bytes, each
     * after the previous part's `AI` answer.
     */
    public void sendPhoto(String path, String text, long id) {
        logger.debug("!AI:send photo");
        if (connection.isConnected()) {

            if (!sendPhotoState.get()) {
                sendPhotoState.set(true);
                byte[] photo = null;
                Bitmap bitmap = null;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.fromFile(new File(path)));
                    // Scales the image so its shorter side is 512 px and keeps the aspect ratio.
                    // For example, 3000×4000 gives a ratio of 1.333, so width 512 and height 682.
                    float conversion = bitmap.getHeight() * 1.0F / bitmap.getWidth();
                    int height = (int) (conversion <= 1 ? 512.0F :
                            512.0F * conversion);
                    int width = (int) (conversion >= 1 ? 512.0F :
                            512.0F / conversion);
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                    // JPEG quality 75 out of 100; the upload size follows from the encoded bytes.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                    photo = bos.toByteArray();
                } catch (Exception ex) {
                    logger.debug("send photo=> " + ex.getMessage());
                    ex.printStackTrace();
                    sendPhotoState.set(false);
                    sendPartPhotoState.set(false);
                } finally {
                    try {
                        bos.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    // Kept in its own try because a failed load leaves `bitmap` null, and the
                    // resulting exception must not escape.
                    try {
                        bitmap.recycle();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                int partSize;
                if (photo != null && photo.length > 0) {
                    int start = 0;
                    int i = 0;
                    // Number of parts, for example 70000 bytes gives ceil(2.14) = 3 parts of
                    // 32767, 32767 and 4466 bytes. Each header gets the part index 0..2 and the
                    // last index 2.
                    long count = Math.round(Math.ceil(photo.length * 1.0 / 32767.0));
                    // Stops when all bytes are written, the connection drops, or `onDisconnected`
                    // zeroes the timestamp, so a lost session cannot leave this loop polling
                    // forever.
                    while ((start < photo.length) && connection.isConnected() && packageTimestamp > 0) {
                        logger.debug("!AI:try send part(" + start + "->" + photo.length + ")");
                        if (sendPartPhotoState.get()) {
                            // wait for the server to acknowledge the previous part
                            try {
                                // Polls every 500 ms until `onReadMessage` clears the part flag
                                // after an `AI` answer.
                                Thread.sleep(500);
                            } catch (Exception exc) {
                            }
                        } else {
                            sendPartPhotoState.set(true);
                            byte[] b;

                            if (photo.length - start > 32767) {
                                partSize = 32767;
                            } else {
                                partSize = photo.length - start;
                            }
                            logger.debug("!AI: 0 SPLIT BUFFER => " + partSize);
                            b = Arrays.copyOfRange(photo, start, start + partSize);
                            logger.debug("!AI: 1 SPLIT BUFFER => " + (start + partSize));
                            connection.writeStringAndBytes(Protocol.createPhotoHeader(b.length, i, count - 1, id, text), b);
                            start += b.length;
                            i++;
                        }
                    }
                }
                // Cleared once the last part is written, without waiting for the final `AI`
                // answer.
                sendPhotoState.set(false);
            } else {
                sendPhotoState.set(false);
            }
        }
        packageTimestamp = System.currentTimeMillis();
    }

    /**
     * Updates the timestamp before writing, so the timer waits another full 60 s. The ping carries
     * the current time in seconds.
     */
    public void sendPing() {
        packageTimestamp = System.currentTimeMillis();
        if (connection.isConnected()) {
            connection.write(Protocol.createPingMessage(packageTimestamp / 1000));
        }
    }

    public boolean isConnected() {
        return connection.isConnected();
    }


}
