/*
 * Loads the id string from the DeviceUuid preferences; on first use it derives the id and commits
 * it there instead. It then parses the id once, so getDeviceUuid just returns the field.
 */
package com.welrorel.jkcontainerocr;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * One id for this device: made once, from ANDROID_ID where the device gives one, else at random,
 * and kept in the app's preferences so that every start gives the same id.
 */
public class DeviceUuidFactory {
    private final UUID uuid;

    public DeviceUuidFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DeviceUuid", Context.MODE_PRIVATE);
        String id = prefs.getString("uuid", null);
        if (id == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // nameUUIDFromBytes hashes the ANDROID_ID, so the same device value always gives the
            // same UUID.
            id = (androidId == null ? UUID.randomUUID()
                    : UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8))).toString();
            // commit writes at once, so the id is stored before the constructor returns.
            prefs.edit().putString("uuid", id).commit();
        }
        uuid = UUID.fromString(id);
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
