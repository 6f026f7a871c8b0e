/*
 * Drives the app by hand inside a single Robolectric test: main runs that test through JUnit,
 * which sets up a simulated phone, starts the launcher activity and loops over typed commands. The
 * launcher keeps its own back stack of ActivityControllers, maps of the app's running services and
 * bound connections, and a Page per WebView holding the fetched document and the typed form
 * fields. After each command settle idles the main looper in rounds and acts on what the app
 * queued: activity starts, service binds and starts, new web view addresses and finished
 * activities. screen then renders the visible views, notifications, prompt and toast as text, and
 * print shows it.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.google.android.material.slider.Slider;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.FormElement;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app in its host, Robolectric, as Android starts it: the application from the manifest, then
 * the launcher activity. After each step it prints what the screen shows (with the web pages, the posted
 * notifications and any open prompt); it reads commands from standard input (the README lists them). It
 * does the phone's part and no more: it starts the app's activities and services as the app asks, answers
 * permission prompts and other apps' screens as the user does, loads the pages of the app's web views,
 * delivers notification taps and links, and reports the device's network, battery, calls and headset.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * Printed for an unknown command or a drag without its offsets.
     */
    private static final String COMMANDS = "commands: tap <text|id>, type <id|field> <text>, back, show, allow, deny,"
            + " home, open, link <url>, notification <n>, action <n> <title>, reply <n> <text>, network on|off|<kbps>,"
            + " battery <percent>, call ring|answer|end, headset on|off, add account, slide <id> <value>,"
            + " drag <text|id> <dx> <dy>, doubletap <text|id>, quit";
    /**
     * The action and extras with which Android's permission request starts its screen; answer
     * builds the result with the same keys, and screen reads the names from them.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /**
     * Runs outside any test runner: the one test method runs under Robolectric, failure traces are
     * printed, and the exit code is 0 only when the run succeeded.
     */
    public static void main(String[] args) {
        standin.StandIns.startIfNeeded();
        Result result = new JUnitCore().run(AppLauncher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The activities in back-stack order, the last one on top; the command loop and the input wait
     * both end once it is empty.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The app's own services that run, by class name. */
    private final Map<String, OwnService> services = new HashMap<>();
    /** Each bound connection and the service it is bound to. */
    private final Map<ServiceConnection, OwnService> bindings = new HashMap<>();
    /** Each web view's page as the launcher loaded it. */
    private final Map<WebView, Page> pages = new HashMap<>();
    /** The address each web view was last given by the app. */
    private final Map<WebView, String> pageAppUrl = new HashMap<>();
    /** How many reloads of each web view's page the launcher has loaded. */
    private final Map<WebView, Integer> pageReloads = new HashMap<>();
    /** Pages can't be had while the network is lost. */
    private boolean offline;
    /**
     * Redirects are not followed here, so load can offer each hop to the WebViewClient; while
     * offline every call fails with UnknownHostException, which load reports as a host lookup
     * error.
     */
    private final OkHttpClient web = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
            .addInterceptor(chain -> {
                if (offline) throw new UnknownHostException(chain.request().url().host() + ": no network");
                return chain.proceed(chain.request());
            })
            .callTimeout(30, TimeUnit.SECONDS).build();
    private Application app;
    private Prompt prompt;
    private boolean background;
    private Network network;
    private NetworkCapabilities wifi;
    /**
     * One headset device is reused, so headset off removes the same one that headset on added.
     */
    private final AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();

    /** A service of this app, created when it is first bound or started, as Android does. */
    private static final class OwnService {
        /**
         * Built once per service instance; stopIfIdle destroys it and drops the whole entry.
         */
        ServiceController<? extends Service> controller;
        /**
         * The intent of the first bind, passed to onUnbind and used to clear the binder
         * registration when the service ends.
         */
        Intent bindIntent;
        /**
         * The binder from onBind, kept across unbinds so later first binds reuse it rather than
         * calling onBind again.
         */
        IBinder binder;
        /**
         * Open connections; the service is unbound when this falls to 0.
         */
        int connections;
        /**
         * Counts up per start command, 1, 2, and so on, as Android numbers them.
         */
        int startId;
        /**
         * True from a start command until stopService or stopSelf.
         */
        boolean started;
        /**
         * What onUnbind returned; true makes the next first bind call onRebind.
         */
        boolean rebind;
    }

    /** A prompt of the system or of another app, waiting for allow or deny. */
    private static final class Prompt {
        /**
         * The activity that receives the answer as its result.
         */
        Activity requester;
        Intent intent;
    }

    /** A page loaded in a web view: its address and document. */
    private static final class Page {
        String url;
        Document document;
        /**
         * Values typed into the page's named inputs, kept in typing order and written into the
         * form only when it is sent.
         */
        final Map<String, String> typed = new LinkedHashMap<>();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp") // a phone's screen: lists show their rows past the first few
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // drawn as on a phone: a share's zoom
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setUpDevice();
        // The intent the package manager resolves from the manifest's launcher filter.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            System.out.println("[host] the manifest names no launcher activity");
            return;
        }
        // The launcher activity goes through create to resume, and whatever it starts at once is
        // settled before the first screen prints.
        start(launch);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        print();
        String line;
        // The loop ends on quit, at the end of input, or once the last activity has finished.
        while (!stack.isEmpty() && (line = nextLine(in)) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            // Splits off the command word, and rest is the remainder trimmed; for example "type
            // email a b" gives type and "email a b".
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1].trim() : "";
            switch (words[0]) {
                case "quit": return;
                case "show": break;
                case "back": back(); break;
                case "tap": tap(rest); break;
                case "type": type(rest); break;
                case "allow": answer(true); break;
                case "deny": answer(false); break;
                case "home": home(); break;
                case "open": foreground(); break;
                case "link": link(rest); break;
                case "notification": notification(rest); break;
                case "action": action(rest, false); break;
                case "reply": action(rest, true); break;
                case "network": network(rest); break;
                // The percent is a whole number, sent as level over a scale of 100.
                case "battery": battery(Integer.parseInt(rest)); break;
                case "call": call(rest); break;
                case "headset": headset(rest.equals("on")); break;
                case "add": addAccount(); break;
                case "slide": slide(rest); break;
                // Both gesture commands go to gesture, which tells them apart by the word.
                case "drag": case "doubletap": gesture(words[0], rest); break;
                default: System.out.println(COMMANDS);
            }
            // Each command is followed by settle, so the app's reactions land before the screen
            // prints.
            settle();
            print();
        }
    }

    /**
     * Waits for the next command; meanwhile the app runs on, its clock keeping time with the wall's, and the
     * screen is printed again when it changes. A reader thread takes the typed lines.
     */
    private String nextLine(BufferedReader in) throws Exception {
        // The reader thread is made on the first call only; each line goes in wrapped in Optional,
        // and an empty Optional marks the end of input because a BlockingQueue holds no null.
        if (commands == null) {
            commands = new java.util.concurrent.LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) commands.put(Optional.of(line));
                } catch (IOException | InterruptedException e) {
                    // the input ends
                }
                commands.add(Optional.empty());
            }, "launcher input");
            // A daemon thread does not keep the process alive while it blocks on input.
            reader.setDaemon(true);
            reader.start();
        }
        while (true) {
            // Every 200 ms without input the main looper's clock moves on 200 ms, so the app's
            // timers and animations keep pace with real time while the user thinks.
            Optional<String> line = commands.poll(200, TimeUnit.MILLISECONDS);
            if (line != null) return line.orElse(null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            settle();
            // The app may close itself while waiting; null then ends the command loop just as the
            // end of input does.
            if (stack.isEmpty()) return null;
            // Reprints only when the rendered text differs from the last screen printed.
            if (!screen().equals(printed)) print();
        }
    }

    /** The typed lines, and an empty one when the input ends. */
    private java.util.concurrent.BlockingQueue<Optional<String>> commands;

    /**
     * The phone the app runs on: the wall's date and time, a validated Wi-Fi network, a back and a front camera, a battery at 80%,
     * a speaker and an earpiece, phone access granted in the system settings (the app asks for it only
     * below Android 8), and the content providers of the manifest created as Android creates them at start
     * (WorkManager's start among them).
     */
    private void setUpDevice() throws Exception {
        // The device clock starts at the host's current time, so dates the app shows match the
        // wall's.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // the screen's frames come with the clock, so an animation (a floating reaction) runs for its time, and draw
        // the views, as a phone's do (a MotionLayout's transition, as the annotation bar's, runs in its draw)
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        org.robolectric.shadows.ShadowView.setUseRealDrawTraversals(true);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The active network info and capabilities are both set; network and wifi are kept so
        // network can report the same network and change its capabilities later.
        shadowOf(connectivity).setActiveNetworkInfo(wifiInfo());
        network = connectivity.getActiveNetwork();
        wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(network, wifi);

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // Camera 0 faces back and camera 1 faces front, paired by index with facings.
        String[] ids = {"0", "1"};
        int[] facings = {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT};
        for (int i = 0; i < ids.length; i++) {
            CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facings[i]);
            shadowOf(cameras).addCamera(ids[i], camera);
        }

        // A sticky broadcast, so a battery receiver registered later still gets this level.
        battery(80);
        AudioManager audio = app.getSystemService(AudioManager.class);
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(), false);
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(), false);
        // The call volume above its minimum (Robolectric starts it at 0, which the app takes as the meeting muted).
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        // Each provider in the manifest is built by class name and created with its ProviderInfo,
        // so its onCreate runs before the launcher activity starts; a null list means none.
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
        for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
            @SuppressWarnings("unchecked")
            Class<? extends ContentProvider> type = (Class<? extends ContentProvider>) Class.forName(info.name);
            Robolectric.buildContentProvider(type).create(info);
        }
    }

    /**
     * An intent with no component, or naming a class not on the classpath, is reported and
     * dropped; a start while in the background brings the app forward first.
     */
    private void start(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null || !isBuilt(component.getClassName())) {
            System.out.println("[host] no activity of this app for " + intent);
            return;
        }
        if (background) foreground();
        ActivityInfo info = app.getPackageManager().getActivityInfo(component, 0);
        // Searches from the top for a running instance of the same class: singleTask and
        // singleInstance reuse any instance, and singleTop or FLAG_ACTIVITY_SINGLE_TOP reuse only
        // the top one.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).get().getClass().getName().equals(component.getClassName())) continue;
            boolean onTop = i == stack.size() - 1;
            if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                    || (onTop && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0))) {
                // The running instance gets the intent, with the activities above it closed.
                while (stack.size() - 1 > i) stack.remove(stack.size() - 1).pause().stop().destroy();
                ActivityController<? extends Activity> controller = stack.get(i);
                // Only the top instance is resumed, so only it is paused before onNewIntent; an
                // instance lower down was paused when it was covered.
                if (onTop) controller.pause();
                controller.newIntent(intent).resume();
                settle();
                return;
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        // The covered activity is paused but not stopped; only home stops one.
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
        // setup runs create, start, post-create, resume and makes the window visible.
        stack.add(Robolectric.buildActivity(type, intent).setup());
        settle();
    }

    private static boolean isBuilt(String className) {
        try {
            // Loading the class is the test; a class missing from the build gives false with a
            // message.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            System.out.println("[host] " + className + " is not in the build yet");
            return false;
        }
    }

    /**
     * Callers must first make sure the stack is not empty.
     */
    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Runs the main looper, starts the activities and services the app asked for, holds a prompt for the
     * user, loads the web views' new pages and delivers finished activities' results.
     */
    private void settle() throws Exception {
        // At most 20 rounds, so an app that keeps starting things cannot hang the launcher; each
        // round idles the looper, settles services and web views, and handles at most one started
        // activity.
        for (int round = 0; round < 20 && !stack.isEmpty(); round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = settleServices();
            changed |= settleWebViews();
            Activity top = top();
            // Starts from the top activity come first, then starts made through the application
            // context.
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next == null) next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(top).peekNextStartedActivityForResult();
                // A start counts as for result only when the pending for-result record has a
                // request code of 0 or more and an intent equal by filterEquals; it is then
                // consumed so no later round sees it again.
                boolean waitsForResult = forResult != null && forResult.requestCode >= 0 && forResult.intent.filterEquals(next);
                if (waitsForResult) shadowOf(top).getNextStartedActivityForResult();
                // Permission requests, and other apps' screens awaited for a result, become the
                // prompt; the app's own activities start; other apps' plain starts are only
                // printed.
                if (REQUEST_PERMISSIONS.equals(next.getAction()) || (waitsForResult && !isOwn(next))) {
                    prompt = new Prompt();
                    prompt.requester = top;
                    prompt.intent = next;
                } else if (isOwn(next)) {
                    start(next);
                } else {
                    System.out.println("[host] the app opens " + describe(next));
                }
                // A new round, so anything the newly started activity starts at once is handled
                // too.
                continue;
            }
            if (changed) continue;
            // Nothing changed and the top is still running: the app has settled.
            if (!top.isFinishing()) return;
            // A finishing top is destroyed, and its result code and data go to the activity below,
            // which then resumes.
            ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
            int code = shadowOf(finished.get()).getResultCode();
            Intent data = shadowOf(finished.get()).getResultIntent();
            finished.pause().stop().destroy();
            if (!stack.isEmpty()) {
                // Robolectric finds the request code by the intent the caller started, so the
                // finished activity's own intent is passed.
                shadowOf(top()).receiveResult(finished.get().getIntent(), code, data);
                stack.get(stack.size() - 1).resume();
            }
        }
    }

    /** An intent for another app, with a chooser's wrapped intent shown as what it carries. */
    private static String describe(Intent intent) {
        // For a chooser the wrapped intent is shown in its place, with its data and every extra on
        // lines of their own.
        Intent wrapped = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : null;
        Intent shown = wrapped != null ? wrapped : intent;
        StringBuilder text = new StringBuilder(wrapped != null ? "a chooser for " : "").append(shown);
        if (shown.getData() != null) text.append("\n    data: ").append(shown.getDataString());
        Bundle extras = shown.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) text.append("\n    ").append(key).append(": ").append(extras.get(key));
        }
        return text.toString();
    }

    private boolean isOwn(Intent intent) {
        // Only an intent naming a component the package manager knows as an activity counts; an
        // implicit intent never does.
        ActivityInfo info = null;
        try {
            ComponentName component = intent.getComponent();
            if (component != null) {
                info = app.getPackageManager().getActivityInfo(component, 0);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // not an activity of this app
        }
        return info != null;
    }

    private boolean isOwnService(ComponentName component) {
        try {
            // Only a named component the package manager knows as a service counts.
            return component != null && app.getPackageManager().getServiceInfo(component, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Creates, binds, starts, unbinds and destroys the app's own services as the app's calls ask.
     * Robolectric records each bind (and lists its intent with the started services) and hands the first
     * one a null binder: the launcher creates the service then and hands that connection the service's
     * own binder, which Robolectric gives later binds itself.
     */
    private boolean settleServices() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        boolean changed = false;
        // Connections Robolectric holds now; fresh lists those not yet mapped to a service, in
        // bind order.
        List<ServiceConnection> bound = new ArrayList<>(shadowApp.getBoundServiceConnections());
        List<ServiceConnection> fresh = new ArrayList<>();
        for (ServiceConnection connection : bound) if (!bindings.containsKey(connection)) fresh.add(connection);
        // A mapped connection no longer held has been unbound: the count drops, and at 0 onUnbind
        // runs and its answer decides whether a later first bind calls onRebind.
        for (ServiceConnection connection : new ArrayList<>(bindings.keySet())) {
            if (bound.contains(connection)) continue;
            OwnService service = bindings.remove(connection);
            if (--service.connections == 0) {
                service.rebind = service.controller.get().onUnbind(service.bindIntent);
                stopIfIdle(service);
            }
            changed = true;
        }
        Intent intent;
        // Robolectric lists bind intents among the started services, so each intent is paired with
        // the next fresh connection while one waits; with none left it is a real start.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            changed = true;
            ComponentName component = intent.getComponent();
            if (!isOwnService(component)) {
                System.out.println("[host] the app starts a service of another app: " + intent);
                // A bind to another app's service still uses up its fresh connection, so the
                // pairing stays in order.
                if (!fresh.isEmpty()) fresh.remove(0);
                continue;
            }
            OwnService service = services.get(component.getClassName());
            boolean created = service == null;
            if (created) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                service = new OwnService();
                service.controller = Robolectric.buildService(type, intent).create();
                services.put(component.getClassName(), service);
            }
            if (!fresh.isEmpty()) {
                ServiceConnection connection = fresh.remove(0);
                bindings.put(connection, service);
                // Only the first connection acts: without a binder yet, onBind runs, the binder is
                // registered so Robolectric hands it to later binds, and this connection receives
                // it; with a binder already kept, onRebind runs only if onUnbind asked for it.
                if (service.connections++ == 0) {
                    if (service.binder == null) {
                        service.bindIntent = intent;
                        service.binder = service.controller.get().onBind(intent);
                        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, component, service.binder);
                        connection.onServiceConnected(component, service.binder);
                    } else if (service.rebind) {
                        service.controller.get().onRebind(intent);
                    }
                }
            } else {
                service.started = true;
                // The shadow's self-stopped flag is cleared by reflection, so a stopSelf from an
                // earlier start is not read again as ending this one.
                ReflectionHelpers.setField(shadowOf(service.controller.get()), "selfStopped", false);
                // Start commands get flags 0 and start ids 1, 2 and so on, each with this start's
                // intent.
                service.controller.withIntent(intent).startCommand(0, ++service.startId);
            }
        }
        // stopService ends the started state only; the service lives on while a connection still
        // holds it.
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            OwnService service = intent.getComponent() == null ? null : services.get(intent.getComponent().getClassName());
            if (service != null) {
                service.started = false;
                stopIfIdle(service);
                changed = true;
            }
        }
        // A stopSelf made inside the service is seen afterwards through the shadow's flag.
        for (OwnService service : new ArrayList<>(services.values())) {
            if (service.started && shadowOf(service.controller.get()).isStoppedBySelf()) {
                service.started = false;
                stopIfIdle(service);
                changed = true;
            }
        }
        return changed;
    }

    /** A service neither started nor bound is destroyed, and a later bind or start creates it anew. */
    private void stopIfIdle(OwnService service) {
        if (service.started || service.connections > 0) return;
        // destroy runs onDestroy; removing the entry means the next bind or start builds a new
        // instance.
        service.controller.destroy();
        services.values().remove(service);
        if (service.bindIntent != null) {
            // Clearing the registration makes Robolectric hand the next bind a null binder again,
            // which settleServices treats as a first bind.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service.bindIntent, null, null);
        }
    }

    /** Answers the open prompt: a permission request as Android's prompt does, another app's screen with OK or cancel. */
    private void answer(boolean allow) throws Exception {
        if (prompt == null) {
            System.out.println("[host] nothing asks");
            return;
        }
        // The prompt is cleared before the result goes out, so each prompt is answered once.
        Prompt answered = prompt;
        prompt = null;
        if (REQUEST_PERMISSIONS.equals(answered.intent.getAction())) {
            String[] names = answered.intent.getStringArrayExtra(PERMISSION_NAMES);
            // Every requested permission gets the same answer; setting it on the shadow app makes
            // later permission checks agree with the results.
            int[] results = new int[names.length];
            if (allow) shadowOf(app).grantPermissions(names);
            else shadowOf(app).denyPermissions(names);
            java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            Intent data = new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results);
            // As Android's own permission screen does, the code is RESULT_OK either way, and the
            // answer lies in the results array.
            shadowOf(answered.requester).receiveResult(answered.intent, Activity.RESULT_OK, data);
        } else {
            // Another app's screen: allow gives RESULT_OK with an empty intent, deny gives
            // RESULT_CANCELED with no data.
            shadowOf(answered.requester).receiveResult(answered.intent,
                    allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, allow ? new Intent() : null);
        }
    }

    /** The home key: the app's activity stops (and unbinds what it bound); {@code open} brings it back. */
    private void home() {
        // Only the top activity is paused and stopped; a second home does nothing.
        if (background) return;
        stack.get(stack.size() - 1).pause().stop();
        background = true;
    }

    private void foreground() {
        if (!background) return;
        background = false;
        // restart runs onRestart and onStart before resume.
        stack.get(stack.size() - 1).restart().resume();
    }

    /** A link into the app, opened as Android opens it: by the activity whose filter takes it. */
    private void link(String url) throws Exception {
        // Limited to this package and the browsable category, so only the app's own filters can
        // take the link; NEW_TASK marks it as a start from outside.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(app.getPackageName());
        android.content.pm.ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        if (resolved == null) {
            System.out.println("[host] no activity of this app takes " + url);
            return;
        }
        intent.setComponent(new ComponentName(app.getPackageName(), resolved.activityInfo.name));
        start(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private List<StatusBarNotification> notifications() {
        List<StatusBarNotification> list = new ArrayList<>();
        // Listed in the order NotificationManager returns them; the numbers shown and taken by
        // commands are positions in this list, counting from 1.
        Collections.addAll(list, app.getSystemService(NotificationManager.class).getActiveNotifications());
        return list;
    }

    private StatusBarNotification notificationAt(String number) {
        List<StatusBarNotification> list = notifications();
        try {
            // A non-number or an out-of-range number is reported and gives null.
            return list.get(Integer.parseInt(number.trim()) - 1);
        } catch (RuntimeException e) {
            System.out.println("[host] no notification " + number);
            return null;
        }
    }

    /** Taps a notification: its content intent is sent, and it is removed if it cancels on tap. */
    private void notification(String number) throws Exception {
        StatusBarNotification posted = notificationAt(number);
        if (posted == null) return;
        Notification notification = posted.getNotification();
        // Sending the content intent queues the start or broadcast it wraps, which the next settle
        // picks up.
        if (notification.contentIntent == null) System.out.println("[host] the notification does not react");
        else notification.contentIntent.send();
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            app.getSystemService(NotificationManager.class).cancel(posted.getTag(), posted.getId());
        }
    }

    /** Taps a notification's action by its title; a reply sends the typed text through the action's RemoteInput. */
    private void action(String rest, boolean reply) throws Exception {
        String[] parts = rest.split(" ", 2);
        StatusBarNotification posted = notificationAt(parts[0]);
        String text = parts.length > 1 ? parts[1] : "";
        if (posted == null || posted.getNotification().actions == null) return;
        for (Notification.Action action : posted.getNotification().actions) {
            RemoteInput[] inputs = action.getRemoteInputs();
            // For a reply the first action with a RemoteInput takes the text; otherwise the text
            // is the title, matched ignoring case, so "action 2 mute" taps the action titled Mute
            // on notification 2.
            if (reply ? inputs == null || inputs.length == 0 : !text.equalsIgnoreCase(String.valueOf(action.title))) continue;
            if (!reply) {
                action.actionIntent.send();
                return;
            }
            Intent fillIn = new Intent();
            Bundle results = new Bundle();
            // Every RemoteInput of the action gets the same text under its result key.
            for (RemoteInput input : inputs) results.putCharSequence(input.getResultKey(), text);
            RemoteInput.addResultsToIntent(inputs, fillIn, results);
            // The fill-in intent's results are merged into the action's intent when it is sent.
            action.actionIntent.send(app, 0, fillIn);
            return;
        }
        System.out.println("[host] the notification has no such action");
    }

    /**
     * The system's Settings > Accounts > Add account: the system binds the app's account authenticator
     * service, asks it to add an account and opens the screen it hands back.
     */
    private void addAccount() throws Exception {
        // The authenticator service is found by its standard bind action within this package.
        Intent bind = new Intent("android.accounts.AccountAuthenticator").setPackage(app.getPackageName());
        android.content.pm.ResolveInfo resolved = app.getPackageManager().resolveService(bind, PackageManager.GET_META_DATA);
        if (resolved == null) {
            System.out.println("[host] the app has no account authenticator");
            return;
        }
        ServiceInfo info = resolved.serviceInfo;
        String accountType = null;
        // The service's meta-data names an XML resource, and the accountType of its first
        // account-authenticator element is the type to add.
        try (android.content.res.XmlResourceParser xml = app.getResources().getXml(
                info.metaData.getInt("android.accounts.AccountAuthenticator"))) {
            while (accountType == null && xml.next() != android.content.res.XmlResourceParser.END_DOCUMENT) {
                if ("account-authenticator".equals(xml.getName())) {
                    accountType = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
                }
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.name);
        // The service is built and bound here directly, outside settleServices, so it is neither
        // tracked nor destroyed.
        ServiceController<? extends Service> controller = Robolectric.buildService(type, bind.setClassName(app, info.name)).create();
        android.accounts.IAccountAuthenticator authenticator =
                android.accounts.IAccountAuthenticator.Stub.asInterface(controller.get().onBind(bind));
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        authenticator.addAccount(new android.accounts.IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle result) {
                // A screen handed back is started as a new task and picked up by settle; a result
                // without one means the account was added.
                Intent screen = result.getParcelable(android.accounts.AccountManager.KEY_INTENT);
                if (screen != null) app.startActivity(screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                else System.out.println("[host] account added: " + result.getString(android.accounts.AccountManager.KEY_ACCOUNT_NAME));
            }
            @Override public void onRequestContinued() {}
            @Override public void onError(int code, String message) {
                System.out.println("[host] the account was not added: " + message);
            }
        }, accountType, null, null, new Bundle());
    }

    private static NetworkInfo wifiInfo() {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    /** The Wi-Fi network lost or back, or its link's estimated bandwidth (kbit/s), reported to the app's network callbacks. */
    private void network(String state) {
        // off loses the network; a number keeps it on and sets both link bandwidths; any other
        // word turns it on. Example: network 500 sets 500 kbit/s each way and calls only
        // onCapabilitiesChanged, not onAvailable.
        boolean on = !state.equals("off");
        boolean bandwidth = state.matches("\\d+");
        if (bandwidth) {
            shadowOf(wifi).setLinkDownstreamBandwidthKbps(Integer.parseInt(state));
            shadowOf(wifi).setLinkUpstreamBandwidthKbps(Integer.parseInt(state));
        }
        // Pages fail to load while offline, through the interceptor on web.
        offline = !on;
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(on ? wifiInfo() : null);
        shadowOf(connectivity).setDefaultNetworkActive(on);
        // The callbacks are copied, so one that unregisters during its call does not disturb the
        // loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            if (on) {
                if (!bandwidth) callback.onAvailable(network);
                callback.onCapabilitiesChanged(network, wifi);
            } else {
                callback.onLost(network);
            }
        }
    }

    private void battery(int percent) {
        // Sent sticky like the system's battery broadcast, unplugged and discharging, with the
        // level out of 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** A phone call ringing, answered or ended: the phone-state broadcast. */
    private void call(String state) {
        // Any word other than ring or answer counts as the call ended, the idle state.
        String extra = state.equals("ring") ? TelephonyManager.EXTRA_STATE_RINGING
                : state.equals("answer") ? TelephonyManager.EXTRA_STATE_OFFHOOK : TelephonyManager.EXTRA_STATE_IDLE;
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extra));
    }

    /** A wired headset plugged in or out: the output device and the plug broadcast. */
    private void headset(boolean on) {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The device change is announced to the app's audio device callbacks, then the plug
        // broadcast follows with state 1 or 0.
        if (on) shadowOf(audio).addOutputDevice(headset, true);
        else shadowOf(audio).removeOutputDevice(headset, true);
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", on ? 1 : 0)
                .putExtra("name", "Headset").putExtra("microphone", 1));
    }

    /**
     * A web view's new address (set by the app's loadUrl) is loaded as the WebView does: the client hears
     * the page start, then its end or the error that stopped it. No JavaScript runs.
     */
    private boolean settleWebViews() {
        boolean changed = false;
        // Web views in the top activity's window, plus those of an open dialog or popup, are all
        // loaded, hidden ones included.
        List<WebView> views = webViews(top().getWindow().getDecorView(), new ArrayList<>(), false);
        if (root() != top().getWindow().getDecorView()) webViews(root(), views, false);
        for (WebView view : views) {
            ShadowWebView shadow = shadowOf(view);
            String url = shadow.getLastLoadedUrl();
            // A view whose address is unchanged and whose reload count has not grown is skipped; a
            // reload of the same address loads it again.
            if (url == null || url.equals(pageAppUrl.get(view)) && shadow.getReloadInvocations() == pageReloads.getOrDefault(view, 0)) {
                continue;
            }
            pageAppUrl.put(view, url);
            pageReloads.put(view, shadow.getReloadInvocations());
            load(view, url, null);
            changed = true;
        }
        return changed;
    }

    /** Loads a page (a form's post when {@code form} is given); each redirect goes to the client first. */
    private void load(WebView view, String url, FormBody form) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (client == null) client = new WebViewClient();
        // The new page replaces the old one at once; the old one is kept to restore if the client
        // takes over a redirect.
        Page previous = pages.get(view);
        Page page = new Page();
        page.url = url;
        pages.put(view, page);
        client.onPageStarted(view, url, (Bitmap) null);
        // Only the call is made; any response it returns is ignored and the page always comes from
        // the network.
        client.shouldInterceptRequest(view, request(url, false, form == null ? "GET" : "POST"));
        // Up to 10 hops: a redirect's Location is resolved against the current address, the form
        // is dropped so later hops are GETs, and the client is asked first; a true answer restores
        // the previous page and ends without onPageFinished.
        for (int hop = 0; hop < 10; hop++) {
            try (Response response = web.newCall(form == null ? new Request.Builder().url(url).build()
                    : new Request.Builder().url(url).post(form).build()).execute()) {
                String location = response.header("Location");
                if (response.isRedirect() && location != null) {
                    url = java.net.URI.create(url).resolve(location).toString();
                    form = null;
                    page.url = url;
                    if (client.shouldOverrideUrlLoading(view, request(url, true, "GET"))) {
                        if (previous != null) pages.put(view, previous);
                        return;
                    }
                    continue;
                }
                String html = response.body() == null ? "" : response.body().string();
                page.document = Jsoup.parse(html, url);
                // A 4xx or 5xx response still keeps its parsed body as the page and reports
                // onReceivedHttpError with that body.
                if (response.code() >= 400) {
                    client.onReceivedHttpError(view, request(url, false, "GET"), new android.webkit.WebResourceResponse("text/html",
                            "utf-8", response.code(), response.message().isEmpty() ? "Error" : response.message(), null,
                            new java.io.ByteArrayInputStream(html.getBytes(java.nio.charset.StandardCharsets.UTF_8))));
                }
            } catch (IOException | IllegalArgumentException e) {
                // An unknown host is a host lookup error, an unparsable address a bad URL, and any
                // other I/O failure a connect error.
                int code = e instanceof UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP
                        : e instanceof IllegalArgumentException ? WebViewClient.ERROR_BAD_URL : WebViewClient.ERROR_CONNECT;
                System.out.println("[host] the page " + url + " can't be had: " + e);
                client.onReceivedError(view, request(url, false, "GET"), error(code, String.valueOf(e.getMessage())));
            }
            // Any response that is not a followed redirect, or a failure, ends the hops.
            break;
        }
        // The client hears the final address after redirects.
        client.onPageFinished(view, page.url);
    }

    private static WebResourceRequest request(String url, boolean redirect, String method) {
        // Every request appears as a main-frame request without headers or user gesture.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return redirect; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return description; }
        };
    }

    /** The web views under a view: all of them (a hidden one loads too), or only those shown. */
    private static List<WebView> webViews(View view, List<WebView> found, boolean shownOnly) {
        // With shownOnly a hidden subtree is skipped whole, web views included.
        if (shownOnly && !view.isShown()) return found;
        if (view instanceof WebView) found.add((WebView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) webViews(group.getChildAt(i), found, shownOnly);
        }
        return found;
    }

    /**
     * An open dialog comes first, then an open popup, then the activity's window; commands act on
     * whichever is on top.
     */
    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        PopupWindow popup = shadowOf(top().getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) return popup.getContentView();
        return top().getWindow().getDecorView();
    }

    private void back() {
        // Back goes to the same layer root picks: a dialog, else a popup is dismissed, else the
        // activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        PopupWindow popup = shadowOf(top().getApplication()).getLatestPopupWindow();
        if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
        else if (popup != null && popup.isShowing()) popup.dismiss();
        else top().onBackPressed();
    }

    private void tap(String target) {
        View view = find(root(), target);
        // Views are searched first; a page's links and buttons are tried only when no view
        // matches.
        if (view == null && tapOnPage(target)) return;
        // A found view is tried in turn as a popup menu's item, a list row, a click on itself, and
        // a click on its clickable ancestor.
        if (view == null) System.out.println("[host] nothing shown as '" + target + "'");
        else if (!view.isEnabled()) System.out.println("[host] '" + target + "' is disabled");
        // else the touch reaches the clickable view it lies in (a palette's swatch)
        else if (!menuItem(target) && !listRow(view) && !view.performClick() && !(clickable(view) != view && clickable(view).performClick()) && !(view instanceof CompoundButton)) System.out.println("[host] '" + target + "' does not react");
    }

    /** A tap on a list's row that takes no click itself (a dialog's choice): the list takes the touch, its item click. */
    private static boolean listRow(View view) {
        // Climbs to the ancestor directly under an AdapterView and clicks it at its position; a
        // clickable view, or one outside a list, is left to the other paths.
        if (view.isClickable()) return false;
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        if (!(row.getParent() instanceof AdapterView)) return false;
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        return position != AdapterView.INVALID_POSITION && list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** A slider dragged to the value: the finger down and up on the track where the value lies. */
    private void slide(String rest) {
        String[] parts = rest.split(" ", 2);
        View view = find(root(), parts[0]);
        if (!(view instanceof Slider) || parts.length < 2 || !parts[1].matches("-?\\d+(\\.\\d+)?")) {
            System.out.println("[host] no slider '" + parts[0] + "' or no number to slide it to");
            return;
        }
        Slider slider = (Slider) view;
        // Example: from 0 to 10 with padding 20 and track width 200, the value 5 gives x = 20 + 5
        // / 10 * 200 = 120.
        float from = slider.getValueFrom(), range = slider.getValueTo() - from, value = Float.parseFloat(parts[1]);
        float x = slider.getTrackSidePadding() + (value - from) / range * slider.getTrackWidth();
        // a finger is not exact: it lands at the value or just past it
        while ((x - slider.getTrackSidePadding()) / slider.getTrackWidth() * range + from < value && x < slider.getWidth()) x = Math.nextUp(x);
        long now = android.os.SystemClock.uptimeMillis();
        // Down and up at the same time and place make a tap rather than a drag, at the slider's
        // vertical middle.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) touch(slider, now, now, action, x, slider.getHeight() / 2f);
    }

    /** A tap on an open popup menu's item by its title: the menu's item click. */
    private static boolean menuItem(String title) {
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Only the latest popup menu counts, and only while it is showing; it is dismissed before
        // the listener runs, and the listener's answer is returned.
        if (menu == null || !shadowOf(menu).isShowing()) return false;
        for (int i = 0; i < menu.getMenu().size(); i++) {
            android.view.MenuItem item = menu.getMenu().getItem(i);
            if (title.equals(String.valueOf(item.getTitle())) && shadowOf(menu).getOnMenuItemClickListener() != null) {
                menu.dismiss();
                return shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
        return false;
    }

    /**
     * A finger on the screen at the centre of a view's shown part, as the window delivers it: doubletap taps twice; drag goes down,
     * moves by dx, dy dp in steps, holds and goes up. Then the views the gesture zoomed or moved are printed.
     */
    private void gesture(String command, String rest) throws Exception {
        String[] parts = rest.split(" ");
        // The first match on the screen (a pager keeps its pages beside it laid out)
        android.graphics.Rect area = new android.graphics.Rect();
        View view = null;
        // Without #n, the 1st, 2nd and later matches are tried until one has a part on the screen;
        // with #n only that match is taken.
        for (int n = 1; (view = find(root(), parts[0].contains("#") ? parts[0] : parts[0] + "#" + n)) != null
                && !view.getGlobalVisibleRect(area) && !parts[0].contains("#"); n++) {
        }
        // Nothing with a visible area, or a drag without both offsets, is reported and ends the
        // gesture.
        if (view == null || area.isEmpty() || command.equals("drag") && parts.length < 3) {
            System.out.println(view == null || area.isEmpty() ? "[host] nothing on the screen as '" + parts[0] + "'" : COMMANDS);
            return;
        }
        float x = area.exactCenterX(), y = area.exactCenterY();
        long down = android.os.SystemClock.uptimeMillis();
        if (command.equals("doubletap")) {
            // The four events have down times 0, 0, 120, 120 ms and event times 0, 60, 120, 180
            // ms: two 60 ms taps, the second starting 120 ms after the first.
            for (int i = 0; i < 4; i++) touch(root(), down + i / 2 * 120, down + i * 60, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, x, y);
        } else {
            float density = view.getResources().getDisplayMetrics().density;
            // Offsets come in dp and are scaled by density; for example 40 dp at density 2.625 is
            // 105 px.
            float dx = Float.parseFloat(parts[1]) * density, dy = Float.parseFloat(parts[2]) * density;
            touch(root(), down, down, MotionEvent.ACTION_DOWN, x, y);
            // Ten moves 30 ms apart reach the end point; the finger rests there until 500 ms and
            // lifts at 600 ms.
            for (int i = 1; i <= 10; i++) touch(root(), down, down + i * 30, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
            touch(root(), down, down + 500, MotionEvent.ACTION_MOVE, x + dx, y + dy);
            touch(root(), down, down + 600, MotionEvent.ACTION_UP, x + dx, y + dy);
        }
        // Animations (a double tap's zoom) run on the wall's time.
        for (int i = 0; i < 8; i++) {
            // Sleeping while the looper idles the same 100 ms keeps the device clock and the wall
            // in step, 800 ms in all.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        printMoved(root());
    }

    /** A touch event at x, y within the view. */
    private static void touch(View view, long down, long time, int action, float x, float y) {
        // The event is dispatched from the root, with coordinates in the root's space and meta
        // state 0; it is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void printMoved(View view) {
        // Hidden views and their subtrees are skipped; a view shows when its horizontal scale or
        // its translation differs from none.
        if (!view.isShown()) return;
        if (view.getScaleX() != 1f || view.getTranslationX() != 0f || view.getTranslationY() != 0f) {
            System.out.printf("[host] %s: zoom %.1f, moved by (%.0f, %.0f) px%n", idName(view), view.getScaleX(),
                    view.getTranslationX(), view.getTranslationY());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printMoved(((ViewGroup) view).getChildAt(i));
        }
    }

    private void type(String rest) {
        String[] parts = rest.split(" ", 2);
        View view = find(root(), parts[0]);
        String text = parts.length > 1 ? parts[1] : "";
        // An EditText gets the text at once; otherwise the text is stored for the named input of a
        // shown page.
        if (view instanceof EditText) {
            ((EditText) view).setText(text);
            return;
        }
        // The shown pages only, as a tap sends them: a page left from an earlier sign-in stays in pages.
        for (WebView shown : webViews(root(), new ArrayList<>(), true)) {
            Page page = pages.get(shown);
            if (page != null && page.document != null && page.document.selectFirst("input[name=" + parts[0] + "]") != null) {
                page.typed.put(parts[0], text);
                return;
            }
        }
        System.out.println("[host] no field '" + parts[0] + "'");
    }

    /** A navigation the user starts in a page: the client may take it over, else the view loads it. */
    private void navigate(WebView view, String url) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // With no client, or when it declines the address, the view loads it itself.
        if (client == null || !client.shouldOverrideUrlLoading(view, request(url, false, "GET"))) load(view, url, null);
    }

    /** Taps a page's link or submit button by its text: a link is a navigation the client may take over, a form is sent. */
    private boolean tapOnPage(String target) {
        for (WebView view : webViews(root(), new ArrayList<>(), true)) {
            Page page = pages.get(view);
            if (page == null || page.document == null) continue;
            // Links come before buttons, matched by trimmed text ignoring case; the first shown
            // web view with a match takes the tap.
            for (Element link : page.document.select("a[href]")) {
                if (!target.equalsIgnoreCase(link.text().trim())) continue;
                navigate(view, link.absUrl("href"));
                return true;
            }
            for (Element button : page.document.select("button, input[type=submit]")) {
                String label = button.tagName().equals("button") ? button.text() : button.attr("value");
                // A button matches by its label ignoring case, or by its exact name.
                if (!target.equalsIgnoreCase(label.trim()) && !target.equals(button.attr("name"))) continue;
                Element form = button.closest("form");
                if (!(form instanceof FormElement)) continue;
                // Typed values are written into the parsed document's inputs, so they remain in
                // the page and a later send of the same form carries them.
                for (Map.Entry<String, String> typed : page.typed.entrySet()) {
                    Element field = form.selectFirst("input[name=" + typed.getKey() + "]");
                    if (field != null) field.val(typed.getValue());
                }
                FormBody.Builder body = new FormBody.Builder();
                ((FormElement) form).formData().forEach(pair -> body.add(pair.key(), pair.value()));
                if (!button.attr("name").isEmpty()) body.add(button.attr("name"), button.val());
                // A form with no action sends to the page's own address.
                String action = form.hasAttr("action") ? form.absUrl("action") : page.url;
                // A post loads with the body; any other method turns the fields into query
                // parameters and becomes a navigation the client may take over.
                if ("post".equalsIgnoreCase(form.attr("method"))) {
                    load(view, action, body.build());
                } else {
                    FormBody fields = body.build();
                    Uri.Builder url = Uri.parse(action).buildUpon();
                    for (int i = 0; i < fields.size(); i++) url.appendQueryParameter(fields.name(i), fields.value(i));
                    navigate(view, url.toString());
                }
                return true;
            }
        }
        return false;
    }

    /** "name#n" is the n-th view shown under that id or text (a list's second row's button). */
    private View find(View view, String target) {
        // "save#2" is the second match for save, and a plain target the first; left is one counter
        // shared through the recursion.
        java.util.regex.Matcher nth = java.util.regex.Pattern.compile("(.+)#(\\d+)").matcher(target);
        return nth.matches() ? find(view, nth.group(1), new int[] {Integer.parseInt(nth.group(2))})
                : find(view, target, new int[] {1});
    }

    private View find(View view, String target, int[] left) {
        // Hidden subtrees never match and never count.
        if (!view.isShown()) return null;
        // An id match returns the view itself; a match on trimmed text or content description,
        // ignoring case, returns its clickable ancestor.
        if (target.equals(idName(view)) && --left[0] == 0) return view;
        if ((view instanceof TextView && target.equalsIgnoreCase(((TextView) view).getText().toString().trim())
                || view.getContentDescription() != null && target.equalsIgnoreCase(view.getContentDescription().toString())) && --left[0] == 0) {
            return clickable(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), target, left);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A text inside a clickable row taps the row. */
    private View clickable(View view) {
        View current = view;
        // The climb stops below an AdapterView, so a row's text is not redirected to the whole
        // list; with no clickable ancestor the view itself is returned.
        while (current != null && !current.isClickable() && current.getParent() instanceof View && !(current.getParent() instanceof AdapterView)) {
            current = (View) current.getParent();
        }
        return current != null && current.isClickable() ? current : view;
    }

    private static String idName(View view) {
        // ids the app set itself (a palette swatch's colour) name no resource
        if (view.getId() == View.NO_ID || (view.getId() >>> 24) != 0x7f && (view.getId() >>> 24) != 0x01) return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The last screen printed. */
    private String printed = "";

    private void print() {
        // a phone shows a screen once a frame has drawn it: what waits for the frame runs first (a toolbar's menu,
        // without which its navigation button does not react, is made ready there), so a tap reaches what is printed;
        // a screen that came during the frame waits for the next one
        String shown = screen();
        // Each pass advances the clock by one frame delay and stops once two renders agree, ten
        // frames at most.
        for (int frame = 0; frame < 10; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(org.robolectric.shadows.ShadowChoreographer.getFrameDelay());
            String next = screen();
            if (next.equals(shown)) break;
            shown = next;
        }
        // nextLine compares later renders with this one to decide whether to print again.
        printed = shown;
        System.out.print(printed + "> ");
        System.out.flush();
    }

    private String screen() {
        // The app closed: the command loop then ends.
        if (stack.isEmpty()) return "== the app has closed\n";
        List<String> lines = new ArrayList<>();
        StringBuilder screen = new StringBuilder();
        if (background) {
            screen.append("== the home screen (").append(top().getClass().getSimpleName()).append(" in the background; open brings it back)\n");
        } else {
            screen.append("== ").append(top().getClass().getSimpleName()).append("\n");
            describe(root(), lines);
        }
        // Notifications are numbered from 1 as the notification commands take them, with the
        // posted id beside it.
        int number = 0;
        for (StatusBarNotification posted : notifications()) {
            Notification notification = posted.getNotification();
            StringBuilder line = new StringBuilder("notification ").append(++number).append(" (id ").append(posted.getId())
                    .append("): ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (text != null) line.append(" - ").append(text);
            if (notification.actions != null) {
                for (Notification.Action action : notification.actions) {
                    RemoteInput[] inputs = action.getRemoteInputs();
                    line.append(" [").append(action.title).append(inputs != null && inputs.length > 0 ? ": reply" : "").append("]");
                }
            }
            lines.add(line.toString());
        }
        // Names are joined only for a permission request; any other prompt shows its intent.
        if (prompt != null) {
            String[] names = prompt.intent.getStringArrayExtra(PERMISSION_NAMES);
            lines.add("prompt: " + (REQUEST_PERMISSIONS.equals(prompt.intent.getAction())
                    ? "allow the app to use " + String.join(", ", names) + "?" : describe(prompt.intent)) + " (allow/deny)");
        }
        // Robolectric keeps the latest toast, so it stays on every screen until another replaces
        // it.
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) lines.add("toast: " + toast);
        lines.forEach(line -> screen.append("  ").append(line).append("\n"));
        return screen.toString();
    }

    /**
     * One line per recognised view, in tree order; the first matching kind wins, and a group's
     * children are always described.
     */
    private void describe(View view, List<String> lines) {
        if (!view.isShown()) return;
        String id = idName(view);
        String label = id == null ? "" : " #" + id;
        if (view instanceof WebView) {
            describePage((WebView) view, lines);
        } else if (view instanceof EditText) {
            lines.add("field" + label + ": '" + ((EditText) view).getText() + "' (" + ((EditText) view).getHint() + ")");
        } else if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            lines.add("switch" + label + " [" + (button.isChecked() ? "on" : "off") + "] " + button.getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // a list's row: out of touch mode, as here, the list marks a row selected that a phone's touch screen does not
            boolean row = view.getParent() instanceof AdapterView;
            // Clickable text, or text in a list's row, is shown as a button.
            String kind = view.isClickable() || row ? "button" : "text";
            lines.add(kind + label + (view.isEnabled() ? "" : " (disabled)") + ": " + ((TextView) view).getText() + (view.isSelected() && !row ? " [selected]" : "")
                    + (view instanceof Checkable && ((Checkable) view).isChecked() ? " [checked]" : ""));
        } else if (view instanceof Slider) {
            Slider slider = (Slider) view;
            lines.add("slider" + label + (view.isEnabled() ? "" : " (disabled)") + ": " + slider.getValue() + " (" + slider.getValueFrom() + " to " + slider.getValueTo() + ")");
        } else if (view.isClickable() && (id != null || view.getContentDescription() != null) && !(view instanceof ViewGroup)) {
            lines.add("button" + label + (view.isEnabled() ? "" : " (disabled)") + (view.isSelected() ? " [selected]" : "")
                    + (view.getContentDescription() == null ? "" : " (" + view.getContentDescription() + ")"));
        } else if (view instanceof android.widget.ImageView && id != null && view.getContentDescription() != null) {
            lines.add("image" + label + " (" + view.getContentDescription() + ")");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), lines);
        }
    }

    /** A web view: its address, the page's text, fields, links and buttons, and the script the app ran in it. */
    private void describePage(WebView view, List<String> lines) {
        Page page = pages.get(view);
        // Before its first load the view shows the address the app gave it.
        lines.add("web page: " + (page == null ? shadowOf(view).getLastLoadedUrl() : page.url));
        if (page != null && page.document != null) {
            // A clone, so stripping scripts, controls and links for the text leaves the page whole
            // for tapping and typing.
            Document document = page.document.clone();
            document.select("script, style, input, button, a").remove();
            if (!document.text().isEmpty()) lines.add("  page text: " + document.text());
            for (Element input : page.document.select("input:not([type=hidden]):not([type=submit])")) {
                // A typed value is shown in place of the document's own value.
                lines.add("  page field " + input.attr("name") + ": '" + page.typed.getOrDefault(input.attr("name"), input.val()) + "'");
            }
            for (Element button : page.document.select("button, input[type=submit]")) {
                lines.add("  page button: " + (button.tagName().equals("button") ? button.text() : button.attr("value")));
            }
            for (Element link : page.document.select("a[href]")) lines.add("  page link: " + link.text());
        }
        // The last script the app asked the view to evaluate; it is shown, never run.
        String script = shadowOf(view).getLastEvaluatedJavascript();
        if (script != null) lines.add("  script run: " + script);
    }
}
