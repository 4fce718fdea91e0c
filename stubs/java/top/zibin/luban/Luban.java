// Stand-in for Luban (image compression): with(ctx).load(paths).setTargetDir(dir).get() decodes
// each image subsampled so its long side stays near 1280 px and re-encodes it as JPEG (quality 60)
// under a unique name in the target dir; images of 100 KB or less are returned as they are.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Luban {
    private static final int IGNORE_KB = 100;
    private static int counter;

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private final List<File> sources = new ArrayList<>();
        private String targetDir;

        Builder(Context context) {
            this.context = context;
        }

        public <T> Builder load(List<T> list) {
            for (T item : list) {
                if (item instanceof File) sources.add((File) item);
                else if (item instanceof String) sources.add(new File((String) item));
                else throw new IllegalArgumentException("Incoming data type exception, it must be String or File");
            }
            return this;
        }

        public Builder setTargetDir(String targetDir) {
            this.targetDir = targetDir;
            return this;
        }

        public List<File> get() throws IOException {
            File dir = targetDir != null ? new File(targetDir) : new File(context.getCacheDir(), "luban_disk_cache");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            List<File> results = new ArrayList<>();
            for (File src : sources) results.add(src.length() <= IGNORE_KB * 1024L ? src : compress(src, dir));
            return results;
        }

        private static File compress(File src, File dir) throws IOException {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src.getPath(), opts);
            int longSide = Math.max(opts.outWidth, opts.outHeight);
            // A 4000 px long side gives sample 2, because 4000/2 = 2000 ≥ 1280 while 4000/4 = 1000
            // < 1280, so the image decodes at 2000 px. Luban instead picks the sample from the
            // aspect ratio and the long side.
            int sample = 1;
            while (longSide / (sample * 2) >= 1280) sample *= 2;
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            // No EXIF rotation is applied here, whereas Luban turns a JPEG by its EXIF angle
            // before encoding.
            Bitmap bitmap = BitmapFactory.decodeFile(src.getPath(), opts);
            if (bitmap == null) throw new IOException("cannot decode " + src);
            File out;
            synchronized (Luban.class) {
                out = new File(dir, System.currentTimeMillis() + "_" + (++counter) + ".jpg");
            }
            try (OutputStream os = new FileOutputStream(out)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 60, os)) throw new IOException("cannot encode " + src);
            } finally {
                bitmap.recycle();
            }
            return out;
        }
    }
}
