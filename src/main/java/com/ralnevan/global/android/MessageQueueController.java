package com.ralnevan.global.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.us.android.data.Message;
import com.ralnevan.ww.android.social.ui.USMessageQueueShard;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Process-wide queue of the messages (system messages and CPI offers) to show the user after
 * login. A USMessageQueueShard on the host activity consumes the queue; it is created when
 * messages arrive and the host is resumed (an alert can be shown), and dropped when the queue runs
 * empty. A host without a lifecycle emitter passes its pause and resume to the shard from the
 * application's activity lifecycle callbacks.
 */
public final class MessageQueueController implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "MessageQueueController";

    private static final MessageQueueController instance = new MessageQueueController();

    private final BlockingQueue<Message> messageQueue = new LinkedBlockingQueue<Message>();

    /** The shard consuming the queue, and its activity; both null while none runs. */
    private USMessageQueueShard activeShard = null;
    private Activity activeActivity = null;

    /** The activity resumed now, and the host whose messages wait for it to resume. */
    private Activity resumedActivity = null;
    private Activity waitingHost = null;
    private Application watched = null;

    private MessageQueueController() {
    }

    public static MessageQueueController getInstance() {
        return instance;
    }

    public BlockingQueue<Message> getMessageQueue() {
        return this.messageQueue;
    }

    /**
     * Follows the activities of the application from now on; called when the host activity is
     * created, before it resumes.
     */
    public synchronized void watch(Application application) {
        if (this.watched != application) {
            this.watched = application;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Queues the message and makes sure a consumer shows the queue on the activity. With a null
     * activity the message is only queued, and shown once a later call names an activity.
     */
    public void enqueue(Activity activity, Message message) throws InterruptedException {
        this.messageQueue.put(message);
        if (activity == null) {
            Logger.debug(TAG, "No host activity; message queued only: " + message);
            return;
        }
        startConsumer(activity);
    }

    private synchronized void startConsumer(final Activity activity) {
        // A running shard takes the new message when its current message is done.
        if (this.activeShard != null && !this.activeActivity.isFinishing()) {
            return;
        }
        // Behind another activity the host can show no alert: the queue waits for its resume.
        if (activity != this.resumedActivity) {
            this.waitingHost = activity;
            return;
        }
        this.waitingHost = null;
        final ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
        final USMessageQueueShard[] shard = new USMessageQueueShard[1];
        shard[0] = new USMessageQueueShard(activity, new USMessageQueueShard.IUSMessageQueueCallback() {
            @Override
            public void onQueueEmpty() {
                consumerDone(shard[0], activity, emitter);
            }
        });
        this.activeShard = shard[0];
        this.activeActivity = activity;
        // Registered with the activity's emitter so the shard follows its pause and resume.
        if (emitter != null) {
            emitter.addListener(shard[0]);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shard[0].activate();
            }
        });
    }

    private synchronized void consumerDone(USMessageQueueShard shard, Activity activity,
        ActivityLifeCycleEmitter emitter) {
        if (emitter != null) {
            emitter.removeListener(shard);
        }
        if (this.activeShard == shard) {
            this.activeShard = null;
            this.activeActivity = null;
            // A message queued while the shard was finding the queue empty is shown by a new one.
            if (!this.messageQueue.isEmpty() && !activity.isFinishing()) {
                startConsumer(activity);
            }
        }
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        this.resumedActivity = activity;
        if (activity == this.activeActivity && ActivityLifeCycleEmitter.getEmitterForHostActivity(activity) == null) {
            this.activeShard.onResume2();
            this.activeShard.onPostResume();
        } else if (activity == this.waitingHost && !this.messageQueue.isEmpty()) {
            startConsumer(activity);
        }
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        if (this.resumedActivity == activity) {
            this.resumedActivity = null;
        }
        if (activity == this.activeActivity && ActivityLifeCycleEmitter.getEmitterForHostActivity(activity) == null) {
            this.activeShard.onPause2();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
