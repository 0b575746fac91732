/*
 * Runs the interactive driver as a JUnit test, so Robolectric sets up the Android environment and
 * the PhoneCamera and PhoneRecorder shadows before any app code loads. main hands the class to
 * JUnitCore, which calls run. run builds one Phone, starts the login activity and then reads
 * commands line by line. Each line goes to command, which maps the first word onto a Phone method
 * and prints the screen afterwards. The same Phone and activity stack persist across commands, so
 * each command acts on whatever the previous ones left on screen.
 */
package host;

import com.lanlara.b2c.Login.Activity_Avatar_Login;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

/**
 * The host driver: it starts the app's launcher activity in Robolectric and plays the phone
 * (Phone) on typed commands, printing the screen after each. Commands come from the file named by
 * -Dhost.script, else from standard input; "help" lists them. -Dhost.log=true also prints the log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneCamera.class, PhoneRecorder.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {

    // Text printed by the help command; each entry matches a case in command, and the indented
    // lines continue the entry above them.
    private static final String HELP = String.join("\n",
            "start [activity class]   start the launcher (or the named activity) afresh",
            "type <view> <text>       type into a field; a date (yyyy-MM-dd) into a calendar, a time (HH:mm) into a",
            "                         time picker, an item's text into a drop-down",
            "tap <view> | hold <view> tap or press and hold; <view> is an id name, a shown text, or #n from the",
            "                         last screen; text@2 is the second view with that text; label>Type is the",
            "                         field of that type by the label, e.g. What happened?>EditText (quoted",
            "                         in type: type \"What happened?>EditText\" Pipe burst)",
            "back                     press Back",
            "away                     leave the app for another and come back to it",
            "allow | deny             answer the permission prompt",
            "location on|off          switch the location providers",
            "fix <lat> <lon>          feed a location fix",
            "push <json>              deliver a push data message to FCMService",
            "preview <image file>     store the image encrypted as the secure preview and open the previewer",
            "call | mini              on the main screen, start the virtual visit | open the call window",
            "wait [ms] | sleep <ms>   let the app settle (and the clock run on) | wait in real time",
            "screen | png <file>      print the screen | save a picture of it",
            "quit");

    public static void main(String[] args) {
        // Going through JUnitCore rather than calling run directly is what makes the runner,
        // Config and GraphicsMode annotations take effect.
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        // The process exit code is 0 only when run finished without a failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Routes Android log output to standard output when -Dhost.log=true is given.
        if (Boolean.getBoolean("host.log"))
            ShadowLog.stream = System.out;
        Phone phone = new Phone();
        String script = System.getProperty("host.script");
        // An empty host.script property counts as unset, so input falls back to standard input.
        BufferedReader in = new BufferedReader(script != null && !script.isEmpty() ? new FileReader(script) : new InputStreamReader(System.in));
        System.out.println("host ready; type help for the commands");
        phone.start(Activity_Avatar_Login.class.getName());
        System.out.print(phone.screen());
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped, so scripts can carry comments.
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            // Echoing each command shows which command produced the screen that follows it.
            System.out.println("> " + line);
            // A failing command, including an assertion thrown by Phone, is printed with a !
            // prefix and the loop goes on; only quit or the end of input ends the session.
            try {
                if (!command(phone, line))
                    break;
            } catch (Exception | AssertionError e) {
                System.out.println("! " + e);
            }
        }
    }

    private static boolean command(Phone phone, String line) throws Exception {
        // Only the first word is split off, so rest keeps inner spaces: for "tap Save changes",
        // rest is "Save changes".
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "help":
                System.out.println(HELP);
                return true;
            case "quit":
                return false;
            case "start":
                phone.start(rest.isEmpty() ? Activity_Avatar_Login.class.getName() : rest);
                break;
            case "type": {
                // A view named with spaces is quoted: type "What happened?>EditText" Pipe burst
                String[] parts = rest.startsWith("\"") ? rest.substring(1).split("\"\\s*", 2) : rest.split("\\s+", 2);
                phone.type(parts[0], parts.length > 1 ? parts[1] : "");
                break;
            }
            case "tap":
                phone.tap(rest);
                break;
            case "hold":
                phone.hold(rest);
                break;
            case "back":
                phone.back();
                break;
            case "away":
                phone.away();
                break;
            case "allow":
            case "deny":
                // allow and deny share one case, and the command word itself picks the answer.
                phone.answer(words[0].equals("allow"));
                break;
            case "location":
                // Any argument other than on switches location off; settle runs here because
                // setLocation does not run the looper itself.
                phone.setLocation(rest.equals("on"));
                phone.settle(0);
                break;
            case "fix": {
                String[] parts = rest.split("\\s+");
                // Needs two numbers separated by whitespace; a missing or malformed one throws,
                // and run reports it.
                phone.fix(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                break;
            }
            case "push":
                phone.push(rest);
                break;
            case "preview":
                phone.preview(rest);
                break;
            case "call":
                phone.call();
                break;
            case "mini":
                phone.mini();
                break;
            case "wait":
                // wait with no number only settles; with a number, that many milliseconds are
                // added to the simulated clock run after the app goes quiet.
                phone.settle(rest.isEmpty() ? 0 : Long.parseLong(rest));
                break;
            case "sleep":
                // sleep returns before the print below, so it shows no screen.
                Thread.sleep(Long.parseLong(rest));
                phone.settle(0);
                return true;
            // screen does nothing itself; breaking out reaches the print below.
            case "screen":
                break;
            // png also returns early, printing only the file name.
            case "png":
                phone.png(rest);
                System.out.println("saved " + rest);
                return true;
            // An unknown word prints a hint and no screen.
            default:
                System.out.println("? unknown command; type help");
                return true;
        }
        // Reached by every case that breaks, so each input command is followed by the updated
        // screen.
        System.out.print(phone.screen());
        return true;
    }
}
