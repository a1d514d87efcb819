package com.google.android.gms.gcm;

/*
 * Stand-in for Google Play services' GCM client (com.google.android.gms.gcm.GoogleCloudMessaging),
 * which is not served as a plain jar. Only the members the app calls: the instance, the type of a
 * received push, and registration, whose id is made from the app and the sender ids as the push
 * service would issue one (no server is asked).
 */

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    /** The message_type extra of a received push; a plain message has none and is "gcm". */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? "gcm" : type;
    }

    /** The registration id of this app for these senders. */
    public String register(String... senderIds) throws IOException {
        // Unlike Play services, which throws IOException when called on the main thread, this stub
        // allows any thread.
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(context.getPackageName().getBytes("UTF-8"));
            for (String sender : senderIds) {
                md.update((":" + sender).getBytes("UTF-8"));
            }
            StringBuilder id = new StringBuilder("APA91b");
            for (byte b : md.digest()) {
                id.append(String.format("%02x", b));
            }
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
