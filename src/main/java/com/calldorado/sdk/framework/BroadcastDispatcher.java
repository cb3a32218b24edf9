/*
 * Delivers Intents within the process to registered BroadcastReceivers through a Handler.
 * registerReceiver records each receiver's IntentFilters and indexes them by action. sendBroadcast
 * matches an Intent against the entries for its action and queues the matches as a
 * PendingBroadcast. The Handler then drains that queue on its looper's thread by calling
 * onReceive. The receiverFilters map is also the single lock guarding both maps and the pending
 * queue, so registering, sending and draining can run on different threads. getInstance hands out
 * a shared instance bound to a HandlerProvider looper and rebuilds it when that looper's thread
 * has died.
 */
package com.calldorado.sdk.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

class BroadcastDispatcher {
    private static final String TAG = "TUBroadcastManager";
    private static final boolean DEBUG = false;

    static final int MSG_DELIVER_PENDING = 1;

    private static final Object INSTANCE_LOCK = new Object();
    private static BroadcastDispatcher sInstance;

    /**
     * Get the singleton instance.
     */
    protected static BroadcastDispatcher getInstance(Context context) {
        synchronized (INSTANCE_LOCK) {
            try {
                // A dead looper thread would never process MSG_DELIVER_PENDING, so the instance is
                // rebuilt on the looper HandlerProvider supplies after prepare() instead of being
                // reused.
                if (sInstance == null || !sInstance.handler.getLooper().getThread().isAlive()) {
                    HandlerProvider.prepare();
                    // Only the application context is kept, so an Activity passed in is not held
                    // by the shared instance.
                    sInstance = new BroadcastDispatcher(context.getApplicationContext(), HandlerProvider.getLooper());
                }

                return sInstance;
            } catch (Exception e) {
                // On any failure the caller gets an unshared dispatcher with no context or
                // handler. Every method of that object returns at its guard, so registrations are
                // dropped and sendBroadcast returns false.
                return new BroadcastDispatcher();
            }
        }
    }

    private static final Object LOOPER_INSTANCE_LOCK = new Object();
    private static BroadcastDispatcher sLooperInstance;

    /**
     * Get the singleton instance bound to the given looper.
     */
    protected static BroadcastDispatcher getInstanceWithLooper(Context context, Looper looper) {
        synchronized (LOOPER_INSTANCE_LOCK) {
            try {
                // The instance is created once. Later calls return it whatever looper they pass,
                // and unlike getInstance it is not rebuilt when its thread dies.
                if (sLooperInstance == null) {
                    sLooperInstance = new BroadcastDispatcher(context.getApplicationContext(), looper);
                }
                return sLooperInstance;
            } catch (Exception e) {
                // Failures yield null here, unlike getInstance, so callers must check the result.
                return null;
            }
        }
    }


    /**
     * Maps a receiver to every filter it was registered with, one element per registerReceiver
     * call; unregisterReceiver uses it to find which action lists to clean.
     */
    private final HashMap<BroadcastReceiver, ArrayList<IntentFilter>> receiverFilters = new HashMap<BroadcastReceiver, ArrayList<IntentFilter>>();
    /**
     * Maps an action string to the entries whose filter lists that action; this is the only index
     * sendBroadcast searches.
     */
    private final HashMap<String, ArrayList<ReceiverEntry>> actionToReceivers = new HashMap<String, ArrayList<ReceiverEntry>>();
    /**
     * Holds broadcasts that matched but are not yet delivered; sendBroadcast appends to it and
     * deliverPendingBroadcasts empties it.
     */
    private final ArrayList<PendingBroadcast> pendingBroadcasts = new ArrayList<BroadcastDispatcher.PendingBroadcast>();

    private final Handler handler;
    private final Context context;

    private BroadcastDispatcher() {
        this.handler = null;
        this.context = null;
    }

