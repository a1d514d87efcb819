package com.draredex.service;

import static com.draredex.goongoon.DraredexHelper.prefs;
import static com.draredex.goongoon.DraredexHelper.prefsEditor;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.draredex.goongoon.CommonCallControl;
import com.draredex.goongoon.DraredexHelper;
import com.draredex.goongoon.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DraredexVoip extends Service implements SensorEventListener {
    /**
     * Number of consecutive opposite-sign Z readings needed before a flip is accepted.
     */
    private static final int MAX_COUNT_GZ_CHANGE = 10;
    public static final int STANDARD = 0;
    public static final int PBX = 1;
    public static final int PBX_PAGE = 2;
    static boolean isPlayingAsset = false;
    static boolean isPlayingUri = false;
    static int numChannelsUri = 0;
    /**
     * 1 while a call is ringing or active, otherwise 0. It is static, so it is shared by every
     * instance.
     */
    public static int in_call = 0;
    public AudioManager audioManager;
    public String lastCid = "";
    public int spVolume = 8;
    public int mcVolume = 8;
    // interval in ms after which the turbo info is refreshed before registering
    public int refreshTurboIPTime = 360000;
    public String regStat = "";
    public boolean isRegistered = false;
    public String pregStat = "";
    public boolean isPRegistered = false;
    public String user = "";
    public String pin = "";
    public String pass = "";
    public String puser = "";
    public String ppin = "";
    public String ppass = "";
    public String brandcode = "";
    public String tresolver_ts = "";
    public int last_reg_stat = 0;
    public int tresolver_ip_indx = 0;
    public int master_ip_indx = 0;
    public String tri1 = "";
    public String tri2 = "";
    public String ti = "";
    public String tp = "";
    public String pti = "";
    public String ptp = "";
    public String brand_name = "";
    public String brand_url = "";
    public String brand_ivr = "";
    public String countryCode = "";
    public String balance = "";
    public boolean setSpeakerOn = false;
    public boolean firstDefaultReq = true;
    public boolean doSendBrandMessage = false;
    public boolean isBluetoothOn = false;
    public int regTTLTime = 60;
    private int regPBXTTLTime = 40;
    /**
     * The next request sequence, always between 1000 and 9998.
     */
    public int reqSeqval = 1000;
    public String callId = "0";
    public String lastCalNumber = "";
    public boolean isLastCallConnected = false;
    public long prevTtlTime = 0;
    public long prevPBXTtlTime = 0;
    public long lastRegTime = 0;
    public int natPingTry = 0;
    public int guiRegTry = 0;
    public boolean initPbx = false;
    public boolean isPbxCall = false;
    public boolean isPbxActivated = false;
    public ArrayList CallItemList = new ArrayList();
    /**
     * Maps the sequence as a string to the parameter map sent with that request.
     */
    public HashMap messageReqList = new HashMap();
    public boolean stopSelf = false;
    private float mGZ = 0.0F;
    private int mEventCountSinceGZChanged = 0;
    public boolean gcmHeartbeatSet = false;
    IBinder mBinder = new LocalBinder(this);
    boolean doSyncFriendsData = false;
    public long lastInvokeTime = 0L;
    public boolean isContactReceiverAdded = false;
    public boolean killProcess = false;
    public boolean createLocalContact = false;
    public boolean doSendGCMPING = false;
    public int currentPage = 0;
    public String lastPingStatus = "";
    public AudioManager.OnAudioFocusChangeListener onAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusState) {
            try {
                Log.d("AudioFocus", "onAudioFocusChange called with Focus = " + focusState);
                switch (focusState) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        Log.d("AudioFocus", "Audio focus received");
                        break;
                    // Any kind of focus loss stops the ringer, but only while it is ringing.
                    case AudioManager.AUDIOFOCUS_LOSS:
                        Log.d("AudioFocus", "Audio Focus Loss");
                        if (DraredexVoip.this.ringer != null && DraredexVoip.this.ringer.isRinging()) {
                            DraredexVoip.this.stopRinger();
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        Log.d("AudioFocus", "Audio Focus Loss Transient");
                        if (DraredexVoip.this.ringer != null && DraredexVoip.this.ringer.isRinging()) {
                            DraredexVoip.this.stopRinger();
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        Log.d("AudioFocus", "Audio Focus Loss Dook");
                        if (DraredexVoip.this.ringer != null && DraredexVoip.this.ringer.isRinging()) {
                            DraredexVoip.this.stopRinger();
                        }
                        break;
                }
            } catch (Exception e) {
                Log.d("AudioFocus", "Exception in onAudioFocusChange ; Exeption = " + e.getMessage());
            }
        }
    };
    private GSLContentObserver contentObserver;
    private BluetoothAdapter bluetoothAdapter = null;
    private boolean engineCreated = false;
    private boolean receiverCreated = false;
    boolean doCheckBalance = false;
    private AsyncCallEnd byeTask;
    public boolean isConnected = false;
    String localIp;
    Ringer ringer;
    private String imsi;
    DraredexHelper helper;
    // timer task
    private TimerTask taskScheduledStop;
    private Timer timerScheduledStop;

    private TimerTask extaskScheduledStop;
    private Timer extimerScheduledStop;

    private TimerTask numtaskScheduledStop;
    private Timer numtimerScheduledStop;

    private TimerTask ringTimerTask;
    private Timer ringerTimer;
    /**
     * Default ring time in seconds when the push gives no RTT.
     */
    private int ringTimeOut = 50;
    int regReRegisterTime = 20;
    boolean scheduledTTL = false;
    boolean scheduledNAT = false;
    TimerTask tmpHangUpTask;
    Timer tmpHangUpTimer;
    private TimerTask lastRegTask;
    private Timer lastTimer;

    private TimerTask lastPBXRegTask;
    private Timer lastPBXTimer;

    public SQLiteDatabase db = null;

    public SQLiteDatabase openDatabase() {
        // Reopens lazily, so callers may use the result after closeDatabase.
        if (db == null || !db.isOpen()) {
            db = openOrCreateDatabase("gtalkpbx", MODE_PRIVATE, null);
        }
        return db;
    }

    public void closeDatabase() {
        if (db != null && db.isOpen()) {
            db.close();
        }
    }


    private boolean scheduledPBXTTL = false;
    boolean scheduledPBXNAT = false;
    public native static boolean InitCoreEngine(
            DraredexVoip context, String triAddress1,
            String triAddress2, String turboIpAddress,
            String turboIpPort, String pbxTurboIpAddress,
            String pbxTurboIpPort, String brandCode,
            String brand_name, String brand_url,
            String brand_ivr, int tresolver_ip_indx,
            String tresolver_ts, String version,
            int last_reg_stat, int master_ip_indx,
            String cvalue, String appid);

    public native static void RefreshTurboInfo();

    public native static int SendTEXTData(String reqBuf, String user, int isPBX);

    public native static boolean sendAnswer(String user, String callId, String localIp, int isPbx);

    public native static boolean sendRinging(String user, String callId, String localIp, String remoteIP,
                                      int localSigPort, int localRtpPort, String en, String rtuIp, int rtpPort, int isPbx);

    public native static String sendRegister(String user, String pin,
                                      String pass, String localIp, String imsi, String countryCode, int isPbx);

    public native static int sendNatPing(int isPBX);

    public native static boolean sendBye(String user, String callId, int isPbx);

    public native static String sendInvite(String toNumber, String user, String pin,
                                    String pass, String cli, String verifiedName, String localIp, String useDefault, String countryCode, int isPbx);

    public native static boolean getBalance(String pin, int isPbx);

    public native static boolean sendGUIMessage(String user, String msg, int isPbx);

    public native static boolean setMicMute(int mute);

    public native static boolean getMicMute();

    public native static void ReleaseCoreEngine();

    public native static boolean sendDTMF(String user, String callId, int dtmf, int isPbx);

    public native static boolean SyncCallId(String user, String callId, int isPbx);

    boolean GOT_BRANDINFO = true;
    int tryBrand = 0;
    int maxTryBrand = 3;
    //
    boolean GOT_INVITE = true;
    int tryInvite = 0;
    int maxTryInvite = 0;
    //
    boolean GOT_ENGINE = true;
    int tryEngine = 0;
    int maxTryEngine = 0;
    //
    boolean GOT_REGISTER = true;
    int tryRegister = 0;
    int maxTryRegister = 3;

    static final int RESPONSE_BRANDINFO = 1;
    static final int RESPONSE_INVITE = 2;
    static final int RESPONSE_ENGINE = 3;
    static final int RESPONSE_REGISTER = 4;
    static {
        // The native library must load before any native method of this class runs.
        System.loadLibrary("gsip");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (helper == null)
            helper = new DraredexHelper(getApplicationContext());
        helper.logDebugWithTag("service started", "SERVICE");

        getSavedValue();
        prefsEditor.putBoolean("serviceRunning", true);
        prefsEditor.commit();
        if (!pti.equalsIgnoreCase("") && !pti.equalsIgnoreCase("0") && !ptp.equalsIgnoreCase("") && !ptp.equalsIgnoreCase("0"))
            initPbx = true;

        // Each intent check sits in its own try. A null intent, as on a sticky restart, then skips
        // that step instead of aborting the rest of the start.
        try {
            if (intent.hasExtra("isBoot")) {
                doSendGCMPING = true;
                gcmHeartbeatSet = true;
            }
        } catch (Exception ex) {
        }


        helper.logDebugWithTag("on start", "SERVICE");
        updateConnectionState(false);
        try {
            if (intent.hasExtra("stop")) {
                helper.logDebugWithTag("stop command found", "SERVICE");
                this.stopSelf();
            }
        } catch (Exception ex) {
            if (helper != null)
                helper.logDebugWithTag("" + ex.getMessage(), "SERVICE");
        }
        // register the receiver
        this.registerReceiver();
        // let service stay in forever mode
        this.setStopSelf(false);

        try {
            // An incoming push is ignored while a call is active. Its data is read only once the
            // engine exists; otherwise null is passed on.
            if (intent.hasExtra(getString(R.string.ExtraIncoming)) && in_call == 0) {
                String data = null;
                if (this.engineCreated) {
                    if (intent.hasExtra("data")) {
                        data = intent.getExtras().get("data").toString();
                    }
                }
                helper.logDebugWithTag("from voip " + data, "GCM");
                // process
                this.receivedIncomingCallBack(data);
            }

        } catch (Exception ex) {
        }
        // process friend data
        try {
            if (intent.hasExtra(getString(R.string.ExtraFriends))) {
                this.doProcessFriendsData(intent.getExtras().get("data").toString());
            }
        } catch (Exception ex) {
        }
        // PROCESS FRIENDS SYNC DATA
        try {
            if (intent.hasExtra(getString(R.string.ExtraFriendsSYNC))) {
                this.doProcessSyncData(intent.getExtras().get("data").toString());
            }
        } catch (Exception ex) {
        }

        try {
            if (intent.hasExtra("GCMPING")) {
                helper.logDebugWithTag("got gcm alarm", "GCM");
            }

        } catch (Exception ex) {
        }
        // check for gcm removal
        try {
            if (intent.hasExtra(getString(R.string.ExtraGCMRemove))) {
                helper.logDebugWithTag("got gcm remove", "GCM");
                // if the full app is installed, hide the pbx page
                if (this.checkIfFullPBXAvailable() > 9) {
                    // With the full PBX app installed, the PBX page is hidden before listeners are
                    // told of the change.
                    prefsEditor.putString("PBX_PAGE", "N");
                    prefsEditor.commit();
                }

                // send broadcast
                if (isRunning(this.getApplicationContext())) {
                    this.sendPBXAddRemoveBroadCast();
                } else {
                    // stop services
                    this.stopServiceIfInBackground(5000);
                }
            }

        } catch (Exception ex) {
        }

        // With push enabled and the app not in front, the service stops itself after the LifeTime
        // resource in seconds. This re-arms the stop that setStopSelf(false) cancelled just above.
        if (isGCMEnabled()) {
            if (!isRunning(this.getApplicationContext())) {
                this.setStopSelf(true);
                this.postScheduledServiceStop();
            }
            // register for pushes once; the id is kept under GCM_REG_ID
            if (getGCMId().equalsIgnoreCase("")) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            prefsEditor.putString(getString(R.string.GCM_REG_ID), GoogleCloudMessaging.getInstance(DraredexVoip.this).register(getString(R.string.GCM_SENDER_ID)));
                            prefsEditor.commit();
                        } catch (Exception e) {
                            helper.logDebugWithTag("" + e.getMessage(), "GCM");
                        }
                    }
                }).start();
            }
        }

        if (!gcmHeartbeatSet) {
            // 298000 ms is 4 minutes 58 seconds, the interval used for every alarm reschedule in
            // this class.
            this.helper.scheduleAlarm(298000);
        }

        if (!puser.equalsIgnoreCase("")) {
            startContactSyncService();
        }
        //incoming  call not enabled
        if (!isIncomingCallEnabled()) {
            // stop the service after 1 minute if it is in background
            this.stopServiceIfInBackground(60000);
        }

        return super.onStartCommand(intent, flags, startId);
    }
    // is friend
    private void doProcessFriendsData(String data) {
        String cell_number = helper.getJsonString(data, this.getString(R.string.rCell_number));
        String userid = helper.getJsonString(data, this.getString(R.string.rUserid));
        String presence = helper.getJsonString(data, this.getString(R.string.rPresence));
        String approved = helper.getJsonString(data, this.getString(R.string.rApproved));
        String nick = helper.getJsonString(data, this.getString(R.string.rNick));
        // full name
        String fullName = helper.getJsonString(data, this.getString(R.string.CName));
        HashMap insertMap = new HashMap();
        insertMap.put("uid", helper.getUserSuffix());
        insertMap.put("fid", userid);
        insertMap.put("name", fullName);
        insertMap.put("cell", cell_number);
        insertMap.put("nick", nick);
        insertMap.put("approve", approved);
        insertMap.put("fav", "");
        insertMap.put("config", "");

        ArrayList numberList = new ArrayList();
        numberList.add(insertMap);
        // Presence is reduced to "0" or "1" before it is stored under the friend's user id.
        if (!presence.equalsIgnoreCase("0"))
            presence = "1";

        prefsEditor.putString(userid, presence);
        prefsEditor.commit();
        helper.logDebugWithTag("EXTENSION DATA SAVING " + userid + " : " + presence, "EXTSTATUS");
        // debug purpose
        helper.logDebugWithTag("friends adding " + insertMap.toString(), "friends");
        // save database
        helper.insertFriends(numberList);
        // refresh friend list
        sendBroadcast(new Intent(getString(R.string.updatepbxlist)));
        // show notification
        String notifyText = nick + " has just  joined " + this.getString(R.string.pbx_name) + ".";
        String notifyTexts = nick + " has just  joined " + this.getString(R.string.pbx_name) + ".";
        Intent intent = helper.getLaunchIntent();
        helper.showStyledNotification("New friend added", notifyTexts, notifyText, intent, false, helper.statusCode++, "");
    }

    // process dyncFriends
    public void doProcessSyncData(String data) {
        this.doSyncFriendsData = true;
        if (isConnected) {
            this.getExtensionList("");
        }
    }

    // watch the contacts for changes
    public void startContactSyncService() {
        helper.logDebugWithTag("Contact SYNC SERVICE START REQUEST", "CONTACTS");
        // The contact service is started once per service instance.
        if (!isContactReceiverAdded) {
            startService(new Intent(this, GSLContactService.class));
            helper.logDebugWithTag("Contact CHANGED RECEIVER ADDED", "CONTACTS");
            isContactReceiverAdded = true;
        }
    }

    private void receivedIncomingCallBack(String data) {
        isPbxCall = true;
        if (!isPbxCall || (isPbxCall && isValidPBX())) {
            callId = helper.getJsonString(data, "ID");
            lastCid = callId;
            helper.logDebugWithTag("function incoming  = " + data, "INCOMING");
            in_call = 1;
            setSpeakerOn = false;
            int internalFromPBX = isPbxCall ? DraredexVoip.PBX : DraredexVoip.STANDARD;
            startNatPing(internalFromPBX);
            // start the ringer
            startIncomingRinger(data);
            sendIncomingBroadcast(data, callId, isPbxCall);
        }

    }

    // check gcm flag from strings
    public boolean isGCMEnabled() {
        return (getString(R.string.GCMENABLED).equalsIgnoreCase("1")) ? true : false;
    }

    // postschedule response check
    public void postScheduledResponseCheck(final int checkForResponseType, int timeinseconds, final String checkableCallId) {
        // Nothing is checked before the engine exists. The delay is in seconds.
        if (this.engineCreated) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    switch (checkForResponseType) {
                        case DraredexVoip.RESPONSE_INVITE:
                            if (!GOT_INVITE) {
                                helper.logDebugWithTag("no invite response received", "INVITE");
                            }
                            break;
                        case DraredexVoip.RESPONSE_REGISTER:
                            if (!GOT_REGISTER) {
                                helper.logDebugWithTag("UPDATED COREENGINE ", "REG");
                                // update core engine
                                RefreshTurboInfo();
                            } else {
                                helper.logDebugWithTag("GOR REGISTERED ", "REG");
                            }
                            break;
                        default:
                            break;
                    }
                }
            }, (timeinseconds * 1000));

        }
    }

    public void initiateEngine() {
        updateIpAndImsi();
        int migrated = 0;
        helper.logDebugWithTag("Migrate start " + this.brandcode + " : " + this.imsi + " : localip " + this.localIp + " : user " + this.user + " :pin length " + this.pin.length() + " pass length :" + this.pass.length(), "ENGINE");

        getSavedValue();
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
            long updateTime = packageInfo.lastUpdateTime;
            // A package update newer than the last stored "updatetime" counts as a migration.
            // BrandInfoCb also writes "updatetime", so only an update installed after the last
            // brand info triggers this branch.
            if (updateTime > prefs.getLong("updatetime", 0)) {
                prefsEditor.putLong("updatetime", System.currentTimeMillis());
                prefsEditor.commit();
                migrated = 1;
            } else {
                migrated = 0;
                helper.logDebugWithTag("No Update Requires.", "ENGINE");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        boolean engineStatus;
        if (migrated == 0) {
            helper.logDebugWithTag("TRI " + this.tri1, "ENGINE");
            helper.logDebugWithTag("tri2 " + this.tri2, "ENGINE");
            helper.logDebugWithTag("ti " + this.tri1, "ENGINE");
            helper.logDebugWithTag("tp " + this.tri1, "ENGINE");
            helper.logDebugWithTag("pti " + this.tri1, "ENGINE");
            engineStatus = this.InitCoreEngine(this,
                    this.tri1, this.tri2, this.ti,
                    this.tp, this.pti, this.ptp,
                    this.brandcode, this.brand_name, this.brand_url,
                    this.brand_ivr, this.tresolver_ip_indx,
                    this.tresolver_ts, this.getString(R.string.app_version),
                    this.last_reg_stat, this.master_ip_indx,
                    this.getCertValue(), "GENUSYS_GPLEXDIALER");
            helper.logDebugWithTag("core engine return " + engineStatus, "ENGINE");

        } else {
            // let all communication goes by tri
            helper.logDebugWithTag("New App Installed...", "Migrate");
            // Clearing PTI and PTP makes the engine start with every turbo address as "0", so
            // fresh addresses come back through BrandInfoCb.
            prefsEditor.putString("PTI", "0");
            prefsEditor.putString("PTP", "0");
            prefsEditor.commit();
            engineStatus = this.InitCoreEngine(this,
                    "0", "0", "0",
                    "0", "0", "0",
                    this.brandcode, this.brand_name, this.brand_url,
                    this.brand_ivr, this.tresolver_ip_indx,
                    this.tresolver_ts, this.getString(R.string.app_version),
                    this.last_reg_stat, this.master_ip_indx,
                    this.getCertValue(), "GENUSYS_GPLEXDIALER");
            helper.logDebugWithTag("new core engine return " + engineStatus, "ENGINE");
            // if pbx activated already then send gcm stuff to server
            if (isPbxActivated) {
                if (!this.getGCMId().equalsIgnoreCase("")) {
                    //if gcm stored
                    helper.logDebugWithTag("Sending GCM Data to server " + engineStatus, "GCM");
                    this.sendGCMData();
                }
            }
        }
        // engineCreated is set even when InitCoreEngine returned false. This stops
        // updateConnectionState from creating the engine again.
        this.engineCreated = true;
        helper.logDebugWithTag("ENGINE CREATED SET TO TRUE", "ENGINE");
        this.audioManager = (AudioManager) getSystemService(
                Context.AUDIO_SERVICE);
        ringer = new Ringer(this);
        isPRegistered = true;

        if (engineStatus) {
            // Registration is attempted only when the engine reports success and at least one of
            // brand code, user, pin or password is set.
            if (!brandcode.equalsIgnoreCase("") || (!user.equalsIgnoreCase("")) || (!pin.equalsIgnoreCase("") || (!pass.equalsIgnoreCase("")))) {
                this.sendRegistrationRequest();
            }
        }
        helper.logDebugWithTag("checking do sedn gcm ping true", "BOOT");
        // A boot start sets doSendGCMPING. The presence ping goes out once after the engine is up,
        // and the alarm is re-armed.
        if (doSendGCMPING) {
            helper.logDebugWithTag("Requesting gcm ping after initiate engine", "BOOT");
            this.sendGCMPING(true, this.getString(R.string.PRESENSEON));
            // check gcm
            helper.logDebugWithTag("alarm SET TO TRUE", "BOOT");
            helper.scheduleAlarm(298000);
            doSendGCMPING = false;

        }
    }

    public void updateIpAndImsi() {
        this.localIp = getLocalIpAddress();
        imsi = findDeviceID();
        helper.logDebug("local ip " + this.localIp);
        ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // On Wi-Fi the operator code is replaced by "wifi" for registration.
        if (mWifi.isConnected()) {
            this.imsi = "wifi";
        }

    }

    private void registerReceiver() {

        // Registration happens once. onDestroy resets the flag after unregistering updateReceiver.
        if (!this.receiverCreated) {

            this.registerReceiver(updateReceiver, new IntentFilter(
                    "android.net.conn.CONNECTIVITY_CHANGE"));
            this.registerReceiver(updateReceiver, new IntentFilter(
                    this.getString(R.string.settingChanged)));
            this.registerReceiver(updateReceiver, new IntentFilter(
                    this.getString(R.string.updatedownloaded)));
            this.registerReceiver(updateReceiver, new IntentFilter(
                    this.getString(R.string.regbroadcast)));
            this.registerReceiver(updateReceiver, new IntentFilter(
                    this.getString(R.string.natbroadcast)));
            this.registerReceiver(updateReceiver, new IntentFilter(
                    this.getString(R.string.contactbroadcast)));
            this.registerReceiver(updateReceiver, new IntentFilter("tmptest"));

            this.registerReceiver(mediaStateReceiver,
                    new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
            // This action exists only from API 14.
            if (android.os.Build.VERSION.SDK_INT > 13) {
                this.registerReceiver(mediaStateReceiver,
                        new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            }
            this.registerReceiver(mediaStateReceiver, new IntentFilter(
                    BluetoothDevice.ACTION_ACL_CONNECTED));
            this.registerReceiver(mediaStateReceiver, new IntentFilter(
                    BluetoothDevice.ACTION_ACL_DISCONNECTED));

            SensorManager sManager = (SensorManager) getSystemService(
                    Context.SENSOR_SERVICE);
            Sensor sensor = null;
            try {
                // The accelerometer feeds onSensorChanged for the face-down ringer stop.
                sensor = sManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                sManager.registerListener(this, sensor,
                        SensorManager.SENSOR_DELAY_FASTEST);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.receiverCreated = true;
        }

    }

    // post the gcm ping alarm
    public void postScheduleGCMPing(long timerInterval) {

        helper.logDebugWithTag("start SETTING OS ALARM POST SCHEDULE", "ALARM");
        TimerTask taskScheduledStop = new TimerTask() {
            @Override
            public void run() {
                helper.logDebugWithTag("SETTING OS ALARM POST SCHEDULE", "ALARM");
                helper.scheduleAlarm(298000);
            }
        };


        new Timer().schedule(taskScheduledStop, timerInterval);

    }

    public void checkAndStop() {
        if (!isValidPBX()) {
            helper.logDebug("Scheduling service to stop in background");
            this.stopServiceIfInBackground(10000);
        }
    }

    public void getSavedValue() {

        // core engine values
        user = prefs.getString(getString(R.string.user_name), "");
        pin = prefs.getString(getString(R.string.auth_id), "");
        pass = prefs.getString(getString(R.string.password), "");
        // pbx credentials
        puser = prefs.getString(getString(R.string.puser_name), "");
        // Only the PBX pin and password are stored encrypted. The standard credentials are read as
        // stored.
        ppin = helper.decryptField(prefs.getString(getString(R.string.pauth_id), ""));
        ppass = helper.decryptField(prefs.getString(getString(R.string.ppassword), ""));
        // brandcode of standard phone
        brandcode = prefs.getString(getString(R.string.brand_code), "");
        //
        helper.logDebugWithTag("ppin length  " + ppin.length(), "Migrate");
        helper.logDebugWithTag("ppass length  " + ppass.length(), "Migrate");
        helper.logDebugWithTag("ppuser is " + puser + "length  " + puser.length(), "Migrate");
        if (!puser.equalsIgnoreCase("")) {
            this.isPbxActivated = true;
        }
        // turbo values
        tri1 = prefs.getString("TRI1", "0");
        tri2 = prefs.getString("TRI2", "0");
        ti = prefs.getString("TI", "0");
        tp = prefs.getString("TP", "0");
        pti = prefs.getString("PTI", "0");
        ptp = prefs.getString("PTP", "0");
        // brand values
        brand_name = prefs.getString("BNAME", "");
        brand_url = prefs.getString("BURL", "");
        brand_ivr = prefs.getString("BIVR", "");
        // core engine memory
        tresolver_ts = prefs.getString("tresolver_ts", "");
        last_reg_stat = prefs.getInt("LAST_REG_STAT", 0);
        tresolver_ip_indx = prefs.getInt("TURBO_RES_IP_INDX", 0);
        master_ip_indx = prefs.getInt("MASTER_IP_INDX", 0);
        // This stored flag overrides the puser-based value set above.
        isPbxActivated = prefs.getBoolean(this.getString(R.string.PBXACTIVATED),false);

    }

    @Override
    public void onDestroy() {
        if (helper != null) {
            helper.logDebugWithTag("service stopped", "SERVICE");
            prefsEditor.putBoolean("serviceRunning", false);
            prefsEditor.commit();
        }
        try {
            // The unregister goes out before receivers are removed and before ReleaseCoreEngine
            // tears down the engine.
            this.sendUnRegistrationRequest(2);
            this.unregisterReceiver(this.updateReceiver);
            this.receiverCreated = false;
            this.unregisterReceiver(this.mediaStateReceiver);
            ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
            this.bluetoothAdapter = null;
            ReleaseCoreEngine();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (contentObserver != null) {
                this.getContentResolver().unregisterContentObserver(contentObserver);
            }
        } catch (Exception e) {
        }

        // db close
        try {
            if (db != null && db.isOpen()) {
                this.closeDatabase();
            }
        } catch (Exception e) {

        }

        this.engineCreated = false;
        super.onDestroy();
        // The process is killed only after super.onDestroy, and only when a scheduled stop asked
        // for it.
        if (killProcess) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }


    private void sendStoppedBroadcast() {
        Intent intent = new Intent(getString(R.string.servicestopped));
        sendBroadcast(intent);
        helper.logDebugWithTag("service stopped broadcast sent", "SERVICE");
    }


    void UpdateRegStat(int status) {
        helper.logDebug("UpdateRegStat ========> " + status);
        prefsEditor.putInt("LAST_REG_STAT", status);
        prefsEditor.commit();

    }

    void UpdateTsCb(byte[] tresolverTs) {
        String timestamp = getStringValue(tresolverTs);
        helper.logDebug("UpdateTsCb ========> " + timestamp);
        prefsEditor.putString("tresolver_ts", timestamp);
        prefsEditor.commit();

    }

    void BrandInfoCb(byte[] tri1Bytes, byte[] tri2Bytes, byte[] tiBytes, byte[] tpBytes, byte[] ptiBytes, byte[] ptpBytes, byte[] nameBytes, byte[] urlBytes, byte[] ivrBytes, byte[] pageBytes, int tresolver_ip_indx, int master_ip_indx) {
        doSendBrandMessage = false;
        this.GOT_BRANDINFO = true;
        // "updatereg" marks when turbo info last arrived. sendRegistrationRequest compares against
        // it to decide whether to refresh the info instead of registering.
        prefsEditor.putLong("updatereg", System.currentTimeMillis());
        prefsEditor.commit();
        String TRI1 = getStringValue(tri1Bytes);
        String TRI2 = getStringValue(tri2Bytes);
        String TI = getStringValue(tiBytes);
        String TP = getStringValue(tpBytes);
        String PTI = getStringValue(ptiBytes);
        String PTP = getStringValue(ptpBytes);
        String BIVR = getStringValue(ivrBytes);
        String BNAME = getStringValue(nameBytes);
        String BURL = getStringValue(urlBytes);
        String str_pg = getStringValue(pageBytes);

        // Any page value other than "N", including an empty one, is normalised to "Y".
        if (!str_pg.equalsIgnoreCase("N")) {
            str_pg = "Y";
        }
        helper.logDebug("BrandInfoCb ========> " + TRI1 + ": " + TRI2 + ": " + TI + ": " + TP+": "+BNAME+": "+BURL+": "+BIVR+": "+master_ip_indx+"<======= ");

        helper.logDebugWithTag("brandinfo cb standard called", "BRANDINFOCB");

        prefsEditor.putString("TRI1", TRI1);
        prefsEditor.putString("TRI2", TRI2);
        prefsEditor.putString("TI", TI);
        prefsEditor.putString("TP", TP);
        prefsEditor.putString("BNAME", BNAME);
        prefsEditor.putString("BIVR", BIVR);
        prefsEditor.putInt("TURBO_RES_IP_INDX", tresolver_ip_indx);
        prefsEditor.putInt("MASTER_IP_INDX", master_ip_indx);
        // The page flag comes from the server only while checkIfFullPBXAvailable returns less than
        // 9. Otherwise the PBX page is forced off.
        if (this.checkIfFullPBXAvailable() < 9) {
            //no full app
            prefsEditor.putString("PBX_PAGE", str_pg);
        } else {
            prefsEditor.putString("PBX_PAGE", "N");
        }
        // These puts, like the PBX_PAGE put above, are not visible through prefs until the commit
        // below. prevpage therefore still reads the value stored before this callback.
        prefsEditor.putString("PTI", PTI);
        prefsEditor.putString("PTP", PTP);

        // previous page flag, read before the commit
        String prevpage = prefs.getString("PBX_PAGE", "Y");
        helper.prefsEditor.putLong("updatetime", System.currentTimeMillis());
        prefsEditor.commit();
        helper.logDebugWithTag("str_pg" + str_pg, "BRANDINFOCB");
        // "INVALID BRAND" as the name stops registration here. sendRegistrationRequest also
        // refuses while this name is stored.
        if (BNAME.equalsIgnoreCase("INVALID BRAND")) {
            this.regStat = this.getResources().getString(R.string.not_registered);
            this.sendRegisterBroadcast();
        } else {
            // send send the request again to re register
            helper.logDebugWithTag("sending registration request", "REGDEBUG");
            this.sendRegistrationRequest();
        }
        //
        helper.logDebugWithTag("BRAND " + BNAME, "BRANDINFOCB");
        // send brandBroadCast
        this.sendBrandBroadcast();
        //
        if (!prevpage.equalsIgnoreCase(str_pg)) {
            // send Pbx Refresh Broadcast
            this.sendPBXAddRemoveBroadCast();
        }

        // PBX initialisation needs both the PBX turbo address and port to be present and not "0".
        if ((str_pg.equalsIgnoreCase("Y")) || (BNAME.equalsIgnoreCase("INVALID BRAND"))) {
            if ((PTI.equalsIgnoreCase("")) || (PTI.equalsIgnoreCase("0")) || (PTP.equalsIgnoreCase("")) || (PTP.equalsIgnoreCase("0"))) {
                // do nothing
            } else {
                this.initPbx = true;
            }
        } else {
            helper.logDebugWithTag("not found " + BNAME, "REGDEBUG");
        }

    }

    /**
     * bytes must be non-null. If UTF-8 were unavailable the result would be "".
     */
    public String getStringValue(byte[] bytes) {
        String stringValue = "";
        try {
            stringValue = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            ignored.printStackTrace();
        }
        return stringValue;
    }

    /**
     * Drops the trailing "~" and returns the last four characters, the request sequence:
     * "P211001~" gives "1001". Any string too short for that returns "0".
     */
    public String getSeqNumber(String responseMessage) {
        String returnValue = "0";
        try {
            responseMessage = responseMessage.substring(0, responseMessage.length() - 1);
            returnValue = responseMessage.substring(responseMessage.length() - 4);
        } catch (Exception e) {

        }
        return returnValue;
    }

    void callBack(byte[] msgBytes, int code, int rtpcode, byte[] callIdBytes,
                  int isPbxCall) {
        helper.logDebug("callback called");
        String msg = this.getStringValue(msgBytes);
        String callid = this.getStringValue(callIdBytes);
        Message message = Message.obtain();
        msg = this.trimCode(code, msg);
        helper.logDebug("Callback = " + msg + ": " + code + "appidentity " + this.getResources().getInteger(R.integer.AppIdentity));
        helper.logDebugWithTag("Callback = " + msg + ": " + code, "CALLBACK");
        if (code == 200) {
            // Call progress codes are acted on only for lastCid. Events for any other call id are
            // dropped.
            if (callid.equals(lastCid)) {
                message.obj = "Connected";
                sendCallBroadcast(callid, (String) message.obj, code);
                this.isLastCallConnected = true;
                if (isPbxCall == DraredexVoip.PBX) {
                    //starting async task to get callData
                    CallItem item = this.getCallItem(callid);
                    helper.logDebugWithTag("CHECKING FOR FRIEND LIST ", "friends");
                    AsyncExtensionCheck asyncTask = new AsyncExtensionCheck(this, item.CLI, item.name, item.number, item.isIncoming);
                    asyncTask.execute();
                }
            }
        } else if (code == 201) {
            GOT_REGISTER = true;
            helper.logDebugWithTag("response received 201 : " + isPbxCall + " at " + Calendar.getInstance().getTime(), "REGDEBUG");
            message.obj = getString(R.string.ready_for_call);
            // split drops trailing empty fields, so "s|b|u|" yields three entries. At least three
            // fields are needed, or newResult[1] and [2] throw.
            String newResult[] = msg.split("\\|");
            if (isPbxCall == PBX) {
                pregStat = newResult[0];
            } else {
                regStat = newResult[0];
            }
            String burl = newResult[1];
            String uurl = newResult[2];
            String balance = null;
            // The balance is an optional fourth field. A missing one leaves balance null and skips
            // the balance broadcast.
            try {
                balance = newResult[3];
            } catch (Exception ex) {
            }
            // check if length is greater than 0 send update broadcas
            if (uurl != null && uurl.length() > 0) {
                this.sendUpdateBroadcast("http://" + uurl);
            }
            if (isPbxCall == STANDARD) {
                if (burl != null) {
                    prefsEditor.putString("BURL", burl);
                    prefsEditor.commit();
                }
                if (!(balance == null) && (!balance.equalsIgnoreCase(""))) {
                    helper.logDebugWithTag("Setting balance " + balance + ", isPBXRES " + isPbxCall, "BALANCE");
                    helper.logDebugWithTag("Setting balance " + balance + ", isPBXRES " + isPbxCall, "BALANCE");
                    this.balance = balance;
                    sendBalanceBroadcast();
                }
            }
            //
            helper.logDebugWithTag("Callback registration success ", "CALLBACK");
            if (isPbxCall == PBX) {
                this.isPRegistered = true;
            } else {
                this.isRegistered = true;
            }
            this.sendRegisterBroadcast();
            try {
                // The TTL is read from the second-to-last field. In "s|b|u|bal|60|x" that is "60".
                // A non-number leaves the previous TTL in place.
                String ttlString = newResult[newResult.length - 2];
                helper.logDebug("ttlTime initial string = " + ttlString);
                int ttlResult = Integer.parseInt(ttlString);
                this.prevTtlTime = System.currentTimeMillis();
                if (isPbxCall == PBX) {
                    this.regPBXTTLTime = ttlResult;
                    // Ten seconds are taken off the PBX TTL so the next registration goes out
                    // before the server's expires. A TTL of 60 gives 50, and values of 10 or less
                    // are used as they are.
                    if (this.regPBXTTLTime > 10)
                        this.regPBXTTLTime = this.regPBXTTLTime - 10;
                } else {
                    this.regTTLTime = ttlResult;
                    if (this.regTTLTime > 10)
                        this.regTTLTime = this.regTTLTime - 10;
                    this.regTTLTime = 25;
                }
                helper.logDebug("ttlTime = " + ttlResult);

            } catch (NumberFormatException e) {
                helper.logDebug(e.getMessage());
                e.printStackTrace();
            }
            // cancel the already scheduled registration task
            if (isPbxCall == PBX) {
                try {
                    if (lastPBXRegTask != null) {
                        lastPBXRegTask.cancel();
                    }
                    if (lastPBXTimer != null) {
                        lastPBXTimer.cancel();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    if (lastRegTask != null) {
                        lastRegTask.cancel();
                    }
                    if (lastTimer != null) {
                        lastTimer.cancel();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                }
                // send timed out broadcast
                helper.logDebugWithTag("Sending timed out broadcast callback", "TIMEDOUTCHECK");

                if (isPbxCall == STANDARD) {
                    this.postScheduledRegister(this.regTTLTime);
                }
            }
        } else if (code == 202) {
            message.obj = msg;
            // balance
            if (isPbxCall == STANDARD) {
                balance = msg;
                helper.logDebugWithTag("Callback Balance = " + balance, "critical");
                helper.logDebugWithTag("Setting balance " + balance + ",202 code ispbx" + isPbxCall, "BALANCE");
                // The "BAL" tag is replaced with "Balance : " before the value is broadcast.
                balance = balance.replace("BAL", "Balance : ");
                this.sendBalanceBroadcast();
                this.doCheckBalance = false;
            }
        } else if (code == 211) {

        } else if (code == 212) {
            helper.logDebug("received code 212");
            message.obj = msg;
            msg = msg.trim();
            boolean singleMessage = this.checkResponseData(msg);
            // A false result means parts of a split message are still missing, so nothing is
            // broadcast yet.
            if (singleMessage) {
                // check for single or multi message
                boolean processmsg = true;
                // A "~" message was already decoded part by part, so its joined buffer is used and
                // the base64 decode below is skipped.
                if (msg.endsWith("~")) {
                    // this is a possible multi response
                    String response = this.getSeqNumber(msg);
                    HashMap responseData = this.getRequestedParameters(response);
                    if (responseData.containsKey("buffer")) {
                        msg = responseData.get("buffer").toString();
                    }
                    processmsg = false;
                }
                if (processmsg) {
                    msg = helper.base64Decode(msg.trim());
                }
                helper.logDebug("Callback msg 212  = " + msg);
                sendCallBackAlertBroadcast(msg);
            }
        } else if (code == 700) {// force update method
            message.obj = msg;
            helper.logDebugWithTag("Callback update  = " + msg, "critical");
            this.sendUpdateBroadcast(msg);
        } else if (code == 100) {
            if (callid.equals(lastCid)) {
                message.obj = "Trying";
                this.GOT_INVITE = true;
                sendCallBroadcast(callid, msg, code);
            }
        } else if (code == 183) {
            if (callid.equals(lastCid)) {
                this.GOT_INVITE = true;
                message.obj = "Session In Progress";
                sendCallBroadcast(callid, msg, code);
            }


        } else if (code == 180) {

            if (callid.equals(lastCid)) {
                this.GOT_INVITE = true;
                message.obj = "Ringing";
                sendCallBroadcast(callid, msg, code);
            }
        } else if (code == 400 || code == 500 || code == 600) {
            // Failure codes end the call state but leave the item in CallItemList.
            // sendCallBroadcast removes items only for 900 and 901.
            if (callid.equals(lastCid)) {
                message.obj = msg;
                this.GOT_INVITE = true;
                in_call = 0;
                // stop bluetooth
                this.setBluetoothOn(false);
                sendCallBroadcast(callid, msg, code);
            }
        } else if (code == 401) {
            helper.logDebugWithTag("response received 401 : " + isPbxCall + " at " + Calendar.getInstance().getTime(), "REGDEBUG");
            this.GOT_REGISTER = true;
            message.obj = "Not ready.";
            in_call = 0;
            // Needs at least three "|" fields, as in the 201 branch.
            String newResult[] = msg.split("\\|");
            if (isPbxCall == PBX) {
                pregStat = newResult[0];
            } else {
                regStat = newResult[0];
            }
            String burl = newResult[1];
            String uurl = newResult[2];

            if (uurl != null && uurl.length() > 0) {
                this.sendUpdateBroadcast("http://" + uurl);
            }
            if (isPbxCall == STANDARD) {
                if (burl != null) {
                    prefsEditor.putString("BURL", burl);
                    prefsEditor.commit();
                }
            }

            if (isPbxCall == PBX) {
                this.isPRegistered = (false);
            } else {
                this.isRegistered = (false);
            }
            helper.logDebugWithTag("Callback registration failure 401 ", "REGDEBUG");
            this.sendRegisterBroadcast();
            int appID = this.getResources().getInteger(R.integer.AppIdentity);
            // An app identity of 0 keeps a 401 from logging the user out.
            if (appID != 0) {
                sendLogOutBroadCast();
            }
        } else if (code == 900) {
            if (callid.equals(lastCid)) {
                message.obj = "Call Ended";
                in_call = 0;
                this.setBluetoothOn(false);
                this.stopRinger();
                helper.logDebugWithTag("SENT CALL ENDED " + callid, "CALL");
                CallItem tmpItem = this.getCallItem(callid);
                try {
                    // An end that arrives within 2000 ms of the call item's start is broadcast 800
                    // ms late. Otherwise it goes out at once.
                    if (tmpItem != null && (System.currentTimeMillis() - tmpItem.initiateTime) <= 2000) {
                        helper.logDebug("delaying");
                        this.postScheduleCallBack(callid, "Call Ended", code, 800);
                    } else {
                        sendCallBroadcast(callid, "Call Ended", code);
                    }
                } catch (Exception ex) {
                    // Without a start time on the item, the end is broadcast immediately.
                    sendCallBroadcast(callid, "Call Ended", code);
                }
            }
        } else if (code == 901) {
            if (callid.equals(lastCid)) {
                message.obj = msg;
                in_call = 0;
                this.stopRinger();
                this.setBluetoothOn(false);
                sendCallBroadcast(callid, "Call Ended", code);
            }
        } else if (code == 902) {
            helper.logDebugWithTag("response received 902 : " + isPbxCall + " at " + Calendar.getInstance().getTime(), "REGDEBUG");
            message.obj = msg;
            in_call = 0;
            this.stopRinger();
            if (isPbxCall == STANDARD) {
                this.isRegistered = false;
                this.setBluetoothOn(false);
                this.pregStat = msg;
                // send reg message
                helper.logDebugWithTag("SEnding from calBACK", "TIMEDOUTCHECK");
                // A standard 902 retries registration in 20 seconds. A 903 waits 60 seconds.
                this.postScheduledRegister(20);
            }
            this.sendRegisterBroadcast();
        } else if (code == 903) {
            if (isPbxCall == STANDARD) {
                this.isRegistered = false;
                this.setBluetoothOn(false);
                this.regStat = msg;
                helper.logDebugWithTag("Sending from callBACK", "TIMEDOUTCHECK");
                // send reg message
                this.postScheduledRegister(60);
            }
            this.sendRegisterBroadcast();
        } else if (code == 1002) {
            message.obj = msg;
            helper.logDebugWithTag("call id = " + (String) message.obj, "critical");
        } else {
            message.obj = "Unknown.";
        }
        helper.logDebugWithTag("" + message.toString(), "critical");
    }

    private void postScheduledReRegister() {
        if (this.engineCreated) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    helper.logDebugWithTag("rescheduled after " + regReRegisterTime + " seconds", "REGDEBUG");
                    sendRegistrationRequest();
                }
            }, regReRegisterTime * 1000);

        }

    }




    // service destroy
    public void postScheduledServiceStop() {
        // Any earlier stop timer is cancelled first, so only one stop is ever pending. Without
        // push enabled, nothing is scheduled.
        helper.logDebug("post service destroy check");
        if (taskScheduledStop != null) {
            taskScheduledStop.cancel();
        }
        if (timerScheduledStop != null) {
            timerScheduledStop.cancel();
        }
        if (this.isGCMEnabled()) {
            timerScheduledStop = new Timer();
            taskScheduledStop = new TimerTask() {
                @Override
                public void run() {
                    helper.logDebug("Stoping the service");
                    // killProcess makes onDestroy end the whole process after the service stops.
                    killProcess = true;
                    stopSelf();
                }
            };
            timerScheduledStop.schedule(taskScheduledStop, (this
                    .getResources().getInteger(R.integer.LifeTime) * 1000));
        }
    }

    // get extensions
    public void postScheduledExtensionRefresh() {
        helper.logDebug("post service extension check");
        if (extaskScheduledStop != null) {
            extaskScheduledStop.cancel();
        }
        if (extimerScheduledStop != null) {
            extimerScheduledStop.cancel();
        }
        // Refreshes the extension list 3 seconds later. A newer request replaces a pending one.
        extimerScheduledStop = new Timer();
        extaskScheduledStop = new TimerTask() {
            @Override
            public void run() {
                getExtensionList("");
            }
        };
        extimerScheduledStop.schedule(extaskScheduledStop, 3000);
    }

    //
    public void postScheduledUploadContact() {
        helper.logDebug("post service extension check");
        if (numtaskScheduledStop != null) {
            numtaskScheduledStop.cancel();
        }
        if (numtimerScheduledStop != null) {
            numtimerScheduledStop.cancel();
        }
        // Starts the local contact upload 3 seconds later. A newer request replaces a pending one.
        numtimerScheduledStop = new Timer();
        numtaskScheduledStop = new TimerTask() {
            @Override
            public void run() {
                createLocalContact();
            }
        };

        numtimerScheduledStop.schedule(numtaskScheduledStop, 3000);
    }

    public void setStopSelf(boolean stopSelf) {
        this.stopSelf = stopSelf;

        // Clearing the flag cancels a pending LifeTime stop. Setting it schedules nothing by
        // itself.
        if (stopSelf == false) {
            if (taskScheduledStop != null) {
                taskScheduledStop.cancel();
            }
            if (timerScheduledStop != null) {
                timerScheduledStop.cancel();
            }
        }
    }

    // incoming broadcast send
    private void sendIncomingBroadcast(String data, String callid, boolean isPBXCall) {

        helper.logDebug("sending incoming broadcast");

        String CLI = helper.getJsonString(data, "CLI");
        String userID = helper.getJsonString(data, "User");
        this.lastCalNumber = CLI;
        String CNAME = helper.getJsonString(data, "CNAME");
        this.callId = helper.getJsonString(data, "ID");
        String ruri = helper.getJsonString(data, "RTP_IP");
        String rport = helper.getJsonString(data, "RTP_Port");
        String remloc = helper.getJsonString(data, "Local_IP");
        String remlocport = helper.getJsonString(data, "Local_SIG_Port");
        String remlocrtpport = helper.getJsonString(data, "Local_RTP_Port");
        String en = helper.getJsonString(data, "EN");

        helper.logDebugWithTag("remloc " + remloc, "INCOMING");
        helper.logDebugWithTag("remlocport " + remlocport, "INCOMING");
        helper.logDebugWithTag("remlocrtpport " + remlocrtpport, "INCOMING");

        Intent intent = new Intent(getApplicationContext(),
                CommonCallControl.class);
        // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_FROM_BACKGROUND);
        intent.putExtra("msg", data);
        intent.putExtra("num", CLI);
        intent.putExtra("name", CNAME);
        intent.putExtra("uid", userID);
        intent.putExtra("Incoming", true);
        intent.putExtra("IsPbx", isPBXCall);
        this.startActivity(intent);

        // add to call item
        CallItem cItem = new CallItem(callid == null ? callId : callid, userID, CLI,
                CNAME, true, isPBXCall);
        // The item is added before the ringing message, since sendRingingMessage looks the call up
        // by id.
        this.CallItemList.add(cItem);
        helper.logDebugWithTag("sending ringer function", "RINGER");
        this.sendRingingMessage(callid, ruri, helper.parseIntSafe(rport), en, remloc,
                helper.parseIntSafe(remlocport), helper.parseIntSafe(remlocrtpport));

    }

    // gui ringing
    private void sendRingingMessage(String callid, String ruri, int rport,
                                    String en, String remloc, int remlocport, int remlocrtpport) {
        helper.logDebug("post " + rport);
        helper.logDebug("rtp " + ruri);
        CallItem find = this.getCallItem(callid);
        sendRinging(find.isPbxCall ? puser : user, find.callId, this.localIp, remloc, remlocport, remlocrtpport, en, ruri,
                rport, find.isPbxCall ? PBX : STANDARD);

    }


    private void sendUpdateBroadcast(String fileName) {
        Boolean authentic = false;
        String brandCode = "";
        try {
            String url = fileName;
            String filename = URLUtil.guessFileName(url, null, MimeTypeMap.getFileExtensionFromUrl(url));
            // The brand code is the part of the file name before the first "_": "12345_app.apk"
            // gives "12345".
            String[] items = filename.split("_");
            brandCode = items[0];
        } catch (Exception ex) {

        }
        // When isPremium is "0", only the fixed code accepts an update. Otherwise it must equal
        // the brand_code resource.
        if (this.getString(R.string.isPremium).equalsIgnoreCase("0")) {
            if (brandCode.equalsIgnoreCase("00000")) {
                authentic = true;
            }
        } else {
            if (brandCode.equalsIgnoreCase(this.getString(R.string.brand_code))) {
                authentic = true;
            }
        }

        if (authentic) {
            Intent intent = new Intent(getString(R.string.updateavailable));
            intent.putExtra("path", fileName);
            sendBroadcast(intent);
        }
    }


    /**
     * Strips a leading three-character status code. "201OK|a|b" becomes "OK|a|b" whatever the code
     * argument holds. msg must have at least three characters, or substring throws before the try.
     */
    public String trimCode(int code, String msg) {
        String val = msg.substring(0, 3);
        try {
            Integer.parseInt(val);
            return msg.substring(val.length());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Reached only when the first three characters are not numeric. The decimal code is then
        // removed only if msg starts with it.
        return msg.startsWith(code + "") ? msg.substring((code + "").length()) : msg;
    }
    // brand broadcast

    private void sendBrandBroadcast() {
        Intent intent = new Intent(getString(R.string.brandbroadcast));
        sendBroadcast(intent);
    }

    // pbx add remove broadcast
    private void sendPBXAddRemoveBroadCast() {
        if (!isValidPBX()) {
            this.sendUnRegistrationRequest(PBX);
        }
        Intent intent = new Intent(getString(R.string.pbxaddremovebroadcast));
        sendBroadcast(intent);
    }

    // balance broadcast

    final void sendBalanceBroadcast() {
        Intent intent = new Intent(getString(R.string.balanceaction));
        intent.putExtra("msg", balance);
        sendBroadcast(intent);
        helper.logDebugWithTag("broadcast sent = " + balance, "critical");
    }

    // register broadcast
    final void sendRegisterBroadcast() {
        // Side effects beyond the broadcast: a connected, PBX-activated service reports the PBX as
        // registered, and a lost network clears both flags. The flags are saved, and a balance
        // request may follow.
        Intent intent = new Intent(getString(R.string.registrationaction));
        intent.putExtra("status", isRegistered);
        intent.putExtra("pstatus", isPRegistered);

        if (isConnected) {
            if (isPbxActivated) {
                isPRegistered = true;
            }
            intent.putExtra("msg", regStat);
            intent.putExtra("pmsg", pregStat);
            helper.logDebugWithTag("regStat" + regStat, "critical");
            helper.logDebugWithTag("pregStat" + pregStat, "critical");
        } else {
            intent.putExtra("msg", getString(R.string.no_network));
            intent.putExtra("netproblem", true);
            helper.logDebugWithTag("no network regStat" + regStat, "critical");
            isRegistered = false;
            isPRegistered = false;
        }
        sendBroadcast(intent);
        if (!this.isRunning(this.getApplicationContext())) {
            this.sendRegNotification();
        }

        helper.logDebugWithTag(" broadcast sent regStat" + regStat, "TIMEDOUTCHECK");
        // sending pbx registraition also
        prefsEditor.putBoolean("regStatus", isRegistered);
        prefsEditor.putBoolean("pregStatus", isPRegistered);
        prefsEditor.commit();

        // A balance is fetched after registration while none is known, or when an earlier request
        // was deferred.
        if ((this.balance.equalsIgnoreCase(""))
                && this.isRegistered) {
            this.getBalance();
        } else {

            if (this.doCheckBalance) {
                this.getBalance();
            }
        }
    }

    private void sendRegNotification() {
    }

    // for internal using alone
    private void sendBackGroundRegNotification() {
        if (this.getString(R.string.SendRegNotification).equalsIgnoreCase("1")) {
            if (!this.pin.equalsIgnoreCase("")) {
                Intent intent = helper.getLaunchIntent();
                helper.showStatusNotification(this.isRegistered, intent);
            }
        }
        if (this.getString(R.string.SendRegNotification).equalsIgnoreCase("1")) {
            if (!this.ppin.equalsIgnoreCase("")) {
                Intent intent = helper.getLaunchIntent();
                if (this.isValidPBX()) {
                    helper.showPbxNotification(this.isPRegistered, intent);
                }
            }
        }
    }

    public void setSpeakerMute(boolean mute) {
        setMicMute(mute ? 1 : 0);
    }

    public boolean isRunning(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager
                .getRunningTasks(Integer.MAX_VALUE);

        // Reports whether this app's package owns the top task.
        if (tasks.isEmpty()) {
            return false;
        }
        String topActivityPackage = tasks.get(0).topActivity.getPackageName();
        if (topActivityPackage.equalsIgnoreCase(ctx.getPackageName())) {
            return true;
        }
        return false;
    }

    final void sendCallBroadcast(String callid, String msg, int code) {

        Intent intent = new Intent(getString(R.string.callbroadcast));
        intent.putExtra("msg", msg);
        intent.putExtra("code", code);
        sendBroadcast(intent);
        // Only codes 900 and 901 drop the call from CallItemList.
        if (code == 900)// call ended
        {
            this.removeFromCallList(callid);
        } else if (code == 901)// failed
        {
            this.removeFromCallList(callid);
        }
    }

    // check stop service
    public void showLog() {
        helper.logDebug("service connection ok");
    }

    // check registration status
    public boolean getRegistrationStatus(boolean isPBXRes) {
        return isPBXRes ? isPRegistered : isRegistered;
    }

    public void cancelAudioFocus() {

        // Focus is released on a separate thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                audioManager.abandonAudioFocus(onAudioFocusListener);
            }
        }).start();
    }

    public String getCli(int sipnotidle, int isPBX) {
        return this.getCli(sipnotidle, isPBX, "");
    }

    /**
     * Picks the caller id for a PBX call. A stored Verified_Num always wins. Otherwise a 5-digit
     * dial, or a 9-digit dial whose first four digits are the user's own prefix, sends the bare
     * suffix, and any other 9-digit dial sends prefix + suffix. Standard calls and other lengths
     * get "".
     */
    public String getCli(int sipnotidle, int isPBX, String dialed) {
        String num = "";
        if (isPBX == PBX) {
            num = prefs.getString("Verified_Num", "");

            if (num.equalsIgnoreCase("")) {
                if (dialed.length() == 5) {
                    num = helper.getUserSuffix();
                } else if (dialed.length() == 9) {
                    if (dialed.substring(0, 4).equalsIgnoreCase(helper.getUserPrefix())) {
                        // dialed own pbx prefix plus extension
                        num = helper.getUserSuffix();
                    } else {
                        num = helper.getUserPrefix() + helper.getUserSuffix();
                    }

                }
            }
        }
        return num;
    }

    // make call
    public void makeCall(String number) {
        if (isConnected) {
            if (!(isRegistered || isPRegistered)) {
                helper.showToast(getString(R.string.not_registered));
            } else {
                in_call = 1;
                this.setSpeakerOn = false;
                // store last make call number
                if (!number.startsWith("*")) {
                    // Numbers starting with "*" are never stored as lastDial.
                    prefsEditor.putString("lastDial", number);
                    prefsEditor.commit();
                }


                this.lastCalNumber = number;
                isLastCallConnected = false;
                // check
                isPbxCall = false;
                // a 5 or 9 digit number is a pbx call
                if (this.isValidPBX()) {
                    // With a valid PBX, a 5-digit or 9-digit number is treated as a PBX call. Any
                    // other length goes through the standard account.
                    if (number.length() == 5 || number.length() == 9) {
                        isPbxCall = true;
                        // For a 9-digit PBX dial, lastDial keeps only the last five digits, the
                        // extension.
                        if (number.length() == 9) {
                            // store dialed pbx extension
                            prefsEditor.putString("lastDial", number.substring(4));
                            prefsEditor.commit();
                        }
                        // A 5-digit extension is prefixed with the first four characters of puser:
                        // puser "1234567" and "10001" give "123410001". puser must have at least
                        // four characters.
                        if (number.length() == 5) {
                            // add pbx dial code
                            number = puser.substring(0,4) + number;
                        }
                    }
                }

                helper.logDebugWithTag("pbx call " + isPbxCall + " validpbx " + isValidPBX(), "HangUp");
                this.sendInviteRequest(number);

                // Focus is requested after the invite is sent. A refused request is only logged
                // and the call goes ahead.
                if (audioManager.requestAudioFocus(this.onAudioFocusListener,
                        AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.d("AudioFocus", "Ausio Focus Granted");
                }
                this.audioManager.setSpeakerphoneOn(setSpeakerOn);
                this.checkAndStartBluetooth();
            }
        } else {
            helper.showToast(getString(R.string.no_network_details));
        }

    }

    public void sendInviteRequest(String number) {
        helper.logDebug("Requesting for invite " + this.callId);
        int reserved = 0;
        String callid = sendInvite(number,
                isPbxCall ? puser : user,
                isPbxCall ? ppin : pin,
                isPbxCall ? ppass : pass,
                this.getCli(reserved, isPbxCall ? PBX : STANDARD, number),
                isPbxCall ? helper.getVerifiedName() : "",
                this.localIp, "", this.countryCode, isPbxCall ? PBX : STANDARD);
        helper.logDebug("Call ID " + callid);
        // When the engine returns no id, nothing is added to the list and lastCid becomes null. No
        // later progress callback then matches.
        if (callid != null) {
            CallItem cItem = new CallItem(callid, number, number, "", false, isPbxCall);
            this.CallItemList.add(cItem);
        }
        this.GOT_INVITE = false;
        lastCid = callid;
        helper.logDebugWithTag("INvite Call ID Received = " + callid, "OUTGOING");
        int internalFromPBX = isPbxCall ? DraredexVoip.PBX : DraredexVoip.STANDARD;
        startNatPing(internalFromPBX);
        // schedule check for invite received
        this.postScheduledResponseCheck(RESPONSE_INVITE, 6, callid);
    }

    public void checkAndStartBluetooth() {
        try {
            if (this.bluetoothAdapter == null) {
                this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        } catch (RuntimeException ignored) {
            Log.w("drareDexVoip", "Cant get default bluetooth adapter ", ignored);
        }
        if (canBluetooth()) {
            this.setBluetoothOn(true);
        }
    }

    // remove from list
    public boolean removeFromCallList(String callid) {
        boolean status = false;
        for (int i = 0; i < this.CallItemList.size(); i++) {
            CallItem tmpCallItem = (CallItem) this.CallItemList.get(i);
            // Stored ids are trimmed before comparing. The argument is not, so it must arrive
            // without surrounding spaces.
            if (tmpCallItem.callId.trim().equals(callid)) {
                status = this.CallItemList.remove(tmpCallItem);
                break;
            }
        }

        return status;
    }

    // get call item
    public CallItem getCallItem(String callId) {
        CallItem findCall = null;
        // An empty id returns the first call in the list, or null when the list is empty.
        if (!callId.equalsIgnoreCase("")) {
            for (int i = 0; i < this.CallItemList.size(); i++) {
                CallItem tmpCallItem = (CallItem) this.CallItemList.get(i);
                if (tmpCallItem.callId.trim().equals(callId)) {
                    findCall = tmpCallItem;
                    break;
                }
            }
        } else {
            // return first
            if (this.CallItemList.size() > 0) {
                findCall = (CallItem) this.CallItemList.get(0);
            }
        }
        return findCall;
    }

    public void hangUpcall() {
        helper.logDebug("hangupcall function enter");
        try {
            if (byeTask != null) {
                byeTask.cancel(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        sendHangUp = true;
        postScheduleByeCheck();

        helper.logDebug("hangupcall function exit");

    }

    public void postScheduleByeCheck() {
        // run delayed so giving time for nat ping to finish
        try {
            // A new hangup replaces one still pending, so repeated taps within 200 ms send one
            // bye.
            if (tmpHangUpTask != null) {
                tmpHangUpTask.cancel();
            }
            if (tmpHangUpTimer != null) {
                tmpHangUpTimer.cancel();
            }
        } catch (Exception ex) {

        }

        try {
            tmpHangUpTask = new TimerTask() {
                public void run() {
                    doSendHangUpMessage();
                }
            };

            tmpHangUpTimer = new Timer();
            tmpHangUpTimer.schedule(tmpHangUpTask, 200);
        } catch (Exception ex) {
            try {
                new Timer().schedule(new TimerTask() {
                    public void run() {
                        doSendHangUpMessage();
                    }
                }, 200);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void postScheduleRegMessageSend(final int isPbxCall) {
        // delay 50 milliseconds

        this.postScheduleRegMessageSend(isPbxCall, 50);
    }

    public void postScheduleRegMessageSend(final int isPbxCall, int miliseconds) {
        // The delay is in milliseconds, unlike the second-based register and NAT timers.
        new Timer().schedule(new TimerTask() {
            public void run() {
                // send reg msg
                sendNativeRegMethod(isPbxCall, "");
            }
        }, miliseconds);
    }

    public void postScheduleCallBack(final String callId, final String
            message, final int code, int millisecond) {
        new Timer().schedule(new TimerTask() {
            public void run() {
                sendCallBroadcast(callId, message, code);
            }
        }, millisecond);
    }

    boolean sendHangUp = false;

    public void doSendHangUpMessage() {
        // The bye goes to the first call in CallItemList, not necessarily lastCid.
        CallItem cItem = this.getCallItem("");
        in_call = 0;
        this.stopRinger();
        if (cItem != null) {
            this.removeFromCallList(cItem.callId);
            helper.logDebugWithTag("Async hangup enter", "HANGUP");
            this.setBluetoothOn(false);
            cancelAudioFocus();
            helper.logDebugWithTag("TMP HANGUP CALL ID SENT = " + cItem.callId, "OUTGOING");
            helper.logDebugWithTag("TMP HANGUP CALL ID LAST = " + lastCid, "OUTGOING");
            sendBye(cItem.isPbxCall ? puser : user, cItem.callId, cItem.isPbxCall ? PBX : STANDARD);
            sendHangUp = false;
            helper.logDebugWithTag("Async hangup close", "HANGUP");
        }
    }

    public void AnswerCall() {
        this.stopRinger();
        CallItem cItem = this.getCallItem(this.callId);

        if (cItem != null) {
            sendAnswer(cItem.isPbxCall ? puser : user, cItem.callId, localIp, cItem.isPbxCall ? PBX : STANDARD);
            this.sendCallBroadcast(cItem.callId, "Connected", 200);

            if (cItem.isPbxCall) {
                AsyncExtensionCheck asyncTask = new AsyncExtensionCheck(this, cItem.CLI, cItem.name, cItem.number, cItem.isIncoming);
                asyncTask.execute();
            }
        }

    }

    // get balance
    public void getBalance() {
        // Without registration the request is only flagged. sendRegisterBroadcast fetches it once
        // registration completes.
        if (this.isRegistered) {
            if (this.getString(R.string.sendBalance).equalsIgnoreCase("1")) {
                helper.logDebug("Requesting Balance");
                helper.logDebugWithTag("Requesting Balance", "critical");
                getBalance(this.pin, STANDARD);
            }
        } else {
            if (this.getString(R.string.sendBalance).equalsIgnoreCase("1")) {
                this.doCheckBalance = true;
            }
        }
    }

    // send dtmf to user
    public void sendDTMFToServer(int dig, int isPBX) {
        // DTMF goes to the first call in the list, which must exist.
        CallItem cItem = this.getCallItem("");
        sendDTMF(isPBX == DraredexVoip.PBX ? puser : user, cItem.callId, dig, isPBX);
        helper.logDebug("sent dtmf =" + dig + " isPBX " + isPBX);
    }

    // check balance
    public String checkBalance() {
        return this.balance;
    }

    public String findDeviceID() {
        String deviceId = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getSimOperator();
            this.countryCode = telephonyManager.getSimCountryIso();
            this.countryCode = (countryCode == null) ? "" : countryCode.toUpperCase();

            helper.logDebugWithTag("MCC+MNC = " + deviceId, "critical");
            // Falls back to the first five characters of the subscriber id when the SIM operator
            // is null.
            if (deviceId == null) {
                deviceId = telephonyManager.getSubscriberId();
                if (deviceId != null && deviceId.length() > 5) {
                    deviceId = deviceId.substring(0, 5);
                }

            }
        } catch (Exception ex) {
            this.countryCode = "";
            // On any telephony failure the fixed value "12345" is sent in place of the operator
            // code.
            deviceId = "12345";
        }

        return deviceId;
    }

    public void updateConnectionState(boolean configChange) {
        helper.logDebugWithTag("*******************Update Connection info**************", "critical");
        this.getNetworkStatus();
        helper.logDebugWithTag("network connection info fetched", "NETWORK");
        boolean newNetworkStatus = isConnected;

        // Registration is sent when the network is up, the engine exists, and either the account
        // is unregistered or settings changed. A pending brand change is repeated instead of
        // registering.
        if ((!isRegistered & newNetworkStatus & engineCreated) || (newNetworkStatus & configChange & engineCreated)) {
            helper.logDebugWithTag("sending registration request", "NETWORK");
            if (!this.doSendBrandMessage) {
                this.sendRegistrationRequest();
            } else {
                this.settingChanged(true);
            }
        }

        if (this.isConnected && this.doSyncFriendsData && this.engineCreated && this.isValidPBX()) {
            this.getExtensionList("");
        }

        helper.logDebugWithTag("1st check complete", "NETWORK");

        // The engine is created only while connected. initiateEngine then registers on its own,
        // which the check above skipped because engineCreated was false.
        if (this.isConnected && !engineCreated) {
            helper.logDebugWithTag("creatinng engine", "NETWORK");
            this.initiateEngine();
        }

        helper.logDebugWithTag("2nd check up complete", "NETWORK");
        sendRegisterBroadcast();
        helper.logDebugWithTag("registration broadcast done", "NETWORK");

    }

    public void getNetworkStatus() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getApplicationContext().getSystemService(Context
                        .CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo == null) {
            isConnected = false;
        } else {
            // A network that is going down triggers a presence-off ping for the PBX account while
            // the link may still carry it.
            if (activeNetInfo.getState() == NetworkInfo.State.DISCONNECTING && isValidPBX()) {
                //if state is disconnecting then send presence off
                this.sendGCMPING(true, this.getString(R.string.PRESENSEOFF));
            }
            isConnected = activeNetInfo.isConnected();
        }

        if (!isConnected) {
            localIp = "";
        } else {
            // During a call the current call id is re-sent to the engine after a network change.
            if (in_call == 1) {
                // send call id for 183 failed issue
                helper.logDebug("sync call id sent from gui");
                CallItem cItem = this.getCallItem("");
                if (cItem != null) {
                    SyncCallId(isPbxCall ? puser : user, cItem.callId, isPbxCall ? PBX : STANDARD);
                }
            }
        }
    }

    // get number list
    public void getNumberList(String start) {

        // Downloads server numbers page by page. start is the index from the previous page's
        // reply, and "" is the first page.
        helper.logDebugWithTag("Requesting contact data " + start, "CONTACT");
        HashMap params = helper.buildGetExtensionParams(start, false, true);
        this.sendDataToServer(params, PBX);
    }

    private void sendCallBackAlertBroadcast(String msg) {
        Intent intent;
        String code = helper.getJsonString(msg, this.getString(R.string.MResCode));
        helper.logDebug("sending call back method reached " + code);
        // A message carrying MResCode is a reply to one of this service's requests and is handled
        // by the METHOD stored for its sequence. One with MMsgId is only logged. Anything else is
        // a server push, broadcast and checked for notify events.
        if (helper.hasJsonKey(msg, this.getString(R.string.MResCode))) {
            helper.logDebug("got gui message from server : " + msg);
            intent = new Intent(this.getString(R.string.ACTION_GSLMESSAGE));
            intent.putExtra(this.getString(R.string.GSLMESSAGE), msg);
            sendBroadcast(intent);
            helper.logDebug("broadcast sent");
            // which method response
            helper.logDebug("checking for background processing");
            String seqNumber = helper.getJsonString(msg, this.getString(R.string.MSEQ));
            HashMap responseData = this.getRequestedParameters(seqNumber);
            // get Method
            String method = (String) responseData.get(this.getString(R.string.METHOD));
            // An unmatched sequence yields INVALIDMETHOD, which matches no branch below. The reply
            // is then only broadcast.
            if (method != null) {
                if (method.equalsIgnoreCase(this.getString(R.string.MSetting))) {
                    if (this.getResources().getInteger(R.integer.AppIdentity) == 1) {
                        prefsEditor.putBoolean(this.getString(R.string.MSettingChanged), false);
                        prefsEditor.commit();
                        // sync settings
                        helper.setUserData(msg);
                    }
                } else if (method.equalsIgnoreCase(this.getString(R.string.MPing))) {
                    String res = helper.getJsonString(msg,
                            this.getString(R.string.MResCode));
                    if (res.equalsIgnoreCase(this.getString(R.string.Res_Ok))) {
                        prefsEditor.putLong(this.getString(R.string.LASTGCMPINGTIME), System.currentTimeMillis());
                        prefsEditor.commit();
                        //
                        helper.logDebugWithTag("GOT PING RESPONSE", "GCM");

                    }
                } else if (method.equalsIgnoreCase(this.getString(R.string.MUpdate))) {
                    if (responseData.containsKey(this.getString(R.string.fPushId))) {
                        String res = helper.getJsonString(msg,
                                this.getString(R.string.MResCode));
                        if (res.equalsIgnoreCase(this.getString(R.string.Res_Ok))) {
                            prefsEditor.putString("last" + this.getString(R.string.GCMSTOREDSERVER), (String) responseData.get(this.getString(R.string.fPushId)));
                            prefsEditor.putBoolean(this.getString(R.string.GCMSTOREDSERVER), true);
                            prefsEditor.commit();
                            helper.logDebugWithTag("GCM STORED IN SERVER", "GCM");

                        }
                    }
                } else if (method.equalsIgnoreCase(this.getString(R.string.MPAGE))) {
                    String res = helper.getJsonString(msg,
                            this.getString(R.string.MResCode));
                    if (responseData.containsKey(this.getString(R.string.EVENT))
                            && responseData.containsKey(this.getString(R.string.fSilent))) {
                        String event = (String) responseData.get(this.getString(R.string.EVENT));
                        if (res.equalsIgnoreCase(this.getString(R.string.Res_Ok)) || res
                                .equalsIgnoreCase(this.getString(R.string.Res_NotFound))) {
                            String cell_number = helper.getJsonString(msg, this.getString(R.string.rCell_number));
                            String userid = helper.getJsonString(msg, this.getString(R.string.rUserid));
                            String presence = helper.getJsonString(msg, this.getString(R.string.rPresence));
                            if (!userid.equalsIgnoreCase("")) {
                                String nick = "";
                                if (responseData.containsKey(this.getString(R.string.fNick))) {
                                    nick = (String) responseData.get(this.getString(R.string.fNick));
                                }

                                String fullName = helper.getJsonString(msg, this.getString(R.string.CName));
                                HashMap insertMap = new HashMap();
                                // uid
                                insertMap.put("uid", helper.getUserSuffix());
                                insertMap.put("fid", userid);
                                insertMap.put("name", fullName);
                                insertMap.put("cell", cell_number);
                                insertMap.put("nick", nick);
                                if (responseData.containsKey(this.getString(R.string.fApprove))) {
                                    insertMap.put("approve", "Y");
                                } else {
                                    insertMap.put("approve", "");
                                }
                                insertMap.put("fav", "");
                                insertMap.put("config", "");
                                ArrayList numberList = new ArrayList();
                                numberList.add(insertMap);
                                if (!presence.equalsIgnoreCase("0"))
                                    presence = "1";
                                prefsEditor.putString(userid, presence);
                                prefsEditor.commit();
                                helper.logDebugWithTag("EXTENSION DATA SAVING " + userid + " : " + presence, "EXTSTATUS");
                                // debug purpose
                                helper.logDebugWithTag("friends adding " + insertMap.toString(), "friends");
                                // save database
                                helper.insertFriends(numberList);
                                sendBroadcast(new Intent(getString(R.string.updatepbxlist)));
                            }
                        }
                    }

                } else if (method.equalsIgnoreCase(this.getString(R.string.MGETNUMBER))) {
                    if (responseData.containsKey(this.getString(R.string.fSilent))) {
                        helper.logDebugWithTag("data " + msg, "CONTACT");
                        // status code
                        String res = helper.getJsonString(msg,
                                this.getString(R.string.MResCode));
                        if (res.equalsIgnoreCase(this.getString(R.string.Res_Ok))) {
                            helper.logDebugWithTag("got server response : " + msg, "CONTACT");
                            String nextIndex = helper.getJsonString(msg, this.getString(R.string.fNextIndex));
                            ArrayList datas = helper.parseJsonList(msg, "data");
                            ArrayList numberList = new ArrayList();
                            for (int st = 0; st < datas.size(); st++) {
                                // fetch the datas
                                HashMap map = (HashMap) datas.get(st);
                                // put into
                                HashMap insertMap = new HashMap();
                                String cell_number = helper.getMapValue(map, R.string.rNumber);
                                insertMap.put(this.getString(R.string.dbColName), "");
                                insertMap.put(this.getString(R.string.dbColCell), cell_number);
                                insertMap.put(this.getString(R.string.dbColSynched), "1");
                                numberList.add(insertMap);
                            }
                            // insert to database
                            if (numberList.size() > 0) {
                                helper.logDebugWithTag("insert contcact data from server request", "SQL");
                                helper.insertContacts(numberList);
                            }
                            // A non-empty next index requests the following page. An empty one
                            // ends the download and schedules the local contact upload 3 seconds
                            // later.
                            if (!nextIndex.equalsIgnoreCase("")) {
                                helper.logDebugWithTag("requesting next value " + nextIndex, "CONTACT");
                                this.getNumberList(nextIndex);
                            } else {

                                this.postScheduledUploadContact();
                            }
                        }

                    }

                } else if (method.equalsIgnoreCase(this.getString(R.string.MCONTACTSYNC))) {
                    if (responseData.containsKey(this.getString(R.string.fSilent))) {
                        String res = helper.getJsonString(msg,
                                this.getString(R.string.MResCode));
                        if (res.equalsIgnoreCase(this.getString(R.string.Res_Ok))) {
                            String start = (String) responseData.get(this.getString(R.string.fStart));
                            String limit = (String) responseData.get(this.getString(R.string.flimit));
                            int startInt = helper.parseIntSafe(start);
                            int limitInt = helper.parseIntSafe(limit);

                            helper.logDebugWithTag("got response " + msg, "CONTACT");
                            helper.logDebugWithTag("Updating contact list " + start + " : " + (startInt + limitInt + 1), "CONTACT");
                            // The server acknowledged one upload page, so that range is deleted
                            // locally. Start 0 with limit 50 passes "0" and "51".
                            helper.deleteContactRange("" + startInt, "" + (startInt + limitInt + 1));
                            // get the friends added flag
                            String newFriends = helper.getJsonString(msg, this.getString(R.string.fNewFriends));
                            if (helper.parseIntSafe(newFriends) > 0) {
                                this.scheduleExtensionUpdate();
                            }
                        }
                    }

                } else if (method.equalsIgnoreCase(this.getString(R.string.MGETEXTENSION))) {

                    if (responseData.containsKey(this.getString(R.string.fSilent))) {
                        String res = helper.getJsonString(msg,
                                this.getString(R.string.MResCode));
                        helper.logDebugWithTag("GOT EXTENSION UPDATE GPLEXVOIP", "EXTSTATUS");
                        helper.logDebugWithTag("got Update response res ok", "SQL");
                        //store extension datalist
                        prefsEditor.putString(this.getString(R.string.extlist), msg);
                        prefsEditor.commit();
                        // got friends
                        String nextIndex = helper.getJsonString(msg, this.getString(R.string.fNextIndex));
                        ArrayList datas = helper.parseJsonList(msg, "data");
                        ArrayList numberList = new ArrayList();
                        // array of friendsList
                        for (int st = 0; st < datas.size(); st++) {
                            // fetch the datas
                            HashMap map = (HashMap) datas.get(st);
                            // put into
                            HashMap insertMap = new HashMap();

                            String fullName = helper.getMapValue(map, R.string.fcname);
                            String cell_number = helper.getMapValue(map, R.string.rCell_number);
                            String userid = helper.getMapValue(map, R.string.rUserid);
                            String nick = helper.getMapValue(map, R.string.rNick);
                            String approved = helper.getMapValue(map, R.string.rApproved);
                            String presence = helper.getMapValue(map, R.string.rPresence);

                            insertMap.put("uid", helper.getUserSuffix());
                            insertMap.put("fid", userid);
                            insertMap.put("name", fullName);
                            insertMap.put("cell", cell_number);
                            insertMap.put("nick", nick);
                            insertMap.put("approve", approved.equalsIgnoreCase("Y") ? "Y" : "");
                            insertMap.put("fav", "");
                            insertMap.put("config", "");
                            // Presence is stored as "0" or "1" under the user id key. Anything
                            // other than "0" counts as present.
                            if (!presence.equalsIgnoreCase("0"))
                                presence = "1";
                            prefsEditor.putString(userid, presence);
                            helper.logDebugWithTag("EXTENSION DATA SAVING " + userid + " : " + presence, "EXTSTATUS");
                            prefsEditor.commit();

                            numberList.add(insertMap);
                        }
                        // insert to database
                        if (numberList.size() > 0) {
                            helper.logDebugWithTag("insert friend request", "SQL");
                            helper.insertFriends(numberList);
                        }
                        sendBroadcast(new Intent(getString(R.string.updatepbxlist)));
                        // Extension paging continues while the server returns a next index.
                        // doSyncFriendsData is cleared only after the last page.
                        if (!nextIndex.equalsIgnoreCase("")) {
                            helper.logDebugWithTag("requesting next value " + nextIndex, "SQL");
                            this.getExtensionList(nextIndex);
                        } else {
                            //finish the loop completed
                            this.doSyncFriendsData = false;
                        }
                    }

                }
            }


        } else if (helper.hasJsonKey(msg, this.getString(R.string.MMsgId))) {
            helper.logDebug("push message received " + msg);

        } else {

            helper.logDebug("push message received " + msg);
            intent = new Intent(this.getString(R.string.ACTION_GSLSERVERMESSAGE));
            intent.putExtra(this.getString(R.string.GSLSERVERMESSAGE), msg);
            sendBroadcast(intent);
            this.checkForBackgroundProcessing(msg);
        }

    }

    private void scheduleExtensionUpdate() {
        this.postScheduledExtensionRefresh();
    }


    public void getExtensionList(String start) {
        HashMap params = helper.buildSocialParams(start, true);
        this.sendDataToServer(params, PBX);
        helper.logDebugWithTag("sent extension data " + start, "SQL");
    }

    // check for background processing for stg changed using gcm
    private void checkForBackgroundProcessing(String msg) {
        // Only METHOD_NOTIFY pushes are processed. The event decides between logout, settings sync
        // and speed-dial sync.
        if (helper.hasJsonKey(msg, this.getString(R.string.METHOD))) {
            if (helper.getJsonString(msg, this.getString(R.string.METHOD)).equals(this.getString(R.string.METHOD_NOTIFY))) {
                String event = this.serverNotificationHandle(msg);

                if (event.equals(this.getString(R.string.METHOD_LOGOUT))) {
                    sendLogOutBroadCast();
                } else if (event.equalsIgnoreCase(this.getString(R.string.METHOD_SYNC))) {
                    if (this.getResources().getInteger(R.integer.AppIdentity) == 1) {
                        this.requestSettingData(0);
                    }
                } else if (event.equalsIgnoreCase(this.getString(R.string.METHOD_SPEEDSYNC))) {
                    if (this.getResources().getInteger(R.integer.AppIdentity) == 1) {
                        prefsEditor.putBoolean(
                                this.getString(R.string.DOSPEEDSYNC), true);
                        prefsEditor.commit();
                        sendBroadcast(new Intent(this.getString(R.string.ActionSpeedDialSync)));
                    }

                }
            }
        }
    }

    private void sendLogOutBroadCast() {
        // A logout clears notifications and stored login data, reloads the now-empty fields, then
        // stops the service.
        Intent intent = new Intent(getString(R.string.ACTION_LOGOUT));
        sendBroadcast(intent);
        helper.cancelAllNotifications();
        helper.clearLoginPrefs();
        this.getSavedValue();
        // stop the service
        this.stopSelf();
    }

    // server notify message event handle
    public String serverNotificationHandle(String param) {
        // "Data" holds comma separated key:value pairs
        String event = "";
        try {
            String data = helper.getJsonString(param,
                    "Data");
            // "Data" holds pairs like "k1:v1,k2:v2". A pair without ":" is skipped, and anything
            // after a second ":" in a pair is dropped.
            String[] array = data.split(",");
            JSONObject tObject = new JSONObject();
            for (String item : array) {
                try {
                    String[] items = item.split(":");
                    tObject.put(items[0], items[1]);
                } catch (Exception ex) {

                }
            }

            // A missing EVENT key throws here, so the method returns "".
            event = tObject.get(this.getString(R.string.EVENT)).toString();
            if (event.equalsIgnoreCase(this.getString(R.string.NotifyVm))
                    || event
                    .equalsIgnoreCase(this.getString(R.string.NotifyMC))
                    || event
                    .equalsIgnoreCase(this.getString(R.string.NotifyAn))) {
                helper.doNothing(tObject.toString());

            }
        } catch (Exception ex) {
            event = "";
        }

        return event;
    }

    private boolean checkResponseDatas(String data) {
        boolean status = true;
        if (data.endsWith("~")) {
            // it means is multistream so send gui callback
            Intent intent = new Intent(this.getString(R.string.ACTION_GSLMESSAGE));
            intent.putExtra(this.getString(R.string.GSLMESSAGE), data);
            sendBroadcast(intent);
            status = false;
        } else {
            status = true;
        }

        return status;
    }

    /**
     * Reassembles a message split into parts. Each part has the layout payload + count digit +
     * position digit + 4-digit sequence + "~". The payload of "P211001~" is "P", with count 2,
     * position 1 and sequence "1001". Returns false until every part 1..count is stored for that
     * sequence; a message without "~" is complete as received.
     */
    private boolean checkResponseData(String data) {
        boolean status = true;
        if (data.endsWith("~")) {
            helper.logDebug("got single message");
            String mesuid = data.substring(0, data.length() - 1);
            // get seq
            String sequence = mesuid.substring(mesuid.length() - 4);
            // Count and position are one digit each, so a message can have at most 9 parts,
            // numbered from 1.
            String count = mesuid.substring(mesuid.length() - 6, mesuid.length() - 5);
            String pos = mesuid.substring(mesuid.length() - 5, mesuid.length() - 4);
            mesuid = mesuid.substring(0, mesuid.length() - 6);
            helper.logDebug("Single : " + pos + " :" + mesuid);
            // getRequestedParameters returns a new, unstored map for an unknown sequence. Parts
            // filed under such a sequence are lost, so only a one-part message can complete there.
            HashMap paramforBuffer = this.getRequestedParameters(sequence);
            // insert buffer
            String buffer_data = helper.base64Decode(mesuid);
            paramforBuffer.put("buffer" + pos, buffer_data);
            helper.logDebug("inserted buffer");
            // check for count value
            int limit = Integer.parseInt(count);
            String finalData = "";
            // A missing part is not an error. The method returns false and the parts already
            // stored stay in the map until the last one arrives.
            for (int i = 1; i <= limit; i++) {
                try {
                    // check for buffer datas
                    if (paramforBuffer.containsKey("buffer" + i)) {
                        helper.logDebug(count + " : " + i);
                        finalData += paramforBuffer.get("buffer" + i)
                                .toString();
                        continue;
                    } else {
                        helper.logDebug("not received " + count + " : " + i);
                        return false;
                    }
                } catch (Exception ex) {
                    return false;
                }

            }

            // The joined text is kept under "buffer" in the request's own map, which is where
            // callBack reads it back by sequence.
            paramforBuffer.put("buffer", finalData);
            status = true;
        } else {
            helper.logDebug("got full message");
            status = true;
        }
        return status;
    }


    /***********************
     * Registration
     ***********************/
    public boolean sendNativeRegMethod(int isPBX, String localIp) {
        String responseID = sendRegister(this.user, this.pin, this.pass,
                localIp, imsi, this.countryCode, 0);
        // Records when the last registration was sent, whatever its outcome.
        helper.prefsEditor.putLong("lastRegTime", System.currentTimeMillis());
        prefsEditor.commit();
        //
        helper.logDebugWithTag("sent reg message at " + Calendar.getInstance().getTime() + " isPBX = " + isPBX + " and localip " + localIp, "REGDEBUGG");

        return true;
    }

    public void sendRegistrationRequest() {
        getSavedValue();
        updateIpAndImsi();
        // Registration is never sent during a call.
        if (in_call == 0) {
            if ((this.user.equalsIgnoreCase(""))
                    && (this.pin.equalsIgnoreCase(""))
                    && (this.pass.equalsIgnoreCase(""))) {
                helper.logDebugWithTag("can not send reg message,pin pass empty", "REGDEBUG");
            } else {

                //if forced update is done then this should be updated by brandinfocb
                String tempBNAME = prefs.getString(
                        "BNAME", "");
                // Registration needs a brand code and a brand that was not rejected. The stored
                // BNAME is read directly, since a forced update may have changed it without a
                // field refresh.
                if ((this.brandcode.length() > 0)
                        && !tempBNAME.equalsIgnoreCase("INVALID BRAND")) {

                    // check when phone wakes up from long sleep
                    long thenTime = prefs.getLong("updatereg", 0);
                    helper.logDebugWithTag("ltime  " + thenTime, "REGDEBUG");
                    helper.logDebugWithTag("DIFF " + (System.currentTimeMillis() - thenTime), "REGDEBUG");
                    // If the last brand info is older than refreshTurboIPTime (360000 ms, 6
                    // minutes), the turbo info is refreshed instead of registering. GOT_REGISTER
                    // is set true so no response check is pending. A stored 0 means brand info
                    // never arrived, so registration goes ahead.
                    if (thenTime != 0 && ((System.currentTimeMillis() - thenTime) >= this.refreshTurboIPTime)) {
                        this.GOT_REGISTER = true;
                        this.refreshCoreEngine();
                    } else {
                        helper.logDebugWithTag("Gui Making Registration Request ", "REGDEBUG");
                        this.sendNativeRegMethod(DraredexVoip.STANDARD,
                                this.localIp);
                        // GOT_REGISTER is cleared after sending. A 201 or 401 must set it back
                        // within 4 seconds, or the response check calls RefreshTurboInfo.
                        GOT_REGISTER = false;
                        this.postScheduledResponseCheck(RESPONSE_REGISTER, 4, "");
                    }
                }
            }
        }
    }

    private void refreshCoreEngine() {
        helper.logDebugWithTag("refreshing core engine", "REGDEBUG");
        this.RefreshTurboInfo();
    }

    public void sendUnRegistrationRequest(int type) {
        this.updateIpAndImsi();
        // Only types 0 and 2 act. Any other type, including PBX, leaves registration unchanged.
        // Nothing is sent unless connected and registered.
        if (type == 0 || type == 2) {
            // force all or standard
            if (this.isConnected && this.isRegistered) {
                this.sendNativeRegMethod(DraredexVoip.STANDARD,
                        "");
                this.regStat = this.getString(R.string.not_registered);
                isRegistered = false;
                helper.logDebug("unregister sent standard");
            } else {
                helper.logDebug("not connected or not registered");
            }
        }
    }

    public void settingChanged(boolean isBrandChange) {
        getSavedValue();
        updateIpAndImsi();
        if (isBrandChange) {
            helper.logDebug("changing brand");
            if (this.isRegistered) {
                this.sendUnRegistrationRequest(0);
            }
            int statusCheck = this.sendBrandChangeRequest();
            // The flag stays set until BrandInfoCb arrives. Meanwhile network changes repeat the
            // brand change instead of registering.
            doSendBrandMessage = true;
            if (statusCheck == -10) {
                this.sendCallBackAlertBroadcast("Please remove * prefix from Brand PIN\nOr re-install Dialer.");
            }
        } else {
            helper.logDebug("changing registration ");
            this.sendRegistrationRequest();
        }
    }

    private int sendBrandChangeRequest() {
        // Clearing TI and TP makes the next engine start resolve fresh turbo addresses for the new
        // brand.
        prefsEditor.putString("TI", "0");
        prefsEditor.putString("TP", "0");
        prefsEditor.commit();
        // An empty brand code wipes the standard credentials and marks the brand invalid, so
        // registration stops until a new brand is set.
        if (brandcode.length() == 0) {
            prefsEditor.putString("BNAME", "INVALID BRAND");
            prefsEditor.putString("BIVR", "");

            String prevpage = prefs.getString("PBX_PAGE", "Y");
            prefsEditor.putString(getString(R.string.user_name), "");
            prefsEditor.putString(getString(R.string.auth_id), "");
            prefsEditor.putString(getString(R.string.password), "");

            prefsEditor.commit();

            this.regStat = this.getString(R.string.not_registered);
            this.isRegistered = false;
            this.sendRegisterBroadcast();//will send bName invalidbrand
            this.sendBrandBroadcast();
            //resync preferences
            getSavedValue();
        } else {
            this.initiateEngine();
        }
        return 1;
    }

    public String getLocalIpAddress() {
        try {
            List<NetworkInterface> interfaces = Collections
                    .list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf
                        .getInetAddresses());
                for (InetAddress addr : addrs) {
                    // Returns the first non-loopback IPv4 address in interface order, or "" when
                    // there is none or enumeration fails.
                    if (!addr.isLoopbackAddress()) {
                        if (addr instanceof Inet4Address) {
                            return addr.getHostAddress();
                        }

                    }
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }

    public int getInCallStream() {
        int stream = 0;
        // A single brand and device pair gets the music stream. Every other device uses the voice
        // call stream.
        if (android.os.Build.BRAND.equalsIgnoreCase("archos")
                && android.os.Build.DEVICE.equalsIgnoreCase("g7a")) {

            helper.logDebug("stream music");
            stream = AudioManager.STREAM_MUSIC;
        } else {
            helper.logDebug("stream voice");
            stream = AudioManager.STREAM_VOICE_CALL;
        }
        return stream;
    }

    /**
     * Returns true if an audio bluetooth device is paired and SCO is available off call.
     */
    public boolean canBluetooth() {
        boolean connectedDevice = false;
        boolean canBT = false;
        // Needs a paired device of an audio class, and SCO usable outside a phone call. Without an
        // adapter this returns false without broadcasting.
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                Set<BluetoothDevice> pairedDevices =
                        bluetoothAdapter.getBondedDevices();

                for (BluetoothDevice device : pairedDevices) {
                    if (device.getBluetoothClass() != null) {
                        switch (device.getBluetoothClass().getDeviceClass()) {
                            case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
                            case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
                            case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
                            case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
                            case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
                            case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
                                connectedDevice = true;
                                break;
                        }
                    }
                }
            }
            canBT = connectedDevice && audioManager.isBluetoothScoAvailableOffCall();
            Log.e("drareDexVoip", "Can I do BT ? " + canBT);
            // Listeners get a broadcast to hide the Bluetooth control whenever it is not usable.
            if (!canBT) {
                // dismiss the bluetooth icon
                this.sendBluetoothBroadCast(false, false);
            }
        }

        return canBT;
    }

    final void sendBluetoothBroadCast(boolean canBT, boolean onOff) {
        helper.logDebug("sending bluetooth broadcast");
        Intent intent = new Intent(getString(R.string.bluetoothaction));
        intent.putExtra("bluetooth", canBT);
        intent.putExtra("bluetoothstatus", onOff);
        sendBroadcast(intent);
    }

    public void stopServiceIfInBackground(int timeout) {
        TimerTask taskStop = new TimerTask() {
            @Override
            public void run() {
                // check if its running in foreground or not
                killProcess = true;
                // killProcess is set even when the app is in front and the service keeps running,
                // so any later onDestroy also ends the process.
                if (!isRunning(getApplicationContext())) {
                    stopSelf();
                }
            }
        };
        new Timer().schedule(taskStop, timeout);
    }

    public boolean isIncomingCallEnabled() {
        // Incoming calls are on unless the stored value is "Y". An unset value leaves them on.
        String value = prefs.getString("val" + this.getString(R.string.chkIncoming), "");
        //first time it will be "" so it will be enabled default
        return (!value.equalsIgnoreCase("Y")) ? true : false;
    }

    public void setBluetoothOn(boolean value) {
        try {
            Log.d("drareDexVoip", "Ask for " + value + " vs "
                    + audioManager.isBluetoothScoOn());
            boolean ison = audioManager.isBluetoothScoOn();
            // Nothing happens when the requested state already matches the current SCO state.
            if (value != ison) {
                if (value) {
                    helper.logDebugWithTag("BT on >>>", "bluetooth");
                    // Turning Bluetooth on forces the speaker off. Audio should route to SCO, not
                    // the loudspeaker.
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    this.setSpeakerOn = false;
                    audioManager.setSpeakerphoneOn(this.setSpeakerOn);
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                    this.isBluetoothOn = true;
                } else {
                    Log.d("drareDexVoip", "BT off >>>");
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                    this.isBluetoothOn = false;
                    // Turning it off puts the audio mode back to MODE_IN_CALL.
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    helper.logDebugWithTag("BT off >>>", "bluetooth");
                }
            }
        } catch (Exception ex) {
        }
    }


    public void startIncomingRinger(String data) {
        //create ringer
        ringer = new Ringer(this);
        String cli = helper.getJsonString(data, "CLI");
        String rtt = helper.getJsonString(data, "RTT");
        // RTT in the push data gives the ring time in seconds. A missing or non-numeric value
        // keeps ringTimeOut (50).
        int rtts = this.ringTimeOut;
        try {
            rtts = Integer.parseInt(rtt);
        } catch (NumberFormatException e) {
            // nothing to do as already loaded default
        }
        //start ringing
        if (!ringer.isRinging()) {
            if (audioManager.requestAudioFocus(this.onAudioFocusListener, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d("AudioFocus", "Ausio Focus Granted");
            }
            // The speaker is forced on while ringing. stopRinger turns it off again.
            this.audioManager.setSpeakerphoneOn(true);
            ringer.ring(cli);
            //schedule a timer to stop ringtone
            postScheduleRingerStop(rtts);
        }
    }


    public void postScheduleRingerStop(int timeout) {

        //check and kill ring timer and ringTimer
        try {
            if (ringTimerTask != null) {
                ringTimerTask.cancel();
            }
            if (ringerTimer != null) {
                ringerTimer.cancel();
            }
        } catch (Exception ex) {

        }
        ringerTimer = new Timer();
        ringTimerTask = new TimerTask() {
            public void run() {
                stopRinger();
            }
        };
        // The timeout is in seconds. A new ringer timer replaces any pending one.
        ringerTimer.schedule(ringTimerTask, (timeout * 1000));
    }

    // reregister with ttl of last value
    public void postScheduledRegister(final int ttlTime) {
        //check if engine is already created or not
        if (this.engineCreated) {
            // remove  task and reschedule
            try {
                // Only one re-register is pending at a time. Each call replaces the previous
                // timer, and the delay is in seconds.
                if (lastRegTask != null) {
                    lastRegTask.cancel();
                }
                if (lastTimer != null) {
                    lastTimer.cancel();
                }
            } catch (Exception ex) {
                ex.printStackTrace();

            }
            lastRegTask = new TimerTask() {
                @Override
                public void run() {
                    helper.logDebugWithTag("rescheduled after " + ttlTime + " seconds", "REGDEBUG");
                    sendRegistrationRequest();
                }
            };
            lastTimer = new Timer();
            lastTimer.schedule(lastRegTask, ttlTime * 1000);

            scheduledTTL = true;
        } else {
            helper.logDebugWithTag("Engine Not Created post Schedule Registered", "REGDEBUG");
        }

    }

    public boolean isCallRunning() {
        return (DraredexVoip.in_call == 1) ? true : false;
    }

    // post schedule nat ping
    public void postScheduledNatPing(int timeInSeconds) {

        //check if engine is already created or not
        if (this.engineCreated) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // The flag is cleared before sending, so a ping started from inside
                    // sendNatPing can schedule the next one.
                    scheduledNAT = false;
                    doSendNatPing(DraredexVoip.STANDARD);
                }
            }, timeInSeconds * 1000);

            scheduledNAT = true;
        }

    }

    /**
     * Copies every phone contact's numbers with more than 9 digits into the local table, marked
     * "0" (not synched). The upload then starts from offset 0 in pages of 50.
     */
    public void createLocalContact() {
        this.createLocalContact = false;
        Cursor cursor = this.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI, null, "has_phone_number='1'", null,
                "DISPLAY_NAME");
        ArrayList list = new ArrayList();
        while (cursor.moveToNext()) {

            int displayIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);

            String name = cursor.getString(displayIndex);
            String id = cursor.getString(idIndex);

            // check in phone_contact
            Cursor pCur = this.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
            // One phone query runs per contact. Both cursors are closed only on the normal path,
            // since nothing here catches a thrown query.
            while (pCur.moveToNext()) {

                int phoneNumberIndex = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String phone = pCur.getString(phoneNumberIndex);
                String keepDigits = helper.keepDigits(phone);
                if (keepDigits.length() > 9) {
                    HashMap row = new HashMap();
                    row.put(this.getString(R.string.dbColName), name);
                    row.put(this.getString(R.string.dbColCell), keepDigits);
                    row.put(this.getString(R.string.dbColSynched), "0");
                    list.add(row);
                }

            }
            pCur.close();
        }
        cursor.close();
        helper.insertContacts(list);
        helper.logDebugWithTag("CREATE LOCAL CONTACT DONE", "DATABASE");
        this.syncContactList(0, 50);
    }

    /**
     * Uploads unsynched local contacts in pages of limit rows as "name:number|name:number". It
     * then calls itself with start + limit until a page returns no rows: (0,50), (50,50), and so
     * on. The recursion depth grows with the number of rows.
     */
    public void syncContactList(int start, int limit) {
        // check for new numbers
        int count = 0;
        SQLiteDatabase db = openDatabase();
        String where = this.getString(R.string.dbColSynched) + "= '0'";
        // In SQLite "LIMIT a,b" means skip a rows and return b, so start is the offset and limit
        // the page size.
        String orderBy = " _id  LIMIT " + start + "," + limit;
        Cursor cursor = db.query(this.getString(R.string.dbTabContact), null, null, null, null, null, orderBy);
        String data = "";
        while (cursor.moveToNext()) {
            count++;
            int nameIndex = cursor.getColumnIndex(this.getString(R.string.dbColName));
            int idIndex = cursor.getColumnIndex(this.getString(R.string.dbColNID));
            int cellIndex = cursor.getColumnIndex(this.getString(R.string.dbColCell));
            int synchIndex = cursor.getColumnIndex(this.getString(R.string.dbColSynched));
            int rowIndex = cursor.getColumnIndex(this.getString(R.string.dbColSQLID));
            // get the seleted values
            String name = cursor.getString(nameIndex);
            String cell = cursor.getString(cellIndex);
            String synched = cursor.getString(synchIndex);
            int rowid = cursor.getInt(rowIndex);
            helper.logDebugWithTag("DEBUG " + cell + " synched : " + synched + " : " + rowid, "CONTACT");
            if (synched.equalsIgnoreCase("0")) {
                String purifiedName = helper.keepDigits(cell);
                // Only numbers with more than 9 digits after stripping non-digits are uploaded,
                // the same cut createLocalContact applies.
                if (purifiedName.length() > 9) {

                    if (!data.equalsIgnoreCase("")) {
                        data += "|";
                    }
                    name = name.replace("'", "\\'");
                    name = name.replace("\"", "\\\"");
                    // ":" and "|" are the field and record separators of the upload string, so
                    // they are removed from names. Quotes are backslash-escaped.
                    name = name.replace(":", "");
                    name = name.replace("|", "");
                    name = name.replace("\\|", "");
                    if (name.length() > 20) {
                        // truncate long names
                        name = name.substring(0, 21);
                    }
                    data += name + ":" + purifiedName;

                }
            }
        }
        // close
        cursor.close();
        // do a network request
        helper.logDebugWithTag("data " + data, "DATABASEDEBUG");
        if (!data.equalsIgnoreCase("")) {
            HashMap params = helper.buildContactSyncParams(data, true, start, limit);
            int reqsequence = this.sendDataToServer(params, PBX);
            helper.logDebugWithTag("sent to server for sync limit : " + start + " req : " + reqsequence, "CONTACT");
        }
        if (count != 0) {
            helper.logDebugWithTag("synching again " + start, "DATABASEDEBUG");
            this.syncContactList(start + limit, limit);
        }

    }

    public void postScheduledPBXNatPing(int timeInSeconds) {
        helper.logDebugWithTag("post nat ping enter", "NATPING");
        //check if engine is already created or not
        if (this.engineCreated && isValidPBX() && initPbx) {
            helper.logDebugWithTag("post  nat ping check up done", "NATPING");
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    scheduledPBXNAT = false;
                    doSendNatPing(DraredexVoip.PBX);
                }
            }, timeInSeconds * 1000);

            scheduledPBXNAT = true;
        } else {
            helper.logDebugWithTag("Invalid engine " + engineCreated, "NATPING");
            helper.logDebugWithTag("Is valid pbx " + isValidPBX(), "NATPING");
            helper.logDebugWithTag("Initpbx" + initPbx, "NATPING");
        }

    }

    /**
     * Never returns null. An unknown sequence gives a new map whose METHOD is INVALIDMETHOD.
     */
    public HashMap getRequestedParameters(String sequence) {
        HashMap requestedParmeters = null;
        try {
            requestedParmeters = (HashMap) this.messageReqList.get(sequence);
        } catch (Exception ex) {
            requestedParmeters = null;
        }
        if (requestedParmeters == null) {
            requestedParmeters = new HashMap();
            requestedParmeters.put(this.getString(R.string.METHOD), this.getString(R.string.INVALIDMETHOD));
        }
        return requestedParmeters;
    }

    public void doSendNatPing(int isPBX) {

        helper.logDebugWithTag("sending nat ping", "NATPING");
        natPingTry = 0;
        sendNatPing(isPBX);
    }

    // sends data to the server and returns the request sequence so responses can be matched
    public int sendDataToServer(HashMap dataParam, int isPbx) {
        // Sequences run from 1000 to 9998. After 9998 is used the counter reaches 9999 and is
        // reset before use, so every sequence has exactly the four digits getSeqNumber and
        // checkResponseData cut from the end.
        if (this.reqSeqval == 9999) {
            // reset seq val
            this.reqSeqval = 1000;
        }
        int returnSequnce = this.reqSeqval;
        this.reqSeqval++;
        JSONObject jobj = new JSONObject();
        try {
            Set set = dataParam.entrySet();
            Iterator itr = set.iterator();
            while (itr.hasNext()) {
                Map.Entry ent = (Map.Entry) itr.next();
                String key = (String) ent.getKey();
                // Every key and value in dataParam must be a String. Anything else throws
                // ClassCastException, which the JSONException catch does not handle.
                String value = (String) ent.getValue();
                // Keys starting with "." are left out of the payload but stay in the map stored
                // under the sequence. Response handlers can therefore read them locally.
                if (!key.startsWith(".")) {
                    jobj.put(key, value);
                }
            }
            jobj.put("SCeq", returnSequnce);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // put to list
        this.checkAndRemovePostList();
        // The full map is stored even when nothing is sent offline. A reply is matched to its
        // request only through this entry.
        this.messageReqList.put(returnSequnce + "", dataParam);
        helper.logDebug("gui message =" + jobj.toString());
        // if not connected skip
        if (isConnected) {
            this.doCheckAndSendGuiData(jobj, isPbx);
        }

        return returnSequnce;
    }

    /**
     * Base64-encodes the JSON request and hands it to the engine for the account type. Without a
     * turbo address for that type it is dropped.
     */
    public void doCheckAndSendGuiData(JSONObject jobj, int isPbx) {
        // check for pbx
        boolean detected = false;
        if (isPbx == PBX) {
            boolean fullpbxinstalled = false;
            // PBX data is never sent while checkIfFullPBXAvailable reports a version above 9. The
            // PBX traffic is left to that app.
            if (this.checkIfFullPBXAvailable() > 9) {
                fullpbxinstalled = true;
            }
            // A turbo address shorter than 7 characters, such as the default "0", counts as not
            // set, and the message is not handed to the engine.
            if (pti.length() < 7) {
                detected = false;
            } else {
                detected = true;
            }
            // not sent if the full app is installed
            if (fullpbxinstalled) {
                detected = false;
            }
        } else {
            if (isPbx == STANDARD && ti.length() < 7) {
                detected = false;
            } else {
                detected = true;
            }
        }

        if (detected) {
            sendGUIMessage((isPbx == PBX) ? puser : user, helper
                    .base64Encode(jobj.toString()), isPbx);
        }

    }

    private void checkAndRemovePostList() {
        try {
            int maxSize = 50;
            // Once more than 50 requests are pending the whole map is emptied. Responses to those
            // older sequences then resolve to INVALIDMETHOD.
            if (this.messageReqList.size() > maxSize) {
                for (int i = 0; i < maxSize; i++) {
                    this.messageReqList.clear();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // --------------- UPDATE RECEIVER --------------- //
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {


            String action = intent.getAction();
            if (helper != null) {
                helper.logDebugWithTag("broadcast action " + action, "gplexvoipreceiver");
            }

            if (action.equals(getString(R.string.settingChanged))) {
                settingChanged(intent.getBooleanExtra("brandchange", false));
            } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                getNetworkStatus();
                if (isConnected) {
                    updateConnectionState(false);
                }


            } else if ((action).equals(getString(R.string.regbroadcast))) {
                // regstatus changed so send broadcast
                sendRegisterBroadcast();

            } else if ((action)
                    .equals(getString(R.string.contactbroadcast))) {
                doSyncFriendsData = true;
                if ((isConnected && engineCreated && isValidPBX())) {
                    helper.logDebugWithTag("contact update broadcast requested ", "CONTACT");
                    getExtensionList("");

                }
            }
        }
    };

    // ---------------------------------------------------- //

    private BroadcastReceiver mediaStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intents) {
            Bundle extras;
            String action;
            try {
                action = intents.getAction();
                extras = intents.getExtras();
                boolean canBT = canBluetooth();
                if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                    String textToSay = "BT_ACTIVATED";
                    String lwBT = "";
                    if (canBT) {
                        if (extras != null && extras.containsKey(BluetoothDevice.EXTRA_DEVICE)) {
                            BluetoothDevice b = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                            if (b != null) {
                                lwBT = b.getName();
                            }

                        }
                    }

                    // A headset that connects during a call takes audio focus and moves the call
                    // to SCO. This needs a registration and a usable device.
                    if ((isRegistered || isPRegistered) && canBT) {
                        if (in_call == 1) {
                            if (audioManager.requestAudioFocus(onAudioFocusListener, AudioManager.STREAM_VOICE_CALL,
                                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                Log.d("AudioFocus", "Ausio Focus Granted");
                            }
                            setBluetoothOn(true);
                        }
                        textToSay += " BT : " + lwBT;
                    }
                    helper.showToast(textToSay);
                    helper.logDebugWithTag(textToSay, "bluetooth");
                    // send broadcast
                    sendBluetoothBroadCast(true, false);

                } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    String textToSay = "";
                    // The disconnect toast shows only when SCO was on, or the device name is
                    // known.
                    if (isBluetoothOn) {
                        textToSay = "BT_DEACTIVATED";
                    }
                    String lwBT = "";
                    if (canBT) {
                        if (extras != null && extras.containsKey(BluetoothDevice.EXTRA_DEVICE)) {
                            BluetoothDevice b = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                            if (b != null) {
                                lwBT = b.getName();
                                textToSay += "BT : " + lwBT;
                            }
                        }
                    }

                    if (!textToSay.equalsIgnoreCase("")) {
                        helper.showToast(textToSay);
                        helper.logDebugWithTag(textToSay, "bluetooth");
                        if (in_call == 1) {
                            cancelAudioFocus();
                            setBluetoothOn(false);

                        }
                    }
                }
                // ACTION_SCO_AUDIO_STATE_UPDATED exists only from API 14, hence the version check
                // here and at registration.
                if (android.os.Build.VERSION.SDK_INT > 13
                        && action
                        .equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                    // get bluetooth state

                    int value = extras.getInt(
                            AudioManager.EXTRA_SCO_AUDIO_STATE,
                            AudioManager.SCO_AUDIO_STATE_ERROR);
                    String textToSay = "";
                    if (in_call == 1) {
                        switch (value) {
                            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                                textToSay = "BT_SCO_DISCONNECTED";
                                break;
                            case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                                textToSay = "BT_SCO_CONNECTING";
                                break;
                            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                                textToSay = "BT_SCO_CONNECTED";
                                break;
                            case AudioManager.SCO_AUDIO_STATE_ERROR:
                                textToSay = "BT_SCO_ERROR";
                                break;
                        }
                    }
                    if (!textToSay.equalsIgnoreCase(""))
                        helper.showToast(textToSay);
                } else if (action
                        .equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
                    // get bluetooth state
                    int extra = extras.getInt(
                            AudioManager.EXTRA_SCO_AUDIO_STATE,
                            AudioManager.SCO_AUDIO_STATE_ERROR);
                    String state = "";
                    if (in_call == 1) {
                        if (extra == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                            // dismiss the bluetooth icon
                            isBluetoothOn = false;
                            state = "BT Disconnected";
                        } else if (extra == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                            String lwBT = "";
                            if (canBT) {
                                if (extras != null && extras.containsKey(BluetoothDevice.EXTRA_DEVICE)) {
                                    BluetoothDevice b = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                                    if (b != null) {
                                        lwBT = b.getName();
                                    }

                                }
                            }
                            String temp = "";
                            if (lwBT.equalsIgnoreCase("")) {
                                temp = "BT_CONNECTED";
                            } else {
                                temp = "BT : " + lwBT;
                            }
                            helper.showToast(temp);
                            helper.logDebugWithTag(temp, "bluetooth");
                            isBluetoothOn = true;
                            sendBluetoothBroadCast(true, true);
                        }
                    }
                    if (!state.equalsIgnoreCase("")) {
                        helper.showToast(state);
                    }
                }
            } catch (Exception ex) {
            }
        }
    };
    // ------------- Broadcast Receiver Ends ------------ //

    public void stopRinger() {
        // The speaker is turned off even when the ringer had already stopped.
        if (ringer != null) {
            if (ringer.isRinging()) {
                ringer.stopRing();
            }
            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(false);
            }
        }

    }

    // request settings data
    public void requestSettingData(int requestType) {
        String user_name = prefs.getString(this.getString(R.string.user_name), "");
        String pass = prefs.getString(this.getString(R.string.password), "");

        HashMap postData = new HashMap();
        postData.put(this.getString(R.string.METHOD), this.getString(R.string.MSetting));
        postData.put(this.getString(R.string.MUSER), user_name);
        postData.put("Token", pass);
        // requestType is used as the account type for sending, 0 for standard or 1 for PBX.
        this.sendDataToServer(postData, requestType);

    }

    public void startNatPing(int internalFrom) {
        helper.logDebugWithTag("start nat ping" + internalFrom, "NATPING");
        // At most one NAT ping per account type is pending. The flag is cleared when the timer
        // fires, so the next call schedules another.
        if (internalFrom == DraredexVoip.STANDARD) {
            // standard
            if (!scheduledNAT) {
                this.postScheduledNatPing(20);
            }
        } else {
            if (internalFrom == DraredexVoip.PBX) {
                // start
                if (!scheduledPBXNAT) {
                    helper.logDebugWithTag("start pbx nat ping", "NATPING");
                    this.postScheduledPBXNatPing(20);
                }
            }
        }
    }

    // detect the device being flipped from the gravity on the Z axis


    @Override
    public void onSensorChanged(SensorEvent event) {

        // The Z-axis gravity sign has to stay flipped for MAX_COUNT_GZ_CHANGE consecutive readings
        // before the new side is accepted. A single reading back on the old side resets the count,
        // so brief tilts are ignored.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // assign directions
            float gravityZ = event.values[2];
            // A reading of exactly 0 is stored as the reference, and the sign comparison only
            // starts with the next non-zero value.
            if (mGZ == 0) {
                mGZ = gravityZ;
            } else if ((mGZ * gravityZ) < 0) {
                mEventCountSinceGZChanged++;
                if (mEventCountSinceGZChanged == MAX_COUNT_GZ_CHANGE) {
                    mGZ = gravityZ;
                    mEventCountSinceGZChanged = 0;

                    if (gravityZ > 0) {
                        // Screen is facing up
                    } else if (gravityZ < 0) {
                        // Screen is facing down
                        deviceFlipped();
                    }
                }
            } else if (mEventCountSinceGZChanged > 0) {
                mGZ = gravityZ;
                mEventCountSinceGZChanged = 0;
            }
        }
    }

    private void deviceFlipped() {
        helper.logDebugWithTag("Device flipped ", "SENSOR");
        // Turning the phone face down silences the ringer only while a call is flagged.
        if (in_call == 1) {
            this.stopRinger();

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private String getCertValue() {
        String certValue = null;
        PackageInfo info = null;
        PackageManager pm = getPackageManager();
        String packageName = getPackageName();
        try {
            info = pm.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The first signing certificate is hashed with SHA-1. The colon-separated hex is passed to
        // InitCoreEngine.
        Signature sig[] = info.signatures;
        byte[] cert = sig[0].toByteArray();
        InputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(c.getEncoded());
            certValue = byte2HexFormatted(publicKey);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return certValue;
    }

    /**
     * Converts a byte array to colon separated upper case hex.
     */
    public static String byte2HexFormatted(byte[] arr) {
        StringBuilder str = new StringBuilder(arr.length * 2);
        for (int i = 0; i < arr.length; i++) {
            // Integer.toHexString sign-extends negative bytes, so -100 gives "ffffff9c" and only
            // the last two characters are kept. Single digits are zero-padded, so {0x0A, -100}
            // becomes "0A:9C".
            String h = Integer.toHexString(arr[i]);
            int l = h.length();
            if (l == 1) h = "0" + h;
            if (l > 2) h = h.substring(l - 2, l);
            str.append(h.toUpperCase());
            if (i < (arr.length - 1)) str.append(':');
        }
        return str.toString();
    }

    public boolean sendGCMPING(boolean pbx) {
        return this.sendGCMPING(pbx, "");
    }

    public int checkIfFullPBXAvailable() {
        //whether to auto check full app is installed or not  on puser

        int puserInstalled = 0;
        // When SOCIAL_FORCE_CLOSE is not "0", 10 is returned without any package check. The "> 9"
        // checks then treat the full PBX app as installed.
        if (this.getString(R.string.SOCIAL_FORCE_CLOSE).equalsIgnoreCase("0")) {
            boolean isInstalled = isAppInstalled("com.gtalkpbx");
            if (isInstalled) {
                // The result is that package's versionCode, or 0 when it is absent.
                puserInstalled = getVersionCode("com.gtalkpbx");
            } else {
                puserInstalled = 0;
            }
        } else {
            puserInstalled = 10;
        }

        return puserInstalled;
    }

    public int getVersionCode(String packagename) {
        int versionCode = 0;
        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(packagename, 0);
            versionCode = info.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public boolean isAppInstalled(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getApplicationInfo(uri, 0);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    // gcm ping requester from gui
    public boolean sendGCMPING(boolean fromPBX, String status) {
        boolean issnd = true;
        helper.logDebugWithTag("REQUESTED GCM PING " + status, "GCMPING");
        // get puser and ppin also send for pbx
        if (!this.getGCMId().equalsIgnoreCase("")) {
            HashMap gcmPostMap = new HashMap();

            String userPin = helper.getDeviceId();
            gcmPostMap.put(this.getString(R.string.METHOD),
                    this.getString(R.string.MPing));
            gcmPostMap.put(this.getString(R.string.MUSER),
                    fromPBX ? puser : user);
            // The PBX account sends its pin. The standard account sends the device id instead.
            gcmPostMap.put("PIN", fromPBX ? ppin : userPin);
            helper.logDebugWithTag("ISRUNNING " + this.isRunning(this.getApplicationContext()), "GCMPING");
            helper.logDebugWithTag("CURRENT PAGE " + this.currentPage, "GCMPING");
            // While the app is in front on the PBX page, the PBX presence status replaces the
            // requested one.
            if (this.isRunning(this.getApplicationContext())) {
                if (currentPage == DraredexVoip.PBX_PAGE) {
                    status = this.getString(R.string.PRESENSEPBX);
                }
            }
            gcmPostMap.put("Status", status);
            gcmPostMap.put(this.getString(R.string.MVersion), this.getString(R.string.app_version));

            this.sendDataToServer(gcmPostMap, DraredexVoip.PBX);
            this.lastPingStatus = status;
            helper.logDebugWithTag("GCM PING SENT  " + status, "GCMPING");
            helper.logDebugWithTag("GCM PING SENT ", "drareDexAlarm");
            // record time
            prefsEditor.putLong(this.getString(R.string.LASTGCMPINGTIME), System.currentTimeMillis());
            prefsEditor.commit();
        } else {
            return false;
        }

        return issnd;
    }

    public String getGCMId() {
        return prefs.getString(this.getString(R.string.GCM_REG_ID), "");
    }

    // send gcm data to server if pbx
    public boolean sendGCMData() {
        boolean issnd = true;
        String pbxuser = prefs.getString(getString(R.string.puser_name), "");
        String registrationId = this.getGCMId();
        if (!registrationId.equalsIgnoreCase("")) {
            HashMap gcmPostMap = new HashMap();

            String userPin = helper.getDeviceId();
            gcmPostMap.put(this.getString(R.string.METHOD),
                    this.getString(R.string.MUpdate));
            gcmPostMap.put(this.getString(R.string.fPushId),
                    registrationId);
            gcmPostMap.put(this.getString(R.string.MUSER),
                    pbxuser);
            gcmPostMap.put(this.getString(R.string.fdevice_id),
                    userPin);
            gcmPostMap.put(this.getString(R.string.MVersion),
                    this.getString(R.string.app_version));

            this.sendDataToServer(gcmPostMap, DraredexVoip.PBX);
            helper.logDebugWithTag("GCM REGID SENT : " + registrationId, "GCM");
        } else {
            return false;
        }

        return issnd;
    }

    /**
     * A PBX is valid only when activated, with the page flag "Y" and no full PBX app above version
     * 9.
     */
    public boolean isValidPBX() {
        boolean isValid = false;
        helper.logDebugWithTag("isPBXACTIVATED" + isPbxActivated, "PBX");
        if (isPbxActivated) {
            // also check weather the page flag allows or not
            String str_pg = prefs.getString("PBX_PAGE", "Y");
            helper.logDebugWithTag("valid pbx " + str_pg, "PBX");
            if (str_pg.equalsIgnoreCase("Y")) {
                // if not installed with full apps

                if (this.checkIfFullPBXAvailable() > 9) {

                    // With the full PBX app present, the page flag is switched off here as a side
                    // effect and the PBX counts as invalid.
                    prefsEditor.putString("PBX_PAGE", "N");
                    prefsEditor.commit();
                } else {
                    isValid = true;
                }
            }
        }
        return isValid;

    }

    /**
     * Gives in-process clients the running service instance.
     */
    public static class LocalBinder extends android.os.Binder {
        private final DraredexVoip service;

        public LocalBinder(DraredexVoip service) {
            this.service = service;
        }

        public DraredexVoip getServerInstance() {
            return service;
        }
    }
}
