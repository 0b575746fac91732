/*
 * Wraps Robolectric so app screens can be driven as a user would. Activities live in mStack as
 * ActivityControllers, bottom to top. settle is the point where the main looper runs and follow
 * reconciles the stack with the intents the app started and the activities it finished. Inputs
 * such as tap, type, back, fix and push act on the app and then call settle, so callers read the
 * result at once. screen renders the top activity and open dialog as text and records each listed
 * view in mListed, which find resolves for #n specs; other finds search the open dialog before the
 * top activity.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.firebase.messaging.RemoteMessage;
import com.lanlara.b2c.Capture.util.Image;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Login.Activity_Avatar_Login;
import com.lanlara.b2c.SDK.WebRTC.Activity_WebRTC_Mini;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.eviidlive.FCMService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays the phone for the app in Robolectric: it starts activities as the system does, follows the
 * ones the app starts, passes typed text, taps and holds, answers permission prompts, switches
 * location and feeds fixes, delivers push messages, and shows what the screen shows. Used by the
 * host driver and by the tests.
 */
public class Phone {

    /**
     * Activities in launch order with the top last; launch adds to it, and start and follow remove
     * from it.
     */
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    /**
     * Views numbered by the latest screen call, #1 at index 0; it is cleared on each screen call,
     * so #n always refers to the latest print.
     */
    private final List<View> mListed = new ArrayList<>();
    /**
     * Surface callbacks that have already been given a surface, so each is created only once while
     * it stays registered.
     */
    private final Set<SurfaceHolder.Callback> mSurfaces = new HashSet<>();
    /**
     * The permission request still waiting for an answer; answer clears it.
     */
    private ShadowActivity.PermissionsRequest mPrompt;
    /**
     * The last request seen, kept apart from mPrompt because the shadow keeps returning the same
     * request after it has been answered.
     */
    private ShadowActivity.PermissionsRequest mLastPrompt;
    /**
     * The toast shown by the previous screen call, so each toast is printed once.
     */
    private Toast mLastToast;
    private Activity mLastFinished;
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * A phone with a back and a front camera and location on, as a user's build runs.
     */
    public Phone() throws ReflectiveOperationException {
        // A phone reports leaked cursors and files only in debug builds, where StrictMode asks.
        Class.forName("dalvik.system.CloseGuard").getMethod("setEnabled", boolean.class).invoke(null, false);
        // Registers two cameras: id 0 facing back and id 1 facing front.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // Location starts on, with both the GPS and network providers enabled.
        setLocation(true);
    }

    //<editor-fold desc="Activities">
    /**
     * The activity that closed last, to read what it showed as it went.
     */
    public Activity lastFinished() {
        return mLastFinished;
    }

