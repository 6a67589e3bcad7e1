/*
 * Runs MainActivity under Robolectric from a text script. run reads each line that is not blank
 * and not a # comment, step applies it and then settles the main looper, and print reports the
 * visible views, page URLs, video, open dialog, new toasts and started intents. Host verbs
 * (signin, back, tap, click, link, video, installed, wait) act on dialogs, views and shadow
 * listeners. Any other first word is called by reflection on the JavaScript bridge registered as
 * "Android". settle lets time pass and fires page-start and page-finish events when a WebView's
 * URL changes. MainActivityTest reuses start, step, settle, payWebView and find.
 */
package com.priviro.sgbl.h365;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: MainActivity under Robolectric, its host here. Plays the steps file given by -Dsteps, one step a line,
 * standing in for the game page's JavaScript and the WebView's and the video player's own events, and prints after
 * each step what a player would see. Not a test: run it with {@code mvn test -Dtest=AppLauncher -Dsteps=FILE}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * Resource id names that print checks in order. view looks each one up by name, and print
     * skips any that give no view.
     */
    private static final String[] VIEWS = {"root_layout", "wv_web", "placeholderImage", "loadingSpinner",
            "btn_close_pay", "video_container", "video_player", "btn_close_video"};
    /**
     * Set by start and read directly by MainActivityTest as well as by the steps here.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    MainActivity.WebAppInterface bridge;
    /**
     * Holds the last URL seen for each WebView, so settle fires page events once per new URL.
     * Entries for pay WebViews that have been taken out of the layout are never removed.
     */
    private final Map<WebView, String> pageUrls = new HashMap<>();
    /**
     * Counts the toasts print has already reported. print moves it up to
     * ShadowToast.shownToastCount, so each toast is listed only once.
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        // Prints only if the JVM shuts down before the steps finish. It is removed after the last
        // step, so a normal end prints nothing.
        Thread exit = new Thread(() -> System.out.println("== the app ended the JVM"));
        Runtime.getRuntime().addShutdownHook(exit);
        start();
        print("launch", null);
        // -Dsteps must be given. Without it System.getProperty returns null and Paths.get throws.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            Object result;
            try {
                result = step(line.trim());
            } catch (InvocationTargetException e) {
                result = "threw " + e.getCause();
            }
            print(line.trim(), result);
        }
        Runtime.getRuntime().removeShutdownHook(exit);
    }

    void start() throws InterruptedException {
        // Gives every media source a 1000 ms duration and no preparation delay, so prepare() in
        // the video step succeeds without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The bridge is read back from the game WebView's shadow, so steps call the same instance
        // the page's JavaScript would.
        bridge = (MainActivity.WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.wv_web)).getJavascriptInterface("Android");
        // Runs the tasks that setup has already posted to the main looper, with no time passing.
        settle(0);
    }

    Object step(String line) throws Exception {
        Object result = hostStep(line);
        settle(0);
        return result;
    }

    private Object hostStep(String line) throws Exception {
        // Splits only at the first space: "signin alice" gives verb signin and argument alice, and
        // a JSON argument keeps its own spaces.
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        // Read for every verb. signin and tap need a dialog to have been shown already, because
        // otherwise this is null.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        switch (words[0]) {
            case "signin":
                // Types into the first EditText in the dialog's window and then presses the
                // positive button. An empty arg signs in with an empty field.
                find(dialog.getWindow().getDecorView(), EditText.class).setText(arg);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                return null;
            case "back":
                activity.onBackPressed();
                return null;
            case "tap":
                // Presses whichever of the positive and negative buttons has text equal to arg,
                // for example "tap 确定". If neither matches, nothing is pressed.
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    if (arg.contentEquals(dialog.getButton(which).getText())) {
                        dialog.getButton(which).performClick();
                    }
                }
                return null;
            case "click":
                return view(arg).performClick();
            case "link":
                WebView pay = payWebView();
                // Asks the pay WebView's client first, as a real navigation would. If the client
                // returns false, the pay page loads the link itself. The step needs a pay WebView
                // to be attached.
                if (shadowOf(pay).getWebViewClient().shouldOverrideUrlLoading(pay, arg)) {
                    return "the app handled the link";
                }
                pay.loadUrl(arg);
                return "the pay page follows the link";
            case "video":
                ShadowVideoView video = shadowOf(find(activity.findViewById(R.id.video_container), VideoView.class));
                // Builds a fresh player on the VideoView's URI to hand to its listeners. prepare()
                // succeeds because of the media info provider that start installs.
                MediaPlayer player = new MediaPlayer();
                player.setDataSource(video.getVideoURIString());
                player.prepare();
                // "prepared" and "completed" call those listeners, and any other argument reports
                // MEDIA_ERROR_UNKNOWN through the error listener.
                if (arg.equals("prepared")) {
                    video.getOnPreparedListener().onPrepared(player);
                } else if (arg.equals("completed")) {
                    video.getOnCompletionListener().onCompletion(player);
                } else {
                    video.getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
                return null;
            case "installed":
                PackageInfo info = new PackageInfo();
                info.packageName = arg;
                // Registers the package with the shadow package manager, so later lookups by that
                // name find it, as the Alipay test needs.
                shadowOf(activity.getPackageManager()).installPackage(info);
                return null;
            case "wait":
                // "wait 500" lets at least 500 ms of wall time and of looper time pass.
                settle(Long.parseLong(arg));
                return null;
            default:
                return call(bridge, words[0], arg);
        }
    }

    /**
     * Collects the arguments and then picks the first public method with that name and argument
     * count. Parameters declared int are parsed, and the result comes back as text, or null for a
     * void method.
     */
    private static Object call(Object bridge, String name, String arg) throws Exception {
        List<String> args = new ArrayList<>();
        while (!arg.isEmpty()) {
            // Once the rest of the line starts with { it is taken whole. For example "a 1 {\"x\":
            // 2}" gives the arguments a, 1 and the JSON object.
            String[] parts = arg.startsWith("{") ? new String[]{arg} : arg.split(" ", 2);
            args.add(parts[0]);
            arg = parts.length > 1 ? parts[1] : "";
        }
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.size()) {
                Object[] values = args.toArray();
                for (int i = 0; i < values.length; i++) {
                    // Only int parameters are converted. A non-number there throws
                    // NumberFormatException, which is not an InvocationTargetException, so it ends
                    // the run.
                    if (m.getParameterTypes()[i] == int.class) {
                        values[i] = Integer.parseInt(args.get(i));
                    }
                }
                Object result = m.invoke(bridge, values);
                // String.valueOf turns a null return into "null". A void method gives null, so
                // print shows no arrow for it.
                return m.getReturnType() == void.class ? null : String.valueOf(result);
            }
        }
        return "no bridge method " + name + " with " + args.size() + " arguments";
    }

    // 时间流逝: 主线程的任务与后台任务完成; WebView 的网址变了就给它页面事件
    void settle(long ms) throws InterruptedException {
        // With ms 0 the loop body runs once and nothing sleeps. With ms above 0, each pass sleeps
        // 50 ms of real time so background threads can progress, moves the looper clock by 50 ms,
        // and repeats until ms of wall time have passed; settle(300) makes about six passes.
        long end = System.currentTimeMillis() + ms;
        do {
            if (ms > 0) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            // Runs every task that is due, including tasks posted by background threads during the
            // sleep.
            shadowOf(Looper.getMainLooper()).idle();
            for (WebView view : new WebView[]{activity.findViewById(R.id.wv_web), payWebView()}) {
                // Map.put returns the previous URL, so this holds only when the URL is new for
                // this view. The first load and each later change fire one onPageStarted and
                // onPageFinished pair. A missing pay WebView is skipped.
                if (view != null && view.getUrl() != null && !view.getUrl().equals(pageUrls.put(view, view.getUrl()))) {
                    shadowOf(view).getWebViewClient().onPageStarted(view, view.getUrl(), null);
                    shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
                    // Idles again so work posted by the page callbacks runs before the next view
                    // or pass.
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        } while (System.currentTimeMillis() < end);
    }

    private void print(String step, Object result) {
        // The first line is the step and, when there is one, its result. The lines after it each
        // describe one kind of state.
        StringBuilder out = new StringBuilder("== " + step + (result != null ? " -> " + result : "") + "\n   shown:");
        for (String id : VIEWS) {
            if (view(id) != null && view(id).isShown()) {
                out.append(' ').append(id);
            }
        }
        out.append("\n   game: ").append(((WebView) activity.findViewById(R.id.wv_web)).getUrl());
        WebView pay = payWebView();
        if (pay != null) {
            out.append("\n   pay page: ").append(pay.getUrl()).append(pay.isShown() ? " (shown)" : "");
        }
        VideoView video = find(activity.findViewById(R.id.video_container), VideoView.class);
        if (video != null && shadowOf(video).getVideoURIString() != null) {
            out.append("\n   video: ").append(shadowOf(video).getVideoURIString());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("\n   dialog: ").append(shadowOf(dialog).getTitle());
        }
        // Only the latest toast's text can be read, so two toasts in one step print that latest
        // text twice.
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            out.append("\n   toast: ").append(ShadowToast.getTextOfLatestToast());
        }
        // getNextStartedActivity removes each intent it returns, so this loop drains every intent
        // started since the last report.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            out.append("\n   intent: ").append(i.getAction()).append(' ').append(i.getData()).append(' ')
                    .append(i.getCategories()).append(" flags=0x").append(Integer.toHexString(i.getFlags()))
                    .append(i.getComponent() != null ? " to " + i.getComponent().getShortClassName() : "");
        }
        if (activity.isFinishing()) {
            out.append("\n   the activity finished");
        }
        System.out.println(out);
    }

    private View view(String idName) {
        // Resolves the id by name at run time, so scripts can name any view id. An unknown name
        // resolves to id 0.
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    WebView payWebView() {
        // The pay WebView has no fixed id. It is the first WebView child of root_layout other than
        // wv_web, or null when none is attached.
        ViewGroup root = activity.findViewById(R.id.root_layout);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof WebView && root.getChildAt(i).getId() != R.id.wv_web) {
                return (WebView) root.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Depth-first search in child order that returns the view itself or the first match below it.
     * It returns null when nothing matches, and also for a null view.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
