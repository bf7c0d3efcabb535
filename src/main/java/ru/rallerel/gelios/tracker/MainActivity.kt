/*
 * Runs the tracker's single screen: four tabs for the last position, chat messages, history and
 * settings, with a horizontal swipe moving between neighbouring tabs. User actions become local
 * broadcasts on an action equal to the package name, with the intent flags used as the message
 * kind, or become start and stop intents for MainService carrying the settings kept in MainPref.
 * While the activity is resumed, it listens on the same action for position, storage-counter and
 * network-state updates and shows them. A Realm instance opened in onCreate and closed in
 * onDestroy feeds the message list and the counters.
 */
package ru.rallerel.gelios.tracker

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TabHost
import android.widget.Toast

import com.cantrowitz.rxbroadcast.RxBroadcast
import com.jakewharton.rxbinding.view.RxView
import com.jakewharton.rxbinding.widget.RxCompoundButton
import com.tbruyelle.rxpermissions.RxPermissions

import io.realm.Realm

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_main.*

import org.slf4j.LoggerFactory

import ru.rallerel.gelios.tracker.core.MainService
import ru.rallerel.gelios.tracker.core.model.Position
import ru.rallerel.gelios.tracker.core.model.TextMessage

import rx.Subscription
import rx.subscriptions.CompositeSubscription
import rx.subscriptions.Subscriptions

class MainActivity : AppCompatActivity(), SettingsDialogFragment.OnChangeUniqueIdListener, SettingsIpDialogFragment.OnChangeIpListener {

    companion object {
        private val logger = LoggerFactory.getLogger(MainActivity::class.java.simpleName)
        /**
         * Request code for the camera intent; onActivityResult uses it to tell camera results from
         * gallery results.
         */
        private var REQUEST_IMAGE_CAMERA_CAPTURE = 1
        private var REQUEST_IMAGE_GALLERY_CAPTURE = 2
        /**
         * These three start in pixels but onCreate overwrites all of them with 160 dp; being
         * companion fields, the values are shared by every instance.
         */
        private var SWIPE_MIN_DISTANCE = 200
        private var SWIPE_THRESHOLD_VELOCITY = 200
        private var SWIPE_MAX_OFF_PATH = 20

        /**
         * Inflates a tab indicator with no parent, so the layout's root takes no layout parameters
         * from a container.
         */
        private fun createTabView(context: Context, tabLayoutId: Int): View {
            return LayoutInflater.from(context).inflate(tabLayoutId, null)
        }
    }

    /**
     * Created last in onCreate, after the tabs exist; dispatchTouchEvent skips it while it is
     * null.
     */
    private var gestureDetector: GestureDetector? = null
    /**
     * The file a pending camera capture writes into; onActivityResult reads it back to build the
     * photo message, and onSaveInstanceState keeps it.
     */
    var photoFile: File? = null
    /**
     * One slot shared by the device-id and IP dialogs, so opening one dismisses the other, and
     * onPause dismisses whichever is showing.
     */
    private var settingIdDialog: Dialog? = null
    private var storage: Realm? = null
    /**
     * Starts empty so stopBroadcastProvider has a subscription to check even if it runs before the
     * first startBroadcastProvider.
     */
    private var subscriptionBroadcastProvider: Subscription = Subscriptions.empty()
    /**
     * Collects the permission-request subscriptions made from the attach-photo menu.
     */
    var compositeSubscription: CompositeSubscription = CompositeSubscription()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Converts 160 dp to pixels, e.g. density 2.0 gives 320 px for the minimum swipe length,
        // the vertical drift limit and the minimum velocity.
        SWIPE_MIN_DISTANCE = (160 * applicationContext.resources.displayMetrics.density).toInt()
        SWIPE_MAX_OFF_PATH = (160 * applicationContext.resources.displayMetrics.density).toInt()
        SWIPE_THRESHOLD_VELOCITY = (160 * applicationContext.resources.displayMetrics.density).toInt()
        storage = Realm.getDefaultInstance()
        // The camera may be in front while this activity is recreated; its file is kept.
        photoFile = savedInstanceState?.getSerializable("photoFile") as File?
        supportActionBar?.setTitle(R.string.last_location)

