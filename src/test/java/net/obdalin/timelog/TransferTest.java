/*
 * Writes a CSV under external storage, opens Transfer from Main's menu and speaks HTTP to its
 * server over a raw socket: the root lists files as links, a file path returns its bytes and a
 * path climbing out with .. gets 404. It then follows the notification back through Main, checks
 * that the same server is still running, and destroys Main, after which Transfer's static socket,
 * thread, active flag and notification must all be cleared. Those static fields carry the server
 * state across both Transfer instances.
 */
package net.obdalin.timelog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Socket;

import net.obdalin.timelog.free.R;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /**
     * Sends a minimal HTTP/1.0 GET and reads until the server closes the connection, returning
     * status line, headers and body as one string; the 5-second timeout makes a stalled server
     * fail the read instead of hanging the test.
     */
    static String get(int port, String path) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: x\r\n\r\n").getBytes("UTF-8"));
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** Main's menu opens Transfer; a client lists and downloads the storage folder's files; Main's end stops it. */
    @Test
    public void servesStorageFilesUntilMainEnds() throws Exception {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        File csvDir = new File(Environment.getExternalStorageDirectory(), "MPS-TimeLog/CSV");
        csvDir.mkdirs();
        // The space in the name checks that listing links are percent-encoded as %20.
        try (FileOutputStream out = new FileOutputStream(new File(csvDir, "my log.csv"))) {
            out.write("Date;Start\n01.02.2024;08:00\n".getBytes("UTF-8"));
        }

        main.onOptionsItemSelected(main.optionsMenu.findItem(R.id.item_transfer));
        // Selecting the menu item only records a started intent, so Transfer is built from that
        // intent by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Transfer.class.getName(), intent.getComponent().getClassName());
        Transfer transfer = Robolectric.buildActivity(Transfer.class, intent).setup().get();
        int port = Transfer.serverSocket.getLocalPort();
        assertTrue(Transfer.transferActive);
        assertTrue(((TextView) transfer.findViewById(R.id.textview_address)).getText().toString().endsWith(":" + port + "/"));

        String list = get(port, "/");
        assertTrue(list, list.startsWith("HTTP/1.0 200") && list.contains("href=\"/CSV/my%20log.csv\""));
        // The body follows the blank line that ends the headers, byte for byte as written.
        assertTrue(get(port, "/CSV/my%20log.csv").endsWith("\r\n\r\nDate;Start\n01.02.2024;08:00\n"));
        assertTrue(get(port, "/../secret").startsWith("HTTP/1.0 404"));

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Transfer's running notification has id 1; its tap intent carries transferstart set to
        // true.
        Notification note = shadowOf(manager).getNotification(1);
        assertTrue(shadowOf(note.contentIntent).getSavedIntent().getBooleanExtra("transferstart", false));

        // the notification leads back through Main to the running server
        main.onNewIntent(shadowOf(note.contentIntent).getSavedIntent());
        Robolectric.buildActivity(Transfer.class, shadowOf(main).getNextStartedActivity()).setup();
        // The port is unchanged, so reopening did not start a server on a new port.
        assertEquals(port, Transfer.serverSocket.getLocalPort());

        // The thread is kept before destroy because serverThread is nulled afterwards, as the
        // later assertNull shows.
        Thread thread = Transfer.serverThread;
        controller.pause().stop().destroy();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(Transfer.serverSocket.isClosed());
        assertNull(Transfer.serverThread);
        assertFalse(Transfer.transferActive);
        assertNull(shadowOf(manager).getNotification(1));
    }
}
