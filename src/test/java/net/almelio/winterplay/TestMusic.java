package net.almelio.winterplay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.almelio.winterplay.host.Host;

/** Writes a music folder of short silent WAV files, one per path, each lasting the given time. */
public final class TestMusic {
    /** Launches over the music as a returning user who said Never to the album-art prompt. */
    public static MainActivity launch(Host host, File music) throws IOException {
        host.installMusic(music);
        host.seenTour();
        host.app.getSharedPreferences(MainActivity.class.getCanonicalName(), 0).edit()
                .putString("offer_album_art", "offer_album_art_never").commit();
        host.grantStorage();
        return host.launch();
    }

    public static File write(File root, int millis, String... paths) throws IOException {
        int bytes = millis * 16;
        ByteBuffer wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(bytes);
        for (String path : paths) {
            File file = new File(root, path);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(wav.array());
            }
        }
        return root;
    }
}
