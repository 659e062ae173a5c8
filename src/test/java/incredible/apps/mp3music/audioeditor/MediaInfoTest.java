/*
 * Checks media information two ways. One is the Media info screen reached from Home through More
 * tools and the picker. The other is IncredibleMeta read directly on the generated clip, the
 * silent video and a missing path. Expected texts are built from ffprobe's own JSON for the same
 * file, so bitrates are never hard-coded. The display text divides bitrates by 1000, while
 * IncredibleMeta's bitrate getters divide by 1024.
 */
package incredible.apps.mp3music.audioeditor;

import android.widget.TextView;

import incredible.apps.mp3music.audioeditor.ui.AudioPickerActivity;
import incredible.apps.mp3music.audioeditor.ui.MediaInfoActivity;
import incredible.apps.mp3music.audioeditor.ui.MoreToolActivity;
import incredible.inclib.processvideo.IncredibleMeta;
import incredible.inclib.processvideo.MediaInfoData;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MediaInfoTest extends JobTestBase {

    /**
     * Returns the stream at that index from ffprobe's streams array, in ffprobe's order: video
     * first for the clip.
     */
    private static JSONObject stream(File file, int index) {
        return probe(file).optJSONArray("streams").optJSONObject(index);
    }

    @Test
    public void moreToolsMediaInfoShowsThePickedFile() {
        HomeActivity home = home();
        home.onMoreTool(null);
        MoreToolActivity more = follow(home);
        more.onMediaInfo(null);
        AudioPickerActivity picker = follow(more);
        tapRow(picker, R.id.rvVertical, "tone10.mp3");
        MediaInfoActivity info = follow(picker);
        TextView general = info.findViewById(R.id.general);
        // The general text is filled after launch, so the looper runs until it is non-empty, for
        // at most 10 s.
        waitFor(() -> general.length() > 0, 10000);

        JSONObject format = probe(TONE10).optJSONObject("format"), audio = stream(TONE10, 0);
        // Size is bytes/1024 with one decimal in US locale; the overall bitrate uses integer
        // division by 1000, so 64500 b/s shows as 64 kb/s.
        assertEquals("File name: tone10.mp3\nFormat: mp3\nDuration: 00:10\nSize: "
                + String.format(java.util.Locale.US, "%.1f KB", TONE10.length() / 1024.0)
                + "\nOverall bitrate: " + format.optLong("bit_rate") / 1000 + " kb/s\nStreams: 1",
                general.getText().toString());
        assertEquals("No video stream", ((TextView) info.findViewById(R.id.video)).getText().toString());
        assertEquals("Codec: MP3 (MPEG audio layer 3)\nSample rate: 44100 Hz\nChannels: 1 (mono)\nBitrate: "
                + audio.optLong("bit_rate") / 1000 + " kb/s",
                ((TextView) info.findViewById(R.id.audio)).getText().toString());
    }

    @Test
    public void readsTheRealProbeOfAVideoWithSound() throws Exception {
        IncredibleMeta meta = IncredibleMeta.get();
        MediaInfoData clip = meta.getInfo(CLIP.getPath());
        assertTrue(clip.hasVideo && clip.hasAudio);
        assertEquals("clip.mp4", clip.general_filename);
        assertEquals("mp4", clip.general_fileextension);
        assertEquals("mov,mp4,m4a,3gp,3g2,mj2", clip.general_format);
        // The duration here is in milliseconds, within 1 ms of the 4 s clip.
        assertEquals(4000, clip.general_duration, 1);
        assertEquals(CLIP.length(), clip.general_filesize);
        assertEquals(2, clip.general_streamcount);
        JSONObject video = stream(CLIP, 0), audio = stream(CLIP, 1);
        assertEquals("Codec: H.264 / AVC / MPEG-4 AVC / MPEG-4 part 10\nSize: 160x120\nFrame rate: 25 fps\nBitrate: "
                + video.getLong("bit_rate") / 1000 + " kb/s", clip.toStringVideoPart());
        // Only the start is fixed, because the rest of the audio text depends on the encoder's
        // bitrate.
        assertTrue(clip.toStringAudioPart().startsWith("Codec: AAC (Advanced Audio Coding)\nSample rate: 44100 Hz"));

        assertEquals(4000, meta.getVideoDuration(CLIP.getPath()));
        // These getters divide by 1024, unlike the display text's 1000.
        assertEquals(video.getInt("bit_rate") / 1024, meta.getVideoBitrate(CLIP.getPath()));
        assertEquals(audio.getInt("bit_rate") / 1024, meta.getAudioBitrate(CLIP.getPath()));
        // ffprobe reports the generated 10 s mp3 as slightly longer, and the getter returns it in
        // milliseconds.
        assertEquals(10031, meta.getAudioDuration(TONE10.getPath()));
        assertTrue(meta.hasAudio(CLIP.getPath()));
    }

    @Test
    public void aSilentVideoHasNoAudioAndAMissingFileNoInfo() {
        IncredibleMeta meta = IncredibleMeta.get();
        // A file with only a video stream reports no audio and an audio duration of 0, while its
        // info still shows the video.
        assertFalse(meta.hasAudio(SILENT.getPath()));
        MediaInfoData silent = meta.getInfo(SILENT.getPath());
        assertTrue(silent.hasVideo);
        assertFalse(silent.hasAudio);
        assertEquals(0, meta.getAudioDuration(SILENT.getPath()));
        String missing = new File(MEDIA, "missing.mp3").getPath();
        // A path that does not exist gives null info rather than an empty object.
        assertNull(meta.getInfo(missing));
        assertFalse(meta.hasAudio(missing));
    }
}
