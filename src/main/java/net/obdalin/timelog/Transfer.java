/*
 * The first time this screen opens, it starts a small HTTP server on a free port and shows the URL
 * for it, built from the device's first non-loopback IPv4 address and the port. The files under
 * MPS-TimeLog in external storage can be fetched there. Server state is kept in static fields, so
 * a later onCreate only shows the address of the server already running. One background thread
 * accepts connections and passes each one to serve, which answers with either a link list or a
 * file.
 */
package net.obdalin.timelog;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.prefs.TimeLogHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.obdalin.timelog.free.R;

/**
 * Shares the files of the app's storage folder over HTTP on the local network. The server keeps
 * running after this screen closes, with notification 1 leading back; Main.onDestroy stops it.
 */
public class Transfer extends AppCompatActivity {

    /**
     * Set once the server thread has started. Later onCreate calls then skip creating a second
     * server socket.
     */
    public static boolean transferActive;
    public static Thread serverThread;
    /**
     * Every onCreate reads this for the port it shows, even when an earlier instance of the screen
     * opened the socket.
     */
    public static ServerSocket serverSocket;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        TimeLogHelper helper = new TimeLogHelper();
        helper.applyTheme(this);
        helper.applyLanguage(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.transfer);
        setTitle(R.string.activity_transfer);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (!transferActive) {
            try {
                // Port 0 asks the system for any free port. The port chosen is read back below
                // with getLocalPort.
                serverSocket = new ServerSocket(0);
            } catch (IOException e) {
                Log.e(null, e.toString());
                // finish() does not end onCreate, so the return keeps the address line below from
                // running without a socket.
                finish();
                return;
            }
            // The anonymous Runnable can only capture a final local. The thread keeps using this
            // socket even if the static field is later replaced.
            final ServerSocket socket = serverSocket;
            // the storage folder of Export and Protocol
            final String storageDir = Environment.getExternalStorageDirectory().getPath() + "/MPS-TimeLog";
            serverThread = new Thread(new Runnable() {
                public void run() {
                    // Closing the socket makes a blocked accept throw, and the loop test then sees
                    // the closed socket and ends. Other I/O errors from one client are dropped,
                    // and the next client is accepted. Clients are served one at a time, and each
                    // connection is closed after serve, which ends the HTTP/1.0 reply.
                    while (!socket.isClosed()) {
                        try (Socket client = socket.accept()) {
                            serve(client, storageDir);
                        } catch (IOException e) {
                            // a closed server socket ends the loop
                        }
                    }
                }
            });
            serverThread.start();
            transferActive = true;
            showNotification();
        }

        TextView addressView = findViewById(R.id.textview_address);
        addressView.setText("http://" + getAddress() + ":" + serverSocket.getLocalPort() + "/");
    }

    /** Posts notification 1, which opens Main with "transferstart" and so this screen again. */
    public void showNotification() {
        Intent intent = new Intent(this, Main.class);
        intent.putExtra("transferstart", true);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras. Newer Android releases require a mutability flag on every PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.activity_app_name));
        builder.setSmallIcon(R.drawable.ic_stat_rec);
        builder.setContentTitle(getString(R.string.activity_app_name));
        builder.setContentText(getString(R.string.notification_transfer));
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(contentIntent);

        Notification note = builder.build();
        // This is an assignment, not an OR, so only the ongoing flag is left of whatever flags the
        // builder set.
        note.flags = Notification.FLAG_ONGOING_EVENT;
        NotificationManagerCompat.from(this).notify(1, note);
    }

    /** The first IPv4 address that is not loopback, else the loopback address. */
    public static String getAddress() {
        try {
            // Interfaces and addresses are checked in the order the system returns them, and IPv6
            // addresses are skipped. A null interface list makes Collections.list throw, and the
            // catch then falls back to loopback.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(null, e.toString());
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /** Relative paths of all files below dir, subfolders included. */
    public static void listFiles(File dir, String prefix, List<String> names) {
        // listFiles returns null for a missing or unreadable folder, and then nothing is added.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // The prefix grows by one folder per level: log.csv inside CSV is added as
                // CSV/log.csv. Folders themselves are never added.
                listFiles(file, prefix + file.getName() + "/", names);
            } else {
                names.add(prefix + file.getName());
            }
        }
    }

    /** HTTP/1.0: "/" lists the files as links, "/<name>" sends a listed file, else 404. */
    public static void serve(Socket client, String storageDir) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
        OutputStream out = client.getOutputStream();
        // The request line, for example "GET /CSV/log.csv HTTP/1.0". It is null when the client
        // closes without sending anything.
        String line = in.readLine();
        // Starts from the request line and keeps reading until an empty line or the end of the
        // stream, so the whole header block is read before the reply.
        for (String header = line; header != null && header.length() > 0; header = in.readLine()) {
            // the headers are read and ignored
        }
        String[] parts = line == null ? new String[0] : line.split(" ");
        // parts[1] is the percent-encoded path, so "/CSV/my%20log.csv" becomes "/CSV/my log.csv".
        // A request line with fewer than two words leaves the path empty, which ends in 404.
        String path = parts.length > 1 ? Uri.decode(parts[1]) : "";

        List<String> names = new ArrayList<>();
        // The list is built again for each request, so files added since the last request appear.
        // Sorting orders the links by String comparison.
        listFiles(new File(storageDir), "", names);
        Collections.sort(names);

        if (path.equals("/")) {
            StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"></head><body><ul>");
            for (String name : names) {
                // Encoding keeps "/" so subfolder paths still work as links. In the visible name
                // only & and < are escaped.
                html.append("<li><a href=\"/").append(Uri.encode(name, "/")).append("\">")
                        .append(name.replace("&", "&amp;").replace("<", "&lt;")).append("</a></li>");
            }
            html.append("</ul></body></html>");
            // Content-Length counts UTF-8 bytes, not characters, so names with non-ASCII letters
            // still give the right length.
            byte[] body = html.toString().getBytes("UTF-8");
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("UTF-8"));
            out.write(body);
        } else if (path.length() > 1 && names.contains(path.substring(1))) {
            File file = new File(storageDir, path.substring(1));
            // The length is read from the file before copying. The loop then sends 8192-byte
            // chunks until read reports the end of the file.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + file.length() + "\r\n\r\n").getBytes("UTF-8"));
            try (InputStream fileIn = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = fileIn.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        } else {
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
        }
        // Flushes before returning, because the caller closes the socket right after.
        out.flush();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home only finishes this activity, and help opens Help with site "main". Every item
        // returns true.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.item_help) {
            Intent intent = new Intent(this, Help.class);
            intent.putExtra("site", "main");
            startActivity(intent);
        }
        return true;
    }

}
