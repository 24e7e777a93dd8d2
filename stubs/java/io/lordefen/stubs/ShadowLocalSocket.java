package io.lordefen.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Stand-in for android.net.LocalSocket under Robolectric, where it can't connect: a Robolectric
 * shadow that connects a FILESYSTEM name to a real Unix socket (JDK 17). Only the members that
 * Node calls are here. It counts as connected until it is closed or the peer has closed.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private SocketChannel m_channel;
    private Selector m_selector;
    private int m_timeout;
    private boolean m_eof;
    private final ByteBuffer m_pending = ByteBuffer.allocate(65536).flip();

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // The namespace is ignored; the name is always a filesystem path. Android also resolves
        // abstract names.
        m_channel = SocketChannel.open(UnixDomainSocketAddress.of(endpoint.getName()));
        m_channel.configureBlocking(false);
        m_selector = Selector.open();
        m_channel.register(m_selector, SelectionKey.OP_READ);
    }

    @Implementation
    protected void setSoTimeout(int n) {
        m_timeout = n;
    }

    @Implementation
    protected boolean isConnected() {
        // On Android this stays true after the peer closes; here it turns false once end of stream
        // is read.
        return m_channel != null && m_channel.isOpen() && !m_eof;
    }

    @Implementation
    protected void close() throws IOException {
        m_channel.close();
        m_selector.close();
    }

    /** Reads what is waiting into m_pending, waiting up to timeout ms (0: for ever) for data. */
    private int fill(int timeout) throws IOException {
        while (!m_pending.hasRemaining() && !m_eof) {
            m_pending.clear();
            int n = m_channel.read(m_pending);
            m_pending.flip();
            m_eof = n < 0;
            if (n == 0 && m_selector.select(timeout) == 0) break;
            m_selector.selectedKeys().clear();
        }
        return m_pending.remaining();
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int available() throws IOException {
                // Waits a moment for data, so that a caller's polling loop doesn't spin.
                return fill(10);
            }

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (fill(m_timeout) == 0) {
                    if (m_eof) return -1;
                    throw new SocketTimeoutException("Read timed out");
                }
                len = Math.min(len, m_pending.remaining());
                m_pending.get(b, off, len);
                return len;
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buf = ByteBuffer.wrap(b, off, len);
                while (buf.hasRemaining()) {
                    if (m_channel.write(buf) == 0) Thread.onSpinWait();
                }
            }

            @Override
            public void close() throws IOException {
                m_channel.close();
            }
        };
    }
}
