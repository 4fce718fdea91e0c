// Stand-in for Walle (WalleChannelReader): reads the channel that Walle writes into the installed
// APK's signing block (ID 0x71777777, a JSON object with "channel"); null when there is none.
package com.meituan.android.walle;

import android.content.Context;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

/**
 * Locates the end-of-central-directory record, takes the central directory offset from it, checks
 * the 24-byte footer just before that offset for the signing block magic, then walks the block's
 * length-prefixed ID-value pairs; any bad size, missing record or exception gives null.
 */
public final class WalleChannelReader {
    private static final int CHANNEL_BLOCK_ID = 0x71777777;
    private static final String SIG_BLOCK_MAGIC = "APK Sig Block 42";

    private WalleChannelReader() {
    }

    public static String getChannel(Context context) {
        try {
            File apk = new File(context.getApplicationInfo().sourceDir);
            if (!apk.isFile()) return null;
            try (RandomAccessFile f = new RandomAccessFile(apk, "r")) {
                // End of central directory: the last "PK\5\6" record within the final 64 KB + 22 bytes.
                int tailLen = (int) Math.min(f.length(), 0xFFFF + 22);
                ByteBuffer tail = read(f, f.length() - tailLen, tailLen);
                int eocd = -1;
                for (int i = tailLen - 22; i >= 0 && eocd < 0; i--) if (tail.getInt(i) == 0x06054b50) eocd = i;
                if (eocd < 0) return null;
                long cdOffset = tail.getInt(eocd + 16) & 0xFFFFFFFFL;
                if (cdOffset < 32) return null;
                ByteBuffer footer = read(f, cdOffset - 24, 24);
                byte[] magic = new byte[16];
                footer.position(8);
                footer.get(magic);
                if (!SIG_BLOCK_MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))) return null;
                long blockSize = footer.getLong(0);
                if (blockSize < 24 || blockSize > cdOffset - 8) return null;
                ByteBuffer pairs = read(f, cdOffset - blockSize, (int) (blockSize - 24));
                while (pairs.remaining() >= 12) {
                    long len = pairs.getLong();
                    if (len < 4 || len > pairs.remaining()) return null;
                    int id = pairs.getInt();
                    byte[] value = new byte[(int) len - 4];
                    pairs.get(value);
                    if (id == CHANNEL_BLOCK_ID) {
                        String channel = new JSONObject(new String(value, StandardCharsets.UTF_8)).optString("channel", "");
                        return channel.isEmpty() ? null : channel;
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private static ByteBuffer read(RandomAccessFile f, long offset, int len) throws java.io.IOException {
        byte[] b = new byte[len];
        f.seek(offset);
        f.readFully(b);
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }
}
