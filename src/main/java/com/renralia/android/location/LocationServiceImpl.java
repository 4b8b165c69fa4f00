/*
 * Serves per-app location requests from a single shared last-known address. The address is kept in
 * a static cache backed by shared preferences. When the companion package reports an address, it
 * is cached and persisted, and a broadcast is queued. The broadcast converts the address to a
 * Location and pushes it to the listeners and pending intents of every live instance in
 * LocationService's map. The address is also sent to other nodes as a data item when it has moved
 * far enough; LocationDataListener applies items arriving from other nodes through the same
 * cacheAddress path.
 */
package com.renralia.android.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IBinder.DeathRecipient;
import android.os.RemoteException;

import com.renralia.android.common.api.Status;
import com.renralia.android.location.internal.LocationListener;
import com.renralia.android.location.internal.LocationRequestInternal;
import com.renralia.android.location.internal.LocationServiceInterface;
import com.renralia.android.location.internal.StatusCallback;
import com.renralia.android.transport.DataItemService;
import com.renralia.android.transport.NodeTransport;
import com.renralia.android.util.CoordinateConverter;
import com.renralia.android.wearable.AppKeyGen;
import com.renralia.android.wearable.DataApi;
import com.renralia.android.wearable.DataEvent;
import com.renralia.android.wearable.DataEvent2;
import com.renralia.android.wearable.PutDataRequest;
import com.renralia.log.Logger;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocationServiceImpl extends LocationServiceInterface.Stub implements com.renralia.android.location.internal.LocationListener {

    /**
     * Static and single-threaded, so the broadcasts of all instances run one at a time, in
     * submission order.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Static, so every instance and both listener types share one cached address.
     */
    private static Address cachedAddress = null;

    /**
     * The last address forwarded to other nodes, used as the reference point for the distance
     * threshold.
     */
    private static Address lastReportedAddress = null;

    private String callerPackage;

    private LocationService service;

    /**
     * Every pending intent here is sent on each broadcast, until removeLocationUpdates takes it
     * out.
     */
    private ConcurrentLinkedQueue<PendingIntent> pendingIntents = new ConcurrentLinkedQueue<PendingIntent>();

    /**
     * The key set is the list of registered listener binders; ListenerDeathRecipient also locks on
     * this map.
     */
    private final ConcurrentHashMap<IBinder, DeathRecipient> deathRecipients = new ConcurrentHashMap<IBinder, DeathRecipient>();

    public LocationServiceImpl(LocationService service, String callerPackage) {
        this.callerPackage = callerPackage;
        this.service = service;
    }

    @Override
    public Location getLastLocation() {
        if (cachedAddress == null) {
            SharedPreferences sp = service.getSharedPreferences("hll_location_service", Context.MODE_PRIVATE);
            // With nothing stored yet, the default gives six blank text fields and coordinates 0,
            // 0, so parseAddress still gets its eight fields.
            cachedAddress = parseAddress(sp.getString("tic_location", ",,,,,,0,0"));
        }

        // Stored coordinates are treated as BD-09 and converted to WGS-84 before they go into the
        // Location.
        Coordinate coordinate = CoordinateConverter.bd09ToWgs84(new Coordinate(cachedAddress.getLatitude(), cachedAddress.getLongitude()));

        Location location = new Location("network");
        location.setLatitude(coordinate.getLatitude());
        location.setLongitude(coordinate.getLongitude());
        Bundle bundle = new Bundle();
        // The full cached address travels with the Location as the "address_info" extra.
        bundle.putParcelable("address_info", cachedAddress);
        location.setExtras(bundle);

        return location;
    }

    @Override
    public void requestLocationUpdates(StatusCallback callback, LocationRequestInternal request, PendingIntent intent) {
        pendingIntents.add(intent);
        callback.onResult(Status.ST_SUCCESS);
    }

    @Override
    public void requestLocationUpdates(StatusCallback callback, LocationRequestInternal request,
                                       com.renralia.android.location.internal.LocationListener listener) {
        // Clearing the calling identity makes the binder calls below run as this process; the
        // finally block restores it on every path.
        long token = Binder.clearCallingIdentity();
        try {
            IBinder key = listener.asBinder();
            DeathRecipient deathRecipient = new ListenerDeathRecipient(this, listener);
            // putIfAbsent makes registration atomic: a second registration of the same binder
            // leaves the map unchanged and gets status 4001.
            DeathRecipient exist = deathRecipients.putIfAbsent(key, deathRecipient);
            if (exist == null) {
                try {
                    key.linkToDeath(deathRecipient, 0);
                    callback.onResult(Status.ST_SUCCESS);
                } catch (RemoteException ex) {
                    Logger.error("LocationServiceStub", "addListener error for " + listener, ex);
                    // The entry is undone so a listener whose link failed is never broadcast to;
                    // the caller gets status 13.
                    deathRecipients.remove(key);
                    callback.onResult(new Status(13));
                }
            } else {
                callback.onResult(new Status(4001));
            }
        } catch (Exception ex) {
            Logger.error("LocationServiceStub", "addListener error", ex);
            // Any other failure, such as a null listener, is reported as status 8.
            callback.onResult(new Status(8));
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public void removeLocationUpdates(StatusCallback callback, com.renralia.android.location.internal.LocationListener listener) {
        long token = Binder.clearCallingIdentity();
        try {
            IBinder key = listener.asBinder();
            DeathRecipient deathRecipient = deathRecipients.remove(key);
            // 0 when the binder was registered and is now removed, 4002 when it was not in the
            // map.
            Status status = new Status(deathRecipient != null ? 0 : 4002);
            callback.onResult(status);
        } catch (Exception ex) {
            Logger.error("LocationServiceStub", "removeListener error", ex);
            callback.onResult(new Status(8));
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public void removeLocationUpdates(StatusCallback callback, PendingIntent intent) {
        pendingIntents.remove(intent);
        callback.onResult(Status.ST_SUCCESS);
    }

    @Override
    public void reportAddress(StatusCallback callback, Address address) {
        // Only addresses reported by the companion app are cached and forwarded to other nodes
        if ("com.renralia.companion".equals(callerPackage)) {
            cacheAddress(address, service);

            // Forwards the first report, or any report where haversineDistance from the last
            // forwarded address, called with longitude before latitude, exceeds 200.0; smaller
            // moves are only cached locally.
            if (lastReportedAddress == null ||
                    CoordinateConverter.haversineDistance(address.getLongitude(), address.getLatitude(), lastReportedAddress.getLongitude(), lastReportedAddress.getLatitude()) > 200.0d) {
                try {
                    // Set before the put, so a put that fails still counts as forwarded for the
                    // next distance check.
                    lastReportedAddress = address;
                    PutDataRequest request = PutDataRequest.create("/mms/location/set");
                    request.setData(addressToString(address).getBytes());
                    // Published under this service's own package key; other nodes receive it
                    // through LocationDataListener.
                    DataItemService.getInstance().putDataItem(AppKeyGen.getAppKey(service, service.getPackageName()), request);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            callback.onResult(Status.ST_SUCCESS);
        }
    }

    /**
     * Persists the address, replaces the static cache and queues a broadcast. The broadcast reads
     * cachedAddress when it runs, so it may see a newer address than this one.
     */
    private static void cacheAddress(Address address, Context context) {
        SharedPreferences sp = context.getSharedPreferences("hll_location_service", Context.MODE_PRIVATE);
        sp.edit().putString("tic_location", addressToString(address)).apply();
        cachedAddress = address;

        executor.submit(new LocationBroadcaster(context));
    }

    /**
     * Joins eight fields with commas, e.g. country A, admin area B, locality C, sub-locality D,
     * thoroughfare E, sub-thoroughfare F, latitude 1.5, longitude 2.5 gives "A,B,C,D,E,F,1.5,2.5".
     */
    public static String addressToString(Address address) {
        StringBuffer sb = new StringBuffer();
        sb.append(address.getCountryName()).append(",").append(address.getAdminArea())
                .append(",").append(address.getLocality()).append(",").append(address.getSubLocality())
                .append(",").append(address.getThoroughfare()).append(",").append(address.getSubThoroughfare())
                .append(",").append(address.getLatitude()).append(",").append(address.getLongitude());
        return sb.toString();
    }

    /**
     * Inverse of addressToString; it needs at least eight comma-separated fields, or the array
     * index throws.
     */
    private static Address parseAddress(String content) {
        String[] strings = content.split(",");
        Address address = new Address(Locale.CHINA);
        address.setCountryName(strings[0]);
        address.setAdminArea(strings[1]);
        address.setLocality(strings[2]);
        address.setSubLocality(strings[3]);
        address.setThoroughfare(strings[4]);
        address.setSubThoroughfare(strings[5]);
        // Double.valueOf throws NumberFormatException when a coordinate field is not numeric.
        address.setLatitude(Double.valueOf(strings[6]));
        address.setLongitude(Double.valueOf(strings[7]));
        // The address line joins the six text fields with no separator, so "A,B,C,D,E,F,1.5,2.5"
        // gives "ABCDEF".
        address.setAddressLine(0, new StringBuffer().append(strings[0]).append(strings[1]).append(strings[2])
                .append(strings[3]).append(strings[4]).append(strings[5]).toString());

        return address;
    }

    @Override
    public void onLocationChanged(Location location) throws RemoteException {
        // ConcurrentHashMap iteration is weakly consistent, so a listener added or removed during
        // the loop may or may not be called.
        Set<IBinder> keys = deathRecipients.keySet();
        for (IBinder key : keys) {
            // A binder from another process gets a proxy here, so each call below is a blocking
            // IPC; a RemoteException ends the loop and reaches the caller.
            LocationListener listener = LocationListener.LocationListenerStub.asInterface(key);
            listener.onLocationChanged(location);
        }
    }


    /**
     * Returns the live map, not a copy; ListenerDeathRecipient removes entries from it directly.
     */
    public ConcurrentHashMap<IBinder, DeathRecipient> getDeathRecipients() {
        return deathRecipients;
    }

    /**
     * Although it extends Thread, it is passed to executor.submit, so run executes on the
     * executor's single thread.
     */
    public static class LocationBroadcaster extends Thread {

        private Context context;

        public LocationBroadcaster(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            Coordinate coordinate = CoordinateConverter.bd09ToWgs84(new Coordinate(cachedAddress.getLatitude(), cachedAddress.getLongitude()));

            Location location = new Location("network");
            location.setLatitude(coordinate.getLatitude());
            location.setLongitude(coordinate.getLongitude());

            // Walks every app's instance, not only the one that received the report.
            Collection<WeakReference<LocationServiceImpl>> values = LocationService.getLocationRefs().values();
            for (final WeakReference<LocationServiceImpl> ref : values) {
                LocationServiceImpl stub = ref.get();
                // The service instance may already have been garbage collected
                if (stub == null) {
                    continue;
                }
                try {
                    stub.onLocationChanged(location);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // Each pending intent gets its own Intent carrying the Location; one failed send
                // is logged and the rest are still sent.
                for (PendingIntent pendingIntent : stub.pendingIntents) {
                    try {
                        Intent intent = new Intent();
                        intent.putExtra("com.google.android.location.LOCATION", location);
                        pendingIntent.send(context, 0, intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Applies addresses that other nodes publish under "/mms/location/set" to the local cache.
     */
    public static class LocationDataListener implements DataApi.DataListener {

        private Context context;

        public LocationDataListener(Context context) {
            this.context = context;
        }

        @Override
        public void onDataChanged(DataEvent2 events) {
            // Only the first event in the batch is handled.
            DataEvent event = events.get(0);

            if (event.getDataItem() == null || event.getType() == 2) {
                return;
            }

            // Skips items whose URI authority is this node's id, since the local report was
            // already cached in reportAddress.
            if (NodeTransport.getInstance().getLocalNode().getId().equals(event.getDataItem().getUri().getAuthority())) {
                return;
            }

            // Decodes with the platform default charset, matching getBytes in reportAddress.
            Address address = parseAddress(new String(event.getDataItem().getData()));
            cacheAddress(address, context);
        }
    }

    /**
     * Same lazy load as getLastLocation, but returns the raw cached address with its coordinates
     * unconverted.
     */
    public static Address getCachedAddress(Context context) {
        if (cachedAddress == null) {
            SharedPreferences sp = context.getSharedPreferences("hll_location_service", Context.MODE_PRIVATE);
            cachedAddress = parseAddress(sp.getString("tic_location", ",,,,,,0,0"));
        }

        return cachedAddress;
    }
}
