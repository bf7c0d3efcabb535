/*
 * Turns raw location fixes from the platform into Position objects and sends them out as local
 * broadcasts. If Google Play services is available it uses the fused provider, otherwise
 * LocationManager; both deliver fixes through one PendingIntent broadcast that carries a random
 * per-instance token. onStart builds the fix stream, starts updates and subscribes a pipeline: a
 * throttle with adaptive interval control (bad signal and parking), an accuracy filter, a thinning
 * filter, conversion to Position, SOS marking and the broadcast. A second subscription listens for
 * SOS requests and restarts updates at the fast interval. Plain fields carry the state between
 * these steps, and the expected call order is constructor, onStart, then onStop.
 */
package ru.rallerel.gelios.tracker.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.tracker.core.model.Position;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

public class LocationProvider {

    private final Logger logger = LoggerFactory.getLogger(LocationProvider.class.getSimpleName());
    /**
     * A fix whose accuracy radius is at or below this counts as good GPS and passes the normal
     * accuracy filter.
     */
    private final int MIN_ACCURACY = 50; //m.
    /**
     * While SOS is pending the accuracy limit is relaxed to this value, and after
     * SOS_ACCURACY_TIMEOUT counted from sosRequestTime any fix passes.
     */
    private final int MIN_ACCURACY_SOS = 100; //m
    private final int SOS_ACCURACY_TIMEOUT = 2 * 60 * 1000; //ms.
    /**
     * Interval used in auto mode while moving, and after an SOS request.
     */
    private final int LOCATION_UPDATE_INTERVAL = 3_000; //ms.
    /**
     * 20 s interval used while parking mode is on.
     */
    private final int LOCATION_UPDATE_MAX_INTERVAL = 5_000 * 4; //ms.
    /**
     * 30 s interval used while no good fix has been seen for BAD_SIGNAL_INTERVAL.
     */
    private final int LOCATION_UPDATE_BAD_GPS_INTERVAL = 5_000 * 6; //ms.
    private final int BAD_SIGNAL_INTERVAL = 1_200_000; //ms. = 20m
    private final int IDLE_TIME_DETECT = 2 * 60 * 1000; //ms. = 2m
    private final float MIN_DELTA_SPEED = 1.0f; //m/s
    private final int MIN_DELTA_BEARING = 15; //degree.
    private final int MIN_MOVING_DISTANCE = 100; //meters
    private final int MOVING_POSITION_INTERVAL = 150_000; //ms. 2.5m
    /**
     * Speeds below this count as standing still; a speed of exactly 1.4 neither starts nor ends a
     * stationary run.
     */
    private final float MIN_ZERO_SPEED = 1.4f; //5 kph.
    /**
     * Radius that all fixes of a stationary run must stay within, the distance from the freeze
     * point that ends parking, and the minimum move for a non-moving fix to be reported.
     */
    private final int MIN_DISTANCE = 50; //meters, for determine zero speed.

    private Context context;

    /**
     * Set by the SOS listener and cleared on the next Position that reaches the end of the
     * pipeline; while it is set, the filters are relaxed and parking substitution is skipped.
     */
    boolean sosRequest = false;
    long sosRequestTime = 0;

    /**
     * Last location emitted by AutoFilterTransformer, used as the reference for thinning.
     */
    private Location currentPosition = null;
    /**
     * Fix time of the first slow fix of the current stationary run; 0 means no run is in progress.
     */
    private long firstTimestampWithZeroSpeed = 0;
    private Subscription subscriptionLocationUpdate = Subscriptions.unsubscribed();
    private Subscription subscriptionBroadcastListener = Subscriptions.unsubscribed();
    private PendingIntent pendingIntent = null;
    /**
     * Every incoming fix broadcast must carry this token, so other broadcasts with the same action
     * are dropped.
     */
    private final long broadcastToken = new SecureRandom().nextLong();
    private Observable<Location> locationObservable;

    /**
     * Fix time of the last fix with accuracy at or below MIN_ACCURACY. It starts at 0, so if the
     * very first fix is not good, bad-signal mode is entered at once.
     */
    long timeGoodGps = 0;
    boolean badSignalMode = false;
    boolean parkingMode = false;
    /**
     * Slow fixes of the current stationary run; the most accurate one becomes the freeze point
     * when parking.
     */
    List<Location> buffer = new ArrayList<>();
    /**
     * Location reported for the current parking period; non-null means it has already been sent.
     */
    Location freezeLocation = null;
    Location lastFreezeLocation = null;

