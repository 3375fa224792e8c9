/*
 * Runs the app on Robolectric as a user would and prints what the screen shows after each step.
 * start() installs the media shadows, mounts storage, creates an AndroidHost, launches the
 * launcher activity, then for each step in the "steps" property calls perform, settles the host
 * and calls print. The host must exist before launch, because launch calls host.settle. controller
 * holds the current activity for every helper and is replaced on relaunch. toastsPrinted and
 * defaultSounds persist across print calls, so each print reports only new toasts and changed
 * sounds.
 */
package com.cynelor.laguamysearch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, with Robolectric as the Android host: it launches the manifest's launcher
 * activity as Android would, runs the main looper and prints what the screen shows, then plays the
 * user's steps given in -Dsteps (separated by ';'), printing the screen after each. A PNG of the
 * window goes to target/screen.png. Run it with `mvn -q test -Dtest=StartApp -Dsteps="..."`;
 * README.md lists the steps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    /**
     * The activity that steps act on; launch replaces it, while rotate and restart keep the same
     * controller.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * How many toasts in Robolectric's growing list of shown toasts print has already reported;
     * only those after this index are printed.
     */
    private int toastsPrinted;
    /**
     * The last default URI seen for each ringtone type, so print reports a type only when its URI
     * differs from the stored one.
     */
    private final java.util.Map<Integer, android.net.Uri> defaultSounds = new java.util.HashMap<>();

    @Test
    public void start() throws Exception {
        DeviceMedia.install();
        // Shared storage is mounted, as on a phone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The host clears the local broadcast manager and registers the bindings to the player and
        // cache services, so it must exist before the activity binds them in launch.
        host = new AndroidHost(app);
        launch();
        print();
        String steps = System.getProperty("steps", "");
        // With no property the whole string is one empty step, which the trim check skips; "tap 2;
        // wait 500" gives the steps "tap 2" and "wait 500".
        for (String step : steps.split(";")) {
            if (step.trim().length() > 0) {
                System.out.println("\n> " + step.trim());
                perform(step.trim());
                // The menu is read before settling so that an action view expanded only while work
                // runs still shows; it is printed only if settling changed it.
                String running = actionItems();
                host.settle();
                if (!running.equals(actionItems())) {
                    System.out.println("While it runs, menu:" + running);
                }
                print();
            }
        }
        screenshot(new File(System.getProperty("screenshot", "target/screen.png")));
    }

    private void launch() throws ClassNotFoundException {
        // Resolves the launcher activity from the manifest. found.get(0) takes the first match, so
        // the manifest needs at least one launcher activity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        String name = found.get(0).activityInfo.name;
        main.setClassName(app, name);
        // setup() takes the activity through create, start, post-create, resume and visible, and
        // settle then delivers any services the activity started in those callbacks.
        controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup();
        host.settle();
        System.out.println("Started " + name);
    }

    private Activity activity() {
        return controller.get();
    }

    private void perform(String step) throws Exception {
        // With a limit of 3, words holds the verb, the first argument and the rest. arg is
        // everything after the verb: "longpress 3 Set as ringtone" gives words[2] "Set as
        // ringtone" and arg "3 Set as ringtone".
        String[] words = step.split("\\s+", 3);
        String verb = words[0];
        String arg = words.length > 1 ? step.substring(verb.length()).trim() : "";
        switch (verb) {
            case "tap":
                row(Integer.parseInt(words[1])).performClick();
                break;
            case "longpress":
                row(Integer.parseInt(words[1])).performLongClick();
                // Settling lets the long click open its context menu before chooseItem looks for
                // the latest dialog.
                host.settle();
                if (words.length > 2) {
                    chooseItem(words[2]);
                }
                break;
            case "click":
                // The argument is a view id's resource name, resolved at run time; "click play"
                // finds R.id.play.
                View button = activity().findViewById(app.getResources().getIdentifier(arg, "id", app.getPackageName()));
                button.performClick();
                break;
            case "menu":
                Menu menu = toolbar().getMenu();
                MenuItem item = findItem(menu, arg);
                // findItem also searches submenus; the action runs as if the user had selected the
                // item.
                menu.performIdentifierAction(item.getItemId(), 0);
                break;
            case "seek":
                drag(activity().findViewById(R.id.seekbar), Integer.parseInt(arg));
                break;
            case "dialog":
                answerDialog(arg);
                break;
            case "scroll":
                Dialog dialog = ShadowDialog.getLatestDialog();
                View scroll = dialog.findViewById(R.id.scrollview);
                // The argument is a vertical offset in pixels within the latest dialog's scroll
                // view.
                scroll.scrollTo(0, Integer.parseInt(arg));
                break;
            case "wait":
                host.waitFor(Long.parseLong(arg));
                break;
            case "rotate":
                // Flips the orientation qualifier from the current configuration, then recreates
                // the activity through its saved state, as a rotation does.
                RuntimeEnvironment.setQualifiers(app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "+land" : "+port");
                controller.recreate();
                break;
            case "restart":
                // Like leaving to the home screen and coming back: settling between stop and
                // restart runs the work that stopping started.
                controller.pause().stop();
                host.settle();
                controller.restart().start().resume();
                break;
            case "relaunch":
                // The host and its running services survive; only the activity is destroyed and a
                // new one is built from the launcher intent.
                controller.pause().stop().destroy();
                host.settle();
                launch();
                break;
            case "back":
                activity().onBackPressed();
                break;
            case "settings":
                // The user comes back from the system's write-settings screen.
                setCanWrite(arg.equals("allow"));
                org.robolectric.shadows.ShadowActivity.IntentForResult request;
                do {
                    // Requests started for other codes are dropped until one with request code 50
                    // comes up, and that one receives RESULT_OK whatever the answer. The activity
                    // learns the answer from the app op that setCanWrite has just set.
                    request = shadowOf(activity()).getNextStartedActivityForResult();
                } while (request.requestCode != 50);
                shadowOf(activity()).receiveResult(request.intent, Activity.RESULT_OK, null);
                break;
            case "permission":
                answerPermission(arg.equals("allow"));
                break;
            case "rationale":
                // From here on, shouldShowRequestPermissionRationale returns true for the storage
                // permission.
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
                break;
            case "writesettings":
                setCanWrite(arg.equals("on"));
                break;
            case "storage":
                ShadowEnvironment.setExternalStorageState(arg.equals("on") ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
                break;
            case "telephony":
                shadowOf(app.getSystemService(TelephonyManager.class))
                        .setPhoneType(arg.equals("on") ? TelephonyManager.PHONE_TYPE_GSM : TelephonyManager.PHONE_TYPE_NONE);
                break;
            case "startservice":
                // The whole step is split here: words[0] is the verb, words[1] the service's
                // simple class name, words[2] the action, and any later words are extras.
                startService(step.split("\\s+"));
                break;
            case "ls":
                // File.list returns null for a missing directory or a plain file, which prints as
                // "none".
                File dir = new File(app.getFilesDir(), arg);
                String[] names = dir.list();
                System.out.println("Files in " + dir + ": " + (names == null ? "none" : java.util.Arrays.toString(names)));
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + step);
        }
    }

    /** Settings.System.canWrite follows the app op that the write-settings screen sets. */
    private void setCanWrite(boolean allowed) {
        // Denial sets MODE_ERRORED, not MODE_IGNORED, for the app's own uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Starts one of the app's services as another component would: class, action, KEY=VALUE extras. */
    private void startService(String[] words) throws ClassNotFoundException {
        // The class name is the package plus the simple name, so "startservice AudioService
        // ACTION" starts com.cynelor.laguamysearch.AudioService.
        Intent intent = new Intent(words[2], null, app, Class.forName(app.getPackageName() + "." + words[1]));
        for (int i = 3; i < words.length; i++) {
            // Splitting at the first '=' keeps any later '=' in the value.
            String[] extra = words[i].split("=", 2);
            // A key without a dot gets the app's extra prefix: "TRACK=5" becomes the String extra
            // "com.cynelor.laguamysearch.extra.TRACK" with value "5". Only the words "true" and
            // "false" become booleans.
            String key = extra[0].contains(".") ? extra[0] : "com.cynelor.laguamysearch.extra." + extra[0];
            if (extra[1].equals("true") || extra[1].equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(extra[1]));
            } else {
                intent.putExtra(key, extra[1]);
            }
        }
        // The service is only queued here; host.settle after the step delivers it to
        // onStartCommand.
        app.startService(intent);
    }

    private View row(int position) {
        RecyclerView list = activity().findViewById(R.id.recycler);
        // scrollToPosition only requests a scroll; the layout pass binds the row, so the view
        // holder exists for the lookup that follows.
        list.scrollToPosition(position);
        layOut();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private Toolbar toolbar() {
        return findToolbar(activity().getWindow().getDecorView());
    }

    /**
     * A depth-first search that returns the first Toolbar, or null when the tree holds none.
     */
    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Matches the title ignoring case, searching each item's submenu before moving to the next
     * item, and returns the first match or null.
     */
    private static MenuItem findItem(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                return item;
            }
            if (item.hasSubMenu()) {
                MenuItem sub = findItem(item.getSubMenu(), title);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    /** Picks an item of the list dialog that shows, such as a track's context menu. */
    private void chooseItem(String title) {
        // The long click must already have shown a list dialog; the title is matched ignoring case
        // against each adapter item's string, and the match is clicked by its index.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> items = items(menu);
        for (int i = 0; i < items.size(); i++) {
            if (title.equalsIgnoreCase(items.get(i))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new IllegalArgumentException("No menu item " + title);
    }

    /** The items of a list dialog, such as a context menu's, or null for another dialog. */
    private static List<String> items(Dialog dialog) {
        // Only an AlertDialog with a list view has an adapter here, so null tells print that the
        // dialog is not a list.
        android.widget.Adapter adapter = dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null
                ? ((AlertDialog) dialog).getListView().getAdapter() : null;
        if (adapter == null) {
            return null;
        }
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    private void answerDialog(String answer) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (answer.equalsIgnoreCase("back")) {
            // "back" cancels the dialog, as the back key does, so its cancel listener runs instead
            // of a button's.
            dialog.cancel();
            return;
        }
        for (View view : views(dialog.getWindow().getDecorView())) {
            // Walks the whole dialog window and clicks the first shown button whose text equals
            // the answer, ignoring case; hidden buttons are skipped.
            if (view instanceof Button && view.isShown() && answer.equalsIgnoreCase(((Button) view).getText().toString())) {
                view.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("No button " + answer);
    }

    /** The user answers the system's permission screen, which returns its result to the activity. */
    private void answerPermission(boolean allow) {
        org.robolectric.shadows.ShadowActivity.IntentForResult request;
        do {
            // Drops earlier for-result requests until the permission request that the activity
            // started.
            request = shadowOf(activity()).getNextStartedActivityForResult();
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction()));
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        for (int i = 0; i < results.length; i++) {
            // Every requested permission gets the same answer.
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            // Granting before the result is delivered lets checkSelfPermission in the result
            // callback already see the grant.
            shadowOf(app).grantPermissions(names);
        }
        // The result carries the names and results extras that the activity passes on to
        // onRequestPermissionsResult.
        shadowOf(activity()).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** A finger put down on the seek bar where the position lies, as a user drags it. */
    private void drag(SeekBar bar, int position) {
        // Laying out first gives the bar a real width for mapping the position to x.
        layOut();
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // Maps the position linearly across the track inside the padding: with width 300, padding
        // 16 on each side and max 100, position 50 gives x = 16 + 268 × 50 / 100 = 150. Math.max
        // keeps a max of 0 from dividing by zero.
        float x = bar.getPaddingLeft() + width * (float) position / Math.max(bar.getMax(), 1);
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time, with no moves in between, like a tap on the
        // track.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * Measures and lays out the window at the display's exact size, so widths and the
     * RecyclerView's children reflect the latest data before they are read.
     */
    private void layOut() {
        View decor = activity().getWindow().getDecorView();
        android.util.DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The root and every descendant in pre-order, the order in which texts and buttons are
     * searched and printed.
     */
    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                all.addAll(views(((ViewGroup) root).getChildAt(i)));
            }
        }
        return all;
    }

    /** The row of the current track shows its title in bold. */
    private static boolean isBold(View row) {
        for (View view : views(row)) {
            if (view instanceof TextView && ((TextView) view).getTypeface() != null && ((TextView) view).getTypeface().isBold()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the shown, non-empty TextViews in pre-order with " | ", and turns line breaks into " /
     * " so each row prints on one line.
     */
    private static String texts(View root) {
        StringBuilder text = new StringBuilder();
        for (View view : views(root)) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
            }
        }
        return text.toString().replace("\n", " / ");
    }

    /** The options menu's items; an item whose action view shows is in progress. */
    private String actionItems() {
        // Lists only top-level visible items; an expanded action view is reported as in progress.
        StringBuilder actions = new StringBuilder();
        Menu menu = toolbar().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                actions.append(" [").append(item.getTitle()).append(item.isActionViewExpanded() ? ": in progress" : "").append("]");
            }
        }
        return actions.toString();
    }

    /** Prints the screen: title, menu, list rows, controls, and what shows over them. */
    private void print() {
        layOut();
        Activity activity = activity();
        System.out.println("Title: " + toolbar().getTitle() + "   menu:" + actionItems());
        RecyclerView list = activity.findViewById(R.id.recycler);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        System.out.println("List: " + (adapter == null ? "no adapter" : adapter.getItemCount() + " rows"));
        // Only the rows laid out on screen are printed, each with its adapter position, not every
        // row the adapter holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + list.getChildAdapterPosition(row) + ". " + texts(row)
                    + (isBold(row) ? "   <- current" : ""));
        }
        View controls = activity.findViewById(R.id.music_controls);
        System.out.println("Controls: " + texts(controls));
        StringBuilder buttons = new StringBuilder();
        // These fixed ids must all exist in the layout; only the buttons that are shown contribute
        // their content descriptions.
        for (String name : new String[]{"indicator_shuffle", "prev", "play", "pause", "next", "indicator_repeat"}) {
            View button = activity.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
            if (button.isShown()) {
                buttons.append(" ").append(button.getContentDescription());
            }
        }
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        System.out.println("Buttons:" + buttons + "   seek bar " + seekBar.getProgress() + "/" + seekBar.getMax()
                + (seekBar.isEnabled() ? "" : " (disabled)"));
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsPrinted < toasts.size(); toastsPrinted++) {
            // The toast's text is read by reflection from a field named "text" on its shadow.
            System.out.println("Toast: " + org.robolectric.util.ReflectionHelpers.getField(
                    org.robolectric.shadow.api.Shadow.extract(toasts.get(toastsPrinted)), "text"));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is printed, and only while it shows over the current activity, so
        // after a recreate a dialog of the destroyed activity is ignored.
        if (dialog != null && dialog.isShowing() && isOwner(activity, dialog)) {
            List<String> items = items(dialog);
            if (items != null) {
                System.out.println("Menu: " + shadowOf((AlertDialog) dialog).getTitle() + ": " + items);
            } else {
                View scroll = dialog.findViewById(R.id.scrollview);
                System.out.println("Dialog" + (scroll != null ? " (scrolled to " + scroll.getScrollY() + ")" : "") + ": "
                        + texts(dialog.getWindow().getDecorView()));
            }
        }
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            // put returns the previous URI, so a type prints the first time it has a URI and again
            // each time the URI changes.
            if (sound != null && !sound.equals(defaultSounds.put(type, sound))) {
                System.out.println("Default " + (type == RingtoneManager.TYPE_RINGTONE ? "ringtone" : type == RingtoneManager.TYPE_ALARM
                        ? "alarm sound" : "notification sound") + " is now " + sound + ", " + title(sound));
            }
        }
        // A progress figure is appended only when the notification's maximum is above zero.
        for (android.app.Notification notification : shadowOf((android.app.NotificationManager)
                app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            android.os.Bundle extras = notification.extras;
            System.out.println("Notification: " + extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                    + " | " + extras.getCharSequence(android.app.Notification.EXTRA_TEXT)
                    + (extras.getInt(android.app.Notification.EXTRA_PROGRESS_MAX) > 0 ? " | " + extras.getInt(android.app.Notification.EXTRA_PROGRESS)
                    + "/" + extras.getInt(android.app.Notification.EXTRA_PROGRESS_MAX) + " bytes" : ""));
        }
        Intent started;
        // Draining the queue prints each activity the app opened once, in the order it was
        // started.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("Opens: " + started.getAction() + (started.getData() != null ? " " + started.getData() : "")
                    + (started.hasExtra(Intent.EXTRA_TEXT) ? " \"" + started.getStringExtra(Intent.EXTRA_TEXT) + "\"" : ""));
        }
    }

    private String title(android.net.Uri sound) {
        // The title is empty when the query yields no cursor or no rows; try-with-resources skips
        // closing a null cursor.
        try (android.database.Cursor cursor = app.getContentResolver().query(sound, null, null, null, null)) {
            return cursor != null && cursor.moveToFirst()
                    ? cursor.getString(cursor.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.TITLE)) : "";
        }
    }

    /** Whether the dialog is the activity's own, or a context menu over its window. */
    private static boolean isOwner(Activity activity, Dialog dialog) {
        android.content.Context context = dialog.getContext();
        // Unwraps wrapper contexts such as a dialog's themed context until an Activity, or a
        // context that is not a wrapper, is reached.
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        android.os.IBinder token = activity.getWindow().getDecorView().getWindowToken();
        // A context menu's dialog has another context but shares the activity window's token; the
        // token is null before the window is attached.
        return context == activity || (token != null && token == dialog.getWindow().getAttributes().token);
    }

    private void screenshot(File file) {
        try {
            View decor = activity().getWindow().getDecorView();
            layOut();
            // Draws the laid-out window into an ARGB bitmap; PNG ignores the quality value of 100.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("\nScreen picture: " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("\nNo screen picture: Robolectric's native graphics cannot draw on this machine (" + e + ")");
        }
    }
}