        // Clicks with an empty input are dropped, so no empty message is broadcast.
        RxView.clicks(sendMessageButton).filter {
            messageEditText.text.toString().isNotEmpty()
        }.subscribe {
            with(TextMessage()) {
                // Time is stored in seconds; readers multiply by 1000 before making a Date.
                time = System.currentTimeMillis() / 1000
                type = "client"
                text = messageEditText.text.toString()
                delivered = false

                // The action is the package name and the flags field carries the message kind; the
                // receiver in startBroadcastProvider dispatches on the same pair.
                val intent = Intent(packageName).setFlags(MainService.BROADCAST_PROVIDER)
                        .putExtra("message", this)
                LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcast(intent)
                // The field is cleared only after the message has been broadcast.
                messageEditText.setText("")
            }
        }

        RxView.clicks(attachPhotoButton).subscribe {
            val popupMenu = PopupMenu(this@MainActivity, attachPhotoButton)
            // Getting the menu from menu resource
            popupMenu.inflate(R.menu.popupmenu)
            // Menu item click handling
            popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    return when (item.itemId) {
                        R.id.action_create_photo -> {
                            // The camera permission is asked for each time; a denial yields false
                            // and sends nothing, while the error branch only logs.
                            val subscription = RxPermissions.getInstance(this@MainActivity).request(Manifest.permission.CAMERA)
                                    .subscribe(
                                            {
                                                if (it) {
                                                    var takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                                    // Without an app that can take pictures, the request
                                                    // is quietly skipped and no file name is generated.
                                                    if (takePictureIntent.resolveActivity(packageManager) != null) {
                                                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                        // The path is kept in the field before the camera
                                                        // starts, because the result callback receives no
                                                        // file and must read it from here.
                                                        photoFile = generateImagePath(generateImageName("ch_photo", "jpeg"))
                                                        val photoFileUri = FileProvider.getUriForFile(this@MainActivity,
                                                                "ru.rallerel.gelios.tracker.provider", photoFile!!)
                                                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri)
                                                        // Each app that can answer the intent gets read and
                                                        // write access to the FileProvider URI, so whichever
                                                        // one the user picks can write the image.
                                                        val resInfoList: List<ResolveInfo> = packageManager.queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY)
                                                        for (resolveInfo: ResolveInfo in resInfoList) {
                                                            val packageName = resolveInfo.activityInfo.packageName
                                                            grantUriPermission(packageName, photoFileUri,
                                                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                        }
                                                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAMERA_CAPTURE)
                                                    }
                                                }
                                            },
                                            { logger.debug("CAMERA permission denied") }
                                    )
                            compositeSubscription.add(subscription)
                            true
                        }
                        R.id.action_load_photo -> {
                            // The gallery branch asks for external-storage write access before the
                            // picker opens.
                            val subscription = RxPermissions.getInstance(this@MainActivity).request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .subscribe(
                                            {
                                                if (it) {
                                                    val photoPickerIntent = Intent(Intent.ACTION_PICK)
                                                    photoPickerIntent.type = "image/*"
                                                    startActivityForResult(photoPickerIntent, REQUEST_IMAGE_GALLERY_CAPTURE)
                                                }
                                            },
                                            { logger.debug("WRITE_EXTERNAL_STORAGE permission denied") }
                                    )
                            compositeSubscription.add(subscription)
                            true
                        }
                        else -> {
                            logger.debug("Unknown item menu")
                            false
                        }
                    }
                }
            })
            // Showing the popup menu
            popupMenu.show()
        }

        // TabHost needs setup() before tabs are added when it is found in a layout rather than
        // hosted by a TabActivity.
        tabHost.setup()

        // The tag strings given here are the same ones the tab-change listener and
        // onCreateOptionsMenu compare against.
        setupTab(R.layout.tab_last_location, R.id.tab_last_location,
                "tab_last_location")
        setupTab(R.layout.tab_messages, R.id.tab_messages,
                "tab_messages")
        setupTab(R.layout.tab_history, R.id.tab_history,
                "tab_history")
        setupTab(R.layout.tab_settings, R.id.tab_settings,
                "tab_settings")

        // The adapter is given all stored text messages from this activity's Realm; the callback
        // shows the date of the item it reports in current_date.
        var textMessageAdapter = MessagesAdapter(this, storage?.where(TextMessage::class.java)?.findAll(),
                object : MessagesAdapter.OnShowFirstItemListener {
                    override fun onShowItem(message: TextMessage) {
                        logger.debug(message.toString())
                        // For example a message time of 1,600,000,000 seconds becomes
                        // 1,600,000,000,000 ms before formatting.
                        current_date.text = SimpleDateFormat.getDateInstance().format(Date(message.time * 1000))
                    }
                })

        msgListView.adapter = textMessageAdapter

        tabHost.setOnTabChangedListener {
            try {
                when (it) {
                    "tab_last_location" -> {
                        supportActionBar?.setTitle(R.string.last_location)
                    }
                    "tab_messages" -> {
                        supportActionBar?.setTitle(R.string.messages)
                        logger.debug("MESSAGES: ${storage?.where(TextMessage::class.java)?.count()}")
                        // On entering the messages tab, the date label is refreshed from the first
                        // visible row, and only when the list has items.
                        with(msgListView.adapter as MessagesAdapter) {
                            if (this.count > 0) {
                                val date = Date(getItem(msgListView.firstVisiblePosition)!!.time * 1000)
                                val text = SimpleDateFormat.getDateInstance().format(date)
                                current_date.text = text
                            }
                        }
                    }
                    "tab_history" -> {
                        supportActionBar?.setTitle(R.string.history)
                    }
                    "tab_settings" -> {
                        supportActionBar?.setTitle(R.string.settings)
                    }
                }
                // Rebuilding the options menu makes onCreateOptionsMenu run again, so the SOS item
                // follows the current tab.
                invalidateOptionsMenu()
            } catch (exp: Exception) {
            }
        }

        tabHost.setCurrentTabByTag("tab_last_location")

        // The switch is set from the saved state before subscribing; checkedChanges emits the
        // current value on subscribe, and skip(1) drops it so restoring the state neither asks for
        // permission nor restarts the service.
        switch_tracker.isChecked = MainPref.switchService
        RxCompoundButton.checkedChanges(switch_tracker)
                .skip(1)
                .compose(RxPermissions.getInstance(this).ensure(Manifest.permission.ACCESS_FINE_LOCATION))
                .subscribe {
                    var msg = ""
                    if (it) {
                        // The saved value comes from the switch itself, so turning it off is
                        // stored as well; notifyMainService then starts or stops the service.
                        MainPref.switchService = switch_tracker.isChecked
                        notifyMainService()
                        msg = if (MainPref.switchService)
                            this@MainActivity.getString(R.string.service_started)
                        else this@MainActivity.getString(R.string.service_stopped)
                    } else {
                        // Unchecking emits another change, which passes through the permission
                        // check again.
                        switch_tracker.isChecked = false
                        msg = this@MainActivity.getString(R.string.location_permission_rejected)
                    }
                    Toast.makeText(this@MainActivity, msg, Toast.LENGTH_SHORT).show()
                }

        switch_blackbox.isChecked = MainPref.switchBlackBox
        // Same scheme as the tracker switch, but gated on storage permission and without a toast
        // on success.
        RxCompoundButton.checkedChanges(switch_blackbox)
                .skip(1)
                .compose(RxPermissions.getInstance(this).ensure(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                .subscribe {
                    if (it) {
                        MainPref.switchBlackBox = switch_blackbox.isChecked
                        notifyMainService()
                    } else {
                        switch_blackbox.isChecked = false
                        Toast.makeText(this@MainActivity, R.string.storage_permission_denied, Toast.LENGTH_SHORT).show();
                    }
                }

        text_device_id.setText(MainPref.uniqueId)
        // Any open settings dialog is dismissed before a new one is made; its result comes back
        // through onChange.
        text_device_id.setOnClickListener {
            if (settingIdDialog != null)
                settingIdDialog?.dismiss()
            settingIdDialog = SettingsDialogFragment.newInstance(this,
                    MainPref.uniqueId)
            settingIdDialog?.show()
        }

        cb_status.isChecked = MainPref.networkStatus

        // intervalNames and intervalVals are used by the same position, so the two resource arrays
        // must have the same order and length.
        val intervalNames = getApplicationContext()
                .getResources()
                .getStringArray(R.array.intervals_strings)
        val intervalVals = getApplicationContext()
                .getResources()
                .getIntArray(R.array.intervals_values)

        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, intervalNames)
        interval_spinner.adapter = adapter
        interval_spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                val value = intervalVals[position]
                // commit writes synchronously, so the value is stored before the broadcast tells
                // listeners to re-read it.
                PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                        .putInt(MainService.GPS_UPDATE_INTERVAL, value)
                        .commit()
                // notify listeners that the update interval has changed
                val intent = Intent(applicationContext.packageName).setFlags(MainService.UPDATE_INTERVAL_CHANGED)
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }

        // If the stored interval is not in intervalVals (0 is read when nothing is stored), no
        // selection is made and the spinner keeps its first entry.
        val currentVal = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getInt(MainService.GPS_UPDATE_INTERVAL, 0)

        for (i: Int in 0..intervalVals.size - 1) {
            if (intervalVals[i] == currentVal) {
                interval_spinner.setSelection(i)
                break
            }
        }

        // Tapping anywhere on the row opens the spinner.
        spinner_container.setOnClickListener { interval_spinner.performClick() }

        val directionVals = getApplicationContext()
                .getResources()
                .getStringArray(R.array.direction)

        val currDirect = MainPref.hostingSelected
        // Assumes the stored hosting choice is one of the direction strings; indexOf returns -1
        // for anything else.
        val index = directionVals.indexOf(currDirect)
        direct_spinner.setSelection(index)

        direct_container.setOnClickListener { direct_spinner.performClick() }

        direct_spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                val value = directionVals[position]
                // Only a real change acts; a re-report of the same entry does nothing.
                if (value != MainPref.hostingSelected) {
                    // Changing the server first turns tracking off, and through the switch's
                    // subscriber that state is also saved and sent to the service.
                    switch_tracker.isChecked = false
                    MainPref.hostingSelected = value
                    if (value == "gelios_hosting") {
                        MainPref.host = MainPref.DefaultHost
                    } else {
                        // A custom server starts with no host, so checkIpFieldVisible disables the
                        // tracker switch until an address is entered in the dialog.
                        MainPref.host = ""
                        showIpInput()
                    }
                    checkIpFieldVisible()
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }

        checkIpFieldVisible()

        ip_container.setOnClickListener { showIpInput() }

        // The detector is built only now because MyGestureDetector reads the tab count when it is
        // constructed.
        gestureDetector = GestureDetector(tabHost.context, MyGestureDetector())
        // Sends the stored settings to the service at each creation, starting or stopping it to
        // match the saved switch.
        notifyMainService()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.sos_menu, menu)
        // The SOS action is visible only on the messages tab; onTabChanged triggers this again on
        // each switch.
        menu?.findItem(R.id.action_sos)?.setVisible(tabHost.getCurrentTabTag() == "tab_messages")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_sos -> {
                sendSos()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun sendSos() {

        // With the service off, a styled toast says SOS is unavailable and nothing is broadcast.
        if (MainPref.switchService == false) {
            val sosToast = Toast.makeText(this, R.string.sos_msg_disabled, Toast.LENGTH_SHORT)
            sosToast.getView().setBackgroundResource(R.drawable.bg_sos_message);
            // The toast sits at the top, one eighth of the screen height down, e.g. 240 px on a
            // 1920 px screen.
            sosToast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, resources.displayMetrics.heightPixels / 8);
            sosToast.show()
        } else {

            // The SOS extra is the current time in milliseconds, unlike message times, which are
            // in seconds.
            val intent = Intent(packageName).setFlags(MainService.BROADCAST_PROVIDER).putExtra("sos", System.currentTimeMillis())
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            messageEditText.setText("")

        }

    }


    /**
     * Keeps the IP row and the tracker switch consistent with the hosting choice: with the
     * built-in hosting the row is hidden; otherwise the host is shown, and an empty one disables
     * and unchecks tracking.
     */
    private fun checkIpFieldVisible() {
        if (MainPref.hostingSelected == "gelios_hosting") {
            ip_container.visibility = View.GONE
            switch_tracker.isEnabled = true
        } else {
            text_direct_ip.text = MainPref.host
            ip_container.visibility = View.VISIBLE
            if (MainPref.host.isNullOrEmpty()) {
                switch_tracker.isEnabled = false
                switch_tracker.isChecked = false
            } else switch_tracker.isEnabled = true
        }
    }

    /**
     * Uses the same dialog slot as the device-id dialog; the entered value comes back through
     * onIpChange.
     */
    private fun showIpInput() {
        if (settingIdDialog != null)
            settingIdDialog?.dismiss()
        settingIdDialog = SettingsIpDialogFragment.newInstance(this,
                MainPref.host)
        settingIdDialog?.show()

    }


    /**
     * Times are seconds and are scaled to ms; altitude is rounded to whole units. Any exception
     * while filling the fields is swallowed, leaving earlier values shown.
     */
    private fun showLastPosition(position: Position) {
        try {
            text_time.text = SimpleDateFormat.getDateTimeInstance().format(Date(position.time * 1000))
            text_latitude.text = position.latitude.toString()
            text_longitude.text = position.longitude.toString()
            text_altitude.text = Math.round(position.altitude).toString()
            text_speed.text = position.speed.toString()
            text_course.text = position.bearing.toString()
        } catch (exp: Exception) {
        }
    }

    private fun showLastStorage() {
        try {
            // Counts positions from the last 24 hours (86,400 s): e.g. at now = 1,000,000 s only
            // times above 913,600 count. Unsent ones feed the blackbox counter and sent ones the
            // message counter.
            val bb_count = storage!!.where(Position::class.java).greaterThan("time", System.currentTimeMillis() / 1000 - 24 * 60 * 60).equalTo("isSend", false).count()
            val msg_count = storage!!.where(Position::class.java).greaterThan("time", System.currentTimeMillis() / 1000 - 24 * 60 * 60).equalTo("isSend", true).count()
            text_messages_counter.text = msg_count.toString()
            text_blackbox_counter.text = bb_count.toString()
        } catch (exp: Exception) {
        }
    }

    /**
     * Either sends the full configuration to MainService or, when tracking is off, an intent with
     * only STOP_SERVICE set; both go through the service's start path.
     */
    private fun notifyMainService() {
        val intent = Intent(this, MainService::class.java)
                .putExtra("host", MainPref.host)
                .putExtra("port", MainPref.port)
                .putExtra("uid", MainPref.uniqueId)
                .putExtra("bbox", MainPref.switchBlackBox)
                .putExtra("interval", MainPref.interval)
                .putExtra("provider", MainPref.provider)
        if (MainPref.switchService) {
            // From API 26 on, startForegroundService is used for both the start and the stop
            // intent.
            if (Build.VERSION.SDK_INT < 26) {
                startService(intent)
            } else {
                startForegroundService(intent)
            }
        } else {
            val stopIntent = Intent(this, MainService::class.java)
                    .putExtra(MainService.STOP_SERVICE, true)
            if (Build.VERSION.SDK_INT < 26) {
                startService(stopIntent)
            } else {
                startForegroundService(stopIntent)
            }
        }
    }

    /**
     * Each touch goes to the swipe detector first, so flings are seen over any child view; the
     * event is then dispatched as usual so children still receive it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        gestureDetector?.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()
        // Sorted ascending by time, so last() is the newest stored position; with none stored, the
        // old values stay.
        val query = storage!!.where(Position::class.java).findAllSorted("time")
        if (query.size > 0)
            showLastPosition(query.last())
        showLastStorage()
        // The network indicator is reloaded from prefs because broadcasts sent while paused were
        // not received.
        cb_status.isChecked = MainPref.networkStatus
        // The receiver runs only between onResume and onPause.
        startBroadcastProvider()
    }

    override fun onPause() {
        super.onPause()
        // The dialog is dropped on pause, so none outlives the visible activity.
        if (settingIdDialog != null) {
            settingIdDialog?.dismiss()
            settingIdDialog = null
        }
        stopBroadcastProvider()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // File is Serializable, so the pending camera path survives a recreation and onCreate
        // restores it.
        outState.putSerializable("photoFile", photoFile)
    }

    override fun onStart() {
        super.onStart()
        logger.debug("onStart")
    }


    override fun onStop() {
        if (!compositeSubscription.hasSubscriptions())
            compositeSubscription.clear()
        super.onStop()
    }

    override fun onDestroy() {
        // Closes the Realm opened in onCreate, which also backs the message adapter's results.
        storage?.close()
        super.onDestroy()
    }

    private fun startBroadcastProvider() {
        // Each resume replaces the field with a new subscription; onPause unsubscribes it first,
        // so only one receiver is active.
        subscriptionBroadcastProvider = RxBroadcast.fromLocalBroadcast(this, IntentFilter(packageName))
                .subscribe(
                        {
                            // The sender's intent flags act as the message kind here, matching how
                            // broadcasts from this activity are built.
                            when (it.getFlags()) {
                                MainService.POSITION_PROVIDER -> {
                                    if (it.hasExtra("position")) {
                                        showLastPosition(it.getParcelableExtra<Position>("position"))
                                    }
                                }
                                MainService.STORAGE_PROVIDER -> {
                                    if (it.hasExtra("bboxCount")) {
                                        // Counters sent by the service overwrite those counted
                                        // from Realm in showLastStorage.
                                        text_blackbox_counter.text = it.getLongExtra("bboxCount", 0).toString()
                                    }
                                    if (it.hasExtra("sendCount")) {
                                        text_messages_counter.text = it.getLongExtra("sendCount", 0).toString()
                                    }
                                }
                                MainService.NETWORK_PROVIDER -> {
                                    it.getStringExtra("session")?.let { session ->
                                        logger.debug("Changed network status: " + session)
                                        // Other session values leave the indicator as it is.
                                        when (session) {
                                            "closed" -> cb_status.isChecked = false
                                            "opened" -> cb_status.isChecked = true
                                        }
                                    }
                                    it.getStringExtra("type")?.let { type ->
                                        if (type == "sos"){
                                            val sosToast = Toast.makeText(this@MainActivity, R.string.sos_msg_sent, Toast.LENGTH_SHORT)
                                            sosToast.getView().setBackgroundResource(R.drawable.bg_sos_message);
                                            sosToast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, resources.displayMetrics.heightPixels / 8);
                                            sosToast.show()
                                        }
                                    }

                                }
                            }


                        },
                        { error -> logger.error(error.message) }
                )
    }

    private fun stopBroadcastProvider() {
        if (!subscriptionBroadcastProvider.isUnsubscribed())
            subscriptionBroadcastProvider.unsubscribe()
    }

    /**
     * The indicator comes from tabLayoutId and the content is an existing view inside the
     * TabHost's layout, found by tabContentId.
     */
    private fun setupTab(tabLayoutId: Int, tabContentId: Int, tag: String) {
        val view: View = createTabView(tabHost.getContext(), tabLayoutId)
        val tabSpec: TabHost.TabSpec = tabHost.newTabSpec(tag).setIndicator(view).setContent(tabContentId)
        tabHost.addTab(tabSpec)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each branch returns, so a camera result never reaches the gallery check below.
        if (requestCode == REQUEST_IMAGE_CAMERA_CAPTURE) {
            if (resultCode == AppCompatActivity.RESULT_OK) {
                with(TextMessage()) {
                    time = System.currentTimeMillis() / 1000
                    type = "client"
                    // The message reuses the file prepared before the camera started; its name
                    // becomes the text and its full path goes in path.
                    text = photoFile?.name
                    path = photoFile?.path
                    delivered = false
                    logger.debug("CAPTURE IMG => ${photoFile?.path}")
                    val intent = Intent(packageName).setFlags(MainService.BROADCAST_PROVIDER)
                            .putExtra("photo", this)
                    LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcast(intent)
                }
            }
            return
        }

        if (requestCode == REQUEST_IMAGE_GALLERY_CAPTURE) {
            if (resultCode == AppCompatActivity.RESULT_OK) {
                // Throws if the result carries no intent. The path comes from the media store's
                // DATA column; an image without one sends nothing.
                val path = getRealPathFromURI(data!!.data) ?: return
                // This logs the path by querying the media store a second time.
                logger.debug("LOAD IMG => path => ${getRealPathFromURI(data!!.data)} name =>${path.split("/").last()}")
                with(TextMessage()) {
                    time = System.currentTimeMillis() / 1000
                    type = "client"
                    // The text is the last path segment, e.g. /storage/DCIM/img.jpg gives img.jpg.
                    text = path.split("/").last()
                    this.path = path
                    delivered = false
                    val intent = Intent(packageName).setFlags(MainService.BROADCAST_PROVIDER)
                            .putExtra("photo", this)
                    LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcast(intent)
                }
            }
            return
        }
    }

    /**
     * Called by the device-id dialog; the new id is stored and shown, then sent to the service.
     */
    override fun onChange(uniqueId: String) {
        MainPref.uniqueId = uniqueId
        text_device_id.text = uniqueId
        notifyMainService()
    }

    override fun onIpChange(newIp: String) {
        // An unchanged address does nothing; a new one stops tracking first, then
        // checkIpFieldVisible enables the switch if the address is not empty.
        if (MainPref.host != newIp) {
            switch_tracker.isChecked = false
            MainPref.host = newIp
            checkIpFieldVisible()
        }
    }

    private fun getImagesDirectory(): File {
        // Photos go under the public DCIM directory in a Camera subfolder.
        val path: File = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/Camera")
        // mkdirs returns false when the folder already exists, so the isDirectory check keeps an
        // existing folder from being logged as an error; the path is returned either way.
        if (!path.mkdirs() && !path.isDirectory()) {
            Log.e("mkdir", "Directory not created");
        }
        return path
    }

    fun generateImageName(title: String, imgType: String): String {
        // Builds names like title_dd-MM-yyyy-HH-mm-ss.type. Two photos in the same second get the
        // same name.
        val sdf = SimpleDateFormat("dd-MM-yyyy-HH-mm-ss", Locale.ENGLISH)
        return title + "_" + sdf.format(Date()) + "." + imgType
    }

    /**
     * Only builds the path; the file itself is created by the camera app writing to its URI.
     */
    fun generateImagePath(fileName: String): File {
        return File(getImagesDirectory(), fileName)
    }

    /**
     * Reads the DATA column of the first row for the picked URI; the result may be null, and
     * onActivityResult then sends nothing.
     */
    private fun getRealPathFromURI(contentUri: Uri): String? {
        val proj = arrayOf(MediaStore.Images.Media.DATA);
        val cursor: Cursor = managedQuery(contentUri, proj, null, null, null);
        val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Turns horizontal flings into moves to the next or previous tab.
     */
    inner class MyGestureDetector : GestureDetector.SimpleOnGestureListener() {

        private val maxTabs: Int = tabHost.getTabContentView().getChildCount();

        override fun onFling(event1: MotionEvent, event2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            var newTab: Int = tabHost.getCurrentTab()
            // A fling drifting vertically by the off-path limit or more (e.g. 320 px at density 2)
            // is not handled, so vertical scrolling does not change tabs.
            if (Math.abs(event1.getY() - event2.getY()) >= SWIPE_MAX_OFF_PATH)
                return false
            // Right to left by at least the minimum distance and speed moves to the next tab; left
            // to right moves to the previous one.
            if ((event1.getX() - event2.getX() >= SWIPE_MIN_DISTANCE) && Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY) {
                newTab = tabHost.getCurrentTab() + 1;
            } else if ((event2.getX() - event1.getX() >= SWIPE_MIN_DISTANCE) && Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY) {
                newTab = tabHost.getCurrentTab() - 1;
            }

            if (tabHost.getCurrentTab() != newTab) {
                // An index past either end is ignored by TabHost, so swiping beyond the first or
                // last tab does nothing.
                tabHost.setCurrentTab(newTab);
            }
            return super.onFling(event1, event2, velocityX, velocityY)
        }
    }

}
