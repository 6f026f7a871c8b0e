package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app in its host, Robolectric, as Android starts it: the application from the manifest, then
 * the launcher activity. After each step it prints what the screen shows; it reads commands from
 * standard input: {@code tap <text or id>}, {@code type <id> <text>}, {@code back}, {@code show},
 * {@code quit}. It starts the activities the app asks for and hands results back, and no more.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) {
        standin.StandIns.startIfNeeded();
        Result result = new JUnitCore().run(AppLauncher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            System.out.println("[host] the manifest names no launcher activity");
            return;
        }
        start(launch);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        print();
        String line;
        while (!stack.isEmpty() && (line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1].trim() : "";
            switch (words[0]) {
                case "quit": return;
                case "show": break;
                case "back": back(); break;
                case "tap": tap(rest); break;
                case "type": type(rest); break;
                default: System.out.println("commands: tap <text|id>, type <id> <text>, back, show, quit");
            }
            settle();
            print();
        }
    }

    private void start(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null || !isBuilt(component.getClassName())) {
            System.out.println("[host] no activity of this app for " + intent);
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
        stack.add(Robolectric.buildActivity(type, intent).setup());
        settle();
    }

    private static boolean isBuilt(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            System.out.println("[host] " + className + " is not in the build yet");
            return false;
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper, starts the activities the app asked for and delivers finished ones' results. */
    private void settle() throws Exception {
        for (int round = 0; round < 20 && !stack.isEmpty(); round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = top();
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                if (isOwn(next)) start(next);
                else System.out.println("[host] the app opens " + next);
                continue;
            }
            if (!top.isFinishing()) return;
            ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
            int code = shadowOf(finished.get()).getResultCode();
            Intent data = shadowOf(finished.get()).getResultIntent();
            finished.pause().stop().destroy();
            if (!stack.isEmpty()) {
                shadowOf(top()).receiveResult(finished.get().getIntent(), code, data);
                stack.get(stack.size() - 1).resume();
            }
        }
    }

    private boolean isOwn(Intent intent) {
        ActivityInfo info = null;
        try {
            ComponentName component = intent.getComponent();
            if (component != null) {
                info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // not an activity of this app
        }
        return info != null;
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    private void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
        else top().onBackPressed();
    }

    private void tap(String target) {
        View view = find(root(), target);
        if (view == null) System.out.println("[host] nothing shown as '" + target + "'");
        else if (!view.isEnabled()) System.out.println("[host] '" + target + "' is disabled");
        else if (!view.performClick() && !(view instanceof CompoundButton)) System.out.println("[host] '" + target + "' does not react");
    }

    private void type(String rest) {
        String[] parts = rest.split(" ", 2);
        View view = find(root(), parts[0]);
        if (view instanceof EditText) ((EditText) view).setText(parts.length > 1 ? parts[1] : "");
        else System.out.println("[host] no field '" + parts[0] + "'");
    }

    private View find(View view, String target) {
        if (!view.isShown()) return null;
        if (target.equals(idName(view))) return view;
        if (view instanceof TextView && target.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            return clickable(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), target);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A text inside a clickable row taps the row. */
    private View clickable(View view) {
        View current = view;
        while (current != null && !current.isClickable() && current.getParent() instanceof View) {
            current = (View) current.getParent();
        }
        return current != null && current.isClickable() ? current : view;
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void print() {
        if (stack.isEmpty()) {
            System.out.println("== the app has closed");
            return;
        }
        System.out.println("== " + top().getClass().getSimpleName());
        List<String> lines = new ArrayList<>();
        describe(root(), lines);
        lines.forEach(line -> System.out.println("  " + line));
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("  toast: " + toast);
        System.out.print("> ");
        System.out.flush();
    }

    private void describe(View view, List<String> lines) {
        if (!view.isShown()) return;
        String id = idName(view);
        String label = id == null ? "" : " #" + id;
        if (view instanceof EditText) {
            lines.add("field" + label + ": '" + ((EditText) view).getText() + "' (" + ((EditText) view).getHint() + ")");
        } else if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            lines.add("switch" + label + " [" + (button.isChecked() ? "on" : "off") + "] " + button.getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view.isClickable() ? "button" : "text";
            lines.add(kind + label + (view.isEnabled() ? "" : " (disabled)") + ": " + ((TextView) view).getText());
        } else if (view.isClickable() && id != null && !(view instanceof ViewGroup)) {
            lines.add("button" + label);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), lines);
        }
    }
}