    /**
     * Update interval in ms, passed to the provider request and read once by the throttle when the
     * pipeline is built.
     */
    private long currentInterval = 0;

    private boolean autoIntervalSettings = true; //automatic change interval
    /**
     * Holds -1 until init stores the Play services status code.
     */
    private int googleApiAvailability = -1;


    private FusedLocationProviderApi fusedLocationProvider;
    private LocationManager locationManager;
    GoogleApiClient client;
    LocationRequest locationRequest;

    /**
     * True between a fused start and the next stop; it only controls the connected log line.
     */
    boolean googleStart = false;

    public long getCurrentInterval() {
        return currentInterval;
    }

    public boolean isAutoIntervalSettings() {
        return autoIntervalSettings;
    }

    public int getGoogleApiAvailability() {
        return googleApiAvailability;
    }

    /**
     * init runs here, so the PendingIntent and the choice of provider are fixed for the life of
     * the instance.
     */
    public LocationProvider(Context context) {
        this.context = context;
        init();
    }

    /**
     * Registered in onStartUpdate and removed in onStopUpdate. On each connect it requests updates
     * with whatever locationRequest holds at that moment, which is why onStartUpdate rebuilds the
     * request before calling connect().
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks =
            new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(@Nullable Bundle bundle) {
                    if (googleStart) logger.debug("GoogleApiClient connected");
                    fusedLocationProvider.requestLocationUpdates(client, locationRequest, pendingIntent);
                }

                @Override
                public void onConnectionSuspended(int i) {
                    logger.debug("GoogleApiClient suspended");
                }
            };


    private void init() {

        // The intent uses the app package name as both action and package, LOCATION_UPDATE as its
        // flags, and the token; the fix filters in onStart check these same values.
        Intent i = new Intent(context.getPackageName())
                .setPackage(context.getPackageName())
                .setFlags(MainService.LOCATION_UPDATE)
                .putExtra("token", broadcastToken);
        // FLAG_UPDATE_CURRENT with request code 1 reuses one PendingIntent and replaces its extras
        // with the current token.
        this.pendingIntent = PendingIntent.getBroadcast(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);

        googleApiAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        logger.debug("GoogleApiAvailability: " + googleApiAvailability);
        // Exactly one of fusedLocationProvider and locationManager is non-null afterwards, and the
        // rest of the class chooses its branch by testing fusedLocationProvider for null.
        if (googleApiAvailability == ConnectionResult.SUCCESS) {
            this.fusedLocationProvider = LocationServices.FusedLocationApi;
            this.locationManager = null;

            this.client = new GoogleApiClient.Builder(context.getApplicationContext())
                    .addApi(LocationServices.API)
                    .build();

            // currentInterval is still 0 here; onStartUpdate builds a fresh request with the real
            // interval before it connects.
            this.locationRequest = new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(currentInterval)
                    .setFastestInterval(currentInterval);
        } else {
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            this.fusedLocationProvider = null;
        }
    }


    /**
     * Calling onStart again replaces both subscriptions, because each old one is unsubscribed
     * before the new one is assigned.
     */
    public void onStart() {

        if (fusedLocationProvider != null) {

            locationObservable = RxBroadcast.fromBroadcast(context,
                    new IntentFilter(context.getPackageName()))
                    .filter(new Func1<Intent, Boolean>() {
                        @Override
                        public Boolean call(Intent intent) {
                            // Keeps only the fused broadcasts that carry this instance's flags,
                            // its token and a LocationResult. The map then takes the last location
                            // of the batch, so earlier fixes in the same batch are dropped.
                            return intent.getFlags() == MainService.LOCATION_UPDATE
                                    && hasBroadcastToken(intent)
                                    && LocationResult.hasResult(intent);
                        }
                    })
                    .map(new Func1<Intent, Location>() {
                        @Override
                        public Location call(Intent intent) {
                            logger.debug("location updated");
                            return LocationResult.extractResult(intent).getLastLocation();
                        }
                    });
        } else {
            // Requests updates with the interval held before onStartUpdate below, which then
            // requests again on the same PendingIntent. A minimum distance of 0 means updates are
            // paced by time only.
            Criteria location_criteria = new Criteria();
            location_criteria.setAccuracy(Criteria.ACCURACY_FINE);
            try {
                locationManager.requestLocationUpdates(currentInterval,
                        0.0f, location_criteria, pendingIntent);
            } catch (SecurityException ex) {
                logger.error(ex.getMessage());
            }

            locationObservable = RxBroadcast.fromBroadcast(context,
                    new IntentFilter(context.getPackageName()))
                    .filter(new Func1<Intent, Boolean>() {
                        @Override
                        public Boolean call(Intent intent) {
                            // Provider on/off broadcasts come through the same PendingIntent
                            // without a fix.
                            return intent.getFlags() == MainService.LOCATION_UPDATE
                                    && hasBroadcastToken(intent)
                                    && intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED);
                        }
                    })
                    .map(new Func1<Intent, Location>() {
                        @Override
                        public Location call(Intent intent) {
                            logger.debug("location updated");
                            // Reads the fix by its literal key "location", the value of
                            // LocationManager.KEY_LOCATION_CHANGED that the filter checked.
                            return (Location) intent.getExtras().get("location");
                        }
                    });
        }


