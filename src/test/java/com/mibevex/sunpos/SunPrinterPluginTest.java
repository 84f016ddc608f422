/*
 * Tests the SunPrinter plugin against the printer binder Host binds and against real local
 * sockets. printImage output is checked through the printer's paper list, and sendRaw through a
 * ServerSocket on an ephemeral port. Error cases are checked through the messages in the plugin's
 * reply text.
 */
package com.mibevex.sunpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import com.sunmi.peripheral.printer.InnerPrinterManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class SunPrinterPluginTest {
    // an 8x4 grey PNG
    private static final String PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAECAAAAACWpiEsAAAAC0lEQVR42mNgIAwAACQAASXCqOMAAAAASUVORK5CYII=";

    private static String print(Host host, String options) throws Exception {
        return host.call("SunPrinter", "printImage", options);
    }

    @Test
    public void statusSaysBuiltinPrinterOnceBound() throws Exception {
        assertTrue(new Host().call("SunPrinter", "status", "{}").contains("\"data\":{\"builtin\":true}"));
    }

    @Test
    public void printImageCopiesWithDrawerAndCuts() throws Exception {
        Host host = new Host();
        // Two copies with cut and drawer: the drawer opens once, then each copy prints the 8x4
        // bitmap, feeds 3 lines and cuts.
        String reply = print(host, "{\"base64Png\":\"" + PNG + "\",\"copies\":2,\"cut\":true,\"openDrawer\":true}");
        assertTrue(reply, reply.contains("\"success\":true"));
        assertEquals(Arrays.asList("drawer opened", "bitmap 8x4", "feed 3", "cut", "bitmap 8x4", "feed 3", "cut"),
                host.printer.paper);
    }

    @Test
    public void sendRawWritesAllBytesInChunks() throws Exception {
        byte[] data = new byte[10000];
        // 10000 bytes holding the low 8 bits of their index, so loss or reordering of bytes shows
        // in the comparison.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        try (ServerSocket listener = new ServerSocket(0)) {
            // The listener reads until the plugin closes its socket, so received completes only
            // after the whole send.
            CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
                try (Socket s = listener.accept(); InputStream in = s.getInputStream()) {
                    return in.readAllBytes();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            String reply = new Host().call("SunPrinter", "sendRaw", "{\"host\":\"127.0.0.1\",\"port\":"
                    + listener.getLocalPort() + ",\"base64\":\"" + Base64.encodeToString(data, Base64.NO_WRAP) + "\"}");
            assertTrue(reply, reply.contains("\"success\":true"));
            assertArrayEquals(data, received.get());
        }
    }

    @Test
    public void withoutPrinterStatusAndPrintSayWhy() throws Exception {
        // The printer action is made unbindable, so the plugin never gets a printer; status and
        // printImage both reply with the same no-printer message.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(InnerPrinterManager.ACTION);
        Host host = new Host();
        String noPrinter = "เครื่องนี้ไม่มีเครื่องพิมพ์ในตัว";
        String status = host.call("SunPrinter", "status", "{}");
        assertTrue(status, status.contains("\"builtin\":false") && status.contains(noPrinter));
        assertTrue(print(host, "{\"base64Png\":\"" + PNG + "\"}").contains(noPrinter));
    }

    @Test
    public void printImageRejectsBadInputAndPrinterProblems() throws Exception {
        Host host = new Host();
        // An empty image and the second payload each give their own error message.
        assertTrue(print(host, "{\"base64Png\":\"\"}").contains("ไม่มีรูปงานพิมพ์"));
        assertTrue(print(host, "{\"base64Png\":\"bm90IGEgcG5n\"}").contains("อ่านรูปงานพิมพ์ไม่ได้"));
        // updatePrinterState now reports 4, the plugin refuses to print, and paper stays empty.
        host.printer.state = 4;
        assertTrue(print(host, "{\"base64Png\":\"" + PNG + "\"}").contains("กระดาษหมด"));
        assertTrue(host.printer.paper.isEmpty());
    }

    @Test
    public void sendRawRejectsMissingHostAndRefusedPort() throws Exception {
        Host host = new Host();
        // Without a host the call is refused.
        assertTrue(host.call("SunPrinter", "sendRaw", "{\"base64\":\"AA==\"}").contains("ข้อมูลเครื่องพิมพ์ LAN ไม่ครบ"));
        int port;
        // The socket is closed at once, so its port is most likely free and the connection is
        // refused. The reply then names the host and port.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        String reply = host.call("SunPrinter", "sendRaw", "{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"base64\":\"AA==\"}");
        assertTrue(reply, reply.contains("\"success\":false") && reply.contains("127.0.0.1:" + port));
    }
}
