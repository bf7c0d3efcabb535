/*
 * A foreground Android service that, on each start command, reads server settings from the intent,
 * restarts a separate LoggerService, restarts the storage and location providers, obtains one
 * initial position and then starts or restarts the network provider with it. In onCreate it
 * chooses a location source: Google Play fused location when Play services report SUCCESS,
 * otherwise the platform LocationManager, and the chosen field decides which position chain
 * onStartCommand builds. The providers and subscriptions are fields reused across start commands;
 * each restart stops the previous instance or subscription before starting again. A local
 * broadcast whose flags equal 32 restarts the location provider, and with LocationManager a
 * provider-change broadcast does too. onDestroy undoes onCreate and onStartCommand in one pass.
 */
package ru.rallerel.gelios.tracker.core;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.tracker.R;
import ru.rallerel.gelios.tracker.core.model.Position;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class MainService extends Service {


    /**
     * The start intent only needs an extra under this key, with any value, for onStartCommand to
     * call stopSelf instead of starting work.
     */
    public static final String STOP_SERVICE = "stop";
    private final Logger logger = LoggerFactory.getLogger(MainService.class.getSimpleName());
    public static final String GPS_UPDATE_INTERVAL = "i_update";
    /**
     * Compared with the whole flags value of a received local broadcast, so the flags must equal
     * exactly 32; an intent that sets 32 together with any other flag bit is ignored. The
     * neighbouring constants are distinct powers of two, and 32 is the only one this service
     * reads.
     */
    public static final int UPDATE_INTERVAL_CHANGED = 32;
    public static final int LOCATION_UPDATE = 16;
    public static final int NETWORK_PROVIDER = 8;
    public static final int STORAGE_PROVIDER = 4;
    public static final int POSITION_PROVIDER = 2;
    public static final int BROADCAST_PROVIDER = 1;

    /**
     * Notification id given to startForeground; the foreground notification keeps this id while
     * the service runs.
     */
    public static final int NOTIFY_ID = 777;

    /**
     * The three providers are created lazily by the first start command that reaches them and then
     * reused; later start commands only call onStop then onStart on the existing instance.
     */
    private NetworkProvider networkProvider;
    private LocationProvider locationProvider;
    private StorageProvider storageProvider;
    /**
     * Read from the "bbox" extra; it reaches StorageProvider only through its constructor, so only
     * the value from the first start command affects the storage provider, while LoggerService
     * receives the current value on every restart.
     */
    private boolean blackBox;

    /**
     * Copied from each start intent and forwarded to LoggerService; the port defaults to 20209
     * when the intent has no "port" extra.
     */
    private String id;
    private String address;
    private int port;
    private PowerManager.WakeLock wakelock;

    /**
     * After onCreate exactly one of these two is non-null; onStartCommand and the provider-change
     * receiver branch on locationGoogleApi being null.
     */
    private FusedLocationProviderApi locationGoogleApi;
    private LocationManager locationManager;

    /**
     * Starting from an already-unsubscribed subscription lets every method test isUnsubscribed and
     * unsubscribe without null checks, even before the first real subscription exists.
     */
    private Subscription subscription = Subscriptions.unsubscribed();
    private Subscription subscriptionMonitor = Subscriptions.unsubscribed();
    private Subscription settingsChangedSubscription = Subscriptions.unsubscribed();
    private Observable<Location> locationObservable;
    GoogleApiClient client;
    /**
     * Shared by initChannel and the notification builder; on Android O and later a notification
     * posted to a channel id that was never created is not shown.
     */
    private final String KEY_NOTIFICATION_CHANNEL_ID = "location_service";


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        logger.info("onCreate");

        PackageManager pm = getApplicationContext().getPackageManager();
        // Tapping the notification opens the app's launcher activity; SINGLE_TOP reuses it if it
        // is already on top, and FLAG_CANCEL_CURRENT replaces any earlier pending intent with
        // request code 0.
        Intent notificationIntent = pm.getLaunchIntentForPackage(getApplicationContext().getPackageName());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The channel must exist before the notification is built and posted, so this call comes
        // first.
        initChannel(getApplicationContext());


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,KEY_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(pIntent)
                .setSmallIcon(R.drawable.ic_stat);

        Notification notification = builder.build();

        // Entering the foreground state here, before any location or network work starts, keeps
        // the service running with a visible notification.
        startForeground(NOTIFY_ID, notification);

        startMonitor();

        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());

        logger.debug("GoogleApiAvailability: " + availability );


        // Only SUCCESS selects the fused API; any other availability code, such as missing or
        // out-of-date Play services, falls back to the LocationManager.
        if(availability==ConnectionResult.SUCCESS) {
            this.locationGoogleApi = LocationServices.FusedLocationApi;
            this.locationManager = null;
            client = new GoogleApiClient.Builder(getApplicationContext())
                    .addApi(LocationServices.API)
                    .build();
        }
        else{
            this.locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            this.locationGoogleApi = null;
        }

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off, so location and
        // network work continues.
        wakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name)+"_sync_wake_lock");
        // Every start command acquires it, and the single release in onDestroy must free it.
        wakelock.setReferenceCounted(false);

        // Both listeners are registered once per service instance; registerGpsStatusChanged needs
        // locationGoogleApi, so it must run after the source is chosen above.
        registerSettingChange();
        registerGpsStatusChanged();
    }


    /**
     * Does nothing below Android O, where channels do not exist. Creating a channel whose id
     * already exists only updates its name and description, so calling this on every onCreate
     * keeps the user's channel settings.
     */
    private void initChannel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name =  context.getString(R.string.foregroung_notification_channel_name);
            String description = context.getString(R.string.foregroung_notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(KEY_NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            nm.createNotificationChannel(channel);
        }
    }



    /**
     * Cancels any earlier subscription first, so at most one settings listener is active. The
     * filter's action is the package name and the broadcast is local, so only intents sent inside
     * this process with that action arrive here.
     */
    private void registerSettingChange(){

        if(!settingsChangedSubscription.isUnsubscribed()){
            settingsChangedSubscription.unsubscribe();
        }

        settingsChangedSubscription = RxBroadcast.fromLocalBroadcast(getApplicationContext(),new IntentFilter(getApplicationContext().getPackageName()))
                .doOnNext(new Action1<Intent>() {
                    @Override
                    public void call(Intent intent) {
                        // Example: an intent with flags 32 restarts the provider, while flags 48
                        // (32 plus 16) does not, because the test is equality, not a bit test.
                        if(intent.getFlags()==UPDATE_INTERVAL_CHANGED) {


                            logger.debug("UPDATE_INTERVAL_CHANGED");

                            // Before the first start command grants permission there is no
                            // location provider, and the change is simply dropped.
                            if (locationProvider != null) {
                                locationProvider.onStop();
                                locationProvider.onStart();
                            }


                        }
                    }
                })
                .subscribe(new Observer<Intent>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Intent intent) {

                    }
                });
    }

    private void unregisterSettingChange(){

        if(!settingsChangedSubscription.isUnsubscribed()){
            settingsChangedSubscription.unsubscribe();
        }
    }

    /**
     * Used only with the LocationManager source. When location providers are switched on or off it
     * requests permissions again and restarts the location provider through startLocationProvider.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // matches treats the action as a regular expression whose dots match any character, so
            // the exact PROVIDERS_CHANGED action passes.
            if (intent.getAction() != null && intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                logger.debug("LPR onStatusChanged:" + intent.toString());

                // Subscribing is what triggers the permission request; denied results are filtered
                // out, so onNext only ever logs true.
                startLocationProvider().subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                        logger.info("LPR compl");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.info("LPR error:" + e.getMessage());
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        logger.info("LPR permission:" + aBoolean);
                    }
                });
            }
        }
    };

    /**
     * Register and unregister test the same condition, and locationGoogleApi is set only in
     * onCreate, so unregister runs only for a receiver this instance registered.
     */
    private void registerGpsStatusChanged(){
        if(locationGoogleApi==null) {
            getApplicationContext().registerReceiver(gpsReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }
    }
    private void unregisterGpsStatusChanged(){
        if(locationGoogleApi==null) {
            getApplicationContext().unregisterReceiver(gpsReceiver);
        }
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        logger.info("onStartCommand: " +getApplicationContext().getPackageName());

        if (intent.hasExtra(STOP_SERVICE)) {

            // stopSelf leads to onDestroy, which releases the wake lock and stops every provider
            // and subscription.
            stopSelf();

        } else {

            // The lock is not reference counted, so repeated start commands still leave a single
            // hold that one release frees.
            wakelock.acquire();

            logger.debug("wakelock acquired");

            // Missing string extras read as null and bbox defaults to false. If a read throws, the
            // fields assigned before it keep their new values and the rest keep the previous ones.
            try {
                this.id = intent.getStringExtra("uid");
                this.address = intent.getStringExtra("host");
                this.port = intent.getIntExtra("port", 20209);
                this.blackBox = intent.getBooleanExtra("bbox", false);

                logger.debug("intent: id = " + id + " address = " + address + " port = " + port);

            } catch (Exception error) {
                logger.error(Log.getStackTraceString(error));
            }

            // Must follow the extras above, because LoggerService is started with the id, address,
            // port and blackBox just read.
            restartLoggerService();

            if (storageProvider == null) {
                storageProvider = new StorageProvider(this, blackBox);
            } else {
                storageProvider.onStop();
            }

            // Started before the position chain, whose fallback calls
            // storageProvider.getLastKnownLocation.
            storageProvider.onStart();

            // Emits only when the location permissions are granted, then on the main thread
            // restarts or creates the location provider; it is the same chain that
            // startLocationProvider builds. A denial emits nothing, so no position and no network
            // provider follow.
            Observable<Boolean> observable = RxPermissions.getInstance(this)
                    .request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .filter(new Func1<Boolean, Boolean>() {
                        @Override
                        public Boolean call(Boolean granted) {
                            return granted;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            if (locationProvider == null) {
                                locationProvider = new LocationProvider(MainService.this);
                            } else {
                                locationProvider.onStop();
                            }
                            locationProvider.onStart();
                        }
                    });

            Observable<Position> positionObservable;

            // Fused path: getFusedObserver runs off the main thread and yields one fix, or null
            // after 10 seconds without a fix. Back on the main thread, a null fix is replaced by
            // the stored last position. Example: no fix within 10 s, the timeout gives null, and
            // storageProvider.getLastKnownLocation supplies the position.
            if (locationGoogleApi != null) {

                positionObservable = observable
                        .observeOn(Schedulers.computation())
                        .concatMap(new Func1<Boolean, Observable<Location>>() {
                            @Override
                            public Observable<Location> call(Boolean aBoolean) {
                                return getFusedObserver();
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .flatMap(new Func1<Location, Observable<Position>>() {
                            @Override
                            public Observable<Position> call(Location location) {
                                Position position;

                                if (location != null) {
                                    position = Position.formLocation(location);
                                } else {
                                    position = storageProvider.getLastKnownLocation();
                                }

                                return Observable.just(position);
                            }
                        });

            } else {

                // LocationManager path: try the last known GPS fix; a SecurityException leaves it
                // null. Next comes the stored position, and if that is also null the second
                // flatMap waits for one fresh fine-accuracy fix through observableListenerWrapper,
                // which has no timeout.
                positionObservable = observable
                        .flatMap(new Func1<Boolean, Observable<Position>>() {
                            @Override
                            public Observable<Position> call(Boolean aBoolean) {

                                Location location = null;
                                try {
                                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                }catch (SecurityException e){}

                                Position position;

                                if (location != null) {
                                    position = Position.formLocation(location);
                                } else {
                                    position = storageProvider.getLastKnownLocation();
                                }

                                return Observable.just(position);
                            }
                        }).flatMap(new Func1<Position, Observable<Position>>() {
                            @Override
                            public Observable<Position> call(Position position) {
                                return (position != null) ? Observable.just(position) : observableListenerWrapper();
                            }
                        });
            }

            // Cancelling the previous chain keeps only one chain feeding the network provider;
            // unsubscribing also runs that chain's teardown, which disconnects a fused client or
            // removes a pending LocationManager listener.
            if (!subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }

            subscription = positionObservable
                    .subscribe(new Observer<Position>() {
                        @Override
                        public void onCompleted() {
                            logger.debug("LP:onCompleted");
                        }

                        @Override
                        public void onError(Throwable e) {

                            logger.debug("LP:onError");
                            logger.error(e.getMessage());
                        }

                        @Override
                        public void onNext(Position position) {

                            // Each emitted position restarts the network provider. The address,
                            // port, id and position reach NetworkProvider only through its
                            // constructor, so an existing instance is restarted without the values
                            // from later start commands.
                            logger.info("LP:" + position);

                            if (networkProvider == null) {
                                networkProvider = new NetworkProvider(MainService.this, address, port, id, position);
                            } else {
                                networkProvider.onStop();
                            }

                            networkProvider.onStart();
                        }
                    });
        }
        // If the process is killed, the system does not recreate this service until the app sends
        // a new start intent.
        return START_NOT_STICKY;

    }

    /**
     * Returns a cold observable: nothing is requested until it is subscribed, and each
     * subscription repeats the permission request and restarts the location provider once if it is
     * granted.
     */
    private Observable<Boolean> startLocationProvider() {
        return RxPermissions.getInstance(this)
                .request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .filter(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean granted) {
                        return granted;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (locationProvider == null) {
                            locationProvider = new LocationProvider(MainService.this);
                        } else {
                            locationProvider.onStop();
                        }
                        locationProvider.onStart();
                    }
                });
    }

    /**
     * Logs memory and location-provider state every three minutes until onDestroy cancels it.
     * Errors are ignored, which ends the monitoring silently.
     */
    private void startMonitor(){

        if(!subscriptionMonitor.isUnsubscribed()){
            subscriptionMonitor.unsubscribe();
        }

        subscriptionMonitor = Observable.interval(3, TimeUnit.MINUTES).subscribe(new Observer<Long>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Long aLong) {
                // Dividing bytes by 1048576 (1024 × 1024) gives megabytes; for example 5242880
                // bytes prints as 5.00 with the two-decimal format below.
                Double allocated = Debug.getNativeHeapAllocatedSize()/1048576.0;
                Double available = Debug.getNativeHeapSize()/1048576.0;
                Double free = Debug.getNativeHeapFreeSize()/1048576.0;

                DecimalFormat df = new DecimalFormat();
                df.setMaximumFractionDigits(2);
                df.setMinimumFractionDigits(2);

                // Shows "?" for each value until the first granted permission has created the
                // location provider.
                String googleGps = (locationProvider!=null)?String.valueOf(locationProvider.getGoogleApiAvailability()):"?";
                String intervalGps = (locationProvider!=null)?String.valueOf(locationProvider.getCurrentInterval()):"?";
                String autoIntervalSettings = (locationProvider!=null)?String.valueOf(locationProvider.isAutoIntervalSettings()):"?";

                logger.debug("-=MONITORING=-");
                logger.debug("MONITORING debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
                logger.debug("MONITORING debug.memory: allocated: " + df.format(Runtime.getRuntime().totalMemory()/1048576.0) + "MB of " + df.format(Runtime.getRuntime().maxMemory()/1048576.0) + "MB (" + df.format(Runtime.getRuntime().freeMemory()/1048576.0) +"MB free)");

                // One semicolon-separated line: the leading constant, then the availability, the
                // current interval and the auto-interval setting read from the location provider.
                logger.debug("MONITORING 10;"+googleGps+";"+intervalGps+";"+autoIntervalSettings);

            }
        });
    }



    @Override
    public void onDestroy() {
        stopLoggerService();

        unregisterSettingChange();
        unregisterGpsStatusChanged();

        // Releasing a wake lock that is not held throws, and the lock is not held if the service
        // only received stop intents.
        if(wakelock.isHeld()){
            wakelock.release();
        }
        if(!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }

        if(!subscriptionMonitor.isUnsubscribed()){
            subscriptionMonitor.unsubscribe();
        }

        if(networkProvider!=null){
            networkProvider.onStop();
        }
        if(locationProvider!=null){
            locationProvider.onStop();
        }
        if(storageProvider!=null){
            storageProvider.onStop();
        }
        super.onDestroy();

        logger.debug("onDestroy");
    }

    /**
     * Always stops the running LoggerService first, then starts it again with the same extra keys
     * this service reads, so LoggerService gets the current settings.
     */
    private void restartLoggerService(){

        stopLoggerService();

        Intent intent = new Intent(getApplicationContext(), LoggerService.class)
                .setAction("start")
                .putExtra("uid", id)
                .putExtra("host", address)
                .putExtra("port", port)
                .putExtra("bbox", blackBox);
        startService(intent);
    }

    /**
     * The stop request is sent as a start intent with action "stop"; LoggerService receives it in
     * its onStartCommand.
     */
    private void stopLoggerService(){
        Intent intent = new Intent(getApplicationContext(), LoggerService.class)
                .setAction("stop");
        startService(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        logger.debug("onTaskRemoved!!!");
    }

    /**
     * True only when both the GPS and the network providers are enabled.
     */
    private boolean isGpsEnabled(){
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }


    /**
     * Each subscription registers its own single fine-accuracy update request. A null Looper makes
     * the platform deliver the result on the calling thread's Looper; in onStartCommand's chain
     * this runs on the main thread after observeOn.
     */
    public Observable<Position> observableListenerWrapper()  {
        return Observable.<Position>create(new Observable.OnSubscribe<Position>() {
            @Override
            public void call(final Subscriber<? super Position> subscriber) {


                final LocationListener locationListenerGPS = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {

                        logger.debug("last loc received");
                        // Emits at most one position, and completes in every case. Completion runs
                        // the teardown added below, which removes the listener.
                        if (!subscriber.isUnsubscribed()) {

                            Position position = Position.formLocation(location);

                            subscriber.onNext(position);
                        }
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                };

                logger.debug("start loc listener");


                // Without location permission the platform throws SecurityException; it and any
                // other failure reach the subscriber as onError, which onStartCommand's observer
                // logs.
                try {
                    final Criteria location_criteria = new Criteria();
                    location_criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    locationManager.requestSingleUpdate(location_criteria, locationListenerGPS, null);
                } catch (SecurityException ex) {
                    logger.error("observableListenerWrapper: " + ex.getMessage());
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(ex);
                    }
                } catch (Exception ex){
                    logger.error(ex.getMessage());

                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(ex);
                    }
                }

                // Runs when the subscriber completes, fails or is unsubscribed, so the listener is
                // removed on every exit path, including the restart in onStartCommand.
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {

                        try {
                            locationManager.removeUpdates(locationListenerGPS);
                            logger.info("stop loc listener");
                        } catch (SecurityException ex) {
                            logger.error("observableListenerWrapper: " + ex.getMessage());
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onError(ex);
                            }
                        } catch (Exception ex){
                            logger.error("observableListenerWrapper: " + ex.getMessage());
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onError(ex);
                            }
                        }


                    }
                }));

            }
        });
    }


    /**
     * Each subscription builds and connects its own GoogleApiClient. Once connected, it asks for a
     * single high-accuracy update (interval 500 ms, at most 10000 ms wait). The listener emits
     * that location and completes, and completion runs the teardown that removes updates and
     * disconnects the client.
     */
    Observable<Location> getFusedObserver(){
        return Observable.<Location>create(new Observable.OnSubscribe<Location>() {
            GoogleApiClient client;
            LocationRequest request;

            com.google.android.gms.location.LocationListener weakListener;
            // Holds the listener that weakListener wraps for as long as this subscription lives.
            LocationListener listener;

            GoogleApiClient.ConnectionCallbacks connectionCallbacks;


            @Override
            public void call(final Subscriber<? super Location> subscriber) {
                connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        logger.debug("LPF requestLocationUpdates");

                        // Runs once the client connects, and needs request and weakListener to be
                        // assigned by then.
                        LocationServices.FusedLocationApi.requestLocationUpdates(client, request, weakListener);
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        logger.debug("LPF  onConnectionSuspended");
                    }
                };

                request = new LocationRequest()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setNumUpdates(1)
                        .setInterval(500)
                        .setFastestInterval(500)
                         .setMaxWaitTime(10000);


                 client =  new GoogleApiClient.Builder(getBaseContext().getApplicationContext())
                         .addApi(LocationServices.API)
                         .build();
                 client.registerConnectionCallbacks(connectionCallbacks);
                 client.connect();



                // Updates are registered through weakListener, so Play services holds the real
                // listener only weakly; the field holds it strongly.
                weakListener = new WeakLocationListener(listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        logger.debug("LPF onChanged");

                        // Completing right after the single location ends the stream, and the
                        // teardown below then disconnects the client.
                        subscriber.onNext(location);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        logger.debug("LPF onStChanged");
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        logger.debug("LPF onEnabled");
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        logger.debug("LPF onDisabled");
                    }
                });

                // Unsubscribing nulls the client, so a second unsubscribe does nothing, and
                // isUnsubscribed reports true from then on. Updates are removed only while still
                // connected; the client is disconnected either way.
                subscriber.add(new Subscription() {
                    @Override
                    public void unsubscribe() {
                        logger.debug("LPF unsubscribe");
                        if(client!=null) {
                            client.unregisterConnectionCallbacks(connectionCallbacks);
                            if(client.isConnected()) {
                                logger.debug("LPF unsubscribe2");
                                LocationServices.FusedLocationApi.removeLocationUpdates(client, weakListener);
                            }
                            // Also cancels a connection still in progress.
                            client.disconnect();
                            client = null;
                        }
                    }

                    @Override
                    public boolean isUnsubscribed() {
                        logger.debug("LocationProvider  isUnsubscribed");
                        return client == null;
                    }
                });
            }
        }).timeout(10, TimeUnit.SECONDS)
                .onErrorReturn(new Func1<Throwable, Location>() {
                    @Override
                    public Location call(Throwable throwable) {
                        logger.debug("LPF timeout");
                        if(!(throwable instanceof TimeoutException)) {
                            throw new RuntimeException(throwable.getMessage());
                        }
                        return null;
                    }
                })
                .doOnNext(new Action1<Location>() {
                    @Override
                    public void call(Location location) {
                        logger.debug("LPF doOnNext");

                    }
                });

    }

    /**
     * Adapts the platform LocationListener to the Play services listener interface while holding
     * it only through a WeakReference. Once the referenced listener has been collected, incoming
     * locations are dropped without error.
     */
    static class WeakLocationListener implements com.google.android.gms.location.LocationListener{

        private final WeakReference<LocationListener> locationListenerRef;

        WeakLocationListener(LocationListener l){
             locationListenerRef = new WeakReference<>(l);
        }

        @Override
        public void onLocationChanged(Location location) {
            if(locationListenerRef.get()!=null) {
                locationListenerRef.get().onLocationChanged(location);
            }
        }
    }

}