        // Sets currentInterval, which the throttle below reads when the pipeline is built.
        onStartUpdate();

        // Dropping the old subscription first keeps a repeated onStart from running two pipelines.
        if (!subscriptionLocationUpdate.isUnsubscribed()) {
            subscriptionLocationUpdate.unsubscribe();
        }
        // Each fix goes through the throttle and adaptive logic, then thinning, then conversion.
        // The transformers change shared fields, and later steps see those changes for the same
        // fix.
        subscriptionLocationUpdate = locationObservable
                .doOnNext(new Action1<Location>() {
                    @Override
                    public void call(Location position) {
                        logger.debug("RAW => " + position);
                    }
                })
                .compose(new UpdateIntervalTransformerExtend())
                .compose(new AutoFilterTransformer())
                .map(new Func1<Location, Position>() {
                    @Override
                    public Position call(Location location) {
                        return Position.formLocation(location);
                    }
                })
                .doOnNext(new Action1<Position>() {
                    @Override
                    public void call(Position position) {
                        // Only the first Position that gets through after an SOS request carries
                        // the flag, because the flag is cleared right away.
                        if (sosRequest) {
                            position.setSos(true);
                            sosRequest = false;
                        }
                        logger.debug("POSITION => " + position);
                    }
                })
                .doOnNext(new Action1<Position>() {
                    @Override
                    public void call(Position position) {
                        // Sends each Position within the app only. The SOS listener below uses the
                        // same action but accepts only BROADCAST_PROVIDER flags with an "sos"
                        // extra.
                        Intent i = new Intent(context.getPackageName())
                                .setFlags(MainService.POSITION_PROVIDER)
                                .putExtra("position", position);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                    }
                })
                .subscribe(new Observer<Position>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error ends this subscription and is only logged; no fixes flow again
                        // until the next onStart.
                        logger.error(Log.getStackTraceString(e));
                    }

