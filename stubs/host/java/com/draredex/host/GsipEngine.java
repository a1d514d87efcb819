/*
 * Stand-in for the native library "gsip" and the VoIP/PBX servers behind it (see the class comment).
 */
package com.draredex.host;

import android.os.Handler;
import android.os.Looper;

import com.draredex.goongoon.R;
import com.draredex.service.DraredexVoip;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library "gsip" (DraredexVoip's native methods) and for the VoIP/PBX servers
 * behind it, neither of which can be had here. A Robolectric shadow of DraredexVoip: it skips the
 * library load and answers each native call as the engine and its servers would, through the callbacks
 * the engine calls (BrandInfoCb, callBack). Answers are posted to the main looper, never given inside
 * the native call; Robolectric's paused looper delivers them when a test idles it. Every answer is
 * computed from the requests and from the server state they built (brands, SIP users, PBX accounts
 * with their profile fields, extensions and synced contacts, calls). Protocol keys, method names and
 * result codes are read from the app's string resources. No address is ever contacted: the turbo and
 * resolver addresses are only strings here.
 *
 * Test hooks (the far end):
 *   reset()                          forget all server state; AndroidSystem.boot or a test's setup calls it
 *   addBrand(code, name, url, ivr)   a brand the resolver knows (any other code is "INVALID BRAND")
 *   setBalance(user, amount)         the balance of a SIP user (default "0.00")
 *   createAccount(name, cell)        another PBX user (9-digit id returned), to add as extension or call
 *   incomingCall(from, name)         the push "message" of a call to the app's PBX user (null under DND "Y")
 *   hangUp()                         the far end ends the current call: 900 when connected, else 901
 *   leaveUnanswered(method)          the next GUI request with this METHOD value gets no answer
 *   setPresence(user, presence)      "1"/"0"; returns the presence push "message"
 *   dtmf(), lastRequest(method)      what the app sent: DTMF digits of the current call, last request
 */
@Implements(DraredexVoip.class)
public class GsipEngine {
    public static final String PREFIX = "4000";
    public static final long RINGING_AFTER_MS = 1000;
    public static final long ANSWER_AFTER_MS = 3000;
    public static final int PAGE = 10;

    static class Account {
        String user, pin, pass, presence = "0";
        Map<String, String> profile = new HashMap<>();
        Map<String, String[]> ext = new LinkedHashMap<>(); // id -> {nick, approved}
        Map<String, String> contacts = new LinkedHashMap<>(); // number -> name
    }

    static class Call {
        String id;
        int isPbx;
        boolean connected, ended;
        StringBuilder dtmf = new StringBuilder();
    }

    static DraredexVoip voip;
    static String brand = "", tri1, tri2;
    static int triIndex, masterIndex, seq;
    static boolean micMute;
    static String appUser = "";
    static Call current;
    static Map<String, String[]> brands = new HashMap<>();
    static Map<String, String[]> sipUsers = new HashMap<>(); // user -> {pin, pass, ip, balance}
    static Map<String, Account> accounts = new LinkedHashMap<>();
    static Map<String, Call> calls = new HashMap<>();
    static Map<String, JSONObject> requests = new HashMap<>();
    static Set<String> unanswered = new HashSet<>();
    static Random random = new Random();

    /**
     * Robolectric runs this empty body in place of DraredexVoip's static initializer, so that
     * initializer never runs under the shadow.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    // ---------------- test hooks ----------------

    public static synchronized void reset() {
        voip = null;
        brand = "";
        seq = 0;
        micMute = false;
        appUser = "";
        current = null;
        brands.clear();
        sipUsers.clear();
        accounts.clear();
        calls.clear();
        requests.clear();
        unanswered.clear();
    }

    public static synchronized void addBrand(String code, String name, String url, String ivr) {
        brands.put(code, new String[] {name, url, ivr});
    }

    public static synchronized void setBalance(String user, String amount) {
        sipUser(user, null, null)[3] = amount;
    }

    public static synchronized String createAccount(String name, String cell) {
        Account a = newAccount();
        a.profile.put(s(R.string.fcname), name);
        a.profile.put(s(R.string.fregistered_number), cell);
        return a.user;
    }

    public static synchronized String incomingCall(String from, String name) {
        Account me = accounts.get(appUser);
        if (me != null && "Y".equalsIgnoreCase(me.profile.get(s(R.string.fDND)))) {
            return null;
        }
        Call c = newCall(DraredexVoip.PBX);
        return json(s(R.string.fType), s(R.string.valCall), "ID", c.id, "CLI", from, "User", from, "CNAME", name,
                "RTP_IP", "media-" + brand + ".invalid", "RTP_Port", "40000", "Local_IP", "", "Local_SIG_Port", "0",
                "Local_RTP_Port", "0", "EN", "", "RTT", "30").toString();
    }

    public static synchronized void hangUp() {
        Call c = current;
        if (c != null && !c.ended) {
            c.ended = true;
            callBack(0, c.connected ? 900 : 901, "Call Ended", c.id, c.isPbx);
        }
    }

    public static synchronized void leaveUnanswered(String method) {
        unanswered.add(method);
    }

    public static synchronized String setPresence(String user, String presence) {
        accounts.get(user).presence = presence;
        return json(s(R.string.fType), s(R.string.valPresenseUpdate), s(R.string.rUserid), user,
                s(R.string.rPresence), presence).toString();
    }

    public static synchronized String dtmf() {
        return current == null ? "" : current.dtmf.toString();
    }

    public static synchronized JSONObject lastRequest(String method) {
        return requests.get(method);
    }

    // ---------------- engine: brand and registration ----------------

    @Implementation
    protected static synchronized boolean InitCoreEngine(DraredexVoip context, String triAddress1, String triAddress2,
            String turboIpAddress, String turboIpPort, String pbxTurboIpAddress, String pbxTurboIpPort,
            String brandCode, String brandName, String brandUrl, String brandIvr, int tresolverIpIndx,
            String tresolverTs, String version, int lastRegStat, int masterIpIndx, String cvalue, String appid) {
        voip = context;
        brand = brandCode;
        tri1 = triAddress1;
        tri2 = triAddress2;
        triIndex = tresolverIpIndx;
        masterIndex = masterIpIndx;
        RefreshTurboInfo();
        return true;
    }

    @Implementation
    protected static synchronized void RefreshTurboInfo() {
        if (brand.isEmpty()) {
            return;
        }
        String[] b = brands.get(brand);
        boolean known = b != null;
        Object[] args = {bytes(tri1), bytes(tri2), bytes(known ? "sip-" + brand + ".invalid" : "0"),
                bytes(known ? "5060" : "0"), bytes(known ? "pbx-" + brand + ".invalid" : "0"), bytes(known ? "5062" : "0"),
                bytes(known ? b[0] : "INVALID BRAND"), bytes(known ? b[1] : ""), bytes(known ? b[2] : ""),
                bytes(known ? "Y" : "N"), triIndex, masterIndex};
        post(0, () -> invoke("BrandInfoCb", args));
    }

    @Implementation
    protected static synchronized String sendRegister(String user, String pin, String pass, String localIp,
            String imsi, String countryCode, int isPbx) {
        String[] b = brands.get(brand);
        if (b == null) {
            return ""; // no server to register with
        }
        String[] u = sipUser(user, pin, pass);
        if (localIp.isEmpty() && u[2] != null && !u[2].isEmpty()) {
            u[2] = null; // unregistration: nothing answers it
            return "";
        }
        // text|brand url|update url|balance|expires|server
        boolean ok = !user.isEmpty() && u[0].equals(pin) && u[1].equals(pass);
        u[2] = ok ? localIp : null;
        String text = s(ok ? R.string.ready_for_call : R.string.not_registered) + "|" + b[1] + "|||60|sip-" + brand;
        callBack(0, ok ? 201 : 401, text, "", isPbx);
        return "" + ++seq;
    }

    @Implementation
    protected static synchronized boolean getBalance(String pin, int isPbx) {
        for (String[] u : sipUsers.values()) {
            if (pin.equals(u[0]) && u[2] != null) {
                callBack(0, 202, "BAL" + u[3], "", isPbx);
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected static int sendNatPing(int isPBX) {
        return 1;
    }

    @Implementation
    protected static synchronized void ReleaseCoreEngine() {
        voip = null;
    }

    // ---------------- engine: calls ----------------

    @Implementation
    protected static synchronized String sendInvite(String toNumber, String user, String pin, String pass, String cli,
            String verifiedName, String localIp, String useDefault, String countryCode, int isPbx) {
        Call c = newCall(isPbx);
        if (isPbx == DraredexVoip.PBX && !accounts.containsKey(toNumber)) {
            c.ended = true;
            callBack(0, 400, "Not Found", c.id, isPbx);
            return c.id;
        }
        callBack(0, 100, "Trying", c.id, isPbx);
        post(RINGING_AFTER_MS, () -> {
            if (!c.ended) {
                invokeCallBack(180, "Ringing", c.id, c.isPbx);
            }
        });
        post(ANSWER_AFTER_MS, () -> {
            if (!c.ended) {
                c.connected = true;
                invokeCallBack(200, "Connected", c.id, c.isPbx);
            }
        });
        return c.id;
    }

    @Implementation
    protected static synchronized boolean sendRinging(String user, String callId, String localIp, String remoteIP,
            int localSigPort, int localRtpPort, String en, String rtuIp, int rtpPort, int isPbx) {
        return calls.containsKey(callId);
    }

    @Implementation
    protected static synchronized boolean sendAnswer(String user, String callId, String localIp, int isPbx) {
        Call c = calls.get(callId);
        if (c == null || c.ended) {
            return false;
        }
        c.connected = true;
        return true;
    }

    @Implementation
    protected static synchronized boolean sendBye(String user, String callId, int isPbx) {
        Call c = calls.get(callId);
        if (c == null || c.ended) {
            return false;
        }
        c.ended = true;
        callBack(0, 900, "Call Ended", callId, c.isPbx);
        return true;
    }

    @Implementation
    protected static synchronized boolean sendDTMF(String user, String callId, int dtmf, int isPbx) {
        Call c = calls.get(callId);
        if (c == null) {
            return false;
        }
        c.dtmf.append(dtmf == 10 ? '*' : dtmf == 11 ? '#' : (char) ('0' + dtmf));
        return true;
    }

    @Implementation
    protected static synchronized boolean SyncCallId(String user, String callId, int isPbx) {
        return calls.containsKey(callId);
    }

    @Implementation
    protected static synchronized boolean setMicMute(int mute) {
        micMute = mute != 0;
        return true;
    }

    @Implementation
    protected static synchronized boolean getMicMute() {
        return micMute;
    }

    // ---------------- PBX server: GUI messages ----------------

    @Implementation
    protected static synchronized boolean sendGUIMessage(String user, String msg, int isPbx) {
        JSONObject req;
        try {
            req = new JSONObject(new String(Base64.getDecoder().decode(msg.trim()), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            return false;
        }
        String method = req.optString(s(R.string.METHOD));
        requests.put(method, req);
        if (unanswered.remove(method)) {
            return true;
        }
        JSONObject res = answer(method, req);
        put(res, s(R.string.MSEQ), req.opt(s(R.string.MSEQ)));
        callBack(0, 212, encode(res), "", isPbx);
        return true;
    }

    @Implementation
    protected static int SendTEXTData(String reqBuf, String user, int isPBX) {
        return sendGUIMessage(user, reqBuf, isPBX) ? 1 : 0;
    }

    static JSONObject answer(String method, JSONObject req) {
        if (method.equals(s(R.string.MLogin))) {
            return login(req);
        }
        Account a = accounts.get(req.optString(s(R.string.MUSER)));
        if (a == null || !pinMatches(a, req)) {
            return fail("Unknown user");
        }
        if (method.equals(s(R.string.MUpdate))) {
            copyFields(a, req);
            return ok("Updated");
        } else if (method.equals(s(R.string.MPing))) {
            a.presence = req.optString("Status").equals(s(R.string.PRESENSEOFF)) ? "0" : "1";
            return ok("");
        } else if (method.equals(s(R.string.MPAGE))) {
            return page(a, req);
        } else if (method.equals(s(R.string.MGETEXTENSION))) {
            List<JSONObject> rows = new ArrayList<>();
            for (Map.Entry<String, String[]> e : a.ext.entrySet()) {
                Account x = accounts.get(e.getKey());
                rows.add(json(s(R.string.fcname), name(x), s(R.string.rCell_number), cell(x), s(R.string.rUserid),
                        x.user, s(R.string.rNick), e.getValue()[0], s(R.string.rApproved), e.getValue()[1],
                        s(R.string.rPresence), x.presence));
            }
            return pageOf(rows, req);
        } else if (method.equals(s(R.string.MGETNUMBER))) {
            List<JSONObject> rows = new ArrayList<>();
            for (String number : a.contacts.keySet()) {
                rows.add(json(s(R.string.rNumber), number));
            }
            return pageOf(rows, req);
        } else if (method.equals(s(R.string.MCONTACTSYNC))) {
            for (String item : req.optString(s(R.string.fData)).split("\\|")) {
                int colon = item.lastIndexOf(':');
                if (colon >= 0) {
                    a.contacts.put(item.substring(colon + 1), item.substring(0, colon));
                }
            }
            int added = 0;
            for (Account x : accounts.values()) {
                if (x != a && !a.ext.containsKey(x.user) && a.contacts.containsKey(cell(x))) {
                    a.ext.put(x.user, new String[] {"", "N"});
                    added++;
                }
            }
            return put(ok(""), s(R.string.fNewFriends), "" + added);
        } else if (method.equals(s(R.string.MPresence))) {
            StringBuilder data = new StringBuilder();
            for (String id : a.ext.keySet()) {
                data.append(data.length() == 0 ? "" : ",").append(id).append(':').append(accounts.get(id).presence);
            }
            JSONObject res = put(ok(""), s(R.string.rCount), "" + a.ext.size());
            return put(res, s(R.string.rData), data.toString());
        }
        return fail(s(R.string.INVALIDMETHOD));
    }

    static JSONObject login(JSONObject req) {
        String user = req.optString(s(R.string.MUSER));
        Account a = accounts.get(user);
        if (a == null && !user.isEmpty() && !req.has("create_account") || a != null && !pinMatches(a, req)) {
            return fail("Unknown user");
        }
        if (a == null) {
            a = newAccount();
        }
        copyFields(a, req);
        a.presence = "1";
        appUser = a.user;
        String dnd = a.profile.get(s(R.string.fDND));
        return json(s(R.string.MResCode), s(R.string.Res_Ok), s(R.string.RES_MSG), "Welcome " + name(a),
                s(R.string.Auth_User), a.user, s(R.string.AuthPIN), a.pin, s(R.string.AuthPass), a.pass,
                s(R.string.fcname), name(a), s(R.string.fregistered_number), cell(a),
                s(R.string.fDND), dnd == null ? "N" : dnd, s(R.string.btn), a.contacts.isEmpty() ? "N" : "Y");
    }

    static JSONObject page(Account a, JSONObject req) {
        String event = req.optString(s(R.string.EVENT));
        String id = req.optString(s(R.string.fExtn));
        Account x = accounts.get(id);
        String[] e = a.ext.get(id);
        if (event.equals(s(R.string.MADD))) {
            if (x == null || x == a) {
                return fail("Extension " + id + " not found");
            }
            if (e == null) {
                e = new String[] {"", "N"};
                a.ext.put(id, e);
            }
            if (req.has(s(R.string.fNick))) {
                e[0] = req.optString(s(R.string.fNick));
            }
            if (req.has(s(R.string.fApprove))) {
                e[1] = "Y";
            }
            return json(s(R.string.MResCode), s(R.string.Res_Ok), s(R.string.RES_MSG), name(x) + " added",
                    s(R.string.rUserid), x.user, s(R.string.rCell_number), cell(x), s(R.string.CName), name(x),
                    s(R.string.rNick), e[0], s(R.string.rApproved), e[1], s(R.string.rPresence), x.presence);
        }
        if (e == null) {
            return fail("Extension " + id + " not found");
        }
        if (event.equals(s(R.string.MDEL))) {
            a.ext.remove(id);
            return ok("Extension " + id + " removed");
        } else if (event.equals(s(R.string.MEDIT))) {
            e[0] = req.optString(s(R.string.fNick));
            return ok("Nick saved");
        } else if (event.equals(s(R.string.MAPPROVE))) {
            e[1] = "Y";
            return ok("Approved");
        }
        return fail(s(R.string.INVALIDMETHOD));
    }

    /** One page of rows from the request's index (an empty list's first page is empty); Res_NotFound past the end. */
    static JSONObject pageOf(List<JSONObject> rows, JSONObject req) {
        int from = Math.max(0, parse(req.optString(s(R.string.fIndex), "0")));
        if (from > 0 && from >= rows.size()) {
            return fail("No data");
        }
        int to = Math.min(rows.size(), from + PAGE);
        JSONObject res = put(ok(""), "data", new JSONArray(rows.subList(from, to)));
        return put(res, s(R.string.fNextIndex), to < rows.size() ? "" + to : "");
    }

    // ---------------- server state helpers ----------------

    static Account newAccount() {
        Account a = new Account();
        a.user = PREFIX + (10001 + accounts.size());
        a.pin = "" + (100000 + random.nextInt(900000));
        a.pass = Long.toString(Math.abs(random.nextLong()), 36);
        accounts.put(a.user, a);
        return a;
    }

    static String[] sipUser(String user, String pin, String pass) {
        String[] u = sipUsers.get(user);
        if (u == null) {
            u = new String[] {pin, pass, null, "0.00"};
            sipUsers.put(user, u);
        }
        if (u[0] == null) { // set up by setBalance before its first registration
            u[0] = pin;
            u[1] = pass;
        }
        return u;
    }

    static boolean pinMatches(Account a, JSONObject req) {
        String pin = req.optString(s(R.string.fdevice_id), req.optString("PIN", a.pin));
        return a.pin.equals(pin);
    }

    static void copyFields(Account a, JSONObject req) {
        Set<String> skip = new HashSet<>();
        for (int id : new int[] {R.string.METHOD, R.string.MUSER, R.string.fdevice_id, R.string.MVersion, R.string.MSEQ}) {
            skip.add(s(id));
        }
        for (Iterator<String> keys = req.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!skip.contains(key) && !req.optString(key).isEmpty()) {
                a.profile.put(key, req.optString(key));
            }
        }
    }

    static String name(Account a) {
        String name = a.profile.get(s(R.string.fcname));
        return name == null ? "" : name;
    }

    static String cell(Account a) {
        String cell = a.profile.get(s(R.string.fregistered_number));
        return cell == null ? "" : cell;
    }

    static Call newCall(int isPbx) {
        Call c = new Call();
        c.id = "" + (70001 + calls.size());
        c.isPbx = isPbx;
        calls.put(c.id, c);
        current = c;
        return c;
    }

    static JSONObject ok(String msg) {
        return json(s(R.string.MResCode), s(R.string.Res_Ok), s(R.string.RES_MSG), msg);
    }

    static JSONObject fail(String msg) {
        return json(s(R.string.MResCode), s(R.string.Res_NotFound), s(R.string.RES_MSG), msg);
    }

    // ---------------- wire helpers ----------------

    static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static JSONObject json(Object... keyValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            put(o, (String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static byte[] bytes(String s) {
        return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
    }

    /** Base64 of the answer. */
    static String encode(JSONObject o) {
        return Base64.getEncoder().encodeToString(o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** callBack(code + text, code, 0, callId, isPbx) on the main looper after delay ms. */
    static void callBack(long delay, int code, String text, String callId, int isPbx) {
        post(delay, () -> invokeCallBack(code, text, callId, isPbx));
    }

    static void invokeCallBack(int code, String text, String callId, int isPbx) {
        invoke("callBack", bytes(code + text), code, 0, bytes(callId), isPbx);
    }

    /** Runs on the main looper, only while the service that started the engine still runs it. */
    static void post(long delay, Runnable r) {
        DraredexVoip target = voip;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (target != null && target == voip) {
                r.run();
            }
        }, delay);
    }

    static void invoke(String name, Object... args) {
        for (Method m : DraredexVoip.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                try {
                    m.invoke(voip, args);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
    }
}
