/*
 * Runs BTChangeEmailActivity under Robolectric against a local HTTP server process started from
 * stubs/UserCenterServer.java. The server's stdout after its first line feeds the mails queue, and
 * mailedCode picks from it the code sent to an address. Each test seeds stored user info and opens
 * the screen through open, then drives it with tap, which clicks and waits for a toast or a new
 * get-code label. The server process is static and reused while alive, so its in-memory accounts
 * carry over between tests; the server-down test kills it, and the next @Before starts a fresh
 * one.
 */
package com.zalratec.btopusercenter.ui;

import static android.os.Looper.getMainLooper;
import static com.zalratec.btopusercenter.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalratec.btopbase.module.UserInfoEntity;
import com.zalratec.btopbase.utils.SPHelper;
import com.zalratec.btopusercenter.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class BTChangeEmailActivityTest {
    private static final BlockingQueue<String> mails = new LinkedBlockingQueue<>();
    private static Process server;
    private ActivityController<BTChangeEmailActivity> screen;

    @Before
    public void startServer() throws Exception {
        // One process serves all tests, and only a dead or missing one is replaced.
        if (server != null && server.isAlive()) return;
        // Runs the stub with the same java launcher as this JVM, in single-file source mode, with
        // a path relative to the working directory.
        server = new ProcessBuilder(ProcessHandle.current().info().command().get(), "stubs/UserCenterServer.java").start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the stub's first line, which is printed only after the server starts, so no
        // request goes out before the port is bound; a process that dies first gives null and
        // fails here.
        assertTrue(out.readLine().startsWith("listening"));
        // Drains the rest of stdout into the shared queue, one line per mailed code.
        new Thread(() -> out.lines().forEach(mails::add)).start();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private void open(String akey, int verified, String extra) {
        // This is the same application context the activity uses, so the saved info is what
        // BTBaseActivity reads.
        SPHelper.init(RuntimeEnvironment.getApplication());
        // Gson parses this JSON leniently, so an unquoted akey such as k1 becomes the string k1.
        SPHelper.saveUserInfo(new Gson().fromJson("{_akey:" + akey + ",email:'old@mail.com',verified:{email:" + verified + "}}", UserInfoEntity.class));
        // setup() takes the activity through create, start and resume, and the email extra is null
        // when extra is.
        screen = Robolectric.buildActivity(BTChangeEmailActivity.class, new Intent().putExtra("email", extra)).setup();
    }

    private TextView view(int id) {
        return screen.get().findViewById(id);
    }

    private String texts(int... ids) {
        String texts = "";
        // A missing hint prints as null, so a view showing Cancel with no hint adds Cancel|null|.
        for (int id : ids) texts += view(id).getText() + "|" + view(id).getHint() + "|";
        return texts;
    }

    /** The toast, else the get-code label, that a tap brings. */
    private String tap(int id) throws InterruptedException {
        int shown = ShadowToast.shownToastCount();
        String label = texts(tv_get_verification);
        view(id).performClick();
        // Up to 400 rounds of 25 ms, about 10 s: sleeping lets the network call finish off the
        // main thread, and idle() runs what it posted to the main looper.
        for (int i = 0; i < 400 && ShadowToast.shownToastCount() == shown && texts(tv_get_verification).equals(label); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        // A new toast wins; otherwise the label is returned, and it is unchanged if nothing
        // happened within the wait.
        return ShadowToast.shownToastCount() > shown ? ShadowToast.getTextOfLatestToast() : view(tv_get_verification).getText().toString();
    }

    private static String mailedCode(String address) throws InterruptedException {
        String line;
        // Skips lines for other addresses, such as codes from earlier tests; after 10 s with no
        // line, poll gives null and the test fails.
        do line = mails.poll(10, TimeUnit.SECONDS); while (!line.startsWith("mail to " + address + ": code "));
        // Codes are formatted with %06d, so the last six characters are the code.
        return line.substring(line.length() - 6);
    }

    @Test
    public void opensInEnglishWithCurrentAddressAndUnverifiedOnePrefilled() {
        open("k1", 0, "old@mail.com");
        // The extra fills the new-email field, and the empty code field shows as nothing before
        // its hint.
        assertEquals("Change Email|null|Cancel|null|Save|null|Current email: old@mail.com|null|old@mail.com|Enter the new email|"
                + "|Enter the verification code|Get code|null|", texts(title, tv_cancel, tv_save, tv_current_phone, et_edit_phone, et_edit_verification, tv_get_verification));
    }

    @Test
    public void cancelClosesWithNoResult() {
        open("k3", 1, null);
        view(tv_cancel).performClick();
        assertTrue(screen.get().isFinishing());
        // Finishing without a result set leaves no result intent.
        assertNull(shadowOf(screen.get()).getResultIntent());
    }

    @Test
    public void getCodeRejectsBadAddressThenCountsDownAndRestoresButton() throws Exception {
        open("k4", 1, null);
        TextView button = view(tv_get_verification);
        view(et_edit_phone).setText("not-an-address");
        assertEquals("Invalid email address", tap(tv_get_verification));
        view(et_edit_phone).setText("count@mail.com");
        assertEquals("Retry in 60 s", tap(tv_get_verification));
        assertFalse(button.isClickable());
        // Advances the looper clock by 60 s so the countdown runs to its end.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("Get code", button.getText().toString());
        assertTrue(button.isClickable());
        // ARGB with alpha FF, so the restored text colour is fully opaque.
        assertEquals(0xFF1B7F3B, button.getCurrentTextColor());
        // Drawables are compared by constant state, since getDrawable returns a new instance that
        // shares the resource's state.
        assertEquals(button.getContext().getDrawable(R.drawable.btuser_redio_rect).getConstantState(), button.getBackground().getConstantState());
    }

    @Test
    public void saveRefusesWrongCodeThenStoresAndReturnsTheNewAddress() throws Exception {
        open("k5", 1, null);
        view(et_edit_phone).setText("new@mail.com");
        // The code field is still empty here.
        assertEquals("Please fill in all fields", tap(tv_save));
        tap(tv_get_verification);
        String code = mailedCode("new@mail.com");
        view(et_edit_verification).setText("0");
        // The server's error message becomes the toast text.
        assertEquals("Wrong verification code", tap(tv_save));
        view(et_edit_verification).setText(code);
        assertEquals("Changed successfully", tap(tv_save));
        // -1 is Activity.RESULT_OK.
        assertEquals(-1, shadowOf(screen.get()).getResultCode());
        assertEquals("new@mail.com", shadowOf(screen.get()).getResultIntent().getStringExtra("email"));
        assertEquals("new@mail.com", SPHelper.getUserInfo().getEmail());
        assertTrue(screen.get().isFinishing());
        // screen still points at the destroyed activity, and the test expects 60 s of looper time
        // to leave its label at the first count.
        screen.destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("Retry in 60 s|null|", texts(tv_get_verification));
        open("k6", 1, null);
        view(et_edit_phone).setText("new@mail.com");
        // k5's save stored this address in the running server, so the request from k6 is refused
        // with the server's message and no countdown starts.
        assertEquals("This email is already in use", tap(tv_get_verification));
        assertTrue(view(tv_get_verification).isClickable());
    }

    @Test
    public void serverDownShowsNetworkNoteAndKeepsScreenOpen() throws Exception {
        server.destroy();
        // waitFor ensures the port is closed before the save; the next test's @Before then sees a
        // dead process and starts a new server.
        server.waitFor();
        open("k7", 1, null);
        view(et_edit_phone).setText("down@mail.com");
        view(et_edit_verification).setText("123456");
        assertEquals("Network error, please try again later", tap(tv_save));
        assertFalse(screen.get().isFinishing());
    }

    @Test
    @Config(qualifiers = "zh")
    public void opensInChineseAndFollowsLanguageChangeDuringCountdown() throws Exception {
        // The zh qualifier starts the screen in Chinese, and with no extra the new-email field is
        // empty and the current-address row hidden.
        open("k8", 1, null);
        assertEquals("修改邮箱|null|取消|null||请输入新邮箱|获取验证码|null|", texts(title, tv_cancel, et_edit_phone, tv_get_verification));
        assertFalse(view(tv_current_phone).isShown());
        view(et_edit_phone).setText("lang@mail.com");
        assertEquals("60秒后重新获取", tap(tv_get_verification));
        Configuration config = new Configuration(view(title).getResources().getConfiguration());
        config.setLocale(Locale.ENGLISH);
        // After 1 s the title is in English and the countdown shows 59, so it continues across the
        // change rather than restarting.
        screen.configurationChange(config);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Change Email|null|Retry in 59 s|null|", texts(title, tv_get_verification));
    }
}