                    @Override
                    public void onNext(Position position) {

                    }
                });

        if (!subscriptionBroadcastListener.isUnsubscribed()) {
            subscriptionBroadcastListener.unsubscribe();
        }
        subscriptionBroadcastListener = RxBroadcast.fromLocalBroadcast(context,
                new IntentFilter(context.getPackageName()))
                .filter(new Func1<Intent, Boolean>() {
                    @Override
                    public Boolean call(Intent intent) {
                        return intent.getFlags() == MainService.BROADCAST_PROVIDER
                                && intent.hasExtra("sos");
                    }
                })
                .subscribe(new Action1<Intent>() {
                               @Override
                               public void call(Intent intent) {
                                   // The request time defaults to 0 if the extra is missing. It is
                                   // compared with fix times for the two-minute accuracy timeout.
                                   sosRequest = true;
                                   sosRequestTime = intent.getLongExtra("sos", 0L);
                                   logger.debug("request SOS");

                                   // Clears stationary detection and parking, then restarts at the
                                   // 3 s interval whether or not the interval is set manually. The
                                   // throttle period built in onStart does not change.
                                   firstTimestampWithZeroSpeed = 0;
                                   buffer.clear();
                                   parkingMode = false;
                                   freezeLocation = null;
                                   onStopUpdate();
                                   onStartUpdate(LOCATION_UPDATE_INTERVAL);
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {

                            }
                        });
    }

    /**
     * The hasExtra check keeps an intent without a token from matching through the default value
     * of 0.
     */
    private boolean hasBroadcastToken(Intent intent) {
        return intent.hasExtra("token")
                && intent.getLongExtra("token", 0L) == broadcastToken;
    }

    /**
     * The preference is stored in seconds and converted to ms, so 10 becomes 10 000 ms. A value of
     * 0 or a missing setting turns on auto mode at 3 s. Bad-signal and parking flags are reset
     * before starting.
     */
    private void onStartUpdate() {

        //get settings
        int updInterval = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt(MainService.GPS_UPDATE_INTERVAL, 0) * 1_000;

        //adaptive interval (settings = 0)
        autoIntervalSettings = (updInterval == 0);
        badSignalMode = false;
        parkingMode = false;
        onStartUpdate(autoIntervalSettings ? LOCATION_UPDATE_INTERVAL : updInterval);
    }

    /**
     * Callers stop updates first. On the fused path updates are not requested here but in
     * onConnected once the client connects.
     */
    private void onStartUpdate(long interval) {

        currentInterval = interval;

        logger.debug("interval->" + interval);

        if (fusedLocationProvider != null) {
            locationRequest = new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(currentInterval)
                    .setFastestInterval(currentInterval);

            googleStart = true;

            client.registerConnectionCallbacks(connectionCallbacks);
            client.connect();
        } else {
            Criteria location_criteria = new Criteria();
            location_criteria.setAccuracy(Criteria.ACCURACY_FINE);
            try {
                locationManager.requestLocationUpdates(currentInterval,
                        0.0f, location_criteria, pendingIntent);
            } catch (SecurityException ex) {
                logger.error(ex.getMessage());
            }
        }
    }


    /**
     * Updates are removed only while connected. The client is disconnected and the callbacks are
     * unregistered either way, so no onConnected arrives after a stop.
     */
    private void onStopUpdate() {
        if (fusedLocationProvider != null) {

            googleStart = false;

            if (client.isConnected()) {
                fusedLocationProvider.removeLocationUpdates(client, pendingIntent);
            }
            // Also cancels a connection still in progress.
            client.disconnect();

            client.unregisterConnectionCallbacks(connectionCallbacks);
        } else try {
            // Catches any exception, not just SecurityException, and only logs it at debug level.
            locationManager.removeUpdates(pendingIntent);
        } catch (Exception ex) {
            logger.debug("onStop " + ex.getMessage());
        }
    }

    /**
     * Stops provider updates, then drops both subscriptions. The state set by init remains, so
     * onStart can be called again.
     */
    public void onStop() {
        onStopUpdate();
        if (!subscriptionBroadcastListener.isUnsubscribed()) {
            subscriptionBroadcastListener.unsubscribe();
        }

        if (!subscriptionLocationUpdate.isUnsubscribed()){
            subscriptionLocationUpdate.unsubscribe();
        }
    }


    /**
     * Picks the fix with the smallest accuracy radius, and the earliest one on ties: radii 30, 12,
     * 12 give the second fix. An empty buffer gives null.
     */
    private Location bestStopLocationFromBuffer(List<Location> buffer) {
        logger.debug("bestLocation b_size:" + buffer.size());

        Location l = null;

        if (buffer.size() == 0) {
            l = null;
        } else if (buffer.size() == 1) {
            l = buffer.get(0);
        } else {
            l = buffer.get(0);
            for (Location location :
                    buffer) {
                if (location.getAccuracy() < l.getAccuracy()) {
                    l = location;
                }
            }

            logger.debug("bestLocation l:" + l);
        }

        return l;
    }


    /**
     * Throttles raw fixes, switches update intervals for bad signal and parking, and applies the
     * accuracy filter. All of it works through the outer class's fields.
     */
    class UpdateIntervalTransformerExtend implements
            Observable.Transformer<Location, Location> {

        @Override
        public Observable<Location> call(Observable<Location> positionObservable) {
            // The throttle period is worked out once when the pipeline is built, for example 3000
            // ms gives 2700 ms. Only the first fix in each window passes, so a fix that comes 2.8
            // s after the last one still gets through on a 3 s schedule.
            return positionObservable
                    .throttleFirst((long) (currentInterval * 0.9), TimeUnit.MILLISECONDS)
                    .doOnNext(new Action1<Location>() {
                        @Override
                        public void call(Location location) {
                            // This watchdog runs before the accuracy filter, so fixes that get
                            // rejected still count toward signal detection.
                            if (location.getAccuracy() <= MIN_ACCURACY) {
                                timeGoodGps = location.getTime();
                            }

                            // A good fix in bad-signal mode restarts with the no-argument
                            // onStartUpdate, which reads the settings again and clears both mode
                            // flags.
                            if (badSignalMode && location.getAccuracy() <= MIN_ACCURACY) {
                                badSignalMode = false;
                                parkingMode = false;

                                logger.debug("INCREASE FREQUENCY GPS");

                                onStopUpdate();
                                onStartUpdate();
                            }

                            // Compares the last good fix time with the wall clock. With no good
                            // fix for more than 20 minutes, the interval drops to 30 s.
                            if (!badSignalMode &&
                                    (timeGoodGps + BAD_SIGNAL_INTERVAL < System.currentTimeMillis())) {
                                badSignalMode = true;

                                logger.debug("REDUCE FREQUENCY GPS");

                                onStopUpdate();
                                onStartUpdate(LOCATION_UPDATE_BAD_GPS_INTERVAL);
                            }
                        }
                    })
                    .filter(new Func1<Location, Boolean>() {
                        @Override
                        public Boolean call(Location location) {
                            // While SOS is pending, a fix passes if it is within 100 m or was
                            // taken more than 2 minutes after the request; otherwise it must be
                            // within 50 m.
                            return (sosRequest
                                    ? (location.getAccuracy() <= MIN_ACCURACY_SOS)
                                    || (location.getTime() - sosRequestTime) > SOS_ACCURACY_TIMEOUT
                                    : location.getAccuracy() <= MIN_ACCURACY);
                        }
                    })
                    .doOnNext(new Action1<Location>() {
                        @Override
                        public void call(Location location) {
                            // Stationary and parking detection only runs in auto mode; a manual
                            // interval is never changed here.
                            if (autoIntervalSettings) {
                                logger.debug("change interval block");

                                if (firstTimestampWithZeroSpeed == 0 && location.getSpeed() < MIN_ZERO_SPEED) {
                                    logger.debug("1");

                                    firstTimestampWithZeroSpeed = location.getTime();
                                    buffer.clear();
                                }

                                // While parked the buffer stays frozen. Otherwise each slow fix is
                                // added, and if it lies more than 50 m from any buffered fix the
                                // run restarts with an empty buffer; the next slow fix then starts
                                // a new run.
                                if (firstTimestampWithZeroSpeed != 0 && location.getSpeed() < MIN_ZERO_SPEED && !parkingMode) {
                                    logger.debug("2");

                                    buffer.add(location);

                                    for (Location l :
                                            buffer) {
                                        if (location.distanceTo(l) > MIN_DISTANCE) {
                                            firstTimestampWithZeroSpeed = 0;
                                            break;
                                        }
                                    }

                                    if (firstTimestampWithZeroSpeed == 0) {
                                        logger.debug("2.1");
                                        buffer.clear();
                                    }
                                }

                                if (location.getSpeed() > MIN_ZERO_SPEED) {
                                    logger.debug("3");
                                    firstTimestampWithZeroSpeed = 0;
                                    buffer.clear();
                                }


                                //decrease frequency
                                if (firstTimestampWithZeroSpeed > 0 &&
                                        (System.currentTimeMillis() - firstTimestampWithZeroSpeed)
                                                > IDLE_TIME_DETECT && !parkingMode) {

                                        logger.debug("REDUCE FREQUENCY");
                                        parkingMode = true;
                                        onStopUpdate();
                                        onStartUpdate(LOCATION_UPDATE_MAX_INTERVAL);

                                } else if (parkingMode) {
                                    float deltaToFreeze[] = {0};
                                    Location.distanceBetween(freezeLocation.getLatitude(), freezeLocation.getLongitude(), location.getLatitude(), location.getLongitude(), deltaToFreeze);

                                    lastFreezeLocation = location;

                                    //parking->running
                                    if (firstTimestampWithZeroSpeed == 0 || deltaToFreeze[0] > MIN_DISTANCE) {
                                        logger.debug("INCREASE FREQUENCY");

                                        parkingMode = false;
                                        freezeLocation = null;
                                        onStopUpdate();
                                        onStartUpdate(LOCATION_UPDATE_INTERVAL);
                                    }

                                }
                            }
                        }
                    });
        }
    }


    /**
     * Drops fixes that add little to the reported track, and while parked sends one freeze point
     * in place of the live fix.
     */
    class AutoFilterTransformer implements
            Observable.Transformer<Location, Location> {

        @Override
        public Observable<Location> call(Observable<Location> positionObservable) {
            return positionObservable
                    .filter(new Func1<Location, Boolean>() {
                        @Override
                        public Boolean call(Location position) {
                                //check on "sos"
                                if (sosRequest) {
                                    logger.debug("a=f POS SKIP=> " + Boolean.toString(false));
                                    return true;
                                }

                                //no autoFilter, simple skip
                                if (!autoIntervalSettings) {
                                    logger.debug("a=f POS SKIP=> " + Boolean.toString(false));
                                    return true;
                                }

                                //parking mode
                                if (parkingMode) {
                                    logger.debug("p=t POS SKIP=>" + (freezeLocation == null));
                                    return freezeLocation == null;
                                } else {
                                    // A previous position at exactly 0,0 is treated as missing, so
                                    // the next fix passes.
                                    boolean noPreviousPosition
                                            = currentPosition == null
                                            || (currentPosition.getLatitude() == 0 && currentPosition.getLongitude() == 0);

                                    if (noPreviousPosition) {
                                        logger.debug("POS SKIP=> " + Boolean.toString(false));
                                        return true;
                                    } else {
                                        float deltaToPrevious[] = {0};
                                        Location.distanceBetween(currentPosition.getLatitude(), currentPosition.getLongitude(), position.getLatitude(), position.getLongitude(), deltaToPrevious);

                                        // Folds the bearing difference into 0..180: bearings 350
                                        // and 10 give 340, which becomes 20.
                                        int deltaBearing = (int) Math.abs(position.getBearing() - currentPosition.getBearing());

                                        if (deltaBearing >= 180) {
                                            deltaBearing = 360 - deltaBearing;
                                        }

                                        boolean keep = false;

                                        boolean moving = (position.getSpeed() > MIN_ZERO_SPEED);

                                        // A moving fix is kept if the speed changed by more than 1
                                        // m/s, it turned more than 15°, it moved more than 100 m,
                                        // or 150 s have passed. A non-moving fix is kept only if
                                        // it is more than 50 m away.
                                        if (moving) {
                                            boolean speedChanged = Math.abs(position.getSpeed() - currentPosition.getSpeed()) > MIN_DELTA_SPEED;
                                            boolean turned = deltaBearing > MIN_DELTA_BEARING;
                                            boolean movedFar = deltaToPrevious[0] > MIN_MOVING_DISTANCE;
                                            boolean intervalPassed = (position.getTime() - currentPosition.getTime()) >= MOVING_POSITION_INTERVAL; //2.5m.

                                            keep = speedChanged || turned || movedFar || intervalPassed;

                                        } else {
                                            keep = (deltaToPrevious[0] > MIN_DISTANCE);
                                        }


                                        logger.debug("POS SKIP=>" + (!keep));
                                        return keep;
                                    }
                                }

                        }
                    })
                    .map(new Func1<Location, Location>() {
                        @Override
                        public Location call(Location location) {
                            // While parked, the emitted fix is replaced by the most accurate
                            // buffered stationary fix, or by the fix itself if the buffer is
                            // empty. Its time is set to the current fix's time, which changes the
                            // buffered object itself.
                            if (!sosRequest) {
                                if (parkingMode) {
                                    logger.debug("send freeze");
                                    freezeLocation = bestStopLocationFromBuffer(buffer);
                                    freezeLocation = freezeLocation == null ? location : freezeLocation;
                                    freezeLocation.setTime(location.getTime());
                                    return freezeLocation;
                                }
                            }
                            return location;
                        }
                    })
                    .doOnNext(new Action1<Location>() {
                        @Override
                        public void call(Location position) {
                            // Only emitted fixes become the reference, so small drifts add up
                            // against the last reported point until one of them exceeds a
                            // threshold.
                            currentPosition = position;
                        }
                    });
        }

    }
}
