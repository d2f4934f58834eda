/*
 * Records the descriptor, start position and size when constructed, reports that size back, and on
 * each feed request fills a heap buffer with positioned channel reads before passing it to the
 * digester. The constructor must run first, because the feed reads from the stored descriptor and
 * position.
 */
package android.util.apk;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.DigestException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Test shadow for a host gap: the real class maps the APK into a DirectByteBuffer that the JVM
 * refuses to build for it (IllegalAccessError), so reading APK signers fails. This one feeds the
 * digester the same bytes from a heap buffer. It sits in the real class's package because the
 * digester's type is package-private.
 */
@DoNotInstrument
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    private FileDescriptor descriptor;
    private long position;
    private long size;

    @Implementation
    protected void __constructor__(FileDescriptor descriptor, long position, long size) {
        this.descriptor = descriptor;
        this.position = position;
        this.size = size;
    }

    @Implementation
    protected long size() {
        return size;
    }

    @Implementation
    protected void feedIntoDataDigester(DataDigester digester, long offset, int count)
            throws IOException, DigestException {
        // The buffer holds exactly count bytes. With a count of 0 the loop below is skipped and
        // the digester receives an empty buffer.
        ByteBuffer buffer = ByteBuffer.allocate(count);
        // The stream is not closed: closing it would close the caller's descriptor.
        FileChannel channel = new FileInputStream(descriptor).getChannel();
        while (buffer.hasRemaining()) {
            // Each read is absolute, at position + offset + bytes already read, so a partial read
            // continues where the last one stopped. For example, with position 100, offset 20 and
            // 5 bytes read, it reads from 125. A negative result means the file ended before count
            // bytes.
            if (channel.read(buffer, position + offset + buffer.position()) < 0) throw new EOFException();
        }
        // The flip sets the limit to the bytes read and the position to 0, so the digester
        // consumes the whole window.
        buffer.flip();
        digester.consume(buffer);
    }
}
