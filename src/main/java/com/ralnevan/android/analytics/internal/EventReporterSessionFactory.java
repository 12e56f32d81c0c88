package com.ralnevan.android.analytics.internal;

import android.content.Context;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.android.analytics.IEventReporter.EventReportException;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.models.JsonField;
import com.ralnevan.ww.android.network.ResponseListener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The analytics pipeline of the SDK. Sessions record events; each event is turned into JSON from
 * its annotated members, stamped by the property writers (session id, sequence number, timing,
 * user) and checked against the size limits. Recorded events wait until {@link #flush()} sends
 * them together as one message to the pipes server of the target server; a message that could
 * not be sent is kept until {@link IEventReporterSession#retryFailedRequests()}.
 *
 * A message is a JSON object: "app" (the app key), "appver" (the app version), "sdkver", "region"
 * and "events" (the array of event objects).
 */
public final class EventReporterSessionFactory {

    private static final String TAG = "EventReporterSessionFactory";

    /** Name of the session that {@link #getDefaultSession()} returns. */
    private static final String DEFAULT_SESSION_NAME = "Default";

    /**
     * The platform environments. Each has a pipes (analytics) server; its host is a setting, read
     * from the Java system properties ralnevan.pipes.host (default: ralnevan.server.host, else
     * 127.0.0.1) and ralnevan.pipes.port (default 8080), i.e. the stand-in server on this machine.
     */
    public enum TargetServer {
        sandbox, staging, production;

        private static final String HOST_PROPERTY = "ralnevan.pipes.host";

        private static final String PORT_PROPERTY = "ralnevan.pipes.port";

        HttpHost getPipesHost() {
            final String host = System.getProperty(HOST_PROPERTY,
                    System.getProperty("ralnevan.server.host", "127.0.0.1"));
            final int port = Integer.parseInt(System.getProperty(PORT_PROPERTY, "8080"));
            return new HttpHost(host, port, "http");
        }
    }

    private final TargetServer targetServer;

    private final String regionCode;

    private final String appKey;

    private final String appVersion;

    private final String sdkVersion;

    private final PipesSender sender;

    /** Shared by all sessions: one sequence over all events. */
    private final SequenceWriter sequenceWriter = new SequenceWriter();

    private final TimingWriter timingWriter = new TimingWriter();

    /** Written after the other writers; null until a user logged in. */
    private UserIdWriter userIdWriter;

    /** Checks the finished event. */
    private final PayloadValidator validator = new PayloadValidator();

    private final Map<String, Session> sessions = new HashMap<String, Session>();

    /** Events recorded since the last flush. */
    private final List<JSONObject> pendingEvents = new ArrayList<JSONObject>();

    /** Messages whose sending failed. */
    private final List<String> failedMessages = new ArrayList<String>();

    public EventReporterSessionFactory(TargetServer targetServer, String regionCode, String appKey,
            String appVersion, String sdkVersion, Context context) {
        this.targetServer = targetServer;
        this.regionCode = regionCode;
        this.appKey = appKey;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.sender = new NgPipesSender(targetServer.getPipesHost(), context);
    }

    /**
     * Returns the session of that name, created on first use.
     */
    public synchronized IEventReporterSession createSession(String name) {
        Session session = sessions.get(name);
        if (session == null) {
            session = new Session(name);
            sessions.put(name, session);
        }
        return session;
    }

    public IEventReporterSession getDefaultSession() {
        return createSession(DEFAULT_SESSION_NAME);
    }

    /**
     * Events recorded from now on carry this user (uid and plus).
     */
    public synchronized void setUser(long userId, String nickname) {
        userIdWriter = new UserIdWriter(userId, nickname);
    }

    /**
     * Sends the events recorded since the last flush as one message.
     */
    public void flush() {
        final String message;
        synchronized (this) {
            if (pendingEvents.isEmpty()) {
                return;
            }
            try {
                message = buildMessage(pendingEvents);
            } catch (JSONException e) {
                Logger.error(TAG, "Could not build the analytics message", e);
                return;
            }
            pendingEvents.clear();
        }
        send(message);
    }

    private String buildMessage(List<JSONObject> events) throws JSONException {
        final JSONArray array = new JSONArray();
        for (JSONObject event : events) {
            array.put(event);
        }
        final JSONObject message = new JSONObject();
        message.put("app", appKey);
        message.put("appver", appVersion);
        message.put("sdkver", sdkVersion);
        message.put("region", regionCode);
        message.put("events", array);
        return message.toString();
    }

    /**
     * Sends a message; if that fails, it is kept for a retry.
     */
    private void send(final String message) {
        final ResponseListener listener = new ResponseListener() {
            @Override
            public void onSuccess(String content) {
                Logger.debug(TAG, "Analytics message sent to " + targetServer);
            }

            @Override
            public void onError(Throwable error, String content) {
                Logger.warn(TAG, "Analytics message failed; kept for a retry", error);
                keepFailed(message);
            }
        };
        if (!sender.isOpen()) {
            Logger.warn(TAG, "Analytics sender is closed; message kept for a retry");
            keepFailed(message);
            return;
        }
        try {
            sender.send(message, listener);
        } catch (Exception e) {
            Logger.warn(TAG, "Analytics message could not be sent; kept for a retry", e);
            keepFailed(message);
        }
    }

    private synchronized void keepFailed(String message) {
        failedMessages.add(message);
    }

    /**
     * Turns the event into its JSON object, stamps it with the writers and checks it, then keeps
     * it for the next flush.
     */
    private void record(SessionIdWriter sessionIdWriter, IAnalyticsEvent event) throws EventReportException {
        try {
            final JSONObject object = toJson(event);
            // The event's own values fill in what no annotated member gave.
            putValue(object, "srcty", event.getSourceType());
            putValue(object, "evcl", event.getEventClass());
            putValue(object, "evid", event.getEventId());
            putValue(object, "evpl", event.getEventPayload());
            sessionIdWriter.write(object);
            synchronized (this) {
                sequenceWriter.write(object);
                timingWriter.write(object);
                if (userIdWriter != null) {
                    userIdWriter.write(object);
                }
                validator.write(object);
                pendingEvents.add(object);
            }
        } catch (Exception e) {
            throw new EventReportException("Event " + event.getEventId() + " could not be recorded: "
                    + e.getMessage(), e);
        }
    }

    private void retryFailed() {
        final List<String> messages;
        synchronized (this) {
            messages = new ArrayList<String>(failedMessages);
            failedMessages.clear();
        }
        for (String message : messages) {
            send(message);
        }
    }

    /**
     * The JSON form of a model: every field and no-argument method annotated with JsonField, of
     * its class and superclasses (a subclass's key wins). A dotted key ("evpl.channel") is a
     * member of a nested object. Null values are left out.
     */
    private static JSONObject toJson(Object model) throws JSONException, IllegalAccessException,
            InvocationTargetException {
        final JSONObject object = new JSONObject();
        for (Class<?> type = model.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                final JsonField annotation = field.getAnnotation(JsonField.class);
                if (annotation == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                putValue(object, annotation.key(), field.get(model));
            }
            for (Method method : type.getDeclaredMethods()) {
                final JsonField annotation = method.getAnnotation(JsonField.class);
                if (annotation == null || Modifier.isStatic(method.getModifiers())
                        || method.getParameterTypes().length != 0) {
                    continue;
                }
                method.setAccessible(true);
                putValue(object, annotation.key(), method.invoke(model));
            }
        }
        return object;
    }

    private static void putValue(JSONObject object, String key, Object value) throws JSONException,
            IllegalAccessException, InvocationTargetException {
        if (value == null) {
            return;
        }
        final Object json = toJsonValue(value);
        final String[] path = key.split("\\.");
        JSONObject target = object;
        for (int i = 0; i < path.length - 1; i++) {
            JSONObject child = target.optJSONObject(path[i]);
            if (child == null) {
                if (target.has(path[i])) {
                    return;
                }
                child = new JSONObject();
                target.put(path[i], child);
            }
            target = child;
        }
        final String name = path[path.length - 1];
        final Object present = target.opt(name);
        if (present == null) {
            target.put(name, json);
        } else if (present instanceof JSONObject && json instanceof JSONObject) {
            // Members already set (by a subclass or a dotted key) stay.
            final JSONObject merged = (JSONObject) present;
            final JSONObject added = (JSONObject) json;
            final JSONArray names = added.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                final String member = names.getString(i);
                if (!merged.has(member)) {
                    merged.put(member, added.get(member));
                }
            }
        }
    }

    private static Object toJsonValue(Object value) throws JSONException, IllegalAccessException,
            InvocationTargetException {
        if (value instanceof JSONObject) {
            // A copy, so that merging never changes the caller's object.
            return new JSONObject(value.toString());
        } else if (value instanceof IAnalyticsEvent.Payload) {
            return toJson(value);
        } else if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONArray) {
            return value;
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return String.valueOf(value);
    }

    /**
     * A named session. Its events carry its own session id, which starts with its name.
     */
    private final class Session implements IEventReporterSession {

        private final SessionIdWriter sessionIdWriter;

        Session(String name) {
            this.sessionIdWriter = new SessionIdWriter(name);
        }

        @Override
        public void report(IAnalyticsEvent event) throws EventReportException {
            record(sessionIdWriter, event);
        }

        @Override
        public void reportEvent(String eventName) throws EventReportException {
            report(new SimpleEvent(eventName));
        }

        @Override
        public String getSessionId() {
            return sessionIdWriter.getSessionId();
        }

        @Override
        public void retryFailedRequests() throws EventReportException {
            retryFailed();
        }
    }
}
