package com.cynelor.laguamysearch;

import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The part of a device's media framework that Robolectric leaves out: MediaPlayer knows the
 * length of any data source, and MediaMetadataRetriever reads the tags stored in an Ogg Vorbis
 * file opened by descriptor (an asset), as a device's decoder reads them from the file.
 * Robolectric resets both after each run, so install() is called at each start and in each test.
 */
public final class DeviceMedia {
    /** The length that MediaPlayer reports for every track, in milliseconds. */
    private static final int DURATION_MILLIS = 3000;

    private DeviceMedia() {
    }

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MILLIS, 0));
        // A descriptor's data source is named by this transform: naming it, read the file's tags
        // and keep them under that name, where the retriever looks them up.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String name = fd + "@" + offset;
            Map<String, String> comments = readVorbisComments(fd, offset);
            DataSource source = DataSource.toDataSource(name);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, comments.get("ARTIST"));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, comments.get("ALBUM"));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, comments.get("YEAR"));
            return name;
        });
    }

    /**
     * The user comments (upper-case names) of the Ogg Vorbis file that starts at offset: the
     * second packet of its stream. None for a file of another kind.
     */
    static Map<String, String> readVorbisComments(FileDescriptor fd, long offset) {
        Map<String, String> comments = new HashMap<>();
        // Not closed: closing the stream would close the caller's descriptor.
        FileChannel channel = new FileInputStream(fd).getChannel();
        try {
            ByteArrayOutputStream second = new ByteArrayOutputStream();
            int packets = 0;
            long position = offset;
            while (packets < 2) {
                ByteBuffer header = ByteBuffer.allocate(27 + 255);
                channel.read(header, position);
                if (header.position() < 27 || !"OggS".equals(new String(header.array(), 0, 4, StandardCharsets.US_ASCII))) {
                    return comments;
                }
                int segments = header.get(26) & 0xff;
                ByteBuffer body = ByteBuffer.allocate(255 * segments);
                channel.read(body, position + 27 + segments);
                int at = 0;
                for (int i = 0; i < segments && packets < 2; i++) {
                    int lacing = header.get(27 + i) & 0xff;
                    if (packets == 1) {
                        second.write(body.array(), at, lacing);
                    }
                    at += lacing;
                    if (lacing < 255) {
                        packets++;
                    }
                }
                position += 27 + segments + at;
            }
            ByteBuffer packet = ByteBuffer.wrap(second.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            packet.position(7); // 3, "vorbis"
            packet.position(packet.position() + 4 + packet.getInt(packet.position())); // vendor
            int count = packet.getInt();
            for (int i = 0; i < count; i++) {
                byte[] comment = new byte[packet.getInt()];
                packet.get(comment);
                String text = new String(comment, StandardCharsets.UTF_8);
                int equals = text.indexOf('=');
                if (equals > 0) {
                    comments.put(text.substring(0, equals).toUpperCase(Locale.ROOT), text.substring(equals + 1));
                }
            }
        } catch (IOException | RuntimeException e) {
            // Unreadable or not Vorbis: no tags, as a device's decoder finds none.
        }
        return comments;
    }
}
