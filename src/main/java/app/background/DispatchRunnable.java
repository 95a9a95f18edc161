/*
 * Carries up to three untyped values and, when run, performs one of about twenty-five unrelated
 * deferred actions chosen by an integer kind fixed at construction. Each constructor stores its
 * arguments in first, second and third, and run() casts them back to the types that kind expects.
 * The results of futures, controller commands, session setup, car playback events, account calls
 * and car remote calls are handed on to the target objects. Some kinds chain: 16 builds a kind 17
 * runnable and 18 builds a kind 19 one, moving a computed result from a worker thread to the UI
 * thread.
 */
package app.background;

import app.base.ActivityBase;
import app.base.LocalStore;
import app.car.CarAppHolder;
import app.car.CarHost;
import app.car.CarLinkState;
import app.car.CarServiceImpl;
import app.car.PlayerControls;
import app.core.BitmapSource;
import app.core.PlaybackConfig;
import app.login.AccountApi;
import app.login.AccountStore;
import app.player.PlaybackPosition;
import app.player.PlayerSession;
import app.runnables.ActionDispatcher;
import app.runnables.ActionListener;
import app.runnables.ActionRunnable;
import app.runnables.ArtworkLoader;
import app.runnables.CallbackHandler;
import app.runnables.CommandCallback;
import app.runnables.CommandEntry;
import app.runnables.CommandResult;
import app.runnables.CommandSet;
import app.runnables.ControllerKey;
import app.runnables.ControllerLink;
import app.runnables.ControllerRequest;
import app.runnables.ControllerValidator;
import app.runnables.CustomCommandCallback;
import app.runnables.HandlerOwner;
import app.runnables.LockHolder;
import app.runnables.LooperHandler;
import app.runnables.MainThreadTask;
import app.runnables.PackageRecord;
import app.runnables.PendingQueue;
import app.runnables.ReplyRunnable;
import app.runnables.ServiceConfig;
import app.runnables.ServiceTask;
import app.runnables.SessionCallbackBridge;
import app.runnables.SessionHost;
import app.runnables.SessionManager;
import app.runnables.SessionRegistry;
import app.runnables.SessionUtils;
import app.seek.SeekPoints;
import app.seek.SeekPointsHolder;
import app.seek.StartSeekPoints;
import app.session.ControllerDescriptor;
import app.trips.Trip;
import app.ui.MainResultHandler;