    public Activity top() {
        // null when nothing has been launched or every activity has gone.
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /**
     * Closes every screen and starts the activity afresh, as from the launcher.
     */
    public void start(String className) throws Exception {
        // Each remaining activity is taken through pause, stop and destroy from the top down.
        while (!mStack.isEmpty())
            mStack.remove(mStack.size() - 1).pause().stop().destroy();
        launch(new Intent(mApp, Class.forName(className)));
        settle(0);
    }

    @SuppressWarnings("unchecked")
    public void launch(Intent intent) throws ClassNotFoundException {
        // The screen beneath only pauses when a new one opens; a finishing top is left for follow
        // to tear down.
        if (!mStack.isEmpty() && !top().isFinishing())
            mStack.get(mStack.size() - 1).pause();
        // The intent must name a component, since the class comes from it; building with the
        // intent lets the new activity read its extras.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        mStack.add(controller);
        controller.create();
        // An activity that finishes during onCreate goes no further through its lifecycle, and
        // follow removes it on the next pass.
        if (!controller.get().isFinishing())
            controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
    }

    /**
     * Follows what the app did since the last look: activities it started come on top, finished
     * ones go and uncover the one below, a surface that a view waits for is made, and a permission
     * prompt is noted.
     */
    private boolean follow() throws ClassNotFoundException {
        boolean changed = false;
        Intent next;
        // Drains started intents: those for this package are launched on top, permission requests
        // are left to the prompt check below, and others are only printed; an intent without a
        // component is never launched.
        while ((next = nextStarted()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(mApp.getPackageName()))
                launch(next);
            else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()))
                System.out.println("(outside the app: " + next + ")");
            changed = true;
        }
        // Walks from the top down, so removing an entry does not shift the ones still to visit.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mStack.get(i);
            if (controller.get().isFinishing()) {
                // The activity below comes back through restart, start and resume only when the
                // closed one was on top; a finished activity lower down just drops out.
                boolean wasTop = i == mStack.size() - 1;
                mStack.remove(i);
                mLastFinished = controller.get();
                // An activity that has already been destroyed is not driven through its lifecycle
                // again.
                if (!controller.get().isDestroyed())
                    controller.pause().stop().destroy();
                if (wasTop && !mStack.isEmpty()) {
                    ActivityController<? extends Activity> below = mStack.get(mStack.size() - 1);
                    if (!below.get().isFinishing())
                        below.restart().start().resume().windowFocusChanged(true);
                }
                changed = true;
            }
        }
        Activity top = top();
        if (top != null) {
            ShadowActivity.PermissionsRequest prompt = shadowOf(top).getLastRequestedPermission();
            // A reference comparison: only a request object not seen before raises a fresh prompt.
            if (prompt != null && prompt != mLastPrompt) {
                mLastPrompt = prompt;
                mPrompt = prompt;
            }
            // Surfaces are made only for the top activity's views.
            changed |= makeSurfaces(top.getWindow().getDecorView());
        }
        return changed;
    }

    /**
     * Takes intents from the top activity down, then from the application, so the newest screen's
     * starts come first; each call consumes one intent.
     */
    private Intent nextStarted() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Intent intent = shadowOf(mStack.get(i).get()).getNextStartedActivity();
            if (intent != null)
                return intent;
        }
        return shadowOf(mApp).getNextStartedActivity();
    }

    private boolean makeSurfaces(View view) {
        boolean made = false;
        // Only shown SurfaceViews get a surface. A view not yet laid out uses the display size
        // instead, so a width of 0 on a 1080-pixel-wide display becomes 1080.
        if (view instanceof SurfaceView && view.isShown()) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            // Iterating a copy lets a callback add or remove callbacks while it runs.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (mSurfaces.add(callback)) {
                    int width = view.getWidth() > 0 ? view.getWidth() : mApp.getResources().getDisplayMetrics().widthPixels;
                    int height = view.getHeight() > 0 ? view.getHeight() : mApp.getResources().getDisplayMetrics().heightPixels;
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
                    made = true;
                }
            }
            // mSurfaces is trimmed to this holder's current callbacks, so a callback that is
            // removed and added again gets a new surface.
            mSurfaces.retainAll(holder.getCallbacks());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                made |= makeSurfaces(((ViewGroup) view).getChildAt(i));
        }
        return made;
    }

    /**
     * Runs the main looper until the app's background work (HTTP replies, tasks) has stopped
     * posting to it, then lets the clock run on so that delayed work and animations finish.
     */
    public void settle(long extraMillis) throws Exception {
        // Polls in real time. A round counts as busy if the looper had queued work or follow
        // changed something, and the loop ends after 800 ms without either, or after 20 seconds in
        // all.
        long quietSince = System.currentTimeMillis();
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= follow();
            if (busy)
                quietSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quietSince > 800)
                break;
            // The 25 ms pause lets background threads, such as HTTP replies, post their results
            // before the next check.
            Thread.sleep(25);
        }
        // Then the simulated clock runs 3 seconds plus extraMillis, so wait 2000 advances it 5000
        // ms; follow and idle then pick up what the delayed tasks started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000 + extraMillis));
        follow();
        shadowOf(Looper.getMainLooper()).idle();
    }
    //</editor-fold>

    //<editor-fold desc="Input">
    private List<View> roots() {
        // The open dialog comes first, so find prefers its views over those of the activity
        // beneath.
        List<View> roots = new ArrayList<>();
        Dialog dialog = openDialog();
        if (dialog != null)
            roots.add(dialog.getWindow().getDecorView());
        if (top() != null)
            roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /**
     * Returns the newest shown dialog that is still showing; it is static so tests can call it
     * without a Phone.
     */
    public static Dialog openDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing())
                return shown.get(i);
        }
        return null;
    }

    public View find(String spec) {
        // #n refers to the list from the latest screen call; #0, or a number past the end of the
        // list, is refused.
        if (spec.matches("#\\d+")) {
            int index = Integer.parseInt(spec.substring(1));
            if (index < 1 || index > mListed.size())
                throw new IllegalArgumentException("no view " + spec + " on the last screen");
            return mListed.get(index - 1);
        }
        // For label>Type, the part before the last > is found first by the same rules, so the
        // label may carry @n, as in Name@2>EditText.
        if (spec.contains(">"))
            return near(find(spec.substring(0, spec.lastIndexOf('>'))), spec.substring(spec.lastIndexOf('>') + 1));
        int nth = 1;
        String name = spec;
        // text@n picks the nth match, counting from 1: for Save@2, nth is 2 and name is Save.
        if (spec.matches(".*@\\d+")) {
            nth = Integer.parseInt(spec.substring(spec.lastIndexOf('@') + 1));
            name = spec.substring(0, spec.lastIndexOf('@'));
        }
        // Each root is counted on its own, so Save@2 with one match in the dialog looks for the
        // second match in the activity, not a match shared across both.
        for (View root : roots()) {
            List<View> matches = new ArrayList<>();
            collect(root, name, matches);
            if (matches.size() >= nth)
                return matches.get(nth - 1);
        }
        throw new IllegalArgumentException("no view " + spec + " on the screen");
    }

    public boolean shows(String spec) {
        try {
            // A view that cannot be found counts as not shown instead of failing.
            return find(spec).isShown();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The first view of the type around the label: the field it labels.
     */
    private static View near(View label, String type) {
        // Widens the search one parent at a time, starting with the label itself, so the nearest
        // group that holds a shown view of the type wins; the window's root view is never
        // searched.
        for (View around = label; around.getParent() instanceof View; around = (View) around.getParent()) {
            View found = firstOfType(around, type);
            if (found != null)
                return found;
        }
        throw new IllegalArgumentException("no " + type + " by " + label);
    }

    private static View firstOfType(View view, String type) {
        if (!view.isShown())
            return null;
        // The type is matched by exact simple class name, so a subclass with another simple name
        // does not match.
        if (view.getClass().getSimpleName().equals(type))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstOfType(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private void collect(View view, String name, List<View> matches) {
        if (!view.isShown())
            return;
        // A view matches by its resource entry name, or by its whole shown text with line breaks
        // turned into spaces and trimmed.
        if (name.equals(idName(view)) || (view instanceof TextView && label((TextView) view).equals(name)))
            matches.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), name, matches);
        }
    }

    private static String label(TextView view) {
        return view.getText().toString().replace('\n', ' ').trim();
    }

    private String idName(View view) {
        // Ids with a zero top byte are not resource ids (View.generateViewId gives such ids), so
        // they get no name; an id unknown to the resources also yields null.
        if (view.getId() == View.NO_ID || (view.getId() & 0xff000000) == 0)
            return null;
        try {
            return mApp.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A tap lands on the view, or the nearest one around it that takes taps.
     */
    public void tap(String spec) throws Exception {
        // Settling after the click lets the screen reflect what the click started.
        tap(find(spec));
        settle(0);
    }

    public void hold(String spec) throws Exception {
        hold(find(spec));
        settle(0);
    }

    public void type(String spec, String text) throws Exception {
        type(find(spec), text);
        settle(0);
    }

    private void tap(View view) {
        // First moves down into a non-clickable group to a clickable child, then up through the
        // parents until one is clickable or has a click listener; a disabled target throws instead
        // of clicking.
        View target = clickableWithin(view);
        while (target != null && !target.isClickable() && !target.hasOnClickListeners())
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        if (target == null || !target.isEnabled()) {
            throw new IllegalStateException("nothing takes the tap");
        }
        target.performClick();
    }

    /**
     * A tap on a frame lands on the button inside it.
     */
    private static View clickableWithin(View view) {
        // The first shown child with something clickable inside it wins, so a frame holding a text
        // and a button lands on the button.
        if (view.isClickable() || !(view instanceof ViewGroup))
            return view;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            if (child.isShown() && clickableWithin(child).isClickable())
                return clickableWithin(child);
        }
        return view;
    }

    private void hold(View view) {
        View target = view;
        // Unlike a tap, a hold only climbs upward, to the nearest long-clickable view.
        while (target != null && !target.isLongClickable())
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        if (target == null || !target.isEnabled()) {
            throw new IllegalStateException("nothing takes the hold");
        }
        target.performLongClick();
    }

    private void type(View view, String text) throws Exception {
        if (view instanceof EditText) {
            // Focus comes first, so the app's focus handling runs before the text changes.
            view.requestFocus();
            ((EditText) view).setText(text);
        } else if (view instanceof CalendarView) {
            // Expects yyyy-MM-dd; the month becomes Calendar's zero-based month, so 03 is set as
            // 2.
            String[] date = text.split("-");
            int year = Integer.parseInt(date[0]), month = Integer.parseInt(date[1]) - 1, day = Integer.parseInt(date[2]);
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day);
            ((CalendarView) view).setDate(calendar.getTimeInMillis());
            // The app's listener is fetched from the view's fields, up to three levels deep, and
            // called directly with the same zero-based month; when none is found, only the date is
            // set.
            CalendarView.OnDateChangeListener listener = field(view, CalendarView.OnDateChangeListener.class, 3);
            if (listener != null)
                listener.onSelectedDayChange((CalendarView) view, year, month, day);
        } else if (view instanceof TimePicker) {
            // Expects HH:mm; the hour and minute are set on the picker directly.
            String[] time = text.split(":");
            ((TimePicker) view).setHour(Integer.parseInt(time[0]));
            ((TimePicker) view).setMinute(Integer.parseInt(time[1]));
        } else if (view instanceof Spinner) {
            SpinnerAdapter adapter = ((Spinner) view).getAdapter();
            // Each item is rendered through the adapter and compared by its shown text; the first
            // match is selected, and no match throws.
            for (int i = 0; i < adapter.getCount(); i++) {
                View item = adapter.getView(i, null, (Spinner) view);
                if (item instanceof TextView && label((TextView) item).equals(text)) {
                    ((Spinner) view).setSelection(i);
                    return;
                }
            }
            throw new IllegalArgumentException("no item " + text);
        } else {
            throw new IllegalArgumentException("can't type into " + view.getClass().getSimpleName());
        }
    }

    /**
     * The first field of the type held by the object or, up to the depth, by the objects it holds:
     * how a tap on a calendar day reaches the listener the app gave the calendar.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object object, Class<T> type, int depth) throws IllegalAccessException {
        // Walks the class and its superclasses, skipping static and primitive fields. It descends
        // only into android.widget objects that are not views, so the search stays inside the
        // widget's own helpers.
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive())
                    continue;
                f.setAccessible(true);
                Object value = f.get(object);
                if (type.isInstance(value))
                    return (T) value;
                if (depth > 0 && value != null && !(value instanceof View) && value.getClass().getName().startsWith("android.widget")) {
                    T found = field(value, type, depth - 1);
                    if (found != null)
                        return found;
                }
            }
        }
        return null;
    }

    public void back() throws Exception {
        // An open dialog takes Back before the activity beneath it.
        Dialog dialog = openDialog();
        if (dialog != null)
            dialog.onBackPressed();
        else if (top() != null)
            top().onBackPressed();
        settle(0);
    }

    /**
     * The user switches to another app and back: the screen on top stops and comes back.
     */
    public void away() throws Exception {
        // Moves only the top activity through pause, stop, restart, start and resume; with an
        // empty stack this throws.
        mStack.get(mStack.size() - 1).pause().stop().restart().start().resume().windowFocusChanged(true);
        settle(0);
    }

    /**
     * Answers the permission prompt on the screen.
     */
    public void answer(boolean allow) throws Exception {
        if (mPrompt == null)
            throw new IllegalStateException("no permission prompt");
        // One result per requested permission: 0 when allowed and -1 when denied, the values of
        // PackageManager's granted and denied constants. The app's permissions are set first, so
        // checks made inside the callback see the answer.
        int[] results = new int[mPrompt.requestedPermissions.length];
        if (allow)
            shadowOf(mApp).grantPermissions(mPrompt.requestedPermissions);
        else
            shadowOf(mApp).denyPermissions(mPrompt.requestedPermissions);
        Arrays.fill(results, allow ? 0 : -1);
        // Delivered to the current top activity, which is where follow saw the request.
        top().onRequestPermissionsResult(mPrompt.requestCode, mPrompt.requestedPermissions, results);
        // Clearing the prompt removes it from the screen, so a second answer throws.
        mPrompt = null;
        settle(0);
    }
    //</editor-fold>

    //<editor-fold desc="Phone services">
    public void setLocation(boolean on) {
        LocationManager manager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(on);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    public void fix(double latitude, double longitude) throws Exception {
        // A GPS fix with 5 m accuracy, stamped with wall-clock time and the simulated elapsed
        // time; simulateLocation passes it to the app's location listeners.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        settle(0);
    }

    public void push(String json) throws Exception {
        // Expects a flat object; each value is read as a string into the message data.
        JSONObject data = new JSONObject(json);
        Map<String, String> values = new HashMap<>();
        for (java.util.Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, data.getString(key));
        }
        // A new service is built and created for each message, and the message goes straight to
        // onMessageReceived.
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        service.onMessageReceived(new RemoteMessage("host", values, null));
        settle(0);
    }

    public void preview(String imageFile) throws Exception {
        // The image is stored encrypted in the cache under a fixed name, and its path is saved as
        // photoPreview before the previewer is launched as an app screen.
        File encrypted = new File(mApp.getCacheDir(), "preview.yrfcip");
        Image.saveEncryptedImage(Files.readAllBytes(new File(imageFile).toPath()), encrypted.getPath(), 90);
        new SecurePreferences(mApp).edit().putString("photoPreview", encrypted.getPath()).apply();
        launch(new Intent(mApp, Class.forName("com.lanlara.b2c.Capture.SecurePhotoPreviewer.TouchImageViewActivity")));
        settle(0);
    }

    /**
     * The main screen's virtual visit: the whole-screen call for the logged-in claim.
     */
    public void call() throws Exception {
        ((com.lanlara.b2c.Fragments.Fragment_CallBack) top()).processNewEvent(com.lanlara.b2c.Fragments.Fragment_CallBack.EVENT.LAUNCH_VIRTUAL_VISIT);
        // The cast above requires the top activity to implement Fragment_CallBack; settle then
        // brings up whatever the event starts.
        settle(0);
    }

    /**
     * The call window over the left half of the screen, for the claim logged in last.
     */
    public void mini() throws Exception {
        // Reads the claim of the current login and that claim's service data row; throws when
        // nobody is logged in.
        Db_Connector db = new Db_Connector(mApp);
        db.open();
        android.database.Cursor login = db.getCurrentLogin();
        if (!login.moveToFirst())
            throw new IllegalStateException("nobody is logged in");
        String claim = login.getString(login.getColumnIndex("claim_ref"));
        android.database.Cursor service = db.getServiceData(claim);
        service.moveToFirst();
        // The pack holds the claim, the first four service columns in order, and "Host".
        String[] pack = {claim, service.getString(0), service.getString(1), service.getString(2), service.getString(3), "Host"};
        login.close();
        service.close();
        db.close();
        int width = mApp.getResources().getDisplayMetrics().widthPixels;
        int height = mApp.getResources().getDisplayMetrics().heightPixels;
        // The rect covers half the display width and half its height from the top left, for
        // example 540 by 960 on a 1080 by 1920 display; the same rect is passed twice and an empty
        // one third.
        android.graphics.Rect half = new android.graphics.Rect(0, 0, width / 2, height / 2);
        // The theme's scale is height / 1280, so 1.5 on a 1920-pixel-high display.
        Activity_WebRTC_Mini.launch(top(), new ThemeManager(mApp, false, height / 1280f).getCurrentThemePack(), pack, half, half, new android.graphics.Rect(), false);
        settle(0);
    }
    //</editor-fold>

    //<editor-fold desc="Screen">
    /**
     * The latest toast's text, or null.
     */
    public String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null)
            return null;
        // A toast with a custom view is read from that view's texts; otherwise the text the shadow
        // recorded is used.
        return toast.getView() != null ? texts(toast.getView()).trim() : ShadowToast.getTextOfLatestToast();
    }

    /**
     * What the screen shows: the activity, a permission prompt, the latest toast, notifications,
     * the open dialog and the visible views, numbered for #n.
     */
    public String screen() {
        // Renumbering starts afresh, so #n specs from an older print no longer apply.
        mListed.clear();
        StringBuilder screen = new StringBuilder();
        Activity top = top();
        screen.append("activity: ").append(top == null ? "(none)" : top.getClass().getSimpleName()).append('\n');
        if (mPrompt != null)
            screen.append("permission prompt: ").append(Arrays.toString(mPrompt.requestedPermissions)).append('\n');
        // A toast is printed only on the first screen call after it appears.
        if (ShadowToast.getLatestToast() != mLastToast) {
            mLastToast = ShadowToast.getLatestToast();
            screen.append("toast: ").append(toast()).append('\n');
        }
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification posted so far is printed on each call.
        for (Notification n : shadowOf(notifications).getAllNotifications())
            screen.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        Dialog dialog = openDialog();
        if (dialog != null) {
            screen.append("dialog:\n");
            list(dialog.getWindow().getDecorView(), screen);
        }
        if (top != null) {
            screen.append("views:\n");
            list(top.getWindow().getDecorView(), screen);
        }
        return screen.toString();
    }

    public String texts(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView)
            text.append(label((TextView) view)).append(' ');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private void list(View view, StringBuilder screen) {
        // Skips views that are not shown and fully transparent leaves; a transparent group is
        // still walked.
        if (!view.isShown() || view.getAlpha() == 0f && !(view instanceof ViewGroup))
            return;
        String id = idName(view);
        StringBuilder line = new StringBuilder();
        if (view instanceof TextView && label((TextView) view).length() > 0)
            line.append(" \"").append(label((TextView) view)).append('"');
        if (view instanceof EditText && ((EditText) view).getHint() != null && ((EditText) view).length() == 0)
            line.append(" hint=\"").append(((EditText) view).getHint()).append('"');
        // A clickable group other than a list prints as one button with its children's text
        // joined, and its children are not listed separately.
        boolean button = view instanceof ViewGroup && (view.isClickable() || view.isLongClickable()) && !(view instanceof android.widget.AdapterView);
        if (button && texts(view).trim().length() > 0)
            line.append(" \"").append(texts(view).trim()).append('"');
        CompoundButton check = compound(view);
        if (check != null)
            line.append(check.isChecked() ? " [x]" : " [ ]");
        if (view instanceof Spinner && ((Spinner) view).getSelectedView() instanceof TextView)
            line.append(" selected=\"").append(label((TextView) ((Spinner) view).getSelectedView())).append('"');
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
            line.append(" image ").append(((ImageView) view).getDrawable().getIntrinsicWidth()).append('x').append(((ImageView) view).getDrawable().getIntrinsicHeight());
        if (!view.isEnabled())
            line.append(" (disabled)");
        // A view is listed if it has an id name, something to show, is a surface, or is clickable
        // without a clickable parent, unless it is one of the window's frames.
        boolean interesting = id != null || line.length() > 0 || view instanceof SurfaceView
                || ((view.isClickable() || view.isLongClickable()) && !(view.getParent() instanceof View && ((View) view.getParent()).isClickable()));
        if (interesting && !id_is_frame(id)) {
            mListed.add(view);
            screen.append("  #").append(mListed.size()).append(' ').append(view.getClass().getSimpleName()).append(id != null ? " id=" + id : "")
                    .append(view.isLongClickable() && !view.isClickable() ? " (hold)" : "").append(line).append('\n');
        }
        // Spinners are not entered, since their selection is already printed on their own line.
        if (view instanceof ViewGroup && !button && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                list(((ViewGroup) view).getChildAt(i), screen);
        }
    }

    private static CompoundButton compound(View view) {
        if (view instanceof CompoundButton)
            return (CompoundButton) view;
        // Looks only inside clickable groups, so a row that toggles a checkbox shows the box's
        // state.
        if (view instanceof ViewGroup && view.isClickable()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CompoundButton check = compound(((ViewGroup) view).getChildAt(i));
                if (check != null)
                    return check;
            }
        }
        return null;
    }

    // The window's own frames say nothing about the app's screen.
    private static boolean id_is_frame(String id) {
        return "content".equals(id) || "action_bar_root".equals(id) || "statusBarBackground".equals(id) || "navigationBarBackground".equals(id);
    }

    public void png(String file) throws Exception {
        // Draws the open dialog's window, or else the top activity's; with neither, this throws.
        // An unlaid-out root uses the display size.
        View root = openDialog() != null ? openDialog().getWindow().getDecorView() : top().getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : mApp.getResources().getDisplayMetrics().widthPixels;
        int height = root.getHeight() > 0 ? root.getHeight() : mApp.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the image.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
    //</editor-fold>
}