    private BroadcastDispatcher(Context context, Looper looper) {
        this.context = context;
        // The Handler is bound to the given looper, so onReceive runs on that looper's thread
        // rather than on the sender's.
        this.handler = new Handler(looper) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_DELIVER_PENDING:
                        deliverPendingBroadcasts();
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };
    }

    /**
     * Copies and clears the queue under the lock, then calls onReceive outside it, so other
     * threads can register or send while receivers run. The outer loop repeats until a pass finds
     * the queue empty, which picks up broadcasts queued during delivery, including ones sent from
     * onReceive. Example: two queued broadcasts with one receiver each give two onReceive calls,
     * then a second pass returns.
     */
    private void deliverPendingBroadcasts() {
        while (true) {
            PendingBroadcast[] broadcasts;
            synchronized (receiverFilters) {
                final int pending = pendingBroadcasts.size();
                if (pending <= 0) {
                    return;
                }
                broadcasts = new PendingBroadcast[pending];
                pendingBroadcasts.toArray(broadcasts);
                pendingBroadcasts.clear();
            }

            for (PendingBroadcast broadcast : broadcasts) {
                // Broadcasts are delivered in the order they were sent, and receivers within each
                // one in the order they were registered.
                for (int r = 0; r < broadcast.receivers.size(); r++) {
                    broadcast.receivers.get(r).receiver.onReceive(context, broadcast.intent);
                }
            }
        }
    }

    /**
     * Registers a broadcast receiver for any Intent that matches filter.
     */
    protected void registerReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (context == null || handler == null) {
            return;
        }
        synchronized (receiverFilters) {
            // One entry is made per call and shared by every action of this filter, so a filter
            // with actions A and B adds the same entry to both lists.
            final ReceiverEntry entry = new ReceiverEntry(filter, receiver);
            ArrayList<IntentFilter> filters = receiverFilters.get(receiver);
            if (filters == null) {
                // Registering a receiver again appends another filter instead of replacing the
                // earlier ones.
                filters = new ArrayList<IntentFilter>(1);
                receiverFilters.put(receiver, filters);
            }
            filters.add(filter);
            // A filter with no actions is stored in receiverFilters but indexed under no action,
            // so sendBroadcast never reaches it.
            for (int i = 0; i < filter.countActions(); i++) {
                final String action = filter.getAction(i);
                ArrayList<ReceiverEntry> entries = actionToReceivers.get(action);
                if (entries == null) {
                    entries = new ArrayList<ReceiverEntry>(1);
                    actionToReceivers.put(action, entries);
                }
                entries.add(entry);
            }
        }
    }

    /**
     * Unregisters a BroadcastReceiver. The receiver will no longer
     * receive broadcasts that it had previously been registered
     * for. If the receiver is not currently registered, this method has
     * no effect and will simply exit without throwing an exception.
     */
    protected void unregisterReceiver(final BroadcastReceiver receiver) {
        if (context == null || handler == null) {
            return;
        }
        synchronized (receiverFilters) {
            // The receiver is removed first, so a second call finds nothing and returns at once.
            final ArrayList<IntentFilter> filters = receiverFilters.remove(receiver);
            if (filters == null) {
                return;
            }
            for (int i = 0; i < filters.size(); i++) {
                final IntentFilter filter = filters.get(i);
                for (int j = 0; j < filter.countActions(); j++) {
                    final String action = filter.getAction(j);
                    final ArrayList<ReceiverEntry> receivers = actionToReceivers.get(action);
                    if (receivers != null) {
                        // Entries are compared by receiver identity, so every registration of this
                        // receiver leaves the list. k steps back after a removal because the next
                        // element shifts into index k.
                        for (int k = 0; k < receivers.size(); k++) {
                            if (receivers.get(k).receiver == receiver) {
                                receivers.remove(k);
                                k--;
                            }
                        }
                        // Empty lists are dropped, so the action map holds only actions that still
                        // have receivers.
                        if (receivers.size() <= 0) {
                            actionToReceivers.remove(action);
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Queues the intent for delivery to the registered receivers whose filters match it.
     */
    protected boolean sendBroadcast(final Intent intent) {
        if (context == null || handler == null) {
            return false;
        }

        synchronized (receiverFilters) {
            final String action = intent.getAction();
            // The MIME type is resolved through the content resolver because IntentFilter.match
            // checks it against filters that declare data types.
            final String type = intent.resolveTypeIfNeeded(context.getContentResolver());
            final Uri data = intent.getData();
            final String scheme = intent.getScheme();
            final Set<String> categories = intent.getCategories();

            // DEBUG is false, so verbose logging happens only when the sender sets
            // FLAG_DEBUG_LOG_RESOLUTION on the Intent.
            final boolean debug = DEBUG || ((intent.getFlags() & Intent.FLAG_DEBUG_LOG_RESOLUTION) != 0);
            if (debug) {
                Log.v(TAG, "Resolving type " + type + " scheme " + scheme + " of intent " + intent);
            }

            // Only entries indexed under the Intent's action are considered; match then checks
            // categories, scheme, data and type.
            ArrayList<ReceiverEntry> entries = actionToReceivers.get(intent.getAction());
            ArrayList<ReceiverEntry> receivers = null;
            if (entries != null) {
                if (debug) {
                    Log.v(TAG, "Action list: " + entries);
                }

                for (int i = 0; i < entries.size(); i++) {
                    ReceiverEntry entry = entries.get(i);
                    if (debug) {
                        Log.v(TAG, "Matching against filter " + entry.filter);
                    }

                    // isQueued stops an entry from being collected twice in this scan, which can
                    // happen when one filter lists the same action twice.
                    if (entry.isQueued) {
                        if (debug) {
                            Log.v(TAG, "  Filter's target already added");
                        }
                        continue;
                    }

                    // Negative results are the NO_MATCH codes, while any non-negative value is a
                    // match.
                    final int match = entry.filter.match(action, type, scheme, data, categories,
                            "TUBroadcastManager");
                    if (match >= 0) {
                        if (debug) {
                            Log.v(TAG, "  Filter matched!  match=0x" +
                                    Integer.toHexString(match));
                        }
                        if (receivers == null) {
                            receivers = new ArrayList<ReceiverEntry>();
                        }
                        receivers.add(entry);
                        entry.isQueued = true;
                    } else if (debug) {
                        final String reason;
                        switch (match) {
                            case IntentFilter.NO_MATCH_ACTION:
                                reason = "action";
                                break;
                            case IntentFilter.NO_MATCH_CATEGORY:
                                reason = "category";
                                break;
                            case IntentFilter.NO_MATCH_DATA:
                                reason = "data";
                                break;
                            case IntentFilter.NO_MATCH_TYPE:
                                reason = "type";
                                break;
                            default:
                                reason = "unknown reason";
                                break;
                        }
                        Log.v(TAG, "  Filter did not match: " + reason);
                    }
                }


                if (receivers != null) {
                    for (int i = 0; i < receivers.size(); i++) {
                        // Flags are cleared before the broadcast is queued, so the next
                        // sendBroadcast can match these entries again.
                        receivers.get(i).isQueued = false;
                    }

                    pendingBroadcasts.add(new PendingBroadcast(intent, receivers));
                    // At most one delivery message is outstanding, because one drain handles every
                    // queued broadcast.
                    if (!handler.hasMessages(MSG_DELIVER_PENDING)) {
                        handler.sendEmptyMessage(MSG_DELIVER_PENDING);
                    }
                    // true means at least one receiver matched; delivery itself happens later on
                    // the handler's thread.
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Pairs one registered filter with its receiver; isQueued is scratch state used only inside
     * sendBroadcast while the lock is held.
     */
    private static class ReceiverEntry {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        boolean isQueued;

        ReceiverEntry(IntentFilter _filter, BroadcastReceiver _receiver) {
            filter = _filter;
            receiver = _receiver;
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder(128);
            builder.append("Receiver{");
            builder.append(receiver);
            builder.append(" filter=");
            builder.append(filter);
            builder.append("}");
            return builder.toString();
        }
    }

    /**
     * Holds one Intent with the receivers it matched when sent. Its list is built per send, so
     * unregistering later does not remove a receiver from an already queued broadcast.
     */
    private static class PendingBroadcast {
        final Intent intent;
        final ArrayList<ReceiverEntry> receivers;

        PendingBroadcast(Intent _intent, ArrayList<ReceiverEntry> _receivers) {
            intent = _intent;
            receivers = _receivers;
        }
    }

}