import com.obtevan.myandroidauto.MainActivity;
import com.obtevan.myandroidauto.account.LoginActivity;
import com.obtevan.myandroidauto.nav.TileMapView;
import com.obtevan.myandroidauto.trips.TripDetailActivity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.car.app.IOnDoneCallback;
import androidx.car.app.serialization.BundlerException;
import androidx.car.app.utils.RemoteUtils;
import androidx.lifecycle.Lifecycle;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import kotlin.Result;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * Runnable that carries up to three values and performs one of several deferred
 * actions on them, selected by {@link #kind}.
 */
public final class DispatchRunnable implements Runnable {
    /** Selects the action that {@link #run()} performs. */
    public final int kind;

    /**
     * What each of these three holds depends on kind; run() casts them without checking, so a
     * mismatch shows up as a ClassCastException only when the runnable executes.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Builds a kind 7 task: the service task, the custom command name and its extras; sessionHost
     * is not stored.
     */
    public DispatchRunnable(SessionHost sessionHost, ServiceTask task, String command, Bundle extras) {
        this.kind = 7;
        this.first = task;
        this.second = command;
        this.third = extras;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Kind 0 applies function to the value taken from source through
                // b_2.getUninterruptibly and stores the outcome in output.
                ListenableFuture source = (ListenableFuture) this.first;
                SettableFuture output = (SettableFuture) this.second;
                AsyncFunction function = (AsyncFunction) this.third;
                try {
                    // Errors from reading source and from applying function are routed
                    // differently: the inner catch covers only the function and the setFuture call.
                    Object uninterruptibly = android.support.v4.media.session.b_2.getUninterruptibly(source);
                    try {
                        output.setFuture(function.apply(uninterruptibly));
                        return;
                    } catch (Throwable th) {
                        output.setException(th);
                        return;
                    }
                } catch (CancellationException e) {
                    // A cancelled source cancels output without interrupting it, rather than
                    // recording a failure.
                    output.cancel(false);
                    return;
                } catch (ExecutionException e) {
                    // The cause is unwrapped so output fails with the real exception; the wrapper
                    // itself is kept only when it has no cause.
                    Throwable cause = e.getCause();
                    if (cause == null) {
                        cause = e;
                    }
                    output.setException(cause);
                    return;
                } catch (RuntimeException | Error e2) {
                    output.setException(e2);
                    return;
                }
            case 1:
                SettableFuture future = (SettableFuture) this.second;
                DeferredAction deferredAction = (DeferredAction) this.first;
                SessionResult sessionResult = (SessionResult) this.third;
                try {
                    // When the future is already cancelled the action is skipped and the future is
                    // left untouched; otherwise the action runs first and the result is set only
                    // after it succeeds.
                    if (!future.isCancelled()) {
                        deferredAction.run();
                        future.set(sessionResult);
                        return;
                    }
                    return;
                } catch (Throwable th2) {
                    // Any throwable from the action, or from setting the result, fails the future
                    // instead of escaping run().
                    future.setException(th2);
                    return;
                }
            case 2:
                ListenableFuture bitmapFuture = (ListenableFuture) this.first;
                // bitmap stays null when the bitmap future was cancelled or failed, so decode is
                // still called and the output future is always completed.
                Bitmap bitmap = null;
                try {
                    bitmap = (Bitmap) android.support.v4.media.session.b_2.getUninterruptibly(bitmapFuture);
                } catch (CancellationException | ExecutionException e3) {
                    Log.e("MLSLegacyStub", "failed to get bitmap", e3);
                }
                ((SettableFuture) this.second).set(ArtworkLoader.decode((BitmapSource) this.third, bitmap));
                return;
            case 3:
                ActionListener actionListener = (ActionListener) this.first;
                ControllerValidator controllerValidator = actionListener.validator;
                MediaSession.ControllerInfo controllerInfo = (MediaSession.ControllerInfo) this.second;
                // The command is forwarded only when the validator allows this controller for the
                // code 50002; otherwise it is dropped silently.
                if (controllerValidator.isAllowed(controllerInfo, 50002)) {
                    actionListener.registry.onCommand(controllerInfo, (String) this.third);
                    return;
                }
                return;
            case 4:
                SessionManager sessionManager = (SessionManager) this.first;
                // Kinds 4 and 5 do the same thing and differ only in the future type searched: an
                // entry is applied to the controller only when findEntry returns one.
                PackageRecord packageRecord = (PackageRecord) SessionManager.findEntry((ListenableFuture) this.second);
                if (packageRecord != null) {
                    sessionManager.applyEntry((MediaSession.ControllerInfo) this.third, packageRecord);
                    return;
                }
                return;
            case 5:
                SessionManager sessionManager2 = (SessionManager) this.first;
                PackageRecord packageRecord2 = (PackageRecord) SessionManager.findEntry((ListenableFuture) this.second);
                if (packageRecord2 != null) {
                    sessionManager2.applyEntry((MediaSession.ControllerInfo) this.third, packageRecord2);
                    return;
                }
                return;
            case 6:
                SessionManager sessionManager3 = (SessionManager) this.first;
                MediaSession.ControllerInfo controllerInfo2 = (MediaSession.ControllerInfo) this.second;
                ControllerLink controllerLink = controllerInfo2.d;
                // getClass() throws when the controller has no link, before either map is changed,
                // so the two maps are never updated halfway.
                controllerLink.getClass();
                // index maps the name to the controller and store maps the link back to the name,
                // keeping lookups possible in both directions.
                sessionManager3.index.put((String) this.third, controllerInfo2);
                sessionManager3.store.put(controllerLink, (String) this.third);
                return;
            case 7:
                ServiceTask serviceTask = (ServiceTask) this.first;
                String str = (String) this.second;
                // Kind 7 runs a custom command only if the current command set has a type 0 entry
                // with the same name; a disconnected queue is checked against CommandSet.DEFAULT
                // instead.
                serviceTask.ensureInitialized();
                PendingQueue pendingQueue = serviceTask.pending;
                CommandSet commands = !pendingQueue.isConnected() ? CommandSet.DEFAULT : pendingQueue.connectedCommands;
                Iterator it = commands.commands.iterator();
                CommandEntry commandEntry = null;
                // First custom command (type 0) with the requested name.
                while (it.hasNext()) {
                    CommandEntry candidate = (CommandEntry) it.next();
                    if (candidate.type == 0 && candidate.name.equals(str)) {
                        commandEntry = candidate;
                        break;
                    }
                }
                if (commandEntry != null) {
                    serviceTask.ensureInitialized();
                    CommandSet commands2 = !pendingQueue.isConnected() ? CommandSet.DEFAULT : pendingQueue.connectedCommands;
                    commands2.getClass();
                    if (commands2.commands.contains(commandEntry)) {
                        // The entry sent is a new one carrying the caller's extras, not the
                        // matched entry.
                        CommandEntry commandEntry2 = new CommandEntry(str, (Bundle) this.third);
                        Bundle bundle = Bundle.EMPTY;
                        serviceTask.ensureInitialized();
                        ListenableFuture resultFuture;
                        if (pendingQueue.isConnected()) {
                            CustomCommandCallback customCommandCallback = new CustomCommandCallback(pendingQueue, commandEntry2);
                            CommandSet connectedCommands = pendingQueue.connectedCommands;
                            connectedCommands.getClass();
                            CommandCallback sessionCallback = null;
                            // When the connected set lacks the new entry, a warning is logged and
                            // dispatch gets a null session callback rather than being skipped.
                            if (!connectedCommands.commands.contains(commandEntry2)) {
                                Log.w("MCImplBase",
                                        "Controller isn't allowed to call custom session command:".concat(str));
                            } else {
                                sessionCallback = pendingQueue.sessionCallback;
                            }
                            resultFuture = pendingQueue.dispatch(sessionCallback, customCommandCallback, false);
                        } else {
                            // A disconnected queue yields an already completed future holding
                            // SessionResult(-100), so the listener below is attached either way.
                            resultFuture = android.support.v4.media.session.b_2.immediateFuture(new SessionResult(-100));
                        }
                        CommandResult commandResult = new CommandResult(str, false);
                        // The listener runs on the direct executor, so it fires on whichever
                        // thread completes resultFuture, or immediately if it is already done.
                        Futures.addCallback(resultFuture, commandResult, MoreExecutors.directExecutor());
                        return;
                    }
                }
                return;
            case 8:
                HandlerOwner handlerOwner = (HandlerOwner) this.first;
                ((Runnable) this.second).run();
                handlerOwner.host.registry.clear((MediaSession.ControllerInfo) this.third);
                return;
            case 9:
                CallbackHandler callbackHandler = (CallbackHandler) this.first;
                HandlerOwner handlerOwner2 = callbackHandler.owner;
                MediaSession.ControllerInfo controllerInfo3 = (MediaSession.ControllerInfo) this.second;
                // A tracked controller gets the key event directly; any other controller is
                // instead sent an ActionRunnable through the dispatcher with its descriptor.
                if (handlerOwner2.isTracked(controllerInfo3)) {
                    handlerOwner2.dispatchKeyEvent((KeyEvent) this.third, false);
                } else {
                    ControllerDescriptor controllerDescriptor = controllerInfo3.a;
                    controllerDescriptor.getClass();
                    ActionDispatcher actionDispatcher = handlerOwner2.dispatcher;
                    actionDispatcher.getClass();
                    actionDispatcher.post(1, new ActionRunnable(actionDispatcher, 1), controllerDescriptor, true);
                }
                // The listener is released in both branches, so this callback handles at most one
                // event.
                callbackHandler.listener = null;
                return;
            case 10:
                LockHolder lockHolder = (LockHolder) this.first;
                SessionHost sessionHost = (SessionHost) this.second;
                HashMap hashMap = sessionHost.sessions;
                ControllerKey controllerKey = (ControllerKey) this.third;
                boolean containsKey = hashMap.containsKey(controllerKey);
                HandlerOwner keyOwner = controllerKey.owner;
                // A session is created only for a key not yet in sessions; a repeated key skips
                // setup but still gets a fresh LocalStore below.
                if (!containsKey) {
                    SessionCallbackBridge sessionCallbackBridge = new SessionCallbackBridge(sessionHost.lock, controllerKey);
                    Bundle bundle2 = new Bundle();
                    bundle2.putBoolean("androidx.media3.session.MediaNotificationManager", true);
                    ServiceConfig serviceConfig = keyOwner.config;
                    LockHolder lockHolder2 = sessionHost.lock;
                    lockHolder2.getClass();
                    serviceConfig.getClass();
                    Bundle bundle3 = Bundle.EMPTY;
                    int apiLevel = Util.SDK_INT;
                    if (Looper.myLooper() == null) {
                        Looper.getMainLooper();
                    }
                    Bundle bundle4 = new Bundle(bundle2);
                    Looper mainLooper = Looper.getMainLooper();
                    mainLooper.getClass();
                    LooperHandler looperHandler = new LooperHandler(mainLooper);
                    serviceConfig.impl.getClass();
                    // The new service task is bound to the main looper and its handler, whatever
                    // thread runs this case.
                    ServiceTask serviceTask2 = new ServiceTask(lockHolder2, serviceConfig, bundle4, sessionCallbackBridge, mainLooper, looperHandler);
                    Util.postOrRun(new Handler(mainLooper), new ReplyRunnable(looperHandler, serviceTask2, 0));
                    // The handler is recorded in sessions before the follow-up task is posted, so
                    // a second run for the same key will not build another session.
                    hashMap.put(controllerKey, looperHandler);
                    looperHandler.post(new MainThreadTask(sessionHost, looperHandler, sessionCallbackBridge, controllerKey, 7), sessionHost.executor);
                }
                // Runs for new and existing keys alike, replacing any store the owner already had.
                keyOwner.localStore = new LocalStore(lockHolder);
                return;
            case 11:
                HandlerOwner handlerOwner3 = (HandlerOwner) this.first;
                // Requests that arrive after the owner has stopped are dropped.
                if (!handlerOwner3.isStopped()) {
                    SessionRegistry sessionRegistry2 = (SessionRegistry) this.second;
                    ControllerRequest controllerRequest = (ControllerRequest) this.third;
                    sessionRegistry2.getClass();
                    SessionUtils.handle(handlerOwner3.dimmer, controllerRequest);
                    return;
                }
                return;
            case 12:
                CarHost carHost = (CarHost) this.first;
                StartSeekPoints startSeekPoints = ((SeekPointsHolder) this.second).startSeekPoints();
                PlayerControls playerControls = carHost.connection.controls;
                playerControls.getClass();
                CarLinkState carLinkState = carHost.connection.linkState;
                carLinkState.getClass();
                // The seek points are always replaced; the first and selected items change only
                // when the new points are non-empty, so an empty list keeps the previous ones.
                carLinkState.points = SeekPoints.of(startSeekPoints);
                if (!startSeekPoints.isEmpty()) {
                    carLinkState.firstItem = (MediaItem) startSeekPoints.get(0);
                    MediaItem selectedItem = (MediaItem) this.third;
                    // A null selected item throws here, but only when there are points to select
                    // from.
                    selectedItem.getClass();
                    carLinkState.selectedItem = selectedItem;
                }
                // currentItem is resolved only once, while it is still null, and then kept on
                // later updates.
                if (((MediaItem) carLinkState.currentItem) == null) {
                    carLinkState.currentItem = CarLinkState.resolveCurrent(playerControls, (SeekPoints) carLinkState.points, (MediaItem) carLinkState.firstItem, (PlaybackConfig) carLinkState.config);
                }
                // The link state is refreshed from the controls' current state on every run,
                // including when nothing above changed.
                carLinkState.update(playerControls.currentState());
                return;
            case 13:
                ((CarServiceImpl) ((CarAppHolder) this.first).impl).connection.onPlaybackChanged((Integer) ((Pair) this.second).first, (MediaItem) ((Pair) this.second).second, (PlaybackPosition) this.third);
                return;
            case 14:
                ((CarServiceImpl) ((CarAppHolder) this.first).impl).connection.onPlaybackError((Integer) ((Pair) this.second).first, (MediaItem) ((Pair) this.second).second, (Exception) this.third);
                return;
            case 15:
                DrmSessionEventListener.EventDispatcher dispatcher = (DrmSessionEventListener.EventDispatcher) this.first;
                ((DrmSessionEventListener) this.second).onDrmSessionManagerError(dispatcher.windowIndex, dispatcher.mediaPeriodId, (Exception) this.third);
                return;
            case 16:
                MainActivity mainActivity = MainActivity.current;
                Function0 compute = (Function0) this.first;
                MainActivity activity = (MainActivity) this.second;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Function1 onResult = (Function1) this.third;
                Object result;
                try {
                    // Kind 16 runs the computation off the UI thread; an exception becomes a
                    // Failure value instead of propagating, so the UI side always gets a result.
                    result = compute.invoke();
                } catch (Exception e) {
                    result = new Result.Failure(e);
                }
                // The result is handed to the UI thread as a kind 17 runnable.
                activity.runOnUiThread(new DispatchRunnable(activity, result, onResult));
                return;
            case 17:
                MainActivity mainActivity2 = MainActivity.current;
                MainActivity owner = (MainActivity) this.first;
                Intrinsics.checkNotNullParameter(owner, "this$0");
                Function1 onResult2 = (Function1) this.third;
                // Results that arrive after the activity is finishing or destroyed are discarded,
                // so no callback or error reaches a dead screen.
                if (!owner.isFinishing() && !owner.isDestroyed()) {
                    Object obj2 = this.second;
                    boolean failed = obj2 instanceof Result.Failure;
                    if (!failed) {
                        onResult2.invoke(obj2);
                    }
                    // Success goes to onResult; a Failure shows its message instead, falling back
                    // to string resource 2131362046 when the exception has no message.
                    Throwable handleError = failed ? ((Result.Failure) obj2).exception : null;
                    if (handleError != null) {
                        String message = handleError.getMessage();
                        if (message == null) {
                            message = owner.getString(2131362046);
                            Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                        }
                        owner.showError(message);
                        return;
                    }
                    return;
                }
                return;
            case 18:
                int i = LoginActivity.DEFAULT_STEP;
                Function0 compute2 = (Function0) this.first;
                LoginActivity loginActivity = (LoginActivity) this.second;
                Intrinsics.checkNotNullParameter(loginActivity, "this$0");
                Function1 onResult3 = (Function1) this.third;
                Object result2;
                try {
                    result2 = compute2.invoke();
                } catch (Exception e) {
                    result2 = new Result.Failure(e);
                }
                // Same as kind 16, but the result goes through the activity's mainHandler as a
                // kind 19 runnable.
                loginActivity.mainHandler.post(new DispatchRunnable(loginActivity, result2, onResult3));
                return;
            case 19:
                int i2 = LoginActivity.DEFAULT_STEP;
                LoginActivity loginActivity2 = (LoginActivity) this.first;
                Intrinsics.checkNotNullParameter(loginActivity2, "this$0");
                Function1 onResult4 = (Function1) this.third;
                // The busy flag is cleared and the views refreshed before the result is looked at,
                // so the screen leaves its busy state on success and failure alike.
                loginActivity2.busy = false;
                loginActivity2.updateViews();
                Object obj4 = this.second;
                boolean failed2 = obj4 instanceof Result.Failure;
                if (!failed2) {
                    onResult4.invoke(obj4);
                }
                Throwable handleError2 = failed2 ? ((Result.Failure) obj4).exception : null;
                if (handleError2 != null) {
                    TextView textView = loginActivity2.message;
                    // If the message view was never bound, an
                    // UninitializedPropertyAccessException is thrown.
                    if (textView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("message");
                        throw null;
                    }
                    String message = handleError2.getMessage();
                    // The failure text replaces the view's content, with the same fallback
                    // resource as kind 17 when the exception has no message.
                    textView.setText(message == null ? loginActivity2.getString(2131362046) : message);
                    return;
                }
                return;
            case 20:
                Context context = (Context) this.first;
                MainResultHandler resultHandler = (MainResultHandler) this.second;
                Activity activity2 = (Activity) this.third;
                Intrinsics.checkNotNullParameter(activity2, "$activity");
                String error;
                // Kind 20 loads accounts on the calling thread; error stays null on success, and
                // any exception becomes its message or a fixed fallback text.
                try {
                    List list = AccountStore.accounts;
                    Intrinsics.checkNotNull(context);
                    AccountStore.loadAccounts(context);
                    error = null;
                } catch (Exception e4) {
                    String message2 = e4.getMessage();
                    error = message2 != null ? message2 : "Could not reach the server";
                }
                // The outcome is always posted to the main looper, even on failure, so the result
                // handler always hears back.
                new Handler(Looper.getMainLooper()).post(new MainThreadTask(error, resultHandler, context, activity2, 12));
                return;
            case 21:
                Context context2 = (Context) this.first;
                MainResultHandler resultHandler2 = (MainResultHandler) this.second;
                Activity activity3 = (Activity) this.third;
                Intrinsics.checkNotNullParameter(activity3, "$activity");
                String error2;
                try {
                    // Kind 21 sends a delete request carrying the saved token; errors are turned
                    // into text the same way as in kind 20.
                    JSONObject request = new JSONObject();
                    Intrinsics.checkNotNull(context2);
                    JSONObject put = request.put("token", AccountApi.getSavedToken(context2));
                    Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                    AccountApi.sendAccountRequest("delete", put);
                    error2 = null;
                } catch (Exception e5) {
                    String message3 = e5.getMessage();
                    error2 = message3 != null ? message3 : "Could not reach the server";
                }
                // Here the activity is passed before the context, the reverse of kind 20's order.
                new Handler(Looper.getMainLooper()).post(new MainThreadTask(error2, resultHandler2, activity3, context2, 13));
                return;
            case 22:
                ActivityBase activityBase = (ActivityBase) this.first;
                ((PlayerSession) this.second).onItemChanged(activityBase.code, (MediaItem) activityBase.item, (PlaybackPosition) this.third);
                return;
            case 23:
                int state = TripDetailActivity.DEFAULT_STATE;
                TripDetailActivity tripDetailActivity = (TripDetailActivity) this.first;
                Intrinsics.checkNotNullParameter(tripDetailActivity, "this$0");
                Trip trip = (Trip) this.second;
                Intrinsics.checkNotNullParameter(trip, "$t");
                TileMapView tileMapView = (TileMapView) this.third;
                // The trip and map view are checked for null before the replay starts.
                Intrinsics.checkNotNull(tileMapView);
                tripDetailActivity.startReplay(trip, tileMapView);
                return;
            case 24:
                RemoteUtils.RemoteCall remoteCall = (RemoteUtils.RemoteCall) this.second;
                Lifecycle lifecycle = (Lifecycle) this.first;
                try {
                    // Only dispatch once the lifecycle has reached at least CREATED.
                    if (lifecycle != null && lifecycle.getCurrentState().compareTo(Lifecycle.State.CREATED) >= 0) {
                        remoteCall.call();
                    } else {
                        Log.w("CarApp.Dispatch", "Lifecycle is not at least created when dispatching " + remoteCall);
                    }
                } catch (BundlerException e6) {
                    // A serialization failure is logged under the name in third and not rethrown.
                    Log.e("CarApp.Dispatch", "Serialization failure in ".concat((String) this.third), e6);
                }
                return;
            default:
                // Every kind not matched above lands here, so an unexpected kind value runs a car
                // remote call and reports its outcome to the done callback.
                IOnDoneCallback callback = (IOnDoneCallback) this.first;
                String callName = (String) this.second;
                RemoteUtils.RemoteCall call = (RemoteUtils.RemoteCall) this.third;
                try {
                    RemoteUtils.sendSuccessResponseToHost(callback, callName, call.call());
                } catch (RuntimeException e7) {
                    // A runtime failure is reported to the callback and then rethrown wrapped; a
                    // serialization failure is only reported.
                    RemoteUtils.sendFailureResponseToHost(callback, callName, e7);
                    throw new RuntimeException(e7);
                } catch (BundlerException e8) {
                    RemoteUtils.sendFailureResponseToHost(callback, callName, e8);
                }
                return;
        }
    }

    public DispatchRunnable(Function0 compute, MainActivity activity, Function1 onResult) {
        this.kind = 16;
        // Kind 16: runs compute in the background and later delivers its result to onResult on the
        // activity's UI thread.
        this.first = compute;
        this.second = activity;
        this.third = onResult;
    }

    /**
     * Kind 18: the LoginActivity counterpart of kind 16, delivering through the activity's
     * mainHandler.
     */
    public DispatchRunnable(Function0 compute, LoginActivity activity, Function1 onResult) {
        this.kind = 18;
        this.first = compute;
        this.second = activity;
        this.third = onResult;
    }

    /**
     * Kind 17: result is either a computed value or a Failure.
     */
    public DispatchRunnable(MainActivity activity, Object result, Function1 onResult) {
        this.kind = 17;
        this.first = activity;
        this.second = result;
        this.third = onResult;
    }

    public DispatchRunnable(LoginActivity activity, Object result, Function1 onResult) {
        this.kind = 19;
        this.first = activity;
        this.second = result;
        this.third = onResult;
    }

    /**
     * Kind 1 stores the action in first and the future in second, the reverse of this
     * constructor's parameter order.
     */
    public DispatchRunnable(SettableFuture future, DeferredAction action, SessionResult result) {
        this.kind = 1;
        this.second = future;
        this.first = action;
        this.third = result;
    }

    /**
     * Catch-all constructor for every other kind; the caller must supply values of the types that
     * kind's branch casts to.
     */
    public DispatchRunnable(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
