// Stand-in for the part of a phone's MediaMetadataRetriever that reads a file's embedded picture (its
// cover), which Robolectric's retriever lacks: DeviceMedia hands over what ffmpeg takes out of each file
// it adds, and getEmbeddedPicture gives that back for the file, or null. Registered in
// robolectric.properties, so that the start and the tests both use it.
package incredible.device;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

@Implements(MediaMetadataRetriever.class)
public class ShadowEmbeddedPicture extends ShadowMediaMetadataRetriever {
    static final Map<DataSource, byte[]> pictures = new HashMap<>();
    private DataSource source;

    @Override
    public void setDataSource(DataSource dataSource) {
        super.setDataSource(dataSource);
        source = dataSource;
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        return pictures.get(source);
    }
}
